package com.hp.gwlm.storage.utils;

/**
 * This interface should be implemented by data objects that can be
 * compressed.
 *
 */
public interface Compressible extends Cacheable {

    /**
     * Return a copy of this data object with the given timestamp.
     * @param timeStamp Timestamp of the copy.
     */
    public Compressible copy(long timeStamp);

    /**
     * Compress the specified Compressible with this one.
     * @param node Compressible to compress.
     */
    public Compressible compress(Compressible node);
}
