/*
 * Exposes native processor-set operations through JNI, loading the gwlmos library when the class
 * initializes, and adds a few Java methods around them. isSupported needs the native check to pass
 * and the PlatformHpvmhost check to fail. The utilization size comes from PlatformOs rather than
 * from native code. A null session yields one lazily created shared instance; any other session
 * yields a new one.
 */
package com.hp.gwlm.platform.hpux;

import com.hp.gwlm.common.NoSuchProcessPlatformException;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.platform.AbstractPlatform;
import com.hp.gwlm.platform.PlatformPsetInf;
import com.hp.gwlm.platform.PlatformSession;

/**
 * Accesses some HP-UX native functionality.
 */
public class PlatformPset extends AbstractPlatform implements PlatformPsetInf {
    private static PlatformPset instance = null;

    static {
        // Runs once, at class initialization. If the library cannot be loaded, loadLibrary throws
        // UnsatisfiedLinkError and the class fails to initialize.
        System.loadLibrary("gwlmos");
    }

    public static synchronized PlatformPset getInstance() {
        if (instance == null) {
            instance = new PlatformPset(null);
        }
        return instance;
    }

    public static PlatformPset getInstance(PlatformSession session) {
        if (session == null) {
            return getInstance();
        } else {
            // Each non-null session gets its own new instance; nothing is cached per session.
            return new PlatformPset(session);
        }
    }

    private PlatformPset(PlatformSession session) {
        super(session);
    }

    /** Use the JNI availability, but also disallow on an HPVM host. */
    public boolean isSupported() {
        // Because of short-circuit evaluation, the HPVM host check runs only when the native check
        // returns true.
        return isAvailable() && !PlatformHpvmhost.getInstance().isAvailable();
    }

    // JNI call
    native boolean isAvailable();

    public native boolean exists(long id);

    public native long create(long id) throws PlatformException;

    public native void destruct(long id) throws PlatformException;

    public native void computeUtilization(long id, long[] useful, long[] total) throws PlatformException;

    public native long computeSize(long id) throws PlatformException;

    public int getUtilizationSize() throws PlatformException {
        // Delegates to the local PlatformOs instance, even when this object was built for a
        // session.
        return PlatformOs.getInstance().getUtilizationSize();
    }

    public native void acquireCpu(long id, long cpuid) throws PlatformException;

    public native void releaseCpu(long id, long cpuid) throws PlatformException;

    public native void discoverCpu(long id, long[] min, long[] max, long[] cur) throws PlatformException;

    /**
     * @see com.hp.gwlm.platform.PlatformPsetInf#discoverFirst()
     */
    public native long discoverFirst() throws PlatformException;

    /**
     * @see com.hp.gwlm.platform.PlatformPsetInf#discoverNext(long)
     */
    public native long discoverNext(long id) throws PlatformException;

    /**
     * @see com.hp.gwlm.platform.PlatformPsetInf#adopt(long, long)
     */
    public native void adopt(long id, long pid) throws PlatformException, NoSuchProcessPlatformException;

}
