package com.hp.gwlm.platform.hpux;

import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.platform.AbstractPlatform;
import com.hp.gwlm.platform.PlatformHpvmInf;
import com.hp.gwlm.platform.PlatformSession;

/**
 * PlatformHpvm abstacts HPVM specific API calls by implementing the Interface PlatformHpvmInf.
 *
 */
public class PlatformHpvm extends AbstractPlatform implements PlatformHpvmInf {
	// Ensure shared library is loaded (there is a native method, below).
	static {
		System.loadLibrary("gwlmos");
	}

	// Holds the single instance of this class.
	private static PlatformHpvm instance;

	public static synchronized PlatformHpvm getInstance() {
		if (instance == null) {
			instance = new PlatformHpvm(null);
		}
		return instance;
	}

	public static PlatformHpvm getInstance(PlatformSession s) {
		if (s == null) {
			return getInstance();
		} else {
			return new PlatformHpvm(s);
		}
	}

	private PlatformHpvm(PlatformSession s) {
		super(s);
	}

	/**
	 * @see com.hp.gwlm.platform.PlatformHpvmInf#getUtilizationSize()
	 */
	public int getUtilizationSize() {
		return 1; // used by hpvm
	}

	public native void setCpu(String name, double cpu) throws PlatformException;

	public native boolean exists(String name);

	public native void computeUtilization(String name, long[] used, long[] total)
		throws PlatformException;

	public native double computeSize(String name) throws PlatformException;

	public native void setStartable(String name, boolean set) throws PlatformException;
}
