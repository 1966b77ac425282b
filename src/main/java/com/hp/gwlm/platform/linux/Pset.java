package com.hp.gwlm.platform.linux;

import com.hp.gwlm.common.ContainerTypes;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.NoSuchProcessPlatformException;
import com.hp.gwlm.common.PlatformException;

import java.util.BitSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

class Pset {
	static final long INVALID_PSET_ID = Long.parseLong(ContainerTypes
			.getInvalidNativeId());
	private int id; // pset id
	private BitSet cpusAllowed; // cpus allowed in this pset
	// pre-computed allowed cpu mask, based on the range [0,64)
	private long cpusAllowedMask;

	private TreeMap tasks; // tasks bound to this pset, sorted by taskId
	private long numPsets;
	private static TreeSet kernelThreads = new TreeSet(); // can't be bound by
															// GWLM
	static Class psetClass;

	static {
		System.loadLibrary("gwlmos");
	}

	// Pset constructor

	protected Pset(int id) {
		// cpus and mask start out empty
		this.id = id;
		cpusAllowed = new BitSet();
		cpusAllowedMask = 0;
		tasks = new TreeMap();
	}

	protected Pset(int id, int[] cpusAllowed, long[] tasksBound)
			throws PlatformException {
		this.id = id;
		this.cpusAllowed = new BitSet();

		if (cpusAllowed != null && cpusAllowed.length > 64) {
			throw new PlatformException(MessageKey.UNSUPPORTED_NUM_CPUS,
					new Object[] { Integer.toString(64) });
		}

		if (cpusAllowed == null) {
			this.cpusAllowedMask = 0;
		} else {
			for (int i = 0; i < cpusAllowed.length; i++) {
				this.cpusAllowed.set(cpusAllowed[i]);
			}
			cpusAllowedMask = computeMask();
		}

		tasks = new TreeMap();
		if (tasksBound != null & cpusAllowedMask != 0) {
			for (int i = 0; i < tasksBound.length; i++) {
				tasks.put(new Long(tasksBound[i]), new Task(tasksBound[i],
						cpusAllowedMask));
			}
			// syncTasks drops the tasks whose affinity could not be set
			syncTasks();
		}
	}

	protected static void setKernelThreads(TreeSet threads) {
		if (threads == null) {
			kernelThreads = new TreeSet();
		} else {
			kernelThreads = threads;
		}
	}

	protected boolean isKernelThread(long taskId) {
		return kernelThreads.contains(new Long(taskId));
	}

	protected int getId() {
		return id;
	}

	protected int getCpuCount() {
		return cpusAllowed.cardinality();
	}

	protected Task[] getTasks() {
		if (tasks.size() == 0) {
			return null;
		}
		Set tempSet = tasks.entrySet();
		Map.Entry[] tempEntries = (Map.Entry[]) tempSet
				.toArray(new Map.Entry[0]);
		Task[] tempTask = new Task[tempEntries.length];

		for (int i = 0; i < tempSet.size(); i++) {
			tempTask[i] = (Task) tempEntries[i].getValue();
		}
		return tempTask;
	}

	protected int getTaskCount() {
		return tasks.size();
	}

	protected BitSet getCpusAllowed() {
		return cpusAllowed;
	}

	protected void removeCpus(BitSet cpus) throws PlatformException {
		int newI = 0;
		if (cpus.cardinality() == 0) {
			// no cpus to be removed
			return;
		}

		// check that the cpus are contained within the pset first

		if (cpusAllowed.cardinality() < cpus.cardinality()) {
			throw new PlatformException(
					MessageKey.REM_TOO_MANY_CPUS_PSET,
					new Object[] { Integer.toString(id) });
		}
		for (int i = cpus.nextSetBit(0); i >= 0; i = cpus.nextSetBit(i + 1)) {
			assert i <= 63;
			if (!cpusAllowed.get(i)) {
				throw new PlatformException(MessageKey.CPU_NOT_IN_PSET,
						new Object[] { Integer.toString(i),
								Integer.toString(id) });
			}
		}

		// can now remove them from the internal cpusAllowed bitset
		for (int i = cpus.nextSetBit(0); i >= 0; i = cpus.nextSetBit(i + 1)) {
			cpusAllowed.clear(i);
		}

		// recompute mask
		cpusAllowedMask = computeMask();

		// now clear tasks' old masks still bound to cpus removed
		syncTasks();
	}

	private long computeMask() {
		// called after adding or removing cpus, so cpusAllowedMask will be updated
		long mask = 0;
		int length = cpusAllowed.cardinality();

		if (length == 0) {
			return mask;
		}
		for (int i = 0; i < cpusAllowed.length(); i++) {
			if (cpusAllowed.get(i)) {
				mask = mask | 1L << i;
			}
		}
		return mask;
	}

	protected void addCpu(int cpu) {
		assert cpu <= 63;

		if (cpusAllowed.get(cpu)) {
			return;
		}

		// can now add cpu to internal data structures
		cpusAllowed.set(cpu);

		// recompute mask
		cpusAllowedMask = computeMask();

		// now update tasks which may have had different mask from old pset
		syncTasks();
	}

	protected void addCpus(BitSet cpus) throws PlatformException {
		if (cpus.cardinality() == 0) {
			// no cpus to be added
			return;
		}

		// check that none of the cpus is already in the pset first

		for (int i = cpus.nextSetBit(0); i >= 0; i = cpus.nextSetBit(i + 1)) {
			assert i <= 63;
			if (cpusAllowed.get(i)) {
				throw new PlatformException(MessageKey.CPU_ALREADY_IN_PSET,
						new Object[] { Integer.toString(i),
								Integer.toString(id) });
			}
		}

		// can now add them to the internal cpusAllowed bitset
		for (int i = cpus.nextSetBit(0); i >= 0; i = cpus.nextSetBit(i + 1)) {
			cpusAllowed.set(i);
		}

		// recompute mask
		cpusAllowedMask = computeMask();

		// now update tasks which may have had different mask from old pset
		syncTasks();
	}

	protected void syncTasks() {
		Task[] tempTasks = getTasks();
		if (tempTasks == null || tempTasks.length == 0) {
			return;
		}

		long[] taskArray = new long[tempTasks.length];

		// strip out kernel threads from sync list
		for (int i = 0; i < tempTasks.length; i++) {
			if (!isKernelThread(tempTasks[i].getId())) {
				taskArray[i] = tempTasks[i].getId();
			} else {
				taskArray[i] = -1;
			}
		}

		int[] rc = changeAffinity(taskArray);
		// now remove the tasks whose affinity could not be changed
		for (int i = 0; i < rc.length; i++) {
			if (rc[i] != 0) {
				if (containsTask(taskArray[i])) {
					tasks.remove(new Long(taskArray[i]));
				}
			}
		}
	}

	protected long getCpusAllowedMask() {
		return cpusAllowedMask;
	}

	protected int bind(long pid) throws PlatformException,
			NoSuchProcessPlatformException {
		
		int rc = -1;
		if (isKernelThread(pid)) {
			// kernel threads are never bound
			return 0;
		}

		// add task

		Task t = (Task) tasks.get(new Long(pid));
		try {
			rc = setAffinity(pid, cpusAllowedMask);
		} catch (PlatformException e) {
			if (t != null) {
				tasks.remove(new Long(pid));
			}
			throw e;
		}
		
		if (t == null) {
			tasks.put(new Long(pid), new Task(pid, cpusAllowedMask));
		}
		return rc;
	}

	protected int unBind(long taskId, long defaultMask) {
		int rc = 0;

		if (tasks == null || tasks.size() == 0) {
			return rc;
		}

		if (isKernelThread(taskId)) {
			// kernel threads are never bound
			return rc;
		}

		Task t = (Task) tasks.get(new Long(taskId));
		if (t != null) {
			try {
				rc = setAffinity(taskId, defaultMask);
			} catch (PlatformException e) {
				// could have been killed
			}
			tasks.remove(new Long(taskId));
		}
		return rc;
	}

	protected void adopt(Task[] orphans) {
		if (orphans == null || orphans.length == 0) {
			return;
		}

		long[] orphanIds = new long[orphans.length];

		// weed out kernel threads that have been mis-adopted
		for (int i = 0; i < orphanIds.length; i++) {
			if (!isKernelThread(orphans[i].getId())) {
				orphanIds[i] = (orphans[i].getId());
			} else {
				orphanIds[i] = -1;
			}
		}

		int[] rc = changeAffinity(orphanIds);

		// adopt orphans which succeeded, and remove those that failed
		for (int i = 0; i < orphanIds.length; i++) {
			if (rc[i] == 0) {
				if (!containsTask(orphans[i].getId())) {
					orphans[i].setMask(cpusAllowedMask);
					tasks.put(new Long(orphans[i].getId()), orphans[i]);
				}
			}
			if (rc[i] != 0) {
				if (containsTask(orphans[i].getId())) {
					tasks.remove(new Long(orphans[i].getId()));
				}
			}
		}
	}

	protected static long getMask(long pid) throws PlatformException {
		// used by Task
		return getAffinity(pid);
	}

	protected int[] changeAffinity(long[] pids) {
		// for each pid, return 0 for success, or <errno> for failure
		if (pids == null || pids.length == 0)
			return null; // nothing to do
		return setGroupAffinity(pids, pids.length, cpusAllowedMask);
	}

	protected void getUsage(long[] useful, long[] total) throws PlatformException {
		LinuxUtil.getUsage(getCpusAllowed(), useful, total);
	}

	protected boolean contains(int cpuId) {
		return cpusAllowed.get(cpuId);
	}

	protected boolean containsTask(long taskId) {
		if (tasks == null || tasks.size() == 0) {
			return false;
		}
		Task t = (Task) tasks.get(new Long(taskId));
		if (t == null) {
			return false;
		}
		return true;
	}

	/** containsTask rebinds the task if its mask differs from the pset mask */
	protected boolean containsTask(Task t) throws PlatformException {
		if (!containsTask(t.getId())) {
			return false;
		}

		if (t.getMask() != cpusAllowedMask) {
			bind(t.getId());
		}
		return true;
	}

	private static native int setAffinity(long pid, long mask)
			throws PlatformException;

	private static native int[] setGroupAffinity(long[] tids, int nProcs,
			long mask);

	private static native long getAffinity(long pid) throws PlatformException;

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException notFound) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(notFound);
		}
	}
}
