package com.hp.gwlm.storage.dao.cache;

import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.storage.dao.DAOContainer;
import com.hp.gwlm.storage.dao.DAOException;
import com.hp.gwlm.storage.utils.DBContainer;
import com.hp.gwlm.storage.utils.DBUtils;
import com.hp.gwlm.storage.utils.DataObjectCache;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Cache version of the Container DAO. The cache is static so that all
 * distinct container connections will use the same container cache.
 *
 */
public class CacheContainer extends CacheAbstractBase
    implements DAOContainer {
    private DAOContainer dao;

    // static cache items
    private static DataObjectCache globalCache = new DataObjectCache();
    private static CacheStatistics globalStats =
        new CacheStatistics(MessageKey.CACHE_NAME_CD);

    /**
     * Constructs a CacheContainer with a database connection that can be used
     * to modify the cache and lookup information into the container
     * descriptors.
     */
    public CacheContainer(DAOContainer dao) {
        super(dao, globalCache, globalStats);
        this.dao = dao;
    }

    /**
     * Finds the next id number for container descriptors. Nothing is cached.
     */
    public long findNextID() throws DAOException {
        return dao.findNextID();
    }

    /**
     * Stores an container descriptor into the database. The container
     * descriptor will also be cached into the container cache.
     */
    public void store(ContainerDescriptor descriptor, long newtime, Date oldtime)
        throws DAOException {
        DBContainer curr = null;
        DBContainer prev = null;
        synchronized(cache) {
            dao.store(descriptor, newtime, oldtime);

            // For any modify we can potentially have multiple versions in the
            // cache of a single resource, so cache all versions that may have
            // changed. The last version in the cache is the one being modifed.
            curr = new DBContainer(newtime, descriptor);
            if(oldtime!=null)
                prev = (DBContainer)cache.get(descriptor.getID(), oldtime.getTime());
            encache(curr, prev);
        }
    }

    /**
     * Finds a container descriptor from the database or cache. If an id is
     * found by this method, the cache will also store the found object.
     */
    public ContainerDescriptor find(long cdid, long time) throws DAOException {
        ContainerDescriptor cached = null;
        ContainerDescriptor database = null;
        // synch for first step alone
        cached = lookup(cdid, time);
        if (cached != null) {
            return cached;
        } else {
            database = dao.find(cdid, time);
            synchronized(cache) {
                if (database != null) {
                    encache(new DBContainer(time, database));
                } else {
                    encache(new DBContainer(time, cdid));
                }
            }
        }
        return database;
    }

    /**
     * returns the SM ids that were defined at the input configTime.
     */
    public long[] findIDs(long cfgDate) throws DAOException {
        return dao.findIDs(cfgDate);
    }

    /**
     * Finds all of the given cd ids at a particular time.
     */
    public ContainerDescriptor[] findBulk(long[] cdids, long time)
        throws DAOException {
        List result = new ArrayList();
        List notCached = new ArrayList();
        for (int i = 0; i < cdids.length; i++) {
            if (cdids[i] >= 0) {
                ContainerDescriptor cd = lookup(cdids[i], time);
                if (cd == null) {
                    notCached.add(new Long(cdids[i]));
                } else {
                    result.add(cd);
                }
            }
        }
        if (notCached.size() > 0) {
            long[] cdidsToQuery = DBUtils.createArrayLong(notCached);
            ContainerDescriptor[] cds = dao.findBulk(cdidsToQuery, time);
            synchronized(cache) {
                for (int i = 0; i < cds.length; i++) {
                    result.add(cds[i]);
                    encache(new DBContainer(time, cds[i]));
                }
            }
        }
        return ContainerDescriptor.toArray(result);
    }


    /***** Internal Factory Methods *****/

    /**
     * Looks up a value from the cache
     *
     */
    ContainerDescriptor lookup(long cdid, long time) throws DAOException {
        DBContainer obj = (DBContainer)retrieve(cdid, time);
        if (obj != null) {
            stats.cacheHit();
            if (obj.getDescriptor() != null) {
                return (ContainerDescriptor)obj.getDescriptor().clone();
            }
        }
        stats.cacheMiss();
        return null;
    }
}
