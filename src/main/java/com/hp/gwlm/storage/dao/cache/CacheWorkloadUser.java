/*
 * Caches, per workload ID and time, the user names stored for a workload, in front of a user DAO.
 * find with a time and findBulk check lookup, read the DAO on a miss, and encache the answer under
 * the cache lock. store writes to the DAO before caching the same users, and the time-less find
 * bypasses the cache. Hits return the cached wrapper itself.
 */
package com.hp.gwlm.storage.dao.cache;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.storage.dao.DAOException;
import com.hp.gwlm.storage.dao.DAOWorkloadUser;
import com.hp.gwlm.storage.utils.DBUtils;
import com.hp.gwlm.storage.utils.DBWorkloadUsers;
import com.hp.gwlm.storage.utils.DataObjectCache;

import java.util.ArrayList;
import java.util.List;

public class CacheWorkloadUser extends CacheAbstractBase implements DAOWorkloadUser {

    private DAOWorkloadUser dao;
    
    private static DataObjectCache globalCache = new DataObjectCache();
    private static CacheStatistics globalStats = new CacheStatistics(MessageKey.CACHE_NAME_WDUSR);
    
    public CacheWorkloadUser(DAOWorkloadUser dao) {
        this(dao, globalCache, globalStats);
    }
    
    /**
     * Lets a caller give this instance its own cache and statistics instead of the class-wide
     * pair.
     */
    public CacheWorkloadUser(DAOWorkloadUser dao, DataObjectCache cache, CacheStatistics stats) {
        super(dao, cache, stats);
        this.dao = dao;
    }
    
    public void store(long wkid, String[] users, long time) throws DAOException {
        synchronized (cache) {
            DBWorkloadUsers wkld = new DBWorkloadUsers(wkid, time);
            wkld.addUsers(users);

            // The DAO write precedes encache under the lock, so if it throws, the cache keeps its
            // old contents.
            dao.store(wkid, users, time);
            encache(wkld);
        }
    }

    public String[] find(long wkid) throws DAOException {
        return dao.find(wkid);
    }
    
    public String[] find(long wkid, long time) throws DAOException {
        DBWorkloadUsers cached = null;
        DBWorkloadUsers database = null;

        cached = lookup(wkid, time);
        if (cached != null) {
            return (cached.getUsers());
        }
        
        // cache miss, so read from DB
        database = new DBWorkloadUsers(wkid, time);        
        // Whatever the DAO returns, even no users, is wrapped and encached, and lookup accepts any
        // cached wrapper, so the answer can be reused later.
        database.addUsers(dao.find(wkid, time));
        synchronized (cache) {
            if (database != null) {
                encache(database);
            }
        }
        
        return(database.getUsers());
    }

    public DBWorkloadUsers[] findBulk(long wkids[], long time) throws DAOException {

        List result = new ArrayList();
        List notCached = new ArrayList();

        for (int i = 0; i < wkids.length; i++) {
                // Negative IDs are skipped. An ID repeated in wkids that misses is added to
                // notCached once per occurrence, and hits precede DAO answers in the result.
                if (wkids[i] >= 0) {
                        DBWorkloadUsers wkldusers = lookup(wkids[i], time);
                        if (wkldusers == null) {
                                notCached.add(new Long(wkids[i]));
                        } else {
                                result.add(wkldusers);
                        }
                }
        }

        if (notCached.size() > 0) {
  
       	        long[] wkidsToQuery = DBUtils.createArrayLong(notCached);
                       
                DBWorkloadUsers[] wklds = dao.findBulk(wkidsToQuery, time);

                synchronized (cache) {
                        for (int i = 0; i < wklds.length; i++) {
                                result.add(wklds[i]);
                                encache(wklds[i]);
                        }
                }
        }

        return(DBWorkloadUsers.toArray(result));
    }

    DBWorkloadUsers lookup(long wkid, long time) throws DAOException {
        DBWorkloadUsers obj = (DBWorkloadUsers)retrieve(wkid, time);
        if (obj != null) {
            stats.cacheHit();
            return obj;
        } 
        stats.cacheMiss();
        return null;
    }

}
