package com.hp.gwlm.platform.hpux;

import com.hp.gwlm.platform.PlatformLTUInf;
import com.hp.gwlm.platform.PlatformSession;
import com.hp.gwlm.platform.UnixLTU;

/**
 * 
 * To get the shared instance of PlatformLTU, use getInstance().
 * 
 */
public final class PlatformLTU extends UnixLTU implements PlatformLTUInf {
	
	// Ensure shared library is loaded.
	static {
		System.loadLibrary("gwlmos");
	}
	
	// Holds the single instance of this class.
	private static PlatformLTU instance;
	
	public static synchronized PlatformLTU getInstance() {
		if (instance == null) {
			instance = new PlatformLTU(null);
		}
		return instance;
	}
	public static PlatformLTU getInstance(PlatformSession s) {
		if (s == null) {
			return getInstance();
		} else {
			return new PlatformLTU(s);
		}
	}

	private PlatformLTU(PlatformSession s) {
		super(s);
	}
}
