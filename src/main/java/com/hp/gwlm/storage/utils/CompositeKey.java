/*
 * Immutable key that pairs a long identifier with a long timestamp, so it can be used in hashed
 * and sorted collections. Two keys are equal only when both fields match, and keys sort by
 * identifier first, then by timestamp.
 */
package com.hp.gwlm.storage.utils;

import com.hp.gwlm.util.Utils;

/**
 * A CompositeKey made of an identifier and a timestamp.
 *
 */
public class CompositeKey implements Comparable {

    private final long id;
    private final long timestamp;

    /**
     * Constructor.
     * @param id Identifier
     * @param timestamp Timestamp
     */
    public CompositeKey(long id, long timestamp) {
        super();
        this.id = id;
        this.timestamp = timestamp;
    }

    /**
     * Return the identifier.
     */
    public long getID() {
        return this.id;
    }

    /**
     * Return the timestamp.
     */
    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Implement hashCode.
     */
    public int hashCode() {
        // Both fields are mixed into one long before hashing, so keys that are equal always hash
        // alike; for example, id 1 with timestamp 0 hashes the value 37.
        return Utils.hashLong((37L * this.id) + this.timestamp);
    }

    /**
     * Implement equals.
     */
    public boolean equals(Object obj) {

        if (obj instanceof CompositeKey) {
            CompositeKey val = (CompositeKey) obj;
            return (
                val.id == this.id && val.timestamp == this.timestamp
            );
        }
        return false;
    }

    /**
     * Implement Comparable.
     */
    public int compareTo(Object obj) {

        if (obj instanceof CompositeKey) {

            CompositeKey val = (CompositeKey) obj;
            if (val.id != this.id) {
                // Comparing explicitly rather than subtracting avoids long overflow; for example,
                // id 2 against id 5 gives -1 without looking at the timestamps.
                return this.id < val.id ? -1 : 1;
            }
            if (this.timestamp < val.timestamp)
                return -1;
            if (this.timestamp > val.timestamp)
                return 1;
            return 0;
        }
        // Any argument that is not a CompositeKey, including null, fails the instanceof check and
        // ends up here.
        throw new ClassCastException(
            "Cannot compare classes."
        );
    }
}
