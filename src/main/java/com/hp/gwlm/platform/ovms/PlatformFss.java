package com.hp.gwlm.platform.ovms;

import com.hp.gwlm.common.ContainerTypes;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.NoSuchProcessPlatformException;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.platform.AbstractPlatform;
import com.hp.gwlm.platform.DiscoveredFssGroup;
import com.hp.gwlm.platform.PlatformFssInf;
import com.hp.gwlm.platform.PlatformSession;
import com.hp.gwlm.util.Log;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Public class PlatformFss
 */
public class PlatformFss extends AbstractPlatform implements PlatformFssInf {
    static {
        // System.loadLibrary will map to libgwlmos.so/dll
        System.loadLibrary("gwlmos");
    }

    /**
     * Retrieve a new instance of this class. Since this is a <code>Singleton</code>
     * class the <code>synchronized</code> modifier ensures that two
     * different threads cannot concurrently call this method and both receive
     * a value of <code>null</code>.
     */
    public static synchronized PlatformFss getInstance() {
        if (instance == null) {
            instance = new PlatformFss(null);
        }
        return instance;
    }

     /**
     * Retrieve a new instance of this class given the session.
     *
     * @param platformSession Session to be used, null if unknown
     * @return object instance using the appropriate session
     */
    public static PlatformFss getInstance(PlatformSession platformSession) {
        if (platformSession == null)
            return getInstance();

        PlatformFss retval = new PlatformFss(platformSession);
        return retval;
    }
    /**
     * Constructor Declaration
     */
    private PlatformFss(PlatformSession platformSession) {
        super(platformSession);
    }
    private static PlatformFss instance;

    /**
     * Native function implemented in JNI.
     */
    private static native boolean isSupportedN();
    public boolean isSupported() {
        if (!fssSupported) {
            fssSupported = isSupportedN();
        }
        if (!fssSupported) {
            return false;
        }
        if (groupsMap == null) {
            groupsMap = new TreeMap();
            try {
                create(ROOT_SYS, 100);
            }
            catch (PlatformException e) {
                return false;
            }
        }
        return true;
    }

    // Various internal variables.
    public static final long FREE_POOL =
        new Long(ContainerTypes.getDefaultNativeID("fss"));
    public static final int ROOT_SYS = 0;
    public static final int NO_MORE_FSS_GROUPS = -2;
    private static final int MIN_SHARES = 1;

    private static Map groupsMap;                      // Mapped to { Long, PlatformFssGroup }
    private static boolean fssSupported;               // True if Fss is supported

    /**
     * Get the PlatformFssGroup object representing the supplied group id.
     */
    private static PlatformFssGroup getGroup(long groupID) {
        return (PlatformFssGroup)groupsMap.get(new Long(groupID));
    }

    public boolean exists(long groupId) {
        return getGroup(groupId) != null;
    }

    public synchronized void create(long groupId, long groupSize) throws PlatformException {
        if (getGroup(groupId) != null) { // The group already exists.
            String msg = "create: group already exists: " + groupId;

            throw new PlatformException(MessageKey.UNLOCALIZED_MSG, new Object[]{msg});
        }
        Log.finest("Fss.create(" + groupId + ")");
        PlatformFssGroup newGroup = new PlatformFssGroup(groupId, groupSize);
        groupsMap.put(new Long(groupId), newGroup);
    }

    /**
     * Called when an Fss group is discovered as having been destructed.
     * This amounts to moving all processes in Fss group groupID to Fss group destGroup.
     * Note that at the moment the log file will look peculiar with processes being added
     * to System. This is because we do not have the ability to decide which processes
     * to re-create in the destination group from the current discovery mechanism.
     */
    public void destruct(long groupId, long destGroup) throws PlatformException {
        Log.finest("Fss.destruct(" + groupId + "==>" + destGroup + ")");
        PlatformFssGroup sourceGroup = getGroup(groupId);
        if (sourceGroup == null) {
            throw new PlatformException(MessageKey.UNLOCALIZED_MSG,
                new Object[]{"No such Fss group (source, " + groupId + ")."});
        }

        PlatformFssGroup targetGroup = getGroup(destGroup);
        if (targetGroup == null) {
            // Do we have a FREE_POOL request?
            if (destGroup == FREE_POOL) {
                // For the moment we adopt all orphans into root.
                targetGroup = getGroup(PlatformFss.ROOT_SYS);
            }
        }

        if (targetGroup == null) {
            throw new PlatformException(MessageKey.UNLOCALIZED_MSG,
                new Object[]{"No such Fss group (target, " + destGroup + ")."});
        }

        sourceGroup.destruct(targetGroup);  // Destruct group and move processes to the target.
        groupsMap.remove(new Long(groupId));  // We own this group no more.
    }

    // Get the optimised CPU ticks.
    public synchronized native void computeUtilization(long groupID, long[] usefulTicks,
            long[] totalTicks) throws PlatformException;

    // Get the optimised CPU ticks.
    public static void computeUtilizationV1(long groupID, long[] usefulTicks, long[] totalTicks)
        throws PlatformException {
        if (groupID == ROOT_SYS) {
            // Do not gather information for root group.
            usefulTicks[0] = 0;
            totalTicks[0] = 0;

            Log.finest("(optimised) Group " + groupID + ", useful: " + usefulTicks[0] +
                        ", total: " + totalTicks[0]);

            return;
        }
        PlatformFssGroup group = getGroup(groupID);
        if (group == null) {
            String msg = "computeUtilization: group does not exist: " + groupID;

            throw new PlatformException(MessageKey.UNLOCALIZED_MSG, new Object[]{msg});
        }
        group.computeUtilization(usefulTicks, totalTicks);
    }

    public int getUtilizationSize() {
        return 1;
    }

    public long computeSize(long groupID) throws PlatformException {
        PlatformFssGroup group = getGroup(groupID);
        if (group == null) {
            String msg = "computeSize: group does not exist: " + groupID;

            throw new PlatformException(MessageKey.UNLOCALIZED_MSG, new Object[]{msg});
        }
        return group.getSize();
    }

    public synchronized void resize(long groupID, long newSize) throws PlatformException {
        PlatformFssGroup group = getGroup(groupID);
        if (group == null) {
            String msg = "adopt: group does not exist: " + groupID;

            throw new PlatformException(MessageKey.UNLOCALIZED_MSG, new Object[]{msg});
        }
        group.resize(newSize);
    }


    /**
     * Discover the minimum shares, maximum shares and current shares per Fss group.
     * The minimum number of shares supported by this call is 1.
     */
    public static void discoverCpu(long groupID, long[] minShares, long[] maxShares, long[] myShares)
        throws PlatformException {
        PlatformFssGroup sourceGroup = getGroup(groupID);
        if (sourceGroup == null) {
            throw new PlatformException(MessageKey.UNLOCALIZED_MSG,
                new Object[]{"discoverCpu: no such Fss group:" + groupID});
        }
        minShares[0] = MIN_SHARES;               // Keep the minimum share at 1.
        myShares[0] = sourceGroup.getSize();     // Current size.

        // Now work out the maximum size.
        long sharesTotal = getSharesTotal();
        long thisShares = sharesTotal;
        if (groupID != ROOT_SYS) { // System is special.
            thisShares -= getGroup(ROOT_SYS).getSize();
        }
        long nReservedShares = (groupsMap.size() == 1 ? 1 : 2);
        long maxAvailable = thisShares - (MIN_SHARES * (groupsMap.size() - nReservedShares));
        maxShares[0] = maxAvailable;
    }


    /**
     * Get the sum total, in shares, of FSS groups on this system.
     * This method uses groupsMap.
     */
    private static long getSharesTotal() throws PlatformException {
        Iterator i;
        Set m = groupsMap.entrySet();
        long totalShares = 0;

        for (i = m.iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry)i.next();
            PlatformFssGroup group = (PlatformFssGroup)e.getValue();

            totalShares += group.getSize();
        }
        return totalShares;
    }

    public long computeTotal() throws PlatformException {
        if (!isSupported()) {
            String msg = "fss not supported.";

            throw new PlatformException(MessageKey.UNLOCALIZED_MSG, new Object[]{msg});
        }
        return getSharesTotal();
    }

    public native void enableScheduler() throws PlatformException;
    public native void disableScheduler() throws PlatformException;
    public native boolean getSchedulerState() throws PlatformException;

    /**
     * Delete processID from any process list in the internal Fss table if present.
     */
    private static void dropProcess(long processID) {
        PlatformFssGroup[] myGroups =
            (PlatformFssGroup[])groupsMap.values().toArray(new PlatformFssGroup[1]);

        for (int i = 0; i < myGroups.length; i++) {
            myGroups[i].removeProcess(processID);
        }
    }

    /**
     * Move the process to the Fss group identified by groupId.
     */
    public void adopt(long groupId, long processID)
        throws PlatformException, NoSuchProcessPlatformException {
        PlatformFssGroup group = getGroup(groupId);
        if (group == null) {
            String msg = "adopt: group does not exist: " + groupId;

            throw new PlatformException(MessageKey.UNLOCALIZED_MSG, new Object[]{msg});
        }

        // Remove process from current group in our Map.
        dropProcess(processID);
        group.adopt(processID);
    }

    /**
     * Native call implemented in the JNI layer.
     */
    public native long getFssCpus() throws PlatformException;

    /**
     * Gets the Fss group ID for the given process.
     * Returns -1 if Fss is not supported or no known group holds the process.
     * This method is not throwable as Fss may not be supported on some OSs.
     * Looks through all known PlatformFssGroup's to see if processID is present.
     */
    public String getNativeID(long processID) { // Not Throw
        if (isSupported()) {
            PlatformFssGroup[] myGroups =
                (PlatformFssGroup[])groupsMap.values().toArray(new PlatformFssGroup[1]);
            for (int i = 0; i < myGroups.length; i++) {
                if (myGroups[i].hasProcess(processID)) {
                    return String.valueOf(myGroups[i].getID());
                }
            }
        }

        return new Long(-1).toString();
    }

    /**
     * Get the number of processes known by GWLMOS to have
     * membership of the Fss group identified by groupId.
     */
    public int getProcessCount(long groupId) {
        return getGroup(groupId).getProcessCount();
    }

    /**
     * Lists every known Fss group with its minimum, maximum and current shares.
     */
    public synchronized Collection discover() throws PlatformException {
        PlatformFssGroup[] myGroups =
            (PlatformFssGroup[])groupsMap.values().toArray(new PlatformFssGroup[1]);
        Collection results = new LinkedList();

        for (int i1 = 0; i1 < myGroups.length; i1++) {
            // Now work out the maximum size.
            long sharesTotal = getSharesTotal();
            long thisShares = sharesTotal;
            long groupID = myGroups[i1].getID();
            if (groupID != ROOT_SYS) { // System is special.
                thisShares -= getGroup(ROOT_SYS).getSize();
            }
            long nReservedShares = (groupsMap.size() == 1 ? 1 : 2);
            long maxAvailable = thisShares - (MIN_SHARES * (groupsMap.size() - nReservedShares));
            results.add(new DiscoveredFssGroup(groupID, MIN_SHARES, maxAvailable,
                myGroups[i1].getSize()));
        }

        return results;
    }
}
/* vi:set ts=4 sw=4 nowrap: */
