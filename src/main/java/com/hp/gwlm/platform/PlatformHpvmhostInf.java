package com.hp.gwlm.platform;

import com.hp.gwlm.common.PlatformException;

/**
 * Host Platform Virtualization Interface
 */
public interface PlatformHpvmhostInf
{

   // the various HPVM modes retrievable with getSchedulerMode
   static final int HPVM_MODE_NORMAL = 0;
   /**
    * These numbers are the values getSchedulerMode returns and setSchedulerMode takes, so changing
    * one changes which mode is read from or written to the host. Fields of an interface are
    * implicitly public, static and final, so every implementation and caller shares these values.
    * getSchedulerMode returns a long, and comparing it with these int constants widens them
    * without loss.
    */
   static final int HPVM_MODE_RAW = 1;
   /**
    * The comments on both scheduler mode methods require one of these HPVM_MODE_* values, so 0, 1
    * and 2 are the only modes they document. Adding a mode means adding a constant here.
    */
   static final int HPVM_MODE_CAP = 2;

    /**
     * Returns true if virtual machine hosting is supported on the
     * current platform.
     */
    boolean isSupported();

    /**
     * Returns true if this platform is available to manage virtual
     * machines.
     */
    boolean isAvailable();

    /**
     * Discovers the name of the host. This name may or may not be
     * equivalent to the platform's native name.
     */
    String discoverName()
        throws PlatformException;

    /**
     * Discovers the native ID of this physical host.
     * @return
     * @throws PlatformException
     */
    String discoverNativeId()
            throws PlatformException;

    /**
     * Discovers the number of physical CPUs in the container and the
     * number of active CPUs.
     * @param active the number of active physical CPUs
     * @param total the total number of physical CPUs.
     * @return
     * @throws PlatformException
     */
    long discoverCpu(long[] active, long[] total)
        throws PlatformException;

    /**
     * Discover the native virtual machines defined on this host.
     *
     * @param uuids Array to receive the virtual machine uuids
     * @param names Array to receive the virutal machine names
     * @param mins Array to receive the minimum sizes of the virtual machines
     * @param maxs Array to receive the maximum sizes of the virtual machines
     * @param sizes Array to receive the current sizes of the virtual machines
     * @param vcpus Array to receive the virtual cpu counts of the virtual machines
     * @param states Array to receive the virtual machine states.
     * @param minHostCpus The minimum number of cpus of the host.
     * @param curHostCpus The current number of cpus of the host.
     */
    int discover(Object[] uuids,
                 Object[] names,
                 Object[] mins,
                 Object[] maxs,
                 Object[] sizes,
                 Object[] vcpus,
                 Object[] states,
                 long[] minHostCpus,
                 long[] curHostCpus)
        throws PlatformException;

    /**
     * @param status array receiving the lock status.
     * @return the lock id if successful, or null if another
     *                  external manager process holds the lock.
     * @throws PlatformException
     */
    String acquireExternalManagerLock (int[] status)
        throws PlatformException;

    /**
     * Unlock the lock specified by lockId.
     * @param lockId As returned from acquireExternalManagerLock()
     * @throws PlatformException
     */
    void releaseExternalManagerLock (int lockId)
        throws PlatformException;

    // Get the current host scheduler mode, must be one of the
    // HPVM_MODE_* values defined above.
    long getSchedulerMode ()
        throws PlatformException;

    // Set the current host scheduler mode, must be one of the
    // HPVM_MODE_* values defined above
    void setSchedulerMode (long schedMode)
        throws PlatformException;

    // Returns true if nested virtual machines are supported on this host.
    public boolean isNestedHpvmsSupported();
}
