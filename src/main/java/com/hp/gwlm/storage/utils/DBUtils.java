/*
 * Converts a collection of boxed Long values into a primitive long array.
 */
package com.hp.gwlm.storage.utils;

import java.util.Collection;
import java.util.Iterator;

/**
 * Helpers for converting collections of IDs.
 */
public class DBUtils
{
    public DBUtils() {
    }

    public static long[] createArrayLong(Collection descriptors) {
        int i = 0;
        long values[] = new long[descriptors.size()];

        // Elements land in iterator order; a non-Long element throws ClassCastException and a null
        // one throws NullPointerException.
        for (Iterator iter = descriptors.iterator(); iter.hasNext();) {
            values[i++] = ((Long) iter.next()).longValue();

        }
        return values;
    }
}
