package com.hp.gwlm.storage.utils;

import junit.framework.TestCase;

/**
 * LruCache drops its least recently used entry past its capacity.
 */
public class LruCacheTest extends TestCase {

    public void testEvictsLeastRecentlyUsed() {
        LruCache cache = new LruCache(2, 3);
        cache.put("a", "1");
        cache.put("b", "2");
        cache.put("c", "3");
        cache.get("a");              // order of use now: b, c, a
        cache.put("d", "4");         // drops b
        // Three entries remain after the fourth put.
        assertEquals(3, cache.size());
        assertFalse(cache.containsKey("b"));
        // A put on a key already there replaces its value and counts as a use; nothing is dropped.
        cache.put("c", "3'");        // order of use now: a, d, c
        cache.put("e", "5");         // drops a
        assertFalse(cache.containsKey("a"));
        assertTrue(cache.containsKey("c"));
        assertTrue(cache.containsKey("d"));
        assertTrue(cache.containsKey("e"));
        assertEquals("3'", cache.get("c"));
    }
}
