/*
 * Caches, per workload ID and time, the applications stored for a workload, in front of an
 * application DAO. Time-qualified finds and findBulk try lookup first and encache whatever the DAO
 * returns on a miss. store writes to the DAO and then encaches, inside one lock. truncate trims
 * the DAO and then the class-wide cache, and lookup hands back the cached wrapper itself rather
 * than a clone.
 */
package com.hp.gwlm.storage.dao.cache;

import com.hp.gwlm.common.Application;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.storage.dao.DAOException;
import com.hp.gwlm.storage.dao.DAOWorkloadApp;
import com.hp.gwlm.storage.utils.DBUtils;
import com.hp.gwlm.storage.utils.DBWorkloadApps;
import com.hp.gwlm.storage.utils.DataObjectCache;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CacheWorkloadApp extends CacheAbstractBase implements DAOWorkloadApp {

    private DAOWorkloadApp dao;
    
    private static DataObjectCache globalCache = new DataObjectCache();
    private static CacheStatistics globalStats = new CacheStatistics(MessageKey.CACHE_NAME_WDAPP);
    
    public CacheWorkloadApp(DAOWorkloadApp dao) {
        this(dao, globalCache, globalStats);
    }
    
    /**
     * Lets a caller supply its own cache and statistics instead of the class-wide pair.
     */
    public CacheWorkloadApp(DAOWorkloadApp dao, DataObjectCache cache, CacheStatistics stats) {
        super(dao, cache, stats);
        this.dao = dao;
    }
    
    public void store(long wkid, Application[] apps, long time) throws DAOException {
        synchronized (cache) {
            // The wrapper is built before the DAO write but encached only after dao.store returns;
            // if the write throws, the cache is left as it was.
            DBWorkloadApps wkld = new DBWorkloadApps(wkid, time);
            wkld.addApps(apps);
            dao.store(wkid, apps, time);
            encache(wkld);
        }
    }

    public Application[] find(long wkid) throws DAOException {
        return dao.find(wkid);
    }
    
    public Application[] find(long wkid, long time) throws DAOException {
        DBWorkloadApps cached = null;
        DBWorkloadApps database = null;
        
        cached = lookup(wkid, time);
        if (cached != null) {
            return (cached.getApps());
        }
        
        // cache miss, so read from DB 
        database = new DBWorkloadApps(wkid, time);        
        // The wrapper is encached even when the DAO finds no applications, and lookup has no
        // emptiness check, so an empty answer is kept like any other.
        database.addApps(dao.find(wkid, time));
        synchronized (cache) {
            if (database != null) {
                encache(database);
            }
        }
        
        return(database.getApps());
    }

    public void truncate(Date timestamp) throws DAOException {
        dao.truncate(timestamp);
        // Locks and trims the class-wide cache, not one passed to the three-argument constructor,
        // and only after the DAO truncate has returned.
        synchronized (globalCache) {
            globalCache.truncate(timestamp);
        }
    }
    
    public DBWorkloadApps[] findBulk(long wkids[], long time) throws DAOException {

        List result = new ArrayList();
        List notCached = new ArrayList();
        
        for (int i = 0; i < wkids.length; i++) {
                // Negative IDs are skipped. The result puts hits first, then DAO answers, and IDs
                // the DAO does not return are not cached.
                if (wkids[i] >= 0) {
                        DBWorkloadApps wkldusers = lookup(wkids[i], time);
                        if (wkldusers == null) {
                                notCached.add(new Long(wkids[i]));
                        } else {
                                result.add(wkldusers);
                        }
                }
        }

        if (notCached.size() > 0) {
  
       	        long[] wkidsToQuery = DBUtils.createArrayLong(notCached);
                       
                DBWorkloadApps[] wklds = dao.findBulk(wkidsToQuery, time);

                synchronized (cache) {
                        for (int i = 0; i < wklds.length; i++) {
                                result.add(wklds[i]);
                                encache(wklds[i]);
                        }
                }
        }

        return(DBWorkloadApps.toArray(result));
    }

    DBWorkloadApps lookup(long wkid, long time) throws DAOException {
        DBWorkloadApps obj = (DBWorkloadApps)retrieve(wkid, time);
        if (obj != null) {
            stats.cacheHit();
            return obj;
        } 
        stats.cacheMiss();
        return null;
    }

}
