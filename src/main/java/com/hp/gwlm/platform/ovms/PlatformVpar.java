package com.hp.gwlm.platform.ovms;

import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.platform.AbstractPlatform;
import com.hp.gwlm.platform.PlatformSession;
import com.hp.gwlm.platform.PlatformVparInf;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Virtual partition operations for this platform.
 * 
 * @see PlatformVparInf
 * 
 */
public class PlatformVpar
	extends AbstractPlatform
	implements PlatformVparInf {
	private static PlatformVpar instance = null;

	public static synchronized PlatformVpar getInstance() {
		if (instance == null) {
			instance = new PlatformVpar(null);
		}
		return instance;
	}

	public static PlatformVpar getInstance(PlatformSession session) {
		if (session == null) {
			return getInstance();
		} else {
			return new PlatformVpar(session);
		}
	}

	private PlatformVpar(PlatformSession session) {
		super(session);
	}

	static {
		System.loadLibrary("gwlmos");
	}

	/**
	 * Returns true if vpar commands and interfaces supported.
	 * @return true when vpar interfaces are supported
	 */
	public native boolean isSupported();

	/**
	 * Is the vpar interface available.
	 * @return true if vpar interfaces are supported
	 */
	public boolean isAvailable() {
		return isSupported();
	}

	/**
	 * Compute data necessary for the utilization decision.
	 * The arrays are allocated by the caller and the callee is supposed to fill them with data.
	 * @usefulTime accumulated useful time of every cpu in the container
	 * @availableTime available time of every cpu in the container
	 */
	public void computeUtilization(long [] usefulTime, long [] availableTime)
		throws PlatformException {
		PlatformOs.getInstance().computeUtilization(usefulTime, availableTime);
	}

	/**
	 * Computes size of the container in terms of number of processors.
	 * @return size of the notional container in number of processors.
	 */
	public long computeSize()
	throws PlatformException {
		return PlatformOs.getInstance().computeSize();
	}

	public native void setCpu(int ncpu)
	throws PlatformException;

	/**
	 * Discover name of the virtual partition.
	 */
	public native String discoverName()
			throws PlatformException;

	/**
	 * Get the size of utilization vector passed to the WLM.
	 */
	public int getUtilizationSize()
	throws PlatformException {
		return PlatformOs.getInstance().getUtilizationSize();
	}

	/**
	 * Discover contained entities; always empty on this platform.
	 *
	 */
	public Collection discover()
		throws PlatformException {
		return new ArrayList();
	}

	public void clearState() {
	}

	/**
	 * Discover native id of this virtual partition.
	 */
	public native String discoverNativeId()
			throws PlatformException;

	public native void discoverCpu(long [] min, long [] max, long [] cur)
			throws PlatformException;

	/** Check if nested psets supported.
	 */
	public boolean isNestedPsetsSupported() {
		return true;
	}
}
