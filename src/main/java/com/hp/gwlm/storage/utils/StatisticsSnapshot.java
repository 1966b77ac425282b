/*
 * Holds a named set of counters (hits, misses, entries, values) and derives two ratios from them,
 * each returning 0.0 rather than dividing by zero. compareTo orders snapshots by name alone.
 */
package com.hp.gwlm.storage.utils;

import java.io.Serializable;
import java.util.Collection;

public class StatisticsSnapshot implements Serializable, Comparable, Cloneable {
    
    private String name;
    private Long hits;
    private Long miss;
    private Long entry;
    private Long value;
    
    public StatisticsSnapshot(String name, long hits, long miss, long entry, long value) {
        this.name = name;
        this.hits = new Long(hits);
        this.miss = new Long(miss);
        this.entry = new Long(entry);
        this.value = new Long(value);
    }
    
    public String getName() {
        return name;
    }

    public long getNumEntry() {
        return entry.longValue();
    }

    public long getNumValue() {
        return value.longValue();
    }

    public long getNumHit() {
        return hits.longValue();
    }

    public long getNumMiss() {
        return miss.longValue();
    }
    
    /**
     * hits/(hits+misses), so 30 hits and 10 misses give 0.75.
     */
    public double getHitRatio() {
        if (getNumHit() + getNumMiss() > 0) {
            return (double)getNumHit() / (getNumHit()+getNumMiss());
        }
        return 0.0;
    }
    
    /**
     * Computes 1 - values/entries, so 25 values over 100 entries give 0.75. Exactly one value
     * returns 1.0, equal counts return 0.0, and more values than entries gives a negative result.
     */
    public double getCompRatio() {
        if (getNumValue() > 0 && getNumEntry() > 0) {
            if (getNumValue() == 1) return 1.0;
            if (getNumValue() == getNumEntry()) return 0.0;
            return (1.0 - (((double)getNumValue())/getNumEntry()));
        }
        return 0.0;
    }

    /**
     * Snapshots with equal names compare as 0 whatever their counters; a null name throws
     * NullPointerException.
     */
    public int compareTo(Object obj) 
    throws ClassCastException {
        if (obj instanceof StatisticsSnapshot) {
            StatisticsSnapshot stats = (StatisticsSnapshot)obj;
            return name.compareTo(stats.getName());
        } else {
            throw new ClassCastException(
                "Cannot compare to object: "+obj);
        }
    }
    
    public static StatisticsSnapshot[] toArray(Collection coll) {
        return (StatisticsSnapshot[])coll.toArray(new StatisticsSnapshot[coll.size()]); 
    }
}
