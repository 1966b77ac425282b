/*
 * Caches, per workload ID and time, the cluster-member names stored for a workload, in front of a
 * member DAO. find with a time and findBulk consult lookup, go to the DAO on a miss, and encache
 * the result under the cache lock. store writes to the DAO before caching the same members, and
 * the time-less find always reads the DAO. Hits return the cached wrapper itself.
 */
package com.hp.gwlm.storage.dao.cache;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.storage.dao.DAOException;
import com.hp.gwlm.storage.dao.DAOWorkloadMember;
import com.hp.gwlm.storage.utils.DBUtils;
import com.hp.gwlm.storage.utils.DBWorkloadMember;
import com.hp.gwlm.storage.utils.DataObjectCache;

import java.util.ArrayList;
import java.util.List;

public class CacheWorkloadMember extends CacheAbstractBase implements DAOWorkloadMember {

    private DAOWorkloadMember dao;
    
    private static DataObjectCache globalCache = new DataObjectCache();
    private static CacheStatistics globalStats = new CacheStatistics(MessageKey.CACHE_NAME_WDMEM);
    
    public CacheWorkloadMember(DAOWorkloadMember dao) {
        this(dao, globalCache, globalStats);
    }
    
    /**
     * Takes the cache and statistics to use, so a caller can keep them apart from the class-wide
     * pair.
     */
    public CacheWorkloadMember(DAOWorkloadMember dao, DataObjectCache cache, CacheStatistics stats) {
        super(dao, cache, stats);
        this.dao = dao;
    }
    
    public void store(long wkid, String[] members, long time) throws DAOException {
        synchronized (cache) {
            DBWorkloadMember wkld = new DBWorkloadMember(wkid, time);
            wkld.addClusterMember(members);

            // The DAO write comes before encache within the lock, so a failing write leaves no new
            // cache entry.
            dao.store(wkid, members, time);
            encache(wkld);
        }
    }

    public String[] find(long wkid) throws DAOException {
        return dao.find(wkid);
    }
    
    public String[] find(long wkid, long time) throws DAOException {
        DBWorkloadMember cached = null;
        DBWorkloadMember database = null;

        cached = lookup(wkid, time);
        if (cached != null) {
            return (cached.getClusterMembers());
        }
        
        // cache miss, so read from DB
        database = new DBWorkloadMember(wkid, time);        
        // Any DAO answer, including no members, is wrapped and encached, and lookup accepts any
        // cached wrapper, so even an empty list can be answered from the cache later.
        database.addClusterMember(dao.find(wkid, time));
        synchronized (cache) {
            if (database != null) {
                encache(database);
            }
        }
        
        return(database.getClusterMembers());
    }

    public DBWorkloadMember[] findBulk(long wkids[], long time) throws DAOException {

        List result = new ArrayList();
        List notCached = new ArrayList();

        for (int i = 0; i < wkids.length; i++) {
                // IDs below zero are neither looked up nor queried. For IDs 3 and 8 with only 8
                // cached, the result holds 8's entry, then whatever the DAO returns for 3.
                if (wkids[i] >= 0) {
                        DBWorkloadMember wkldmember = lookup(wkids[i], time);
                        if (wkldmember == null) {
                                notCached.add(new Long(wkids[i]));
                        } else {
                                result.add(wkldmember);
                        }
                }
        }

        if (notCached.size() > 0) {
  
       	        long[] wkidsToQuery = DBUtils.createArrayLong(notCached);
                       
                DBWorkloadMember[] wklds = dao.findBulk(wkidsToQuery, time);

                synchronized (cache) {
                        for (int i = 0; i < wklds.length; i++) {
                                result.add(wklds[i]);
                                encache(wklds[i]);
                        }
                }
        }

        return(DBWorkloadMember.toArray(result));
    }

    DBWorkloadMember lookup(long wkid, long time) throws DAOException {
        DBWorkloadMember obj = (DBWorkloadMember)retrieve(wkid, time);
        if (obj != null) {
            stats.cacheHit();
            return obj;
        } 
        stats.cacheMiss();
        return null;
    }

}
