package com.hp.gwlm.platform.hpux;

import com.hp.gwlm.common.NoSuchProcessPlatformException;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.platform.AbstractPlatform;
import com.hp.gwlm.platform.PlatformMrgInf;
import com.hp.gwlm.platform.PlatformSession;
import com.hp.gwlm.util.Utils;

public class PlatformMrg extends AbstractPlatform implements PlatformMrgInf {
	// Ensure shared library is loaded (there is a native method, below).
	static {
		System.loadLibrary("gwlmos");
		
		/**
		 * Initialize static properties.
		 */
		try {
			/**
			 * Identify an upper limit on MRG group ids for inclusion during discovery.
			 */
			String propValue = Utils.getGwlmProperty("agent", PlatformMrg.DISCO_PROP);
			if (propValue != null) {
				long limit = new Long(propValue);
				setDiscoveryLimit(limit);
			}
		} catch (Exception e) {}
	}

	// Property setting a limit on MRG group id's that will be discovered.
	private static final String DISCO_PROP = "com.hp.gwlm.platform.mrglimit";

	// Holds the single instance of this class.
	private static PlatformMrg instance;

	public static synchronized PlatformMrg getInstance() {
		if (instance == null) {
			instance = new PlatformMrg(null);
		}
		return instance;
	}

	public static PlatformMrg getInstance(PlatformSession s) {
		if (s == null) {
			return getInstance();
		} else {
			return new PlatformMrg(s);
		}
	}

	private PlatformMrg(PlatformSession s) {
		super(s);
	}

	public boolean isSupported() {
		return isAvailable();
	}

	native boolean isAvailable();
	public native boolean exists(long groupId);
	public native void enable();
	public native void disable();
	public native void create(long groupId, long limit) throws PlatformException;
	public native void destruct(long groupId) throws PlatformException;
	public native void computeUtilization(long groupId, long[] used, long[] total) throws PlatformException;
	public native long computeSize(long groupId) throws PlatformException;

	/**
	 * @see com.hp.gwlm.platform.PlatformMrgInf#getUtilizationSize()
	 */
	public int getUtilizationSize() throws PlatformException {
		return 1;
	}

	public native long discoverFirst() throws PlatformException;
	public native long discoverNext(long groupId) throws PlatformException;
	public native void discoverMem(long groupId, long[] sharedLimit, long[] privateLimit, long[] usage) throws PlatformException;
	public native void adopt(long pid, long groupId) throws PlatformException, NoSuchProcessPlatformException;
	static native void setDiscoveryLimit(long limit);
}
