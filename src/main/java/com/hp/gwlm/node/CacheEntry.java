package com.hp.gwlm.node;

import com.hp.gwlm.common.DateRange;

import java.io.Serializable;
import java.util.Date;

/**
 * An individual cache item
 */
class CacheEntry implements java.io.Serializable {

    private Object obj;

    private Date timestamp;

    private static final long serialVersionUID = 2127524142556313083L;

    
    /**
     * Constructor
     * @param obj - the cached object
     * @param timestamp - time the item was added to the cache
     */
    CacheEntry(Object obj, Date timestamp) {
        this.obj = obj;
        this.timestamp = timestamp;
    }

    
    /**
     * gets the cached object
     * @return the cached object
     */
    Object getCachedObject() {
        return obj;
    }
    
    
    /**
     * was it added within the range
     * @param range - range to check against date added
     */
    boolean addedInRange(DateRange range) {
        return range.inRange(timestamp);
    }
}
