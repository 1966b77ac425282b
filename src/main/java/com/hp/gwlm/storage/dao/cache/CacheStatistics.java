/*
 * Keeps hit, miss, entry and value counters for one cache under a display name, and reports them
 * as a hit ratio or a snapshot. Before any counter is bumped, all four reset to zero once hits
 * plus misses exceed the age limit read from a long property. The figures therefore cover a
 * bounded recent window.
 */
package com.hp.gwlm.storage.dao.cache;

import com.hp.gwlm.common.GwlmLongProperty;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.storage.utils.StatisticsSnapshot;
import com.hp.gwlm.util.Utils;

class CacheStatistics {

    private String name;
    private long entry;
    private long value;
    private long hits;
    private long miss;

    private static final GwlmLongProperty AGE = new CacheHitRatioAge();

    CacheStatistics(String name) {
        this.name = name;
    }

    CacheStatistics(MessageKey name) {
        this.name = Utils.getMessageText(name);
    }

    void cacheHit() {
        // If the property yields 100000, the reset comes on the first call after the total reaches
        // 100001; entry and value counts never trigger it, since getTotal sums only hits and
        // misses.
        if (getTotal() > getAgeValue()) {
                reset();
        }
        hits++;
    }

    void cacheMiss() {
        if (getTotal() > getAgeValue()) {
                reset();
        }
        miss++;
    }

    void cacheEntry() {
        if (getTotal() > getAgeValue()) {
                reset();
        }
        entry++;
    }
    
    void cacheValue() {
        if (getTotal() > getAgeValue()) {
                reset();
        }
        value++;
    }
    
    String getName() {
        return name;
    }

    long getTotal() {
        return hits + miss;
    }

    double getHitRatio() {
        // Example: 3 hits and 1 miss give 0.75; with no lookups yet it returns 0 rather than
        // dividing by zero.
        if (hits + miss > 0) {
            return (double)hits/(hits + miss);
        } else {
            return 0;
        }
    }

    StatisticsSnapshot snapshot() {
        return new StatisticsSnapshot(name, hits, miss, entry, value);
    }
    
    private void reset() {
        hits = 0;
        miss = 0;
        entry = 0;
        value = 0;
    }

    private static long getAgeValue() {
            return AGE.getValue();
    }

    private static class CacheHitRatioAge extends GwlmLongProperty {
            CacheHitRatioAge() {
                    super(
                        "CMS",
                        "com.hp.gwlm.cms.cache.age",
                        100000L
                    );
            }
    }    
}
