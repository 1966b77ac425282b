/*
 * Lazily builds one shared lock that takes and releases the host's external manager lock through
 * the platform, keeping the lock descriptor in a one-element array between the two calls.
 */
package com.hp.gwlm.controls;

import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.platform.Platform;

class HpvmLock extends WorkloadManagementLock {
	protected static HpvmLock instance = null;
	/**
	 * The array is handed to the acquire call, and its single slot is read back on release.
	 */
	private int[] lockfd = new int[1];

	static synchronized HpvmLock getInstance() {
		if (null == instance) {
			instance = new HpvmLock();
		}

		assert (instance instanceof HpvmLock);

		return instance;
	}

	private HpvmLock() {
		// A value of -1 marks that no descriptor is held.
		lockfd[0] = -1;
	}

	/**
	 * Get the underlying platform lock.
	 */
	protected String concreteAcquire() throws PlatformException {
		return Platform.hpvmhost().acquireExternalManagerLock(lockfd);
	}

	/**
	 * Release the underlying platform lock.
	 */
	protected void concreteRelease() throws PlatformException {
		Platform.hpvmhost().releaseExternalManagerLock(lockfd[0]);
		// Reset so the slot again shows no held descriptor.
		lockfd[0] = -1;
	}
}
