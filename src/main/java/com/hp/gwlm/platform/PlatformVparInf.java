package com.hp.gwlm.platform;

import com.hp.gwlm.common.PlatformException;

import java.util.Collection;

/**
 * This interface acts as the shim between Java and the native VPAR API
 * calls.
 */
public interface PlatformVparInf
{
    /**
     * Returns a boolean value indicating whether VPAR is supported on
     * this host or not.
     */
    boolean isSupported();

    /**
     * Computes the current utilization of this partition.
     *
     * @param utilization Must have getUtilizationSize() entries.
     *              The long values will be populated with correct
     *              values corresponding to VPAR interface array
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
     * Returns a boolean value indicating whether nested pset resources
     * are supported.
     */
    boolean isNestedPsetsSupported();

    /**
     * Clear all cached state.
     */
    void clearState();

    /**
     * Discovery of all VPARS.
     * @return Collection of discovered vpars
     * @throws PlatformException
     */
    Collection discover()
       throws PlatformException;
}
