/*
 * Caches, per workload ID and time, the scripts stored for a workload, in front of a script DAO.
 * Time-qualified finds and findBulk try lookup, query the DAO on a miss, and encache what comes
 * back while holding the cache lock. store writes through to the DAO and then caches the same
 * scripts, and the time-less find always reads the DAO. Hits hand back the cached wrapper
 * directly.
 */
package com.hp.gwlm.storage.dao.cache;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.Script;
import com.hp.gwlm.storage.dao.DAOException;
import com.hp.gwlm.storage.dao.DAOWorkloadScript;
import com.hp.gwlm.storage.utils.DBUtils;
import com.hp.gwlm.storage.utils.DBWorkloadScripts;
import com.hp.gwlm.storage.utils.DataObjectCache;

import java.util.ArrayList;
import java.util.List;

public class CacheWorkloadScript extends CacheAbstractBase implements DAOWorkloadScript {

    private DAOWorkloadScript dao;
    private static DataObjectCache globalCache = new DataObjectCache();
    private static CacheStatistics globalStats = new CacheStatistics(MessageKey.CACHE_NAME_WDSCR);
    
    public CacheWorkloadScript(DAOWorkloadScript dao) {
        this(dao, globalCache, globalStats);
    }
    
    /**
     * Accepts a cache and statistics object of the caller's choosing in place of the class-wide
     * ones.
     */
    public CacheWorkloadScript(DAOWorkloadScript dao, DataObjectCache cache, CacheStatistics stats) {
        super(dao, cache, stats);
        this.dao = dao;
    }
    
    public void store(long wkid, Script[] scripts, long time) throws DAOException {
        synchronized (cache) {
            DBWorkloadScripts wkld = new DBWorkloadScripts(wkid, time);
            wkld.addScripts(scripts);

            // Because the DAO write runs before encache under the lock, a write that throws adds
            // nothing to the cache.
            dao.store(wkid, scripts, time);
            encache(wkld);
        }
    }

    public Script[] find(long wkid) throws DAOException {
        return dao.find(wkid);
    }
    
    public Script[] find(long wkid, long time) throws DAOException {
        DBWorkloadScripts cached = null;
        DBWorkloadScripts database = null;

        cached = lookup(wkid, time);
        if (cached != null) {
            return (cached.getScripts());
        }
        
        // cache miss, so read from DB
        database = new DBWorkloadScripts(wkid, time);        
        // The wrapper is encached whatever the DAO returns, empty included, and lookup takes any
        // cached wrapper, so a later call for this ID and time can skip the DAO.
        database.addScripts(dao.find(wkid, time));
        synchronized (cache) {
            if (database != null) {
                encache(database);
            }
        }
        
        return(database.getScripts());
    }

    public DBWorkloadScripts[] findBulk(long wkids[], long time) throws DAOException {

        List result = new ArrayList();
        List notCached = new ArrayList();

        for (int i = 0; i < wkids.length; i++) {
                if (wkids[i] >= 0) {
                        DBWorkloadScripts wkldscripts = lookup(wkids[i], time);
                        if (wkldscripts == null) {
                                notCached.add(new Long(wkids[i]));
                        } else {
                                result.add(wkldscripts);
                        }
                }
        }

        // Only the IDs that missed go to the DAO, in one bulk query. What it returns is appended
        // after the hits and encached, and IDs it leaves out get no entry.
        if (notCached.size() > 0) {
  
       	        long[] wkidsToQuery = DBUtils.createArrayLong(notCached);
                       
                DBWorkloadScripts[] wklds = dao.findBulk(wkidsToQuery, time);

                synchronized (cache) {
                        for (int i = 0; i < wklds.length; i++) {
                                result.add(wklds[i]);
                                encache(wklds[i]);
                        }
                }
        }

        return(DBWorkloadScripts.toArray(result));
    }

    DBWorkloadScripts lookup(long wkid, long time) throws DAOException {
        DBWorkloadScripts obj = (DBWorkloadScripts)retrieve(wkid, time);
        if (obj != null) {
            stats.cacheHit();
            return obj;
        } 
        stats.cacheMiss();
        return null;
    }

}
