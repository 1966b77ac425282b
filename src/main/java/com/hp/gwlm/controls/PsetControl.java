/*
 * Manages one processor set. It adopts an existing pset named in the descriptor only if this
 * manager did not create that pset, and otherwise creates a new one. A static bit set shared by
 * all instances records the ids created here, and the check-and-create step runs under a class
 * lock. Resizing passes a rounded CPU delta to acquireCpu or releaseCpu. Destruct clears the id's
 * bit and destroys the pset unless it is the default. reset() resets the shared lock and forgets
 * every created id.
 */
package com.hp.gwlm.controls;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.ContainerTypes;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.container.AnotherWorkloadManagerException;
import com.hp.gwlm.container.ContainerControl;
import com.hp.gwlm.container.UnsupportedContainerException;
import com.hp.gwlm.platform.Platform;

import java.util.BitSet;

class PsetControl extends AbstractControl implements ContainerControl {

	private long psetid;

	private static final BasicResource GRANULARITY = ContainerTypes
			.getGranularity("pset");
	private static final String DEFAULT_NATIVE_ID = ContainerTypes
			.getDefaultNativeID("pset");
	private static final PrmLock PSET_LOCK = PrmLock.getInstance();

	/*
	 * This bitset tracks the Pset ids *created by this manager*. It is used
	 * to determine if a user-supplied pset id was created by this manager,
	 * or is a foreign pset.
	 */
	private static BitSet createdPsetIds = new BitSet();

	PsetControl(ContainerDescriptor[] cdarray)
			throws IllegalArgumentException, UnsupportedContainerException,
			AnotherWorkloadManagerException, PlatformException {

		super(cdarray, PSET_LOCK);

		try {
			/*
			 * verify size
			 */
			ContainerDescriptor cd = cdarray[0];
			// The size is truncated to a whole CPU count, so 0.9 becomes 0 and is rejected.
			long size = (long) cd.getSize().get("CPU");

			if (size <= 0)
				throw new IllegalArgumentException(
						"Invalid compartment, size <= 0");

			// The existence check, the bit test and the creation happen inside one block, so
			// concurrent constructors see a consistent createdPsetIds.
			synchronized (getClass()) {

				boolean createNewPset = true;
				long seminalPsetId = -1;

				if (cd.getNativeId() != null && cd.getNativeId().length() != 0) {
					// A non-numeric id throws NumberFormatException, which is caught below as an
					// IllegalArgumentException.
					seminalPsetId = Long.parseLong(cd.getNativeId());

					// Native id "3" is adopted when pset 3 exists and was not created here; if an
					// earlier control created pset 3, a new pset is made instead.
					if (seminalPsetId >= 0
							&& Platform.pset().exists(seminalPsetId)
							&& !createdPsetIds.get((int) seminalPsetId)) {

						createNewPset = false;

					}
				}

				if (createNewPset) {

					psetid = createPset(size);
					// Recording the new id means a later descriptor naming it gets a fresh pset
					// rather than adopting this one.
					createdPsetIds.set((int) psetid);

				} else {

					// An adopted pset is not marked in createdPsetIds.
					psetid = seminalPsetId;
				}
			}

			cdarray[0] = new ContainerDescriptor(cdarray[0],
					String.valueOf(psetid), GRANULARITY);

		} catch (PlatformException pe) {
			rollbackCtor();
			throw pe;
		} catch (IllegalArgumentException iae) {
			rollbackCtor();
			throw iae;
		}

	}

	/*
	 * Falls back to a size of 1, then 0, if creation with the requested
	 * size fails.
	 */
	private static long createPset(long size) throws PlatformException {

		long retval = -1;

		try {
			retval = Platform.pset().create(size);
		} catch (PlatformException pe) {
			try {
				retval = Platform.pset().create(1);
			} catch (PlatformException pef) {
				// If even the size-0 creation fails, its exception reaches the constructor's catch
				// and triggers rollbackCtor.
				retval = Platform.pset().create(0);
			}
		}

		return retval;
	}

	public boolean concreteIsSupported() {
		return Platform.pset().isSupported();
	}

	UtilizationMemento concreteComputeUtilization() throws PlatformException {

		long[] useful = new long[getUtilizationSize()];
		long[] total = new long[getUtilizationSize()];

		Platform.pset().computeUtilization(psetid, useful, total);

		return new UtilizationMemento(useful, total);

	}

	double concreteComputeSize() throws PlatformException {
		return (double) Platform.pset().computeSize(psetid);
	}
	
	private int getUtilizationSize() throws PlatformException {
        return Platform.pset().getUtilizationSize();
    }

	public void concreteAcquireResources(BasicResource newSize)
			throws PlatformException {

		double targetSize = newSize.get("CPU");
		double currentSize = concreteComputeSize();

		if (targetSize > currentSize) {
			// For example, current 2 and target 4.6 gives a delta of round(2.6) = 3 CPUs acquired.
			long delta = Math.round(targetSize - currentSize);
			Platform.pset().acquireCpu(psetid, delta);
		}
	}

	public void concreteReleaseResources(BasicResource newSize)
			throws PlatformException {

		double targetSize = newSize.get("CPU");
		double currentSize = concreteComputeSize();

		if (targetSize < currentSize) {
			// For example, current 5 and target 2.4 gives a delta of round(2.6) = 3 CPUs released.
			long delta = Math.round(currentSize - targetSize);
			Platform.pset().releaseCpu(psetid, delta);
		}
	}

	public void concreteDestruct() throws PlatformException {
		synchronized (getClass()) {
			// The bit is cleared before the destroy attempt and even for the default pset, so it
			// stays cleared if destruct throws.
			createdPsetIds.clear((int) psetid);
		}
		// The default pset is never destroyed.
		if (!isDefault())
			Platform.pset().destruct(psetid);
	}
	
	public void concreteAdopt(long pid) throws PlatformException {
		Platform.pset().adopt(psetid, pid);
	}

	public boolean isDefault() {
		return DEFAULT_NATIVE_ID.equals(String.valueOf(psetid));
	}
	
	static synchronized void reset() throws PlatformException {
        PSET_LOCK.reset();
        // After this, previously created psets are no longer recognized, so a descriptor naming
        // one can adopt it.
        createdPsetIds.clear();
    };
	
}
