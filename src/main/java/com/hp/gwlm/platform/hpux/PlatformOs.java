package com.hp.gwlm.platform.hpux;

import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.platform.PlatformOsInf;
import com.hp.gwlm.platform.PlatformSession;
import com.hp.gwlm.platform.PlatformSrpInf;
import com.hp.gwlm.platform.UnixOs;

/**
 * Accesses some HP-UX native functionality.
 **/
public class PlatformOs extends UnixOs implements PlatformOsInf, PlatformSrpInf {
    private static PlatformOs instance = null;

    static {
        // If gwlmos cannot be loaded, the error escapes the static block and the class fails to
        // initialize. Only prmext is optional.
        System.loadLibrary("gwlmos");
        try {
            // PRM is treated as installed if its extension library can be
            // loaded.
            System.loadLibrary("prmext");
            // No initializer may be added to the prmInstalled declaration. Static initializers run
            // in textual order, so one placed after this block would overwrite the value set here.
            prmInstalled = true;
        } catch (UnsatisfiedLinkError e) {
            prmInstalled = false;
        }
    }

    public static synchronized PlatformOs getInstance() {
        if (instance == null) {
            instance = new PlatformOs(null);
        }
        return instance;
    }

    /**
     * If there is a remote platform in the session, return it, otherwise return
     * the local platform. If session is null, this is the same as
     * getInstance().
     */
    public static PlatformOs getInstance(PlatformSession session) {
        // A non-null session gets a new instance on every call; only the local instance is cached.
        if (session == null)
            return getInstance();
        else
            return new PlatformOs(session);
    }

    private PlatformOs(PlatformSession session) {
        super(session);
    }

    public native void discoverCpu(long[] min, long[] max, long[] cur) throws PlatformException;

    public native void computeUtilization(long[] useful, long[] total) throws PlatformException;

    public native long getFirstProcess(long[] pid, long[] ppid, long[] uid, String[] cmd, String[] key,
            String[] nativeid, long[] startTime) throws PlatformException;

    /**
     * The value returned by the previous call is passed back as previous to continue the walk.
     */
    public native long getNextProcess(long previous, long[] pid, long[] ppid, long[] uid, String[] cmd,
            String[] key, String[] nativeid, long[] startTime) throws PlatformException;

    public native int getUtilizationSize() throws PlatformException;

    public native long computeSize() throws PlatformException;

    /*
     * GWLM must not manage the system while Process Resource Manager (PRM) is
     * in control. The following interface supports this requirement.
     */
    /**
     * @see com.hp.gwlm.platform.PlatformOsInf#acquireWorkloadManagementLock()
     */
    public String acquireWorkloadManagementLock() throws PlatformException {
        if (prmInstalled) {
            String lockOwner = PlatformOs.this.getPrmLock();
            // A non-null owner blocks management. With PRM disabled, a null result keeps the lock
            // acquired here.
            if (lockOwner != null || !isPrmEnabled())
                return lockOwner;
            // PRM is enabled and in control, so the lock taken just now is given back and "PRM" is
            // reported as its owner.
            PlatformOs.this.relPrmLock(); // transient acquisition of the lock
            return "PRM";
        } else {
            // Skip PRM
            return null;
        }
    }

    /**
     * @see com.hp.gwlm.platform.PlatformOsInf#releaseWorkloadManagementLock()
     */
    public void releaseWorkloadManagementLock() throws PlatformException {
        if (prmInstalled) {
            PlatformOs.this.relPrmLock();
        } else {
            // Skip PRM
        }
    }

    // Set by the static initializer.
    private static boolean prmInstalled;

    private native String getPrmLock() throws PlatformException;

    private native void relPrmLock() throws PlatformException;

    private native boolean isPrmEnabled() throws PlatformException;

    public native boolean isSrpSupported();

    public native void remove() throws PlatformException;

    public void init(String[] names, long[] ids, String[] setNames) throws PlatformException {
        // Precondition
        assert (names.length == ids.length && names.length == setNames.length);
        doinit(names, ids, setNames);
    }

    private native void doinit(String[] names, long[] ids, String[] setNames) throws PlatformException;
}
