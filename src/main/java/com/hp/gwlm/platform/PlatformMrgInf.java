package com.hp.gwlm.platform;

import com.hp.gwlm.common.NoSuchProcessPlatformException;
import com.hp.gwlm.common.PlatformException;

/**
 * This interface acts as the shim between Java and the native MRG API calls.
 */
public interface PlatformMrgInf
{

    /**
     * Returns a boolean value indicating whether MRG is supported on the
     * platform or not.
     */
    boolean isSupported();

    /**
     * Check if the ID is a valid MRG.
     */
    boolean exists(long id);

    /**
     * Enables MRG support.
     */
    void enable()
        throws PlatformException;

    /**
     * Disables MRG support.
     */
    void disable()
        throws PlatformException;

    /**
     * Create an MRG.
     */
    void create(long id, long mem)
        throws PlatformException;

    /**
     * Destroy an MRG.
     */
    void destruct(long id)
        throws PlatformException;

    /**
     * Gets the utilization stats for an MRG.
     */
    void computeUtilization(long id, long[] util, long[] timestamps)
        throws PlatformException;

    /**
     * Gets the memory allocation for an MRG.
     */
    long computeSize(long id)
        throws PlatformException;

    /**
     * returns utilization stats size.
     */
    int getUtilizationSize()
        throws PlatformException;

    /**
     * Find the first MRG in the system. Subsequent calls to discoverNext
     * can then proceed by using the returned id.
     */
    long discoverFirst()
        throws PlatformException;

    /**
     * Find the next MRG in the system.
     */
    long discoverNext(long id)
        throws PlatformException;

    /**
     * Gets the MRG memory info for the num, pages and locked pages.
     */
    void discoverMem(long id, long[] num, long[] pages, long[] locked)
        throws PlatformException;

    /**
     * Associates the specified process to the specified MRG.
     */
    void adopt(long pid, long id)
       throws PlatformException, NoSuchProcessPlatformException;
}
