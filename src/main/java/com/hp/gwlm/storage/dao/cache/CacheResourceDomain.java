/*
 * Wraps a resource-domain DAO with a class-wide cache of descriptors keyed by ID and configuration
 * time. Reads try lookup first, fall back to the DAO, and record the DAO's answer with encache
 * while holding the inherited cache lock. Writes go to the DAO first and are cached only once it
 * returns. ID allocation, removal and the deployed listing pass straight to the DAO, and callers
 * get clones of cached descriptors with their containers detached.
 */
package com.hp.gwlm.storage.dao.cache;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.storage.dao.DAOException;
import com.hp.gwlm.storage.dao.DAOResourceDomain;
import com.hp.gwlm.storage.utils.DBResourceDomain;
import com.hp.gwlm.storage.utils.DBUtils;
import com.hp.gwlm.storage.utils.DataObjectCache;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CacheResourceDomain extends CacheAbstractBase implements DAOResourceDomain {

        private DAOResourceDomain dao;

        /**
         * Static, so every instance of this class shares one cache and one statistics counter,
         * whatever DAO it wraps.
         */
        private static DataObjectCache globalCache = new DataObjectCache();
        private static CacheStatistics globalStats = new CacheStatistics(MessageKey.CACHE_NAME_RD);

        public CacheResourceDomain(DAOResourceDomain dao) {
                super(dao, globalCache, globalStats);
                this.dao = dao;
        }

        public long findNextID() throws DAOException {
                return dao.findNextID();
        }

        /**
         * Removal goes only to the DAO; this method leaves any cached versions of the descriptor
         * in place.
         */
        public void remove(ResourceDomainDescriptor rd, long time) throws DAOException {
                dao.remove(rd, time);
        }

        // 'time' is new config time, date is when object was previously written
        public void store(ResourceDomainDescriptor rd, long time, Date date)
            throws DAOException
        {
                DBResourceDomain prev = null;
                DBResourceDomain curr = null;
                synchronized (cache) {
                        // The DAO write comes first inside the lock, so if it throws, nothing is
                        // encached.
                        dao.store(rd, time, date);
                        curr = new DBResourceDomain(time, rd);
                        // Without an earlier write date there is no previous version to fetch, and
                        // encache receives prev as null.
                        if (date != null) {
                                prev = (DBResourceDomain)cache.get(rd.getID(), date.getTime());
                        }
                        encache(curr, prev); 
                }
        }


        // on a cache miss, read from the DAO and cache the result (or its absence)
        public ResourceDomainDescriptor find(long rdid, long time, boolean deleted)
			throws DAOException
        {
                ResourceDomainDescriptor cached = null;
                ResourceDomainDescriptor database = null;
                
		// The deleted flag is not part of the cache key: lookup matches on ID and time only, and
		// the flag reaches only the DAO.
		cached = lookup(rdid, time);
		if (cached != null) {
			return(cached);
		}
                // The DAO read runs outside the lock, so two threads missing on the same ID may
                // both query and both encache.
                database = dao.find(rdid, time, deleted);
                synchronized (cache) {
		      if (database != null) {
                        encache(new DBResourceDomain(time, database));
                      }
                      else {
                        encache(new DBResourceDomain(time, rdid));
                      }
                }
                return database;
        }


        public ResourceDomainDescriptor[] findBulk(long rdids[], long time, boolean deleted)
            throws DAOException
        {

                List notCached = new ArrayList();
                List result = new ArrayList();

                for (int i = 0; i < rdids.length; i++) {
                        // Negative IDs are dropped: they are neither looked up nor queried, and
                        // they leave no slot in the result.
                        if (rdids[i] >= 0) {
                                ResourceDomainDescriptor rdd = lookup(rdids[i], time);
                                if (rdd == null) {
                                        notCached.add(new Long(rdids[i]));
                                } else {
                                        result.add(rdd);
                                }
                        }
                }

                // Hits come first in the result, then the DAO's answers. For IDs 5, -1, 7 with
                // only 7 cached, the result is 7's clone followed by whatever the DAO returns for
                // 5.
                if (notCached.size() > 0) {
                        long[] rdidsToQuery = DBUtils.createArrayLong(notCached);

                        ResourceDomainDescriptor[] rdds = dao.findBulk(
							rdidsToQuery, time, deleted);

                        synchronized (cache) {
                                for (int i = 0; i < rdds.length; i++) {
                                        result.add(rdds[i]);
                                        // Only descriptors the DAO returned are cached; an ID it
                                        // left out gets no absence entry here, unlike in find.
                                        encache(new DBResourceDomain(time, rdds[i]));
                                }
                        }
                }

                return ResourceDomainDescriptor.toArray(result);
        }


        public DBResourceDomain[] findAllDeployed (long timestamp) throws DAOException {
                return dao.findAllDeployed(timestamp);
        }

        /**
         * An entry whose descriptor is null, as find stores for an ID the DAO did not find, counts
         * as a hit, then also as a miss, and returns null, so the caller queries the DAO again.
         */
        ResourceDomainDescriptor lookup(long rdid, long time) throws DAOException {
                DBResourceDomain obj = (DBResourceDomain)retrieve(rdid, time);
                if (obj != null) {
                        stats.cacheHit();
                        if (obj.getDescriptor() != null) {
                                ResourceDomainDescriptor clone =
                                    (ResourceDomainDescriptor)obj.getDescriptor().clone();
                                clone.detachContainers();
                                return clone;
                        }
                }
                stats.cacheMiss();

                return null;
        }


}
