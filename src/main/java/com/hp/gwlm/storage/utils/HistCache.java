/*
 * Holds the capacity and the LruCache shared by the timestamp-keyed caches. Subclasses add their
 * own key scheme and use the protected cache and capacity fields directly.
 */
package com.hp.gwlm.storage.utils;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PropertyException;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.Utils;

abstract class HistCache {

    protected int capacity = -1;
    protected LruCache cache = null;

    protected static final int DEF_CACHE_CAPACITY = 4096;
    static final int STARTING_CACHE_SIZE = 256;

    public HistCache(){
        PropertyManager props;
        try {
            props = new PropertyManager();
            // Capacity comes from the CMS cache size property. A property error or a non-numeric
            // value falls back to 4096 and logs a warning naming the properties source.
            capacity = Integer.parseInt(props.getCMSCachesize());
        }
        catch (PropertyException pe) {
            // if things aren't kosher, use defaults
            capacity = DEF_CACHE_CAPACITY;
            Log.warning(MessageKey.STORAGE_CACHE_ERROR, 
                        new Object[] { Utils.getGwlmCMSProperties(),
                                       new Integer(capacity) });
        }
        catch (NumberFormatException nfe) {
            // if things aren't kosher, use defaults
            capacity = DEF_CACHE_CAPACITY;            
            Log.warning(MessageKey.STORAGE_CACHE_ERROR, 
                        new Object[] { Utils.getGwlmCMSProperties(),
                                       new Integer(capacity) });
        }   

        // disable a low size (possible misconfiguration)
        if (capacity < DEF_CACHE_CAPACITY) {
            capacity = DEF_CACHE_CAPACITY;
        }

        cache = new LruCache(STARTING_CACHE_SIZE, capacity);

    }

    public HistCache(int capacity){
        // No minimum is applied here, unlike the no-argument constructor, so any capacity the
        // caller passes is used as is.
        this.capacity = capacity;   
        cache = new LruCache(STARTING_CACHE_SIZE, capacity); 
    }  

    public int size() {
        return cache.size();
    } 

    public int capacity() {
        return capacity;
    } 

    public boolean isFull() {
        // A size equal to capacity already counts as full.
        if(size() >= capacity()){
            return true;
        }
        else{
            return false;
        }   
    } 

    public void clear(){
        cache.clear();
    }   


}
