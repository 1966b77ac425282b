package com.hp.gwlm.storage.dao.cache;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.storage.dao.DAOAssociations;
import com.hp.gwlm.storage.dao.DAOException;
import com.hp.gwlm.storage.utils.Cacheable;
import com.hp.gwlm.storage.utils.DBAssociations;
import com.hp.gwlm.storage.utils.DBUtils;
import com.hp.gwlm.storage.utils.DataObjectCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Cache version of the Associations DAO. Each cache entry holds the list of
 * associations for a workload at a particular time.
 *
 */
public class CacheAssociations extends CacheAbstractBase
    implements DAOAssociations {
    /**
     * All workloads known to have no associations share this one list.
     */
    private static final List EMPTY_ASSOCIATIONS = Collections.EMPTY_LIST;
    private DAOAssociations dao;

    // static cache items
    private static DataObjectCache globalCache = new DataObjectCache();
    private static CacheStatistics globalStats =
        new CacheStatistics(MessageKey.CACHE_NAME_ASSOC);

    /**
     * Constructs a CacheAssociations with a database connection.
     */
    public CacheAssociations(DAOAssociations daoa) {
        // Instances built this way share one static cache and one statistics object.
        this(daoa, globalCache, globalStats);
    }

    public CacheAssociations(DAOAssociations daoa, DataObjectCache cache1,
                             CacheStatistics stats1) {
        super(daoa, cache1, stats1);
        dao = daoa;
    }

    /**
     * Stores an association into the database. The association will also be
     * cached into the association cache.
     */
    public void store(long rdID, long cdID,
                      long pdID, long wdID, long time) throws DAOException {
        // The database write and the cache update happen under the same lock, so no reader sees
        // the row in the database but not in the cache.
        synchronized(cache) {
            dao.store(rdID, cdID, pdID, wdID, time);
            encache(new DBAssociations(wdID, rdID, cdID, pdID, time));
        }
    }

    /**
     * Finds the database's configuration time.
     */
    public long findCurrentConfigTime() throws DAOException {
        return dao.findCurrentConfigTime();
    }

    /**
     * Finds the list of distinct configuration times represented in the
     * database.
     */
    public long[] findAllConfigTimes() throws DAOException {
        return dao.findAllConfigTimes();
    }


    /**
     * Finds all the configuration times that a particular workload is found in
     * the database.
     */
    public long[] findAllConfigTimes(long wdid) throws DAOException {
        return dao.findAllConfigTimes(wdid);
    }

    /**
     * Finds the configuration time adjacent to the specified configuration
     * time.
     *
     * This method never caches the results.
     */
    public Date findAdjacentConfigTime(Date cfgDate) throws DAOException {
        return dao.findAdjacentConfigTime(cfgDate);
    }

    /**
     * Returns the ids from every workload descriptor.
     */
    public long[] findAllWkldIDs() throws DAOException {
        return dao.findAllWkldIDs();
    }

    /**
     * Finds the resource ids for the specified time.
     */
    public long[] findRDIDs(long cfgDate) throws DAOException {
        return dao.findRDIDs(cfgDate);
    }

    /**
     * Does this workload id, timestamp still exist in the database?
     */
    public boolean existsWkld(long wkID, long time) throws DAOException {
        synchronized(cache) {
            if (!cache.isValid()) {
                updateCache();
            }

            // Note: if cache not valid, hit ratio will be skewed
            // Note: This Cache class is modified from the other Cache Classes
            // The find methods, do not attempt a find if they know for certain
            // that the object does not exist. (no such resource etc).
            if (cache.contains(wkID, time)) {
                stats.cacheHit();
                return true;
            } else {
                // cache is not full so we know it must not be in db
                if (!cache.isFull()) {
                    stats.cacheHit();
                    return false;
                }
            }
        }
        // The miss is counted and the database is queried outside the lock, so slow I/O does not
        // block other cache users.
        stats.cacheMiss();
        // cannot ensure will not find anything so go to db
        return dao.existsWkld(wkID, time);
    }

    /**
     * Checks if the specified date is a valid configuration time.
     */
    public boolean isValidConfigTime(long cfgDate) throws DAOException {
        return dao.isValidConfigTime(cfgDate);
    }

    /**
     * Finds all the DBAssociations objects that are associated with the wkids.
     * Associations found in the cache are returned directly; when the cache is
     * full, the workloads not cached are queried from the database.
     */
    public DBAssociations[] findBulk(long[] wkids, long time) throws DAOException {
        List result = new ArrayList();
        Set notCached = new HashSet();
        for (int i = 0; i < wkids.length; i++) {
            List associationList = lookup(wkids[i], time);
            if (associationList == null) {
                // When the cache is not full, a missing entry means there are no associations, so
                // nothing is queried or added.
                if (cache.isFull()) {
                    stats.cacheMiss();
                    notCached.add(new Long(wkids[i]));
                }
            } else {
                for (Iterator iter = associationList.iterator(); iter.hasNext(); ) {
                    // Hits are counted per association, so a workload cached as empty adds no hit.
                    stats.cacheHit();
                    result.add(iter.next());
                }
            }
        }
        if (notCached.size() > 0) {
            long[] wkidsToQuery = DBUtils.createArrayLong(notCached);
            // Runs outside the lock. notCached is a set, so duplicate ids are queried only once.
            DBAssociations[] assocs = dao.findBulk(wkidsToQuery, time);
            synchronized(cache) {
                for (int i = 0; i < assocs.length; i++) {
                    result.add(assocs[i]);
                    encache(assocs[i]);
                    // Ids still left after this loop returned no rows and get cached as empty
                    // below.
                    notCached.remove(new Long(assocs[i].getWDID()));
                }
                // These items did not exist in the database, but can still cache
                // that they were not found.
                long[] noAssociations = DBUtils.createArrayLong(notCached);
                for (int i = 0; i < noAssociations.length; i++) {
                    encacheEmptyAssociation(noAssociations[i], time);
                }
            }
        }
        return DBAssociations.toArray(result);
    }

    /**
     * Returns all the DBAssociations at a particular time.
     */
    public DBAssociations[] findAll(long time) throws DAOException {
        return dao.findAll(time);
    }

    /***** Internal helper methods *****/

    /**
     * Looks up a value from the cache. With multiple possibilities for
     * associations, the cache holds a list of associations for each
     * workload id and time.
     */
    List lookup(long wkid, long time) throws DAOException {
        synchronized(cache) {
            if (!cache.isValid()) {
                updateCache();
            }
            List rval = (List)cache.get(wkid, time);
            if (rval != null) {
                // Returns a copy so callers never alias the cached list, which encache keeps
                // mutating under the lock.
                return new ArrayList(rval);
            }
        }
        return null;
    }

    /**
     * Enters an item into the cache. Overrides the base abstract method for
     * the custom cache manipulation.
     */
    protected void encache(Cacheable assoc) {
        // Every caller must hold the cache monitor. This is only checked when assertions are
        // enabled.
        assert Thread.holdsLock(cache);

        long id = assoc.getID();
        long time = assoc.getTimeStamp();
        List list = (List)cache.get(id, time);
        // EMPTY_ASSOCIATIONS is an immutable shared marker, compared by identity. Adding to it
        // would fail, so a real entry replaces it with a fresh list.
        if (list != null && list != EMPTY_ASSOCIATIONS) {
            if (!list.contains(assoc)) {
                list.add(assoc);
            }
        } else {
            list = new ArrayList(1);
            list.add(assoc);
            cache.put(id, time, list);
        }
    }

    private void encacheEmptyAssociation(long wkid, long time) {
        assert Thread.holdsLock(cache);
        // An empty list cached for this key makes later lookups return non-null, so findBulk
        // treats the workload as having no associations without querying the database.
        cache.put(wkid, time, EMPTY_ASSOCIATIONS);
    }
}
