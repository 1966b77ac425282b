package com.hp.gwlm.storage.dao.cache;

import com.hp.gwlm.common.DateRange;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.storage.dao.DAOException;
import com.hp.gwlm.storage.dao.DAOPolicy;
import com.hp.gwlm.storage.utils.DBPolicy;
import com.hp.gwlm.storage.utils.DBUtils;
import com.hp.gwlm.storage.utils.DataObjectCache;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Cache version of a Policy DAO object. The cache is static so that all
 * connections will use the same cache. The CacheAbstractBase class has already
 * made the necessary accomdations.
 *
 */
public class CachePolicy extends CacheAbstractBase
    implements DAOPolicy {
    private DAOPolicy dao;

    // static cache items
    private static DataObjectCache globalCache = new DataObjectCache();
    private static CacheStatistics globalStats =
        new CacheStatistics(MessageKey.CACHE_NAME_PD);

    /**
     * Constructs a CachePolicy with a database connection
     */
    public CachePolicy(DAOPolicy daopd) {
        super(daopd, globalCache, globalStats);
        dao = daopd;
    }

    /**
     * Finds the next ID number available in the system.
     */
    public long findNextID() throws DAOException {
        return dao.findNextID();
    }

    /**
     * Finds the list of ids for the policy descriptors that have not been
     * deleted at the configuration date.
     */
    public long[] findNonDeletedIDs(long cfgTime) throws DAOException {
        return dao.findNonDeletedIDs(cfgTime);
    }

    /**
     * Find the ids for the policy descriptors based on their names and
     * a date range.
     */
    public long[] findIDs(String name, DateRange range) throws DAOException {
        return dao.findIDs(name, range);
    }

    /**
     * Remove a policy descriptor.
     */
    public void remove(PolicyDescriptor pd, long newEndLifetime)
        throws DAOException {
        dao.remove(pd, newEndLifetime);
    }

    /**
     * Stores a policy descriptor with a specified lifetime.
     */
    public void store(PolicyDescriptor descriptor, long lifetime, Date cfgDate)
        throws DAOException {
        DBPolicy curr = null;
        DBPolicy prev = null;
        synchronized(cache) {
            dao.store(descriptor, lifetime, cfgDate);

            // For any modify we can potentially have multiple versions in the
            // cache of a single resource, so cache all versions that may have
            // changed. The last version in the cache is the one being modifed.
            curr = new DBPolicy(lifetime, descriptor);
            if(cfgDate!=null)
                prev = (DBPolicy)cache.get(descriptor.getID(), cfgDate.getTime());
            encache(curr, prev);
        }
    }


    /**
     * Finds a policy descriptor from the database or cache. If the policy is
     * not in the cache, it is looked up in the database and the result (or
     * its absence) is cached against the given time.
     */
    public PolicyDescriptor find(long pdid, long lifetime, boolean ignoreDelete)
        throws DAOException {
        PolicyDescriptor cached = null;
        PolicyDescriptor database = null;
        // synch for first step alone
        cached = lookup(pdid, lifetime);
        if (cached != null) {
            return cached;
        } else {
            database = dao.find(pdid, lifetime, ignoreDelete);
            synchronized(cache) {
                if (database != null) {
                    encache(new DBPolicy(lifetime, database));
                } else {
                    encache(new DBPolicy(lifetime, pdid));
                }
            }
        }
        return database;
    }

    /**
     * Finds all of the policy descriptors at ids on a particular
     * date.
     */
    public PolicyDescriptor[] findBulk(long[] pdids, long dateNow, boolean ignoreDelete)
        throws DAOException {
        List result = new ArrayList();
        List notCached = new ArrayList();
        for (int i = 0; i < pdids.length; i++) {
            if (pdids[i] >= 0) {
                PolicyDescriptor pd = lookup(pdids[i], dateNow);
                if (pd == null) {
                    notCached.add(new Long(pdids[i]));
                } else {
                    result.add(pd);
                }
            }
        }
        if (notCached.size() > 0) {
            long[] pdidsToQuery = DBUtils.createArrayLong(notCached);
            PolicyDescriptor[] pds = dao.findBulk(pdidsToQuery, dateNow, ignoreDelete);
            synchronized(cache) {
                for (int i = 0; i < pds.length; i++) {
                    result.add(pds[i]);
                    encache(new DBPolicy(dateNow, pds[i]));
                }
            }
        }
        return PolicyDescriptor.toArray(result);
    }

    /**
     * Stores the new default policy descriptors and marks the cache invalid
     * so that it is refreshed on the next lookup.
     */
    public void storeNewDefaultPDs(long time) throws DAOException {
        dao.storeNewDefaultPDs(time);
        cache.clearValid();
    }


    /***** Internal Factory Methods *****/

    /**
     * Looks up a value from the cache if the object is a match for the
     * designated time.
     */
    PolicyDescriptor lookup(long pdid, long time) throws DAOException {
        DBPolicy obj = (DBPolicy)retrieve(pdid, time);
        if (obj != null) {
            stats.cacheHit();
            if (obj.getDescriptor() != null) {
                return (PolicyDescriptor)obj.getDescriptor().clone();
            }
        }
        stats.cacheMiss();
        return null;
    }


}
