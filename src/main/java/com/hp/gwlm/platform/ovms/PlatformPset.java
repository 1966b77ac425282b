package com.hp.gwlm.platform.ovms;

import com.hp.gwlm.common.NoSuchProcessPlatformException;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.platform.AbstractPlatform;
import com.hp.gwlm.platform.PlatformPsetInf;
import com.hp.gwlm.platform.PlatformSession;

/**
 * Processor set operations for this platform.
 */
public class PlatformPset
	extends AbstractPlatform
	implements PlatformPsetInf {
	private static PlatformPset instance = null;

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
			return new PlatformPset(session);
		}
	}

	private PlatformPset(PlatformSession session) {
		super(session);
	}

	static {
		System.loadLibrary("gwlmos");
	}

	/**
	 * Returns true if pset functions are supported.
	 * 
	 * @return true when pset functions are supported
	 */
	public native boolean isSupported();

	/**
	 * Returns true if specified pset exists
	 * @param psetId ID of the pset
	 * @return true when the pset exists
	 */
	public native boolean exists(long psetId);
	
	/**
	 * Create pset and return ID.
	 * 
	 * @param psetId the psetID to be used
	 * 
	 * @return ID of new or existing pset
	 */
	public native long create(long psetId)
			throws PlatformException;

	/**
	 * Destruct pset.
	 * 
	 * @param psetId ID of the pset to be destructed
	 */
	public native void destruct(long psetId)
			throws PlatformException;

	/**
	 * Compute data necessary for the utilization decision.
	 * The arrays are allocated by the caller and the callee is supposed to fill them with data.
	 * 
	 * @param psetId ID of the pset
	 * @param usefulTime accumulated useful time of every cpu in the pset
	 * @param availableTime available time of every cpu in the pset
	 */
	public native void computeUtilization(long psetId, long [] usefulTime,
		long [] availableTime)
			throws PlatformException;

	/**
	 * Size of the pset
	 * Used to allocate arguments for computeUtilization.
	 * 
	 * @param psetId ID of the pset
	 */
	public native long computeSize(long psetId)
			throws PlatformException;

	/**
	 * Get the size of utilization vector passed to the WLM.
	 */
	public int getUtilizationSize()
	throws PlatformException {
		return PlatformOs.getInstance().getUtilizationSize();
	}

	/**
	 * Acquire cpu specified by the cpu id for pset specified by the pset id.
	 */
	public native void acquireCpu(long psetId, long cpu)
			throws PlatformException;

	/**
	 * Release cpu specified by the cpu id from the pset specified by the pset id.
	 */
	public native void releaseCpu(long psetId, long cpu)
			throws PlatformException;

	/**
	 * Discover the first pset.
	 */
	public native long discoverFirst ()
			throws PlatformException;

	/**
	 * Discover the pset following the specified one.
	 */
	public native long discoverNext (long psetId)
			throws PlatformException;
	
	/**
	 * Discover cpu recource of the PSET
	 * @psetId   PSET id
	 * @min      CPU has to be preserved for this pset
	 * @max      CPU can be ADDed to this pset
	 * @cur      CPU currently owned by this pset
	 */
	public native void discoverCpu(long psetId, long [] min, long[] max, long [] cur)
			throws PlatformException;

	/**
	 * Move the process specified by the process id to the pset specified by the pset id.
	 */
	public native void adopt(long pid, long psetId)
			throws PlatformException, NoSuchProcessPlatformException;

}
