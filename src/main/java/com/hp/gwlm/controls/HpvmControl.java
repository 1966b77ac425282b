package com.hp.gwlm.controls;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.ContainerStoppedPlatformException;
import com.hp.gwlm.common.ContainerTypes;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.common.SetCpuPlatformException;
import com.hp.gwlm.container.AnotherWorkloadManagerException;
import com.hp.gwlm.container.ContainerControl;
import com.hp.gwlm.container.UnsupportedContainerException;
import com.hp.gwlm.platform.Platform;
import com.hp.gwlm.util.GranMath;
import com.hp.gwlm.util.Log;

import java.util.Hashtable;
import java.util.logging.Level;

class HpvmControl extends AbstractControl implements ContainerControl {
	// LOCAL VARIABLES

	// HPVM ID of VM. In the case of the free pool, a magical ID.
	private String hpvmid;

	// Size of VM.
	// NOTE: Size of 0 means the VM is stopped (under vmStoppedMap)
	private double vmSize;

	// Status of the VM
	// NOTE: vmStoppedMap stores stopped state for the Free Pool VM
	private boolean stopped;

	// STATIC VARIABLES

	// Map of VM stopped status
	// NOTE: This map MUST hold an entry for every created VM, including the Free
	// Pool, during the lifetime of the VM.
	private static Hashtable vmStoppedMap = new Hashtable();

	// Counter of active HpvmControls
	private static int activeHpvmControls = 0;

	// State of VM host at startup
	private static HpvmState predeployState = null;

	// VALUES FROM CONTAINER DESCRIPTORS
	// (repeated here for coding convenience)

	// Default ID for HpvmControl
	private static final String DEFAULT_NATIVE_ID = ContainerTypes
			.getDefaultNativeID("hpvm");

	// Containers resource granularities
	private static final BasicResource GRANULARITY = ContainerTypes
			.getGranularity("hpvm");

	// Math class
	private static final GranMath HPVMMATH = new GranMath(GRANULARITY
			.get("CPU"));

	// CONSTANTS
	// FREE_POOL indicates the reserved VM representing the
	// vCPUs held in anticipation of allocation upon containers
	private static final String FREE_POOL = DEFAULT_NATIVE_ID;

	// Map of VM size
	// NOTE: This map MUST hold an entry for every created VM, including the Free
	// Pool, during the lifetime of the VM.
	private static Hashtable vmSizeMap = new Hashtable();

	// Minimum size of the free pool.
	// NOTE: freePoolMin MAY be 0.0, making the uninitialized value safe
	private static double freePoolMin = 0.0;

	// NOTE: hostCpus MAY be 0, making the uninitialized value safe
	// TODO: Should the Free Pool be excluded from these numbers?
	private static long hostCpus = 0;

	// Hpvm lock
	private final static HpvmLock HPVM_LOCK = HpvmLock.getInstance();

	/**
	 * Constructor. Checks for and saves unique id of HPVM guest, must be set on
	 * creation of HpvmControl object.
	 *
	 * @param cdarray
	 *            Array of ContainerDescriptor to check id. entries.
	 * 
	 * @throws IllegalArgumentException
	 *             Invalid guest OS id structure.
	 * @throws UnsupportedContainerException
	 *             Unsupported guest OS container.
	 * @throws AnotherWorkloadManagerException
	 *             Unable to create new WorkloadManger.
	 * @throws PlatformException
	 *             Unknown VM id or native interface error.
	 */
	HpvmControl(ContainerDescriptor[] cdarray)
			throws IllegalArgumentException, UnsupportedContainerException,
			AnotherWorkloadManagerException, PlatformException {
		// superclass constructor
		super(cdarray, HPVM_LOCK);

		// private members
		ContainerDescriptor cd = cdarray[0];

		try {
			// assign unique hpvm guest os id here.
			String sid = cd.getNativeId();
			// Null or empty ids are rejected before any platform lookup.
			if (sid == null || sid.equals("")) {
				throw new IllegalArgumentException(
						"Invalid guest OS id " + sid);
			} else {
				// check to see valid vm id
				if (!Platform.hpvm().exists(sid)) {
					throw new PlatformException(MessageKey.INVALID_HPVM_ID,
							new Object[] { sid, cd.getName() });
				}
				hpvmid = sid;

				// Replace the cdarray[0] argument with a new ContainerDescriptor
				// using this HPVM's granularity.
				cdarray[0] = new ContainerDescriptor(cdarray[0], hpvmid,
						GRANULARITY);

				// VM must be startable to deploy it
				Platform.hpvm().setStartable(hpvmid, true);

				// getClass() here is HpvmControl.class, the same monitor the static synchronized
				// helpers use, so the refcount, the maps and the Free Pool change together under
				// one lock.
				synchronized (getClass()) {
					// Private Constructor initialization

					// Update the class refcount
					if (activeHpvmControls == 0) {
						// The first control snapshots the host scheduler mode; the last one to be
						// destructed restores it.
						predeployState = new HpvmState();
						predeployState.save();

						// Setup scheduler type based on property
						HpvmCappingProperty capProperty = new HpvmCappingProperty();
						if (capProperty.getValue()) {
							// Capped to entitlement
							Platform.hpvmhost().setSchedulerMode(2L);
						} else {
							// Uncapped to allow stealing excess CPUs
							Platform.hpvmhost().setSchedulerMode(0L);
						}

						// Replaces both maps wholesale, so this VM's own map entries must be
						// written after it (below), or they would be discarded.
						initializeFreePool();
					}
					activeHpvmControls++;
				}

				// Initialize the derived class vmSizeMap and vmStoppedMap
				// entries to ensure they're present during the lifetime of
				// this VM to avoid synchronization headaches.
				setVmStopped(hpvmid, false);

				if (!hpvmid.equals(FREE_POOL)) {
					// On manage, get the current VM size for the ctor Size
					// argument
					try {
						// The Free Pool is skipped here because its size is owned by
						// initializeFreePool. A stopped guest is reported by an exception and
						// recorded with size 0.
						vmSize = Platform.hpvm().computeSize(hpvmid);
					} catch (ContainerStoppedPlatformException e) {
						// It was already stopped at start time
						vmSize = 0;
						stopped = true;
						setVmStopped(hpvmid, true);
					}
					setVmSize(hpvmid, vmSize);
				}
			}
		} catch (IllegalArgumentException e) {
			super.rollbackCtor();
			throw e;
		} catch (PlatformException e) {
			super.rollbackCtor();
			throw e;
		}
	}

	/**
	 * Check to see if hpvm host is supported for this platform. Return true if
	 * supported, otherwise false.
	 * 
	 * @return true if supported
	 * @throws PlatformException
	 *             Supported but not available.
	 */
	boolean concreteIsSupported() throws PlatformException {
		if (!Platform.hpvmhost().isSupported()) {
			return false;
		}

		if (!Platform.hpvmhost().isAvailable()) {
			throw new PlatformException(MessageKey.HPVM_NOT_AVAILABLE, null);
		}

		return true;
	}

	/**
	 * Attempt to acquire additional resources for the specified VM. If the Free
	 * Pool, do a no-op; if the Free Pool would drop below its minimum, throw
	 * exception; otherwise allocate the amount of resources requested
	 * (subtracting that amount from the Free Pool)
	 *
	 * @param newSize
	 *            BasicResource object saved as the desiredSize
	 *
	 * @throws PlatformException
	 */
	void concreteAcquireResources(BasicResource newSize)
			throws PlatformException {
		// No-op for FREE_POOL acquire
		if (hpvmid.equals(FREE_POOL)) {
			Log.finest("Acquire on FREE_POOL: " + hpvmid + ", " + newSize
					+ ": no-op");
			return;
		}

		Log.finest("Acquire: " + hpvmid + ", " + newSize);
		synchronized (getClass()) {
			// Acquire doesn't make sense for a stopped VM.
			if (getVmStopped(hpvmid)) {
				// Also thrown for VMs missing from the map since the last rebuild.
				throw new ContainerStoppedPlatformException(hpvmid);
			}

			// Get target and orig size
			double targetSize = newSize.get("CPU");

			// Must adjust the internal Free Pool, if possible.
			updateCpus();
			// updateCpus may rebuild the maps, so origSize must be read after it.
			double origSize = getVmSize(hpvmid);
			// For example, target 3.0 and cached 2.0 give a delta of 1.0, which is taken from the
			// Free Pool.
			double deltaSize = HPVMMATH.subtract(targetSize, origSize);

			// A positive deltaSize means we're getting new CPUs
			if (deltaSize > 0) {
				// Shrink the Free Pool first so an impossible request fails before the guest is
				// touched; if the guest call then fails, the Free Pool is grown back by the same
				// delta.
				shrinkFreePool(deltaSize);

				// Shrink successful, now do the real setCpu call
				try {
					Log.finest("Acquire Try: " + hpvmid + ", " + targetSize);
					setCpu(hpvmid, targetSize);
				} catch (PlatformException e) {
					// setCpu failed, restore Free Pool
					growFreePool(deltaSize);
					// NOTE: Don't update vmSize
					throw e;
				}
				// Reached only when both platform calls succeeded; setCpu has already updated the
				// map.
				vmSize = targetSize;
			} else {
				// No: nothing to acquire, the VM has at least targetSize now.
				Log.finest("Acquire skipped: " + hpvmid + ", " + newSize
						+ " <= " + origSize);
			}
		}
		Log.finest("Acquire finished: " + hpvmid);
	}

	/**
	 * Attempt to release the resources for the specified VM. If the Free Pool,
	 * do a no-op; otherwise set the vm to the size passed, and if there are
	 * > vmSize resources, add them to the Free Pool.
	 *
	 * @param newSize
	 *            BasicResource object
	 *
	 * @throws PlatformException
	 */
	void concreteReleaseResources(BasicResource newSize)
			throws PlatformException {

		// No-op for FREE_POOL release
		if (hpvmid.equals(FREE_POOL)) {
			Log.finest("Release on FREE_POOL: " + hpvmid + ", " + newSize
					+ ": no-op");
			return;
		}

		Log.finest("Release: " + hpvmid + ", " + newSize);
		synchronized (getClass()) {
			// Release doesn't make sense for a stopped VM.
			if (getVmStopped(hpvmid)) {
				throw new ContainerStoppedPlatformException(hpvmid);
			}

			// Get target and orig size
			double targetSize = newSize.get("CPU");

			updateCpus();
			double origSize = getVmSize(hpvmid);
			double deltaSize = HPVMMATH.subtract(origSize, targetSize);

			// A positive deltaSize means we're freeing CPUs
			if (deltaSize > 0) {
				Log.finest("Release Try: Platform.hpvm().setCpu(" + hpvmid
						+ "," + targetSize + ")");
				// Shrink the guest first so the CPUs are free before the Free Pool claims them.
				// For example, 4.0 released down to 2.5 gives the Free Pool 1.5.
				setCpu(hpvmid, targetSize);

				// Now that the real setCpu call was successful, add to Free
				// Pool
				try {
					growFreePool(deltaSize);
				} catch (PlatformException e) {
					// growFreePool failed, restore guest
					Log.finest("Release Restore: Platform.hpvm().setCpu("
							+ hpvmid + "," + origSize + ")");
					// A failed restore is only logged; the growFreePool exception is what the
					// caller sees.
					try {
						setCpu(hpvmid, origSize);
					} catch (PlatformException es) {
						Log.finest("Release Restore: Platform.hpvm().setCpu("
								+ hpvmid + "," + origSize + ") failed");
						Log.log(Level.FINEST, es);
					}
					throw e;
				}
				vmSize = targetSize;
			} else {
				// No: nothing to release, the VM is at most newSize now.
				Log.finest("Release skipped: " + hpvmid + ", " + newSize
						+ " >= " + origSize);
			}
		}
		Log.finest("Release finished: " + hpvmid);
	}

	/**
	 * Does nothing for HPVM guests.
	 * 
	 * @param pid
	 *            The Process ID of the container to adopt
	 */
	void concreteAdopt(long pid) {
	}

	/**
	 * Get a snapshot of the guest's utilization.
	 *
	 * @return A private extension of UtilizationMemento
	 *
	 * @throws PlatformException
	 */
	UtilizationMemento concreteComputeUtilization() throws PlatformException {
		int utilSize = Platform.hpvm().getUtilizationSize();
		long[] useful = new long[utilSize];
		long[] total = new long[utilSize];
		Platform.hpvm().computeUtilization(hpvmid, useful, total);

		// The Free Pool's vmSize field is never set, so its size is read from the map.
		return new HpvmUtilizationMemento(useful, total, hpvmid
				.equals(FREE_POOL) ? getVmSize(hpvmid) : vmSize);
	}

	/**
	 * Gets the current size of the VM. Detects VM start/stop transitions and
	 * disagreements between the cached and the actual size; when the VM stops
	 * or the sizes disagree, the Free Pool is reinitialized.
	 *
	 * @return the current size of the VM, 0 if stopped
	 */
	double concreteComputeSize() throws PlatformException {
		double retSize;

		// Special case Free Pool, doesn't change "stopped" status and on manage
		// reads entire system size
		if (hpvmid.equals(FREE_POOL)) {
			// Free Pool size comes from the map; updateCpus rebuilds it first if the host CPU
			// count changed.
			assert !getVmStopped(hpvmid) : "Free Pool should not be stopped";
			updateCpus();
			retSize = getVmSize(hpvmid);
		} else {
			boolean initfp = false;
			synchronized (getClass()) {
				double curSize;
				boolean isStoppedNow;

				// First, see if the VM is currently stopped.
				try {
					curSize = Platform.hpvm().computeSize(hpvmid);

					assert curSize > 0 : "A VM encountered with no size";
					isStoppedNow = false;
				} catch (ContainerStoppedPlatformException e) {
					curSize = 0.0; // definitely a stopped VM.
					isStoppedNow = true;
				}

				// Next, examine the status of vmSize/initfp and reset if
				// appropriate
				if (stopped) {
					assert vmSize == 0.0 : "A stopped VM must have no size";
					if (!isStoppedNow) {
						// VM is now started
						Log.finest("HpvmControl.computeSize(" + hpvmid
								+ "): VM Started");
						stopped = false;
					}
				} else if (isStoppedNow) {
					// VM just stopped
					Log.finest("HpvmControl.computeSize(" + hpvmid
							+ "): VM Stopped");
					// initializeFreePool only records running VMs, so after it this VM has no map
					// entries: getVmSize returns 0 and getVmStopped returns true, and its CPUs are
					// counted back into the Free Pool.
					vmSize = 0.0;
					initfp = true;
					stopped = true;
				} else if (vmSize > 0.0
						&& HPVMMATH.subtract(vmSize, curSize) != 0.0
						&& HPVMMATH.subtract(getVmSize(hpvmid), curSize) != 0.0) {
					// Neither the cached nor the mapped size agrees with the
					// actual size
					Log.finest("HpvmControl.computeSize(" + hpvmid
							+ "): vmSize (" + vmSize + ") != curSize("
							+ curSize + ")");

					vmSize = 0.0;
					initfp = true;
				}

				if (initfp) {
					// Rebuild the Free Pool and the cached VM sizes
					initializeFreePool();
					// Take the size from the rebuilt map, which may be smaller than curSize if
					// guests were compressed.
					vmSize = getVmSize(hpvmid);
				} else {
					// The initfp branch already rewrote the maps; otherwise record the current
					// state. A VM that has just started keeps size 0 for this call.
					setVmStopped(hpvmid, stopped);
					if (stopped) {
						setVmSize(hpvmid, 0.0);
					}
				}

				retSize = vmSize;
			}
		}
		return retSize;
	}

	/**
	 * This is virtual function called on destruction of HpvmControl object. {@link
	 * WorkloadManagement#destruct destructor} for detail.
	 * 
	 * @throws PlatformException
	 */
	void concreteDestruct() throws PlatformException {
		// Disable VM from booting.
		Platform.hpvm().setStartable(hpvmid, false);

		synchronized (getClass()) {
			activeHpvmControls--;

			// If there are no more wlms running, return to state prior to
			// wlm over-write
			if (activeHpvmControls == 0 && predeployState != null) {
				predeployState.restore();
				predeployState = null;
			}
		}
	}

	/**
	 * Returns true if the VM is stopped.
	 * 
	 * @return true if the Hpvm guest is stopped, otherwise false.
	 */
	boolean isStopped() {
		return stopped;
	}

	/**
	 * Is this the default (unmanaged, Free Pool) Control
	 * 
	 * @return true for Free Pool
	 */
	public boolean isDefault() {
		return DEFAULT_NATIVE_ID.equals(hpvmid);
	}

	/**
	 * Static synchronized, so it takes the same class lock as the constructor and the helpers.
	 */
	static synchronized void reset() throws PlatformException {
		activeHpvmControls = 0;
		predeployState = null;

		// reset the lock
		HPVM_LOCK.reset();
	}

	/**
	 * Called from concreteAcquireResources to attempt to shrink the Free Pool
	 * to allocate deltaSize cpus for guest corresponding to hpvmid. Updates
	 * vmSizeMap for the free pool.
	 *
	 * @param deltaSize
	 *            the amount of cpu requested
	 *
	 * @throws PlatformException
	 */
	private void shrinkFreePool(double deltaSize) throws PlatformException {
		assert Thread.holdsLock(getClass()) : "Class lock needed for shrinking the Free Pool";

		double freePoolSize = getVmSize(FREE_POOL);
		double newFreePoolSize = HPVMMATH.subtract(freePoolSize, deltaSize);

		// Not enough resources! Don't attempt a Platform call that can't
		// possibly succeed.
		if (newFreePoolSize < freePoolMin) {
			Log.finest("shrinkFreePool: " + freePoolSize + " - " + deltaSize
					+ " < " + freePoolMin);
			throw new PlatformException(MessageKey.INSUFFICIENT_CPUS, null);
		}

		// Log the change
		Log.finest("shrinkFreePool: " + freePoolSize + " - " + deltaSize
				+ " = " + newFreePoolSize);
		// setCpu also updates the Free Pool entry in vmSizeMap.
		setCpu(FREE_POOL, newFreePoolSize);
	}

	/**
	 * Called from concreteAcquireResources and concreteReleaseResources to
	 * grow the Free Pool by deltaSize cpus. Updates vmSizeMap for the free
	 * pool.
	 *
	 * @param deltaSize
	 *            the amount of cpus to reclaim
	 *
	 * @throws PlatformException
	 */
	private void growFreePool(double deltaSize) throws PlatformException {
		assert Thread.holdsLock(getClass()) : "Class lock needed for growing the Free Pool";

		double freePoolSize = getVmSize(FREE_POOL);
		double newFreePoolSize = HPVMMATH.add(freePoolSize, deltaSize);

		// Log the change
		Log.finest("growFreePool: " + freePoolSize + " + " + deltaSize + " = "
				+ newFreePoolSize);
		setCpu(FREE_POOL, newFreePoolSize);
	}

	/**
	 * Initializes the Free Pool and maps. Calls HpvmDiscoData to poll for all
	 * the HPVM guests and their size. New Free Pool size is calculated by
	 * subtracting the sum of guest sizes from the host size. If the new Free
	 * Pool size is less than that VM's minimum size, non-Free Pool VMs are
	 * inspected and their size reduced one step at a time.
	 * 
	 * @throws PlatformException
	 */
	private static synchronized void initializeFreePool()
			throws PlatformException {
		// Retry for up to 5 seconds while setting the CPUs keeps failing
		long delay = 250;
		// Only SetCpuPlatformException is retried, every 250 ms for about 5 seconds. Any other
		// PlatformException propagates at once, and an interrupt rethrows the last failure.
		long end = System.currentTimeMillis() + 5000; // 5 seconds worth
		boolean success = false;
		SetCpuPlatformException jc = null;

		while (!success && System.currentTimeMillis() < end) {
			try {
				doInitializeFreePool();
				success = true;
			} catch (SetCpuPlatformException j) {
				Log.fine("Retrying initialize, previous attempt failed: " + j);
				jc = j;
				success = false;
				try {
					Thread.sleep(delay);
				} catch (InterruptedException i) {
					throw j;
				}
			}
		}

		if (!success) {
			// The loop always runs at least once, so an unsuccessful exit has recorded an
			// exception.
			assert null != jc : "doInitializeFreePool() failed with no exception";
			throw jc;
		}
	}

	private static synchronized void doInitializeFreePool()
			throws PlatformException {
		HpvmDiscoData dd = new HpvmDiscoData();
		double guestCpus = dd.getRunningVmSizes();
		freePoolMin = dd.getFreePoolMin();
		hostCpus = dd.getCurHostCpus();

		// Clear and rebuild the Maps.
		// NOTE: At this point, guest CPU caches are no longer recoverable
		vmStoppedMap = new Hashtable();
		vmSizeMap = new Hashtable();

		// Walk the running VMs, and store existence in the vmSizeMap Map
		// TODO: Verify this logic against management addtion/deletion
		int idx = -1;
		while ((idx = dd.getNextRunningVmIndex(idx + 1)) >= 0) {
			// Round each guest to the CPU granularity before caching it.
			double curGuestSize = HPVMMATH
					.toDouble(HPVMMATH.toLong(dd.getSize(idx)));
			setVmSize(dd.getUuid(idx), curGuestSize);
			setVmStopped(dd.getUuid(idx), false);
		}

		// Mark the Free Pool as running
		setVmStopped(FREE_POOL, false);

		// Compute nonvm size available
		double remainder = HPVMMATH.subtract(hostCpus, guestCpus);

		// Compress if necessary
		if (remainder < freePoolMin) {
			Log.finest("Initial free pool value is lower than minimum, calculated: "
					+ remainder
					+ ", from curHostCpus["
					+ hostCpus
					+ "] - guestCpus[" + guestCpus + "]");
			Log
					.fine("initializeFreePool: compressing guests");

			// compress returns the new Free Pool size after shrinking guests
			remainder = compressGuests(dd);
			assert HPVMMATH.subtract(remainder, freePoolMin) >= 0 : "initializeFreePool: calculated minimum "
					+ remainder + " less than hard minimum " + freePoolMin;
		}

		// Log the change
		Log.finest("initializeFreePool: setting free pool to " + remainder);

		// TODO: Sanity assert comparing remainder to sum of guests + remainder
		// would
		// calculate to curHostCpus

		// Set the FREE_POOL sizes
		setVmSize(FREE_POOL, remainder);
		// The map was set on the line above, so the platform is called directly rather than
		// through setCpu.
		Platform.hpvm().setCpu(FREE_POOL, remainder);
	}

	private static double compressGuests(HpvmDiscoData dd)
			throws PlatformException {

		// Starts from the discovered Free Pool size, not from the remainder computed by the
		// caller.
		int nonvmIndex = dd.getFreePoolIndex();
		long gNewNonvmSize = HPVMMATH.toLong(dd.getSize(nonvmIndex));
		long gNonvmMin = HPVMMATH.toLong(dd.getMin(nonvmIndex));

		// Round-robin in granularity units: each pass takes one unit from every guest still above
		// its minimum. For example, with a Free Pool of 0 against a minimum of 2, and guests A=3
		// and B=2 both with minimum 1, one pass gives A=2, B=1 and a Free Pool of 2.
		while (gNewNonvmSize < gNonvmMin) {
			int cntGuestsAboveMin = 0;

			// Compress from the guest side until nonVM min is met, or no guests
			// are above min
			int idx = -1;
			while (gNewNonvmSize < gNonvmMin
					&& (idx = dd.getNextRunningVmIndex(idx + 1)) >= 0) {

				// CPU->vCPU/guest
				String uuid = dd.getUuid(idx);
				assert !getVmStopped(uuid) : "Discovered running VM marked stopped!";
				long gCurGuestSize = HPVMMATH.toLong(getVmSize(uuid));
				long gCurGuestMin = HPVMMATH.toLong(dd.getMin(idx));
				if (gCurGuestSize <= gCurGuestMin) {
					continue;
				}

				// Old -> new
				gCurGuestSize = gCurGuestSize - 1;
				gNewNonvmSize = gNewNonvmSize + 1;

				// Update shadow values
				setVmSize(uuid, HPVMMATH.toDouble(gCurGuestSize));

				// Guests that reached their minimum in this pass are not counted, so a pass that
				// leaves none above minimum ends the outer loop.
				if (gCurGuestSize > gCurGuestMin) {
					cntGuestsAboveMin++;
				}
			}

			// Check for possible endless looping
			if (0 == cntGuestsAboveMin) {
				// No guest can give up more, so stop even if the minimum is not met.
				break;
			}
		}

		// If we get here, it's possible nonVM min is met, but more often than
		// not
		// its not. Assert that it is met.
		assert gNonvmMin <= gNewNonvmSize : "Calculated NONVM min, "
				+ gNewNonvmSize
				+ ", still less than required minimum, "
				+ gNonvmMin;

		// Update the real guest values to match the shadow values (which were
		// created above)
		int idx = -1;
		// Push the shadow sizes to the platform. Differences can come from the rounding applied
		// during the rebuild as well as from compression.
		while ((idx = dd.getNextRunningVmIndex(idx + 1)) >= 0) {
			double newSize = getVmSize(dd.getUuid(idx));
			double oldSize = dd.getSize(idx);
			if (newSize != oldSize) {
				String id = dd.getUuid(idx);
				Log.fine(
							oldSize > newSize ? "Compressing"
									: ("Resetting guest " + id + " from "
											+ oldSize + " to " + newSize));
				// Calls the platform directly; the map already holds newSize.
				Platform.hpvm().setCpu(id, newSize);
			}
		}

		// This should NEVER have a decimal portion. If it does, our other math
		// is
		// broken and should be fixed.
		return HPVMMATH.toDouble(gNewNonvmSize);
	}

	/**
	 * Notify the platform about a size change and update the local map
	 * corresponding to the guest's hpvmid. Assumes the Free Pool is of an
	 * appropriate size.
	 * 
	 * @param id
	 *            Guest ID.
	 * 
	 * @param newSize
	 *            New size.
	 * 
	 * @throws PlatformException
	 */
	private static void setCpu(String id, double newSize)
			throws PlatformException {
		// Same monitor as synchronized(getClass()) and the static synchronized methods.
		assert Thread.holdsLock(HpvmControl.class) : "Class lock needed for setting the VM's number of cores";

		Platform.hpvm().setCpu(id, newSize);

		// The map changes only after the platform call succeeds, so a failed call leaves the old
		// size, which the acquire and release rollbacks rely on.
		setVmSize(id, newSize);
	}

	/**
	 * Verify that the discovered number of physical host processors matches
	 * hostCpus. If it does not, reinitialize the Free Pool.
	 *
	 * @throws PlatformException
	 *             On native interface error
	 */
	private static synchronized void updateCpus() throws PlatformException {
		// Any change in the host CPU count since the last rebuild triggers a full rebuild of the
		// Free Pool and maps.
		if (hostCpus != Platform.hpvmhost().discoverCpu(null, null)) {
			initializeFreePool();
		}
	}

	/**
	 * Get the vmSize for the given VM (from the vmSizeMap). The Free Pool is
	 * included.
	 */
	private static synchronized double getVmSize(String id) {
		Double size = (Double) vmSizeMap.get(id);

		// If the VM isn't in the map, return 0 -- it's already stopped
		if (null == size) {
			// Absent means the VM was not running at the last rebuild.
			return 0.0;
		}

		// return the cached size
		return size.doubleValue();
	}

	/**
	 * Set the VM size in the vmSizeMap
	 */
	private static synchronized void setVmSize(String id, double size) {
		vmSizeMap.put(id, new Double(size));
	}

	/**
	 * Get the vmStopped status of the VM. Included are the Free Pool and any
	 * deleted VM.
	 */
	private static synchronized boolean getVmStopped(String id) {
		Boolean stopped = (Boolean) vmStoppedMap.get(id);

		// If the VM isn't in the map, return true -- it's already deleted
		if (null == stopped) {
			// Absent VMs are treated as stopped, so acquire and release refuse VMs that are
			// deleted or were stopped at the last rebuild.
			return true;
		}

		// return the cached value
		return stopped.booleanValue();
	}

	/**
	 * Set the VM stopped status of the VM in the vmStoppedMap.
	 */
	private static synchronized void setVmStopped(String id, boolean stopped) {
		vmStoppedMap.put(id, new Boolean(stopped));
	}

	/**
	 * Saves the host scheduler mode before deployment and restores it, along
	 * with the minimum guest and Free Pool sizes, afterwards.
	 */
	private class HpvmState {
		private long  mode;   // scheduler posture
		
		/**
		 * Save off the current HPVM configuration.
		 * 
		 * @throws PlatformException
		 *             On native interface errors.
		 */
		void save() throws PlatformException {
			// Currently only scheduler mode
			this.mode = Platform.hpvmhost().getSchedulerMode();
		}

		/**
		 * Set the Free Pool and the running guests to their minimum CPU
		 * values and restore the saved scheduler mode.
		 * 
		 * @throws PlatformException
		 *             On native interface errors.
		 */
		void restore() throws PlatformException {
			// Order matters: the Free Pool drops to its minimum first, then the guests, and only
			// then is the scheduler mode put back.
			HpvmDiscoData info = new HpvmDiscoData();

			// Alter the Free Pool to its minimum size
			Platform.hpvm().setCpu(FREE_POOL, info.getMin(info.getFreePoolIndex())); 

			// Set guests to their minimum sizes
			int idx = -1;
			while ( (idx = info.getNextRunningVmIndex(idx+1)) >= 0) {
				try {
					Platform.hpvm().setCpu(info.getUuid(idx), info.getMin(idx)); 
				} catch (ContainerStoppedPlatformException e) {
					// State changed VMs -- nothing to do
				}
			}

			// Restore the mode
			Platform.hpvmhost().setSchedulerMode(this.mode);
		}
	}

	/**
	 * Contains all discovered HPVM information for the host.
	 */
	static class HpvmDiscoData {
		private int count; // number of VMs
		private String[] uuids;
		private String[] names;
		private double[] mins;
		private double[] maxs;
		private double[] sizes;
		private int[] vcpus;
		private boolean[] states;
		private double runningVmSizes;
		private int fpIndex;
		private long minHostCpus;
		private long curHostCpus; 
		
		int getCount(){
			return count;
		}
		
		String getUuid(int idx) {
			return uuids[idx];
		}

		double getMin(int idx) {
			return mins[idx];
		}

		double getMax(int idx) {
			return maxs[idx];
		}
		
		double getSize(int idx) {
			return sizes[idx];
		}
		
		boolean getState(int idx) {
			return states[idx];
		}

		/**
		 * Build up the object by invoking HpvmHost.discover(...).
		 * 
		 * @throws PlatformException
		 *             The discovered data is inconsistent.
		 */
		HpvmDiscoData() throws PlatformException {
			Object[] uuidp = new Object[1];
			Object[] namep = new Object[1];
			Object[] minp = new Object[1];
			Object[] maxp = new Object[1];
			Object[] curp = new Object[1];
			Object[] vcpup = new Object[1];
			Object[] statep = new Object[1];
			long[] mhcpup = new long[1];
			long[] chcpup = new long[1];

			
			// discover fills each one-element holder with an array and returns the VM count.
			this.count = Platform.hpvmhost().discover(uuidp, namep, minp, maxp,
					curp, vcpup, statep,
					mhcpup, chcpup);
			
			// Each holder must contain an array of the cast type, or a ClassCastException is
			// thrown.
			initialize(count, (String[])uuidp[0], (String[])namep[0], (double[])minp[0], (double[])maxp[0], (double[])curp[0],
					(int[])vcpup[0], (boolean[])statep[0],
					mhcpup[0], chcpup[0]);
		}

		/**
		 * Build up the object from the supplied data.
		 * 
		 * @throws PlatformException
		 *             The array lengths do not match.
		 */
		HpvmDiscoData(String[] aUuids, String[] aNames, double[] aMins, double[] aMaxs,
				double[] aSizes, int[] aVcpus, boolean[] aStates, long nMinHostCpus, long nCurHostCpus) throws PlatformException {
			initialize(aUuids.length, aUuids, aNames, aMins, aMaxs, aSizes,
					aVcpus, aStates, nMinHostCpus, nCurHostCpus);
		}

		double getRunningVmSizes() {
			return runningVmSizes;
		}
		
		int getFreePoolIndex() {
			return fpIndex;
		}
		
		long getCurHostCpus() {
			return curHostCpus;
		}
		
		double getFreePoolMin() {
			// The Free Pool minimum is rounded to the CPU granularity, as are the guest sizes.
			long tmp = HPVMMATH.toLong(mins[getFreePoolIndex()]);
			return HPVMMATH.toDouble(tmp);
		}

		private void initialize(int arraySize, String[] aUuids, String[] aNames, double[] aMins, double[] aMaxs,
				double[] aSizes, int[] aVcpus, boolean[] aStates, long nMinHostCpus, long nCurHostCpus) throws PlatformException {
			this.count = arraySize;
			
			// Do sanity checks
			if (count != aUuids.length || count != aNames.length
					|| count != aMins.length || count != aMaxs.length
					|| count != aSizes.length || count != aVcpus.length
					|| count != aStates.length) {
				throw new PlatformException(
						MessageKey.HPVM_DISCO_DATA_ERR, null);
			}

			// Everything's fine, keep it
			this.uuids = aUuids;
			this.names = aNames;
			this.mins = aMins;
			this.maxs = aMaxs;
			this.sizes = aSizes;
			this.vcpus = aVcpus;
			this.states = aStates;
			this.minHostCpus = nMinHostCpus;
			this.curHostCpus = nCurHostCpus;

			// Sum the running VM sizes and get the FP index
			double runningTotal = 0;
			boolean found = false; // invariant: MUST be true when we leave
			// The Free Pool is excluded from the running total, and only entries whose state is
			// true are summed.
			for (int i = 0; i < count; i++) {
				if (getUuid(i).equals(FREE_POOL)) {
					this.fpIndex = i;
					found = true;
				} else {
					if (states[i] == true) {
						runningTotal += sizes[i];
					}
				}
			}

			// If this fires, we failed to find the Free Pool.
			assert found : "Could not find the Free Pool";

			// Round to granularity before exporting
			long tmp = HPVMMATH.toLong(runningTotal); 
			this.runningVmSizes = HPVMMATH.toDouble(tmp);
		}
		
		/**
		 * Get the index of the next running VM. Does not mess with the Free
		 * Pool. Example of use:
		 * 
		 * int idx = -1;
		 * while ( (idx = information.getNextRunningVmIndex(idx+1)) >= 0) {
		 * doSomething(idx)
		 * }
		 *  
		 * @param start
		 *            first index to inspect
		 * @return index of the next running VM, or -1 if there is none
		 */
		int getNextRunningVmIndex(int start) {
			// Skips the Free Pool and stopped VMs; returns -1 once the end is reached, which ends
			// the caller's loop.
			for (int i = start; i < getCount(); i++) {
				if (!getUuid(i).equals(FREE_POOL) && getState(i)) {
					return i;
				}
			}
			return -1;
		 }
	}
}
