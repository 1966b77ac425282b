/*
 * Stores objects in an LruCache under a CompositeKey made from an instance number and a timestamp.
 * Entries can be dropped if they are older than a date, or by a list of explicit keys. A validity
 * flag sits beside the contents; callers set and clear it, and no method here changes it based on
 * what is stored.
 */
package com.hp.gwlm.storage.utils;

import java.util.Date;
import java.util.Iterator;

public class DataObjectCache extends HistCache {

    private boolean isValid = false;

    public DataObjectCache(){
        super();
    } 

    public DataObjectCache(int capacity){
        super(capacity);
    }

    public void put(long instance, long timeStamp, Object x){
        // Null values are rejected only when assertions are enabled; otherwise a null is stored
        // like any other value.
        assert (x != null);
        cache.put(new CompositeKey(instance, timeStamp), x);
        assert (cache.size() <= capacity);
    }

    public Object get(long instance, long timeStamp){
        return (cache.get(new CompositeKey(instance, timeStamp)));
    }

    public boolean contains(long instance, long timeStamp){
        return(cache.containsKey(new CompositeKey(instance, timeStamp)));
    } 

    public void truncate(Date date){
        Iterator iter = cache.keySet().iterator();
        while (iter.hasNext()){
            CompositeKey key = (CompositeKey)iter.next();
            // Only strictly older timestamps are removed. With a date of 1000 ms, a key stamped
            // 999 goes and one stamped 1000 stays.
            if(date.after(new Date(key.getTimestamp()))){
                iter.remove();
            }
        }
    }  

    public void truncate(CompositeKey[] keys){
        for(int i = 0; i < keys.length; ++i){
            cache.remove(keys[i]);
        }
    }  

    public boolean isValid() {
        return isValid;
    }

    public void setValid(){
        isValid = true;
    }    

    public void clearValid(){
        isValid = false;
    }        
}
