/*
 * Caches objects keyed only by their timestamp, boxed as a Long, in the LruCache inherited from
 * HistCache. Single entries can be removed, or all entries older than a date.
 */
package com.hp.gwlm.storage.utils;

import java.util.Date;
import java.util.Iterator;

public class HistConfigCache extends HistCache {

    public HistConfigCache(){
        super();
    } 

    public HistConfigCache(int capacity){
        super(capacity);
    }

    public void put(long timeStamp, Object x){
        // Null values are rejected only when assertions are enabled.
        assert (x != null);
        cache.put(new Long(timeStamp), x);
        assert (cache.size() <= capacity);
    }

    public void remove(long timeStamp){
        cache.remove(new Long(timeStamp));
    }      

    public Object get(long timeStamp){
        return (cache.get(new Long(timeStamp)));
    }

    public boolean contains(long timeStamp){
        return(cache.containsKey(new Long(timeStamp)));
    } 

    public void truncate(Date date){
        Iterator iter = cache.keySet().iterator();
        while (iter.hasNext()){
            Long key = (Long)iter.next();
            // Strictly earlier timestamps are removed; an entry equal to the date's millisecond
            // time stays.
            if(date.after(new Date(key.longValue()))){
                iter.remove();
            }
        }
    }     

}
