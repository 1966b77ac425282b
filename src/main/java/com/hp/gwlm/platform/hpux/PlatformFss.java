/*
 * Wraps a native shared library that manages fair-share scheduler groups: creating, sizing,
 * measuring and discovering groups, and assigning processes to them. Callers without a session
 * share one lazily created instance, while each non-null session gets a fresh instance. Discovery
 * passes one-element holder arrays to a native call, which fills them with parallel long arrays
 * that are then combined into group records. Support requires the native availability check to
 * pass and PlatformHpvmhost to report itself unavailable.
 */
package com.hp.gwlm.platform.hpux;

import com.hp.gwlm.common.NoSuchProcessPlatformException;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.platform.AbstractPlatform;
import com.hp.gwlm.platform.DiscoveredFssGroup;
import com.hp.gwlm.platform.PlatformFssInf;
import com.hp.gwlm.platform.PlatformSession;

import java.util.Collection;
import java.util.LinkedList;

public class PlatformFss extends AbstractPlatform implements PlatformFssInf {

	// Ensure shared library is loaded (there is a native method, below).
	static {
		// Loading happens at class initialization, so the library is present before any native
		// method here can be called.
		System.loadLibrary("gwlmos");
	}

	// Holds the single instance of this class.
	private static PlatformFss instance;

	public static synchronized PlatformFss getInstance() {
		if (instance == null) {
			instance = new PlatformFss(null);
		}
		return instance;
	}

	/**
	 * A null session falls back to the shared instance; any other session gets a new object on
	 * every call, with nothing cached.
	 */
	public static PlatformFss getInstance(PlatformSession s) {
		if (s == null) {
			return getInstance();
		} else {
			return new PlatformFss(s);
		}
	}

	private PlatformFss(PlatformSession s) {
		super(s);
	}

	public boolean isSupported() {
		if( isAvailable() && 
			(! PlatformHpvmhost.getInstance().isAvailable())) {
			return true;
		}
		return false;
	}

	native boolean isAvailable();

	public native boolean exists(long id);

	public native void create(long id, long limit) throws PlatformException;

	@SuppressWarnings("unused")
	public native void destruct(long id, long limit) throws PlatformException;

	@SuppressWarnings("unused")
	public native void computeUtilization(long id, long[] used, long[] total) throws PlatformException;

	/**
	 * @see com.hp.gwlm.platform.PlatformFssInf#getUtilizationSize()
	 */
	public int getUtilizationSize() {
		// A fixed value of 1, independent of any group.
		return 1;
	}

	@SuppressWarnings("unused")
	public native long computeSize(long id) throws PlatformException;

	@SuppressWarnings("unused")
	public native void resize(long id, long size) throws PlatformException;

	public synchronized Collection discover() throws PlatformException {
		// Each one-element array acts as an out-parameter that the native call fills with a long
		// array.
		Object[] groupObject = new Object[1];
		Object[] mObject = new Object[1];
		Object[] MObject = new Object[1];
		Object[] cObject = new Object[1];
		long count = discoverGroups(groupObject, mObject, MObject, cObject);

		// Unpack the discovered arrays
		long[] group = (long[]) groupObject[0];
		long[] m = (long[]) mObject[0];
		long[] M = (long[]) MObject[0];
		long[] c = (long[]) cObject[0];
		// The loop relies on all four arrays having group's length; these checks run only when
		// assertions are enabled.
		assert count == group.length;
		assert count == m.length;
		assert count == M.length;
		assert count == c.length;

		Collection c1 = new LinkedList();
		// Entry i of each array describes one group, so group[0], m[0], M[0] and c[0] form the
		// first record.
		for (int i = 0; i < group.length; i++) {
			DiscoveredFssGroup d = new DiscoveredFssGroup(group[i], m[i], M[i], c[i]);
			c1.add(d);
		}

		return c1;
	}

	public native long computeTotal() throws PlatformException;

	public native void enableScheduler() throws PlatformException;

	@SuppressWarnings("unused")
	public native void disableScheduler() throws PlatformException;

	@SuppressWarnings("unused")
	public native void adopt(long pid, long id) throws PlatformException, NoSuchProcessPlatformException;

	public native long getFssCpus() throws PlatformException;

	@SuppressWarnings("unused")
	private native long discoverGroups(Object[] group, Object[] m, Object[] M, Object[] c);
}
