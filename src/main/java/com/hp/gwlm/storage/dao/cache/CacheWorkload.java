/*
 * Wraps a workload DAO with a class-wide cache of workloads keyed by ID and configuration time.
 * Time-qualified finds try lookup first, query the DAO on a miss, and encache the answer under the
 * inherited cache lock. store and update write to the DAO first and then encache the new version
 * inside the same lock. The time-less find, the ID queries and removal bypass the cache, and
 * cached workloads reach callers only as clones with their policy cleared.
 */
package com.hp.gwlm.storage.dao.cache;

import com.hp.gwlm.common.DateRange;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.storage.dao.DAOException;
import com.hp.gwlm.storage.dao.DAOWorkload;
import com.hp.gwlm.storage.utils.DBUtils;
import com.hp.gwlm.storage.utils.DBWorkload;
import com.hp.gwlm.storage.utils.DataObjectCache;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CacheWorkload extends CacheAbstractBase implements DAOWorkload {

    private DAOWorkload dao;
    
    private static DataObjectCache globalCache = new DataObjectCache();
    private static CacheStatistics globalStats = new CacheStatistics(MessageKey.CACHE_NAME_WD);

    public CacheWorkload(DAOWorkload dao) {
        super(dao, globalCache, globalStats);
        this.dao = dao;
    }

    public long findNextID() throws DAOException {
        return dao.findNextID();
    }

    public long[] findNonDeletedIDs(long cfgDate) throws DAOException {
        return dao.findNonDeletedIDs(cfgDate);
    }
    
    public long[] findIDs(String wkldName, DateRange range) throws DAOException {
        return dao.findIDs(wkldName, range);
    }

    public void remove(Workload wkld, long time) throws DAOException {
        dao.remove(wkld, time);
    }

    public void store(Workload wkld, long time, Date date) throws DAOException {
        DBWorkload curr = null;
        DBWorkload prev = null;
        synchronized (cache) {
            // If dao.store throws, nothing is cached. When a date is given, the version cached at
            // that earlier time is fetched and handed to encache together with the new one.
            dao.store(wkld, time, date);
            curr = new DBWorkload(time, wkld);
            if (date != null) {
                prev = (DBWorkload)cache.get(wkld.getID(), date.getTime());
            }
            encache(curr, prev);
        }
    }

    /**
     * Has no time to key on, so it always reads the DAO.
     */
    public Workload find(long wkid, boolean deleted) throws DAOException {
        return dao.find(wkid, deleted);
    }

    // on a cache miss, read from the DAO and cache the result (or its absence)
    public Workload find(long wkid, long time, boolean deleted) throws DAOException {

        Workload cached = null;
        Workload database = null;
	
	// The deleted flag does not take part in the lookup, only in the DAO query.
	cached = lookup(wkid, time);
	if (cached != null) {
                return(cached);
        }
        database = dao.find(wkid, time, deleted);
        synchronized (cache) {
                if (database != null) {
                        encache(new DBWorkload(time, database));
                } else {
                        encache(new DBWorkload(time, wkid));
                }
        }
        return database;
    }


    public Workload[] findBulk(long[] wkids, long time, boolean deleted) throws DAOException {
       
        List notCached = new ArrayList();
        List result = new ArrayList();

        for (int i = 0; i < wkids.length; i++) {
                if (wkids[i] >= 0) {
                        Workload wkld = lookup(wkids[i], time);
                        if (wkld == null) {
                                notCached.add(new Long(wkids[i]));
                        } else {
                                result.add(wkld);
                        }
                }
        }

        // Hits come first in the result and DAO answers after them, so the order may differ from
        // wkids. Negative IDs are skipped, and IDs the DAO does not return get no absence entry.
        if (notCached.size() > 0) {
  
          long[] wkidsToQuery = DBUtils.createArrayLong(notCached);

          Workload[] wklds = dao.findBulk(wkidsToQuery, time, deleted);
  
          synchronized (cache) {
                for (int i = 0; i < wklds.length; i++) {
                        result.add(wklds[i]);
                        encache(new DBWorkload(time, wklds[i]));
                }
          }
        }

        return Workload.toArray(result);
    }
    
    
    public void update (Workload wkld, long cfgTime) throws DAOException
    {
       synchronized (cache) {
          // If update throws, the reinjection below is skipped.
          dao.update(wkld, cfgTime);
          // and reinject the updated workload into the cache
          encache(new DBWorkload(cfgTime, wkld));
       }
    }



    // Returns a policy-less clone of the cached workload, or null on a miss
    Workload lookup(long wkid, long time) throws DAOException {
        // An entry with a null descriptor, stored by find for a missing workload, counts as a hit
        // and also as a miss, and yields null, sending the caller back to the DAO.
        DBWorkload obj = (DBWorkload)retrieve(wkid, time);
        if (obj != null) {
                stats.cacheHit();
                if (obj.getDescriptor() != null) {
                        Workload clone = (Workload)obj.getDescriptor().clone();
                        clone.clearPolicy();
                        return(clone);
                }
        } 
        stats.cacheMiss();

        return null;
    }


}
