package com.hp.gwlm.storage.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map holding at most <code>capacity</code> entries: putting one more
 * drops the least recently used entry (a get or put counts as a use).
 * Not synchronized: the caches that use it lock around it.
 */
public class LruCache extends LinkedHashMap {

    private static final long serialVersionUID = 2208340123398561427L;

    private final int capacity;

    /**
     * @param initialSize initial table size
     * @param capacity the most entries kept
     */
    public LruCache(int initialSize, int capacity) {
        super(initialSize, 0.75f, true);
        this.capacity = capacity;
    }

    protected boolean removeEldestEntry(Map.Entry eldest) {
        return size() > capacity;
    }
}
