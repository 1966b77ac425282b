package com.hp.gwlm.platform;

import com.hp.gwlm.common.PlatformException;

/**
 * Host Platform Virtualization Interface
 */
public interface PlatformHpvmhostInf
{

   // the various HPVM modes retrievable with getSchedulerMode
   static final int HPVM_MODE_NORMAL = 0;
   static final int HPVM_MODE_RAW = 1;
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
     * @param names Array to receive the virutal machine names
     * @param pids Array to receive the process ids
     * @param gids Array to receive the virutal machine group ids
     * @param stats Array to receive the virtual machine states.
     * @param galokes The galokes associated with this virtual machine
     * @param exts The extension information for this virtual machine.
     * @param details Additional information for this virtual machine.
     * @param maxcpus The maximum number of cpus supported by this
     *                  virtual machine.
     * @param memories The total memory allocated to this
     *                  virutal machine.
     */
    int discover(Object[] names,
                 Object[] pids,
                 Object[] gids,
                 Object[] stats,
                 Object[] galokes,
                 Object[] exts,
                 Object[] details,
                 long[] maxcpus,
                 long[] memories)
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
