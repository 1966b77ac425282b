package com.hp.gwlm.platform.hpux;

import com.hp.gwlm.common.PlatformException;

/*
 * This class provides machine and partition identification data. This class is a singleton.
 * 
 * The native interface is implemented in the gwlmos library.
 */

class PlatformData implements PlatformDataInf {

	/**
	 * Holds the single instance of this class.
	 */
	private static PlatformData instance;

	/**
	 * Ensure shared library containing native method, below, is loaded.
	 */
	static {
		System.loadLibrary("gwlmos");
	}

	/**
	 * Returns reference to singleton PlatformData object.
	 */
	static synchronized PlatformData getInstance() {
		if (instance == null) {
			instance = new PlatformData();
		}
		return instance;
	}

	private PlatformData() {
		// nothing to do
	}

	public native String getMachineSerial() throws PlatformException;

	// ids of the system
	public native String getMachineIdent() throws PlatformException;

	public native String getPartitionIdent() throws PlatformException;

}
