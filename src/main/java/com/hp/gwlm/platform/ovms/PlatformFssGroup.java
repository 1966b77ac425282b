package com.hp.gwlm.platform.ovms;

import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.util.Log;

import java.util.TreeMap;

/**
 * Maintains all required state per Fss group. Such state can be as simple as the FssID.
 */
public class PlatformFssGroup {
    static {
        // System.loadLibrary will map to libgwlmos.so/dll
        System.loadLibrary("gwlmos");
    }

    /**
     * Locally known process details for this group.
     * Currently mapped to { Long, PlatformFssProcess }.
     */
    private TreeMap processList = new TreeMap();
    private long groupId;             // This Fss group's identity.
    private long size;                // This Fss group's size.
    /**
     * Keeps a total of all CPU ticks accumulated by the processes of this group.
     */
    private long cpuTickCount;

    /**
     * JNI method to create a group.
     */
    private static native void createN(long groupId, long size);

    /**
     * Constructor Declaration.
     */
    public PlatformFssGroup(long newID, long groupSize) {
        groupId = newID;
        setSize(groupSize);
        cpuTickCount = 0L;
        createN(newID, groupSize); // We always create our group on the native layer.
    }

    /**
     * JNI method to adopt the given process.
     */
    private static native void adoptN(long groupId, long processId) throws PlatformException;

    /**
     * Adopt the given process into this Fss group.
     * The process' current CPU ticks become the starting point for later increments.
     */
    public void adopt(long processId) throws PlatformException {
        PlatformFssProcess theProcess;

        // Do we already know this process? If not then create it.
        if ((theProcess = getProcess(processId)) == null) {
            theProcess = new PlatformFssProcess(processId);
            processList.put(new Long(processId), theProcess);
        }

        // Record the process' current CPU ticks as its starting point.
        long[] usefulTicks = new long[1];
        computeProcUtilizationN(groupId, processId, usefulTicks);
        // Set the CPU state values for the process.
        theProcess.setCpuTicks(usefulTicks[0]);
        adoptN(groupId, processId);
    }

    /**
     * Record the size of this fss group in shares.
     */
    private void setSize(long size) {
        Log.finest("PlatformFssGroup.setSize( " + groupId + "), shares: " + size);
        this.size = size;
    }

    public long getSize() {
        return size;
    }

    /**
     * Get this object's Fss group ID.
     */
    public long getID() {
        return groupId;
    }

    /**
     * Get the number of processes known by GWLMOS to be a member of this Fss group.
     */
    public int getProcessCount() {
        return processList.size();
    }

    /**
     * Retrieves the number of ticks accumulated for the given process.
     * The method additionaly returns 'true' if it got information
     * about the process.
     */
    private static native boolean computeProcUtilizationN(long groupId,
            long processId, long[] usefulTicks) throws PlatformException;

    /**
     * Retrieves the number of ticks available for the given group.
     */
    private static native void computeTotalUtilizationN(long groupId,
        long[] usefulTicks, long[] totalTicks) throws PlatformException;

    /**
     * Computes number of useful and total ticks for the fss group.
     */
    public void computeUtilization(long[] usefulTicks, long[] totalTicks) throws PlatformException {
        long increment;
        long[] ticks = new long[1];
        float diffPerCent;
        long diff;

        usefulTicks[0] = 0;
        ticks[0] = 0;

        /*
         * CPU ticks are gathered per process and added to the group's
         * total. The total keeps the ticks of processes which have
         * since left the group.
         */

        // Get information for each process and compute increments.
        PlatformFssProcess[] procObjects =
            (PlatformFssProcess[])
            processList.values().toArray(new PlatformFssProcess[0]);
        for (int i1 = 0; i1 < procObjects.length; i1++) {
            PlatformFssProcess nextProcess = (PlatformFssProcess)procObjects[i1];
            if (!computeProcUtilizationN(groupId, nextProcess.getProcessId(), ticks)) {
                // We did not get any reply - apparently this process has died.
                processList.remove(new Long(nextProcess.getProcessId()));
            } else if (ticks[0] < nextProcess.getCpuTicks()) {
                // The tick count went backwards, so the process ID has
                // probably been reused: forget the process.
                processList.remove(new Long(nextProcess.getProcessId()));
            } else {
                // Compute the CPU ticks used for the process by subtracting
                // the previous CPU ticks and add it to the cpuTickCount held
                // for this group.
                increment = ticks[0] - nextProcess.getCpuTicks();
                cpuTickCount += increment;
                // Set the process' new CPU state.
                nextProcess.setCpuTicks(ticks[0]);

                if (groupId > 1) {
                    Log.finest("Process "
                        + Long.toString(nextProcess.getProcessId(), 16).toUpperCase()
                        + ", increment " + increment);
                }
            }
        }

        usefulTicks[0] = cpuTickCount;

        long[] tmpUseful = new long[1];
        computeTotalUtilizationN(groupId, tmpUseful, totalTicks);

        diff = tmpUseful[0] - usefulTicks[0];
        diffPerCent = usefulTicks[0] != 0 ? (diff * 100 / usefulTicks[0]) : 0;

        Log.finest(
            "Group " + groupId + ", useful: " + usefulTicks[0] + ", tmp useful: " +
                tmpUseful[0] + ", diff " + diff + "(" + diffPerCent +
            "%)" + ", total: " + totalTicks[0]);
    }

    /**
     * JNI method to destruct this Fss group.
     */
    private static native void destructN(long groupId) throws PlatformException;

    /**
     * Destruct for this group: either the group is empty, or we re-map all of its member
     * process to another group.
     */
    public void destruct(PlatformFssGroup destgroup) throws PlatformException {
        // Put all processes into destgroup
        PlatformFssProcess[] procObjects = (PlatformFssProcess[])processList.values().toArray(new PlatformFssProcess[0]);
        for (int i1 = 0; i1 < procObjects.length; i1++) {
            PlatformFssProcess nextProcess = (PlatformFssProcess)procObjects[i1];
            if (destgroup.groupId != PlatformFss.ROOT_SYS) { // No point in readopting to System Fss group. This is the target.
                destgroup.adopt(nextProcess.getProcessId());
            }
        }

        processList.clear();

        destructN(groupId); // Ask the platform to get rid of its concept of the group.
    }

    /**
     * JNI method to resize this Fss group.
     */
    private static native void resizeN(long groupId, long nShares) throws PlatformException;

    /**
     * Resize this Fss group to nShares.
     */
    public void resize(long nShares) throws PlatformException {
        resizeN(groupId, nShares);
        setSize(nShares);
    }

    /**
     * Get the PlatformFssProcess object as locally known to this class.
     * Uses the local processList.
     */
    private PlatformFssProcess getProcess(long processId) {
        return (PlatformFssProcess)processList.get(new Long(processId));
    }

    /**
     * Determine if this Fss group has some knowledge of processID.
     * @return true if processID is a member of this group.
     */
    public boolean hasProcess(long processId) {
        return getProcess(processId) != null;
    }

    /**
     * Remove process with processID from this Fss group as defined by us
     * in our processList.
     */
    public void removeProcess(long processID) {
        processList.remove(new Long(processID));
    }
}
/* vi:set ts=4 sw=4 nowrap: */
