package com.hp.gwlm.platform.hpux;

import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.platform.AbstractPlatform;
import com.hp.gwlm.platform.PlatformComplexInf;
import com.hp.gwlm.platform.PlatformSession;

public class PlatformComplex extends AbstractPlatform implements PlatformComplexInf {

	// Loads the shared library needed for the JNI.
	static {
		System.loadLibrary("gwlmos");
	}

	// Holds the single instance of this class.
	private static PlatformComplex instance;

	/**
	 * Returns the singleton instance of the class without a session
	 * 
	 * @return instance the singleton instance of PlatformComplex
	 * 
	 */
	static synchronized PlatformComplex getInstance() {
		if (instance == null) {

			// Creates the singleton of the PlatformComplex class
			instance = new PlatformComplex(null);

		}

		return instance;
	}

	/**
	 * Gets a PlatformComplex object: the singleton if no session is given, otherwise a new one.
	 * 
	 * @param s PlatformSession to be constructed in a AbstractPlatform object
	 * 
	 * @return instance reference to a PlatformComplex object
	 * 
	 */
	public static PlatformComplex getInstance(PlatformSession s) {
		if (s == null) {
			return getInstance();
		} else {
			return new PlatformComplex(s);
		}
	}

	private PlatformComplex(PlatformSession s) {
		super(s);
	}

	private static PlatformComplexHelper complexUtils=new PlatformComplexHelper();
	
	/**
	 * This interface allows us to mock out the PlatformComplexHelper during unit testing.
	 * @param newHelper
	 */
	public static void setHelper(PlatformComplexHelper newHelper) {
		complexUtils = newHelper;
	}
	
	/**
	 * @see com.hp.gwlm.platform.PlatformComplexInf#discoverNativeId()
	 */
	public String discoverNativeId() throws PlatformException {
		return complexUtils.getMyComplexNativeId();
	}

	/**
	 * @see com.hp.gwlm.platform.PlatformComplexInf#discoverName()
	 */
	public String discoverName() throws PlatformException {
		return complexUtils.getMyComplexName();
	}
}
