package com.hp.gwlm.platform.hpux;

import com.hp.gwlm.platform.PlatformDRInf;
import com.hp.gwlm.platform.PlatformSession;
import com.hp.gwlm.platform.UnixDR;

/**
 * 
 * To get the shared instance of PlatformDR, use getInstance().
 * 
 */

public class PlatformDR extends UnixDR implements PlatformDRInf {
	// Ensure shared library is loaded.
	static {
		System.loadLibrary("gwlmos");
	}

	// Holds the single instance of this class.
	private static PlatformDR instance;

	public static synchronized PlatformDR getInstance() {
		if (instance == null) {
			instance = new PlatformDR(null);
		}
		return instance;
	}

	public static PlatformDR getInstance(PlatformSession s) {
		if (s == null) {
			return getInstance();
		} else {
			return new PlatformDR(s);
		}
	}

	private PlatformDR(PlatformSession s) {
		super(s);
	}
}
