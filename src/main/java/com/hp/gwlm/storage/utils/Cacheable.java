package com.hp.gwlm.storage.utils;

/**
 * A Cacheable interface defines the requirements for data stored in a cache.
 *
 */
public interface Cacheable {
    /**
     * Return identifier.
     */
    public long getID();

    /**
     * Return timestamp of object
     */
    public long getTimeStamp();
}
