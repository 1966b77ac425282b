package com.hp.gwlm.platform;

import com.hp.gwlm.common.NoSuchProcessPlatformException;
import com.hp.gwlm.common.PlatformException;

/**
 * This interface acts as the shim between Java and the native PSET API
 * calls.
 */
public interface PlatformPsetInf
{
    /**
     * Returns a boolean value indicating whether PSets are supported
     * on the platform or not.
     */
    boolean isSupported();

    /**
     * Checks if PSet exists on the platform.
     *
     * @param id the id of the PSet.
     */
    boolean exists(long id);

    /**
     * Creates a new PSet.
     *
     * @param cpu The initial cpu allocate for the PSet.
     *
     * @return The native PSet Id.
     */
    long create(long cpu)
        throws PlatformException;

    /**
     * Destructs the PSet.
     *
     * @param id The native id of the PSet to destroy.
     */
    void destruct(long id)
        throws PlatformException;

    /**
     * Returns the size of utilization value for a Pset
     */
    int getUtilizationSize()
        throws PlatformException;

    /**
     * Computes the utilization stats for the PSet.
     *
     * @param id Pset native id.
     */
    void computeUtilization(long id, long[] utilization, long[] timestamps)
        throws PlatformException;

    /**
     * Gets the set of cpus allocated to the Pset.
     */
    long computeSize(long id)
        throws PlatformException;

    /**
     * Attaches a cpu to a PSet.
     */
    void acquireCpu(long id, long cpu)
        throws PlatformException;

    /**
     * Releases a CPU from the PSet.
     */
    void releaseCpu(long id, long cpu)
        throws PlatformException;

    /**
     * Finds the first PSet on the system.
     *
     * @return The first Pset on the system.
     */
    long discoverFirst()
        throws PlatformException;

    /**
     * Finds the next PSet on the system.
     *
     * @return The next Pset on the system.
     */
    long discoverNext(long id)
        throws PlatformException;

    /**
     * Get the number of available and total cpus
     */
    void discoverCpu(long id, long[] numActive, long[] numStopped, long[] numbers)
        throws PlatformException;

    /**
     * Adopt the process into the PSET.
     *
     * @exception PlatformException The native discovery operation failed.
     */
    void adopt(long pid, long id)
       throws PlatformException, NoSuchProcessPlatformException;
}
