package com.hp.gwlm.platform;

import com.hp.gwlm.common.PlatformException;

/**
 * This interface acts as the shim between Java and the native NPAR API
 * calls.
 */
public interface PlatformNparInf
{
    /**
     * Returns a boolean value indicating whether NPAR is supported on
     * this host or not.
     */
    boolean isSupported();

    /**
     * Returns a boolean value indicating whether icap is supported on
     * this host or not.
     */
    boolean isIcapSupported();

    /**
     * Discovers and returns the name of this partition.
     *
     * @return String The partition name.
     * @exception PlatformException The native discovery operation failed.
     */
    String discoverName()
        throws PlatformException;

    /**
     * @return integer specifying the size of the long array
     *              used by computeUtilization().
     */
    int getUtilizationSize()
        throws PlatformException;

    /**
     * Computes the current utilization of this partition.
     *
     * @param utilization Must have getUtilizationSize() entries.
     *              The long values will be populated with correct
     *              values corresponding to NPAR interface array
     *              definitions.
     * @exception PlatformException The native discovery operation failed.
     */
    void computeUtilization(long[] utilization, long[] timestamps)
        throws PlatformException;

    /**
     * Compute this partition's size in terms of number of CPUs allocated.
     *
     * @return number of CPUs allocated to this partition.
     * @exception PlatformException The native discovery operation failed.
     */
    long computeSize()
        throws PlatformException;

    /**
     * Sets the cpu count of this partition.
     *
     * @param cpus The update cpu count for this partition.
     *
     * @exception PlatformException
     */
    void setCpu(int cpus)
        throws PlatformException;

    /**
     * Discovers the native ID of this partition.
     * @return
     * @throws PlatformException
     */
    String discoverNativeId()
            throws PlatformException;

    /**
     * Discovers the number of active, inactive and total CPUs of
     * the partition.
     * @param active the number of active physical CPUs
     * @param inactive the number of inactive physical CPUs
     * @param total the total number of physical CPUs.
     * @throws PlatformException
     */
    void discoverCpu(long[] active, long[] inactive, long[] total)
        throws PlatformException;

    /**
     * Updates the icap status on this partition.
     */
    boolean updateIcapStatus();


    /**
     * Discovers the number of icap CPUs in the container.
     * @return the number of icap CPUs.
     * @throws PlatformException
     */
    int discoverIcapCpus()
        throws PlatformException;

    /**
     * Discovers the number of inactive CPUs in the container.
     * @return the number of inactive CPUs.
     * @throws PlatformException
     */
    int discoverInactiveCpus()
        throws PlatformException;

    /**
     * Discovers the number of CPUs on the partition.
     * @return the number of CPUs on the partition.
     * @throws PlatformException
     */
    int discoverTotalCpus()
        throws PlatformException;

    /**
     * Returns a boolean value indicating whether ticap is supported on
     * this host or not.
     */
    boolean isTicapSupported();

    /**
     * Discovers the number of ticap seconds in the container.
     * @return the number of ticap seconds.
     * @throws PlatformException
     */
    long discoverTicapSeconds()
        throws PlatformException;

    /**
     * Returns a boolean value indicating whether nested pset resources
     * are supported.
     */
    boolean isNestedPsetsSupported();

    /**
     * Invalidate the implementations data cache.
     */
    void invalidateCache();
}
