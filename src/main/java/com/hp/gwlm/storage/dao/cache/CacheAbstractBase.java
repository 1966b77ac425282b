package com.hp.gwlm.storage.dao.cache;

import com.hp.gwlm.common.GwlmFloatProperty;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.storage.dao.DAOAbstractBase;
import com.hp.gwlm.storage.dao.DAOException;
import com.hp.gwlm.storage.utils.Cacheable;
import com.hp.gwlm.storage.utils.Compressible;
import com.hp.gwlm.storage.utils.DataObjectCache;
import com.hp.gwlm.storage.utils.StatisticsSnapshot;
import com.hp.gwlm.util.LogThrottle;
import com.hp.gwlm.util.LogThrottleMsg;

import java.util.Date;

/**
 * Cache version of a DAO object. This is a base class for all Cache objects as
 * it handles all of the common functions. This particular abstract class is
 * responsible for all of the basic cache entry and basic update functionality.
 *
 */
public abstract class CacheAbstractBase implements DAOAbstractBase {
    protected DAOAbstractBase base;
    protected DataObjectCache cache;
    protected CacheStatistics stats;
    private static final LogThrottle LOGGER = new LogThrottle(
                                                  5, 25, 50, 3600000L,
                                                  new CacheHitRatioMsg());
    private static final GwlmFloatProperty THRESHOLD =
        new CacheHitRatioThreshold();

    /**
     * Constructs a CacheAbstractBase with specified database connections and
     * cache object. Used by the subclasses to setup the cache objects without
     * the subclasses needing to know about the necessary items.
     *
     * @param base the database connection
     * @param cache the cache that is to be used
     * @param stats the stats specifies the statistics that are collected
     */
    public CacheAbstractBase(DAOAbstractBase base, DataObjectCache cache,
                             CacheStatistics stats) {
        this.base = base;
        this.cache = cache;
        this.stats = stats;
        LOGGER.open();
    }

    /**
     * Clears the cache and marks the contents invalid. Used to refresh the
     * cache as the data that is found inside the cache is no longer valid.
     */
    public void resetCache() {
        synchronized(cache) {
            cache.clear();
            cache.clearValid();
        }
        LOGGER.close();
        LOGGER.open();
    }


    /**
     * Clears the cache without marking the contents invalid.
     */
    public void flushCache() {
        synchronized(cache) {
            cache.clear();
        }
        LOGGER.close();
        LOGGER.open();
    }

    /**
     * Provides access to this cache objects cache statistics
     * @return the statistics for this cache.
     */
    public StatisticsSnapshot getStatistics() {
        StatisticsSnapshot snapshot;
        synchronized (cache) {
            snapshot = stats.snapshot();
        }
        return snapshot;
    }

    /**
     * return true if the cache is valid
     */
    public boolean isValid() {
        return cache.isValid();
    }

    /**
     * Bypass this method to the base object.
     */
    public void create() throws DAOException {
        base.create();
    }

    /**
     * Bypass this method to the base object.
     */
    public void destroy() throws DAOException {
        base.destroy();
    }

    /**
     * Bypass this method to the base object.
     */
    public void clear() throws DAOException {
        base.clear();
    }

    /**
     * Bypass this method to the base object.
     */
    public boolean exists() {
        return base.exists();
    }

    /**
     * Bypass this method to the base object.
     */
    public boolean exists(int rev) {
        return base.exists(rev);
    }

    /**
     * Bypass this method to the base object.
     */
    public void close() throws DAOException {
        base.close();
    }

    /**
     * Bypass this method to the base object and then truncate the cache.
     */
    public void truncate(Date date) throws DAOException {
        synchronized(cache) {
            base.truncate(date);
            cache.truncate(date);
        }
    }

    /**
     * Bypass this method to the base object.
     */
    public Cacheable[] findAll() throws DAOException {
        return base.findAll();
    }

    /**
     * Bypass this method to the base object.
     */
    public void upgrade1dot0to2dot0() throws DAOException {
        base.upgrade1dot0to2dot0();
    }

    /**
     * Bypass this method to the base object.
     */
    public void upgrade2dot0to3dot0() throws DAOException {
        base.upgrade2dot0to3dot0();
    }

    /**
     * Retrieves an entry from the cache if it exists. Used by subclasses
     * to retrieve data from the cache. The cache is refreshed first if it
     * is not valid.
     */
    protected Cacheable retrieve(long id, long timeStamp) throws DAOException {
        Cacheable cacheable;
        synchronized (cache) {
            if (!cache.isValid()) {
                updateCache();
            }
            // Only give a warning for hit ratio if more than 1 query has been made
            if (stats.getTotal() > 1 && stats.getHitRatio() < getThresholdValue()) {
                LOGGER.info(MessageKey.CACHE_HIT_RATIO,
                            new Object[] {stats.getName(),
                                          new Double(stats.getHitRatio()),
                                          new Double(getThresholdValue())
                                         });
            }
            cacheable =
                (Cacheable)cache.get(id, timeStamp);
        }
        return cacheable;
    }

    /**
     * Enters an object into the cache. Used by subclasses to enter
     * data into the cache for simple objects. Caller needs to synchronize
     * access to the cache object.
     */
    protected void encache(Cacheable obj) {
        assert Thread.holdsLock(cache);
        stats.cacheEntry();
        stats.cacheValue();
        if(obj != null)
            cache.put(obj.getID(), obj.getTimeStamp(), obj);
    }

    /**
     * Enters a compressed object into the cache. The compressed object may
     * be the same as the current or previous object if it is identical. Used
     * by any object that has defined the Compressible behavior and wishes to
     * keep the cache size smaller. Caller needs to synchronize access to the
     * cache object.
     */
    protected void encache(Compressible curr, Compressible prev) {
        assert Thread.holdsLock(cache);
        Compressible obj = curr.compress(prev);
        if (obj == curr) {
            stats.cacheEntry(); // count each time this method is called
            stats.cacheValue(); // count each new cache entry
        } else {
            stats.cacheEntry(); // count each time this method is called
        }
        if(obj != null)
            cache.put(obj.getID(), obj.getTimeStamp(), obj);
    }

    /**
     * Updates the cache information. Used by objects to retrieve all of the
     * data from the database if an operation had modified the database too
     * radically to recalculate. (Bulk deletes for example).
     */
    protected void updateCache() throws DAOException {
        Cacheable[] objs = null;
        Compressible prev = null;
        Compressible curr = null;
        synchronized (cache) {
            objs = base.findAll();
            for(int i = 0; i < objs.length; i++) {
                if (objs[i] instanceof Compressible) {
                    curr = (Compressible)objs[i];
                    long id = curr.getID();
                    long time = curr.getTimeStamp();
                    if (!cache.contains(id, time)) {
                        encache(curr, prev);
                    }
                    prev = curr;
                } else {
                    encache(objs[i]);
                }
            }
            cache.setValid();
        }
    }

    // log throttle message class
    private static class CacheHitRatioMsg implements LogThrottleMsg {
        public MessageKey msgSuppressBeginKey() {
            return MessageKey.CACHE_HIT_RATIO_BEGIN;
        }
        public Object[] msgSuppressBeginArgs(int numErr) {
            return new Object[] {new Double(getThresholdValue())};
        }
        public MessageKey msgSuppressStillKey() {
            return null;
        }
        public Object[] msgSuppressStillArgs(int numErr) {
            return null;
        }
        public MessageKey msgSuppressEndKey() {
            return null;
        }
        public Object[] msgSuppressEndArgs(int numErr) {
            return null;
        }
    }

    private static double getThresholdValue() {
        return THRESHOLD.getValue();
    }

    // nested gwlm property classes
    private static class CacheHitRatioThreshold extends GwlmFloatProperty {
        CacheHitRatioThreshold() {
            super("CMS", "com.hp.gwlm.cms.cache.threshold",
                  0.80, 0.0, 1.0);
        }
    }
}
