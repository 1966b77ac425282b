/*
 * Supplies OS-level CPU counts, utilization and process enumeration, mostly through native methods
 * in the gwlmos library. A caller enumerates processes by calling getFirstProcess, then
 * getNextProcess with the returned iterator. Each call fills element 0 of the output arrays, and
 * when the native side flags the process as FSS, nativeid is replaced with the ID from
 * PlatformFss. Process IDs are written and parsed as uppercase hexadecimal. Locking, application
 * paths and PRM return fixed answers.
 */
package com.hp.gwlm.platform.ovms;

import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.platform.PlatformOsInf;
import com.hp.gwlm.platform.PlatformSession;
import com.hp.gwlm.platform.UnixOs;

public class PlatformOs extends UnixOs implements PlatformOsInf {
    private static PlatformOs instance = null;

    public static synchronized PlatformOs getInstance() {
        if (instance == null) {
            instance = new PlatformOs(null);
        }
        return instance;
    }

    /**
     * A null session yields the shared singleton; any other session yields a new, uncached
     * instance.
     */
    public static PlatformOs getInstance(PlatformSession session) {
        if (session == null) {
            return getInstance();
        } else {
            return new PlatformOs(session);
        }
    }

    private PlatformOs(PlatformSession session) {
        super(session);
    }

    static {
        // Loads the native library when the class is initialized, before any native method here
        // can be called.
        System.loadLibrary("gwlmos");
    }

    public native void discoverCpu(long [] min, long[] max, long[] cur)
        throws PlatformException;

    public native void computeUtilization(long [] useful, long[] total)
        throws PlatformException;

    public native int getUtilizationSize()
        throws PlatformException;

    public native long computeSize()
        throws PlatformException;


    private String getFssNativeId(long pid) {
         return PlatformFss.getInstance()
                .getNativeID(pid);
    }
    private native long getFirstProcessN(long[] pid, long[] ppid,
        long[] uid, String[] cmd, String[] execkey, String[] nativeid,
        long [] genid, boolean [] isFss)
        throws PlatformException;

    public long getFirstProcess(long[] pid, long[] ppid, long[] uid,
        String[] cmd, String[] execkey, String[] nativeid, long[] genid)
        throws PlatformException {
        // One-element output flag that the native call sets when the returned process belongs to
        // FSS.
        boolean [] isFss = new boolean[1];
        long result = getFirstProcessN (pid, ppid, uid, cmd, execkey,
            nativeid, genid, isFss);
        if (isFss[0]) {
            nativeid[0] = getFssNativeId(pid[0]);
        }
        return result;
    }


    private native long getNextProcessN(long iterator, long[] pid, long[] ppid,
      long[] uid, String[] cmd, String[] execkey, String[] nativeid, long [] genid,
      boolean [] isFss)
      throws PlatformException;

    /**
     * The iterator is the value returned by the previous getFirstProcess or getNextProcess call.
     */
    public long getNextProcess(long iterator, long[] pid, long[] ppid,
      long[] uid, String[] cmd, String[] execkey, String[] nativeid, long [] genid)
      throws PlatformException {
        boolean [] isFss = new boolean[1];
        long result = getNextProcessN(iterator, pid, ppid, uid, cmd, execkey,
            nativeid, genid, isFss);
        if (isFss[0]) {
            nativeid[0] = getFssNativeId(pid[0]);
        }
        return result;
    }

    /**
     * Obtain the user's preferred shell program.
     * @return    A full path to the shell to run.
     * @exception PlatformException Unexpected platform failure
     */
    public native String getUserShell()
        throws PlatformException;

    /**
     * Returns null without taking a lock, and the release below does nothing.
     */
    public String acquireWorkloadManagementLock() {
        return null;
    }

    public void releaseWorkloadManagementLock() {
        return;
    }

    /**
     * Hexadecimal: parseProcessId("1A") returns 26, and renderProcessId(26) returns "1A".
     */
    private static final int PID_RADIX = 16;

    public long parseProcessId(String pidString) {
        return Long.parseLong(pidString, PID_RADIX);
    }

    public String renderProcessId(long processID) {
        // Long.toString gives lowercase hex digits, so the result is upper-cased to match the
        // parsed form.
        return Long.toString(processID, PID_RADIX).toUpperCase();
    }

    /** Check for presence of required amount of GWLM agent privilege.
     * @return true if at least required GWLM agent privilege is present
     */
    public native boolean hasAgentPriv();

    /** Get GWLM agent privilege.
     * @return true if at least required GWLM agent privilege is present
     */
    public native boolean testAgentPriv();

    public boolean isValidGwlmAppPath(String path) {
        return true;
    }
    public boolean isValidGwlmAppAltPath(String altName) {
        return true;
    }

    /**
     * Prefixes the name with the system file separator; for example, "gwlm" on a "/" separator
     * gives "/gwlm".
     */
    public String getGwlmAppPath(String prefix) {
        return System.getProperty("file.separator") + prefix ;
    }

    public boolean isPrmEnabled() {
        return false;
    }
}
