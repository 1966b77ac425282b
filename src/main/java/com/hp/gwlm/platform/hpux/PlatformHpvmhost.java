package com.hp.gwlm.platform.hpux;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ContainerTypes;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.node.AgentGlobals;
import com.hp.gwlm.platform.AbstractPlatform;
import com.hp.gwlm.platform.PlatformHpvmhostInf;
import com.hp.gwlm.platform.PlatformSession;
import com.hp.gwlm.util.GranMath;
import com.hp.gwlm.util.Log;

import java.net.InetAddress;
import java.util.logging.Level;

/**
 * @apiviz.landmark
 */
public class PlatformHpvmhost extends AbstractPlatform implements PlatformHpvmhostInf {
	// Ensure shared libraries are loaded (there are native methods, below).
	private static final GranMath HPVMMATH;
	private static PlatformHpvmhost instance;
	private static boolean hpvmInstalled = false;
	private static boolean hpvmInitialized = false;
	private static String hpvmVersion = null;
	private static final double HPVM_MINIMUM_VERSION = 2;
	
	static {
		// The granularity must be read before initialize, which takes HPVMMATH. A failure to load
		// gwlmos is not caught, so class initialization fails.
		BasicResource tmp = ContainerTypes.getGranularity("hpvm");
		HPVMMATH = new GranMath(tmp.get("CPU"));
		System.loadLibrary("gwlmos");
		try {
			// If the hpvm library is missing, hpvmInstalled stays false, isSupported returns
			// false, and this is only logged at INFO.
			System.loadLibrary("hpvm");
			hpvmInstalled = true;
			// hpvmInstalled is set first, so a failing initialize still leaves isSupported true
			// and lets isAvailable try again.
			hpvmVersion = initialize(HPVMMATH);
			hpvmInitialized = true;
		} catch (UnsatisfiedLinkError e) {
			Log.log(Level.INFO, e);
		} catch (PlatformException e) {
			// PlatformException - fatal exception detecting whether HPVM is working
			Log.log(Level.WARNING, e);
		}
	}

	public static synchronized PlatformHpvmhost getInstance() {
		if (instance == null) {
			instance = new PlatformHpvmhost(null);
		}
		return instance;
	}

	/**
	 * Only the null-session instance is cached. Each session gets a new object.
	 */
	public static PlatformHpvmhost getInstance(PlatformSession s) {
		if (s == null) {
			return getInstance();
		} else {
			return new PlatformHpvmhost(s);
		}
	}

	private PlatformHpvmhost(PlatformSession s) {
		super(s);
	}

	/**
	 * @return True if the version of HPVM running on this system is at least version 2.0,
	 * when there introduced the concept of nested VMs.
	 */
	@Override
	public boolean isNestedHpvmsSupported() {
		double version = 0;
		if(hpvmVersion==null) {
			// not supported
			return false;
		}
		try {
			// For example, "2.0" parses to 2.0 and passes, "1.5" is too old, and "4.1.0" throws
			// and returns false.
			version = Double.parseDouble(hpvmVersion);
		} catch (Exception e) {
			// err.. not sure what version is there?
			return false;
		}
		if(version < HPVM_MINIMUM_VERSION) {
			// running an old HPVM version that does not support nested VMs
			return false;
		}
		return true;
	}

	public boolean isSupported() {
		return hpvmInstalled;
	}

	public boolean isAvailable() {
		if(! isSupported()) {
			return false;
		}
		Class c = (hpvmhostClass == null) ? (hpvmhostClass = classForName("com.hp.gwlm.platform.hpux.PlatformHpvmhost")) : hpvmhostClass;
		// This is the same monitor that the static synchronized getInstance uses, so availability
		// checks and first creation exclude each other.
		synchronized(c) {
			try {
				// This runs initialize again on every check. Its returned version is dropped, so
				// hpvmVersion keeps the value read at class load.
				initialize(HPVMMATH);
				hpvmInitialized = true;
			} catch (PlatformException e) {
				// initialize throws PlatformException,
				// HPVM is available, we just had an exception testing it?
				hpvmInitialized = false;
				Log.warning(e);
			}
		}
		return hpvmInitialized;
	}

	/**
	 * @see com.hp.gwlm.platform.PlatformHpvmhostInf#discoverName()
	 */
	public String discoverName() throws PlatformException {
		return PlatformOs.getInstance().discoverHostname();
	}

	/**
	 * @see com.hp.gwlm.platform.PlatformHpvmhostInf#discoverNativeId()
	 */
	public String discoverNativeId() throws PlatformException {
		return PlatformOs.getInstance().discoverNativeId();
	}

	public native long discoverCpu(long[] ids,/*out*/ long[] cpus) throws PlatformException ;

	public native int discover(Object[] uuids,Object[] names, Object[] mins,
			Object[] maxs,Object[] sizes, Object[] vcpus, Object[] states, long[] minHostCpus, long[] curHostCpus)
		throws PlatformException;

	
	/**
	 * @see com.hp.gwlm.platform.PlatformHpvmhostInf#acquireExternalManagerLock(int[])
	 */
	public String acquireExternalManagerLock(int[] lockfd) throws PlatformException {
		// agent globals 0, 1 and 2 hold the manager's name, host and port
		String name = (String) AgentGlobals.get(0);
		String host = (String) AgentGlobals.get(1);
		String port = (String) AgentGlobals.get(2);
		try {
			InetAddress inet = InetAddress.getByName(host);
			// If the lookup fails, the host string from AgentGlobals is used as given.
			host = inet.getHostName();
		} catch(Exception e) {	
		}
		String url = new StringBuffer().append("http://" ).append(host).append(":").append(port).toString();
		return acquireExternalManagerLock(lockfd, name, host, url);
	}

	private native String acquireExternalManagerLock(int[] lockfd, String name, String host, String url)
		throws PlatformException;

	/**
	 * @see com.hp.gwlm.platform.PlatformHpvmhostInf#releaseExternalManagerLock(int)
	 */
	public native void releaseExternalManagerLock(int lock)	throws PlatformException;

	public native long getSchedulerMode() throws PlatformException;


	public native void setSchedulerMode(long mode) throws PlatformException;

	private static native String initialize(GranMath x) throws PlatformException;

	static Class hpvmhostClass = null;

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			NoClassDefFoundError err = new NoClassDefFoundError();
			err.initCause(e);
			throw err;
		}
	}
}
