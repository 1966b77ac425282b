package com.hp.gwlm.controls;

import com.hp.gwlm.common.PlatformException;

/**
 * A cooperative, reference-counted lock for managing access to
 * workload management.  Only one workload manager may manage
 * a given machine at a time; subclasses implement the concrete
 * locking mechanism.
 */
abstract class WorkloadManagementLock {

	/**
	 * Lock reference count; reference count is incremented when
	 * the lock is acquired, and decremented when the lock is
	 * released.
	 */
	protected int refcnt = 0;

	/**
	 * Locks whatever lock you need, or provides canonical
	 * name of lock holder if you can't get the lock.
	 *
	 * @return Owner of conflicting lock
	 */
	protected abstract String concreteAcquire()
	/**/ throws PlatformException;

	/**
	 * Releases the lock.
	 */
	protected abstract void concreteRelease()
	/**/ throws PlatformException;

	/**
	 * Acquires the lock if it isn't already acquired by
	 * someone else, and returns canonical name of the
	 * lock holder if the lock is held by someone else.
	 *
	 * @return Owner of lock, or null if the lock was acquired
	 * @throws PlatformException Can't lock the lock
	 */
	String acquire()
	/**/ throws PlatformException {

		synchronized (this.getClass()) {

			// Acquire lock only if no one holds it now

			if (refcnt == 0) {
				String owner = concreteAcquire();
				if (owner != null) {
					return owner;
				}
			}

			refcnt++;

			return null;
		}
	}

	/**
	 * Releases the lock; once the reference count drops
	 * to zero, the lock is released.
	 *
	 * @throws PlatformException Problem with platform layer
	 */
	void release()
	/**/ throws PlatformException {

		synchronized (this.getClass()) {

			if (refcnt > 0) {
				refcnt--;
			}

			if (refcnt == 0) {
				concreteRelease();
			}
		}
	}

	/**
	 * Resets lock state -- really only useful for testing.
	 *
	 * @throws PlatformException Problem with platform layer
	 */
	void reset()
	/**/ throws PlatformException {

		synchronized (this.getClass()) {

			if (refcnt > 0) {
				refcnt = 0;
				concreteRelease();
			}
		}
	}
}
