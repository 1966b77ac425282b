package com.hp.gwlm.platform;

import com.hp.gwlm.common.NoSuchProcessPlatformException;
import com.hp.gwlm.common.PlatformException;

import java.util.Collection;

/**
 * This interface acts as the shim between Java and the native FSS API calls.
 */
public interface PlatformFssInf
{
    /**
     * Returns a boolean value indicating whether Fair Share Scheduler (FSS)
     * is supported on this host or not.
     */
    boolean isSupported();

    /**
     * Checks if a Fair Share Scheduler (FSS) group exists.
     */
    boolean exists(long gid);

    /**
     * Create the Fair Share Scheduler (FSS) group.
     *
     * @param gid Group Id.
     * @param share Initial share value.
     * @exception PlatformException The native discovery operation failed.
     */
    void create(long gid, long share)
        throws PlatformException;

    /**
     * Destruct the Fair Share Scheduler (FSS) group.
     *
     * @param gid Group Id.
     * @param share Share value.
     * @exception PlatformException The native discovery operation failed.
     */
    void destruct(long gid, long share)
        throws PlatformException;

    /**
     * Gets the utilization stats for a Fair Share Scheduler (FSS) group.
     *
     * @param gid Group Id.
     * @param util Array to receive the utilization values.
     * @param timestamps Array to receive the timestamps.
     * @exception PlatformException The native discovery operation failed.
     */
    void computeUtilization(long gid, long[] util, long[] timestamps)
        throws PlatformException;

    /**
     * Returms utilization stats size for a Fair Share Scheduler (FSS) group.
     *
     * @exception PlatformException The native discovery operation failed.
     */
    int getUtilizationSize()
       throws PlatformException;

    /**
     * Computes the size of a Fair Share Scheduler (FSS) group.
     *
     * @param gid Group Id.
     * @return Total shares allocated to the group.
     * @exception PlatformException The native discovery operation failed.
     */
    long computeSize(long gid)
        throws PlatformException;

    /**
     * Resize the Fair Share Scheduler (FSS) group.
     *
     * @param gid Group Id.
     * @param cpu CPUs.
     * @exception PlatformException The native discovery operation failed.
     */
    void resize(long gid, long cpu)
        throws PlatformException;

    /**
     * Discovery of all the Fair Share Scheduler (FSS) groups.
     *
     * @return Collection of DiscoveredFssGroup instances.
     * @exception PlatformException The native discovery operation failed.
     */
    Collection discover()
        throws PlatformException;

    /**
     * Computes the total sum size of the FSS groups.
     *
     * @return Total share of all groups.
     * @exception PlatformException The native discovery operation failed.
     */
    long computeTotal()
        throws PlatformException;

    /**
     * Enable the FSS scheduler.
     *
     * @exception PlatformException The native enable operation failed.
     */
    void enableScheduler()
        throws PlatformException;
    
    /**
     * Disable the FSS scheduler.
     *
     * @exception PlatformException The native disable operation failed.
     */
    void disableScheduler()
        throws PlatformException;
    
    /**
     * Adopt the process into the FSS group.
     *
     * @exception PlatformException The native adopt operation failed.
     */
    void adopt(long pid, long gid)
       throws PlatformException, NoSuchProcessPlatformException;

    /**
     * Returns the number of cpus usable by fss on the host.
     * 
     * @return The maximum number of cpus usable by fss.
     * 
     * @throws PlatformException If unable to calculate the fss max cpu limit.
     */
    public long getFssCpus() 
       throws PlatformException;
}
