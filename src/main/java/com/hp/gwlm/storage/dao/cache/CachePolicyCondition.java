package com.hp.gwlm.storage.dao.cache;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.storage.dao.DAOException;
import com.hp.gwlm.storage.dao.DAOPolicyCondition;
import com.hp.gwlm.storage.utils.DBPolicyConditions;
import com.hp.gwlm.storage.utils.DBUtils;
import com.hp.gwlm.storage.utils.DataObjectCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Cache version of the policy condition DAO object.
 *
 */
public class CachePolicyCondition extends CacheAbstractBase
    implements DAOPolicyCondition {
    private DAOPolicyCondition dao;

    // static cache items
    private static DataObjectCache globalCache = new DataObjectCache();
    private static CacheStatistics globalStats =
        new CacheStatistics(MessageKey.CACHE_NAME_PDCD);


    /**
     * Constructs a CachePolicyCondition with connections
     */
    public CachePolicyCondition(DAOPolicyCondition daopdcd) {
        this(daopdcd, globalCache, globalStats);
    }

    public CachePolicyCondition(DAOPolicyCondition daopdcd, DataObjectCache cache1,
                                CacheStatistics stats1) {
        super(daopdcd, cache1, stats1);
        dao = daopdcd;
    }

    /**
     * Stores a policy condition pair into the database and the cache.
     */
    public void store(DBPolicyConditions pdcd) throws DAOException {
        synchronized(cache) {
            dao.store(pdcd);
            encache(pdcd);
        }
    }

    /**
     * Removes an existing policy, condition pair.
     */
    public void remove(DBPolicyConditions pdcd) throws DAOException {
        dao.remove(pdcd);
    }

    /**
     * Finds all of the policy, condition pairs for the input PolicyDescriptor
     * ids. Pairs not found in the cache are read from the database and
     * encached so that the next call will use the cache.
     */
    public DBPolicyConditions[] findBulk(long[] pdids, long dateNow,
                                         boolean ignoreDelete) throws DAOException {
        List result = new ArrayList();
        List notcached = new ArrayList();
        for (int i = 0; i < pdids.length; i++) {
            if (pdids[i] >= 0) {
                DBPolicyConditions pdcd = lookup(pdids[i], dateNow);
                if (pdcd == null) {
                    notcached.add(new Long(pdids[i]));
                } else {
                    result.add(pdcd);
                }
            }
        }
        if (notcached.size() > 0) {
            long[] ids = DBUtils.createArrayLong(notcached);
            DBPolicyConditions[] pdcds = dao.findBulk(ids, dateNow, ignoreDelete);
            synchronized(cache) {
                for (int i = 0; i < pdcds.length; i++) {
                    result.add(pdcds[i]);
                    encache(pdcds[i]);
                }
            }
        }
        return DBPolicyConditions.toArray(result);
    }

    /**
     * Looks up a value from the cache.
     */
    DBPolicyConditions lookup(long pdid, long dateNow) throws DAOException {
        DBPolicyConditions obj = (DBPolicyConditions)retrieve(pdid, dateNow);
        if (obj != null) {
            stats.cacheHit();
            return obj;
        }
        stats.cacheMiss();
        return null;
    }
}
