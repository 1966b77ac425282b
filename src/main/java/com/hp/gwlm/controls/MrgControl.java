/*
 * Manages one MRG on the platform, identified by a numeric id that the constructor either takes
 * from the descriptor or picks as the lowest free one. If that MRG does not exist yet, the
 * constructor creates it. A static bit set shared by every instance records which ids are taken.
 * It is filled once from platform discovery by initialize(), set on create and cleared on
 * destruct. Size and utilization are read through Platform.mrg(), and the acquire/release hooks do
 * nothing. reset() forces the next construction to rediscover the ids and resets the shared
 * PrmLock.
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
import com.hp.gwlm.util.Log;

import java.util.BitSet;
import java.util.logging.Level;

class MrgControl extends AbstractControl implements ContainerControl {

    /**
     * Id of the managed MRG, fixed in the constructor and written back into the descriptor as a
     * decimal string.
     */
    private long mrgid;
    /**
     * Bit n set means MRG id n was discovered or created; it stays null until initialize() first
     * runs.
     */
    private static BitSet usedGroups = null;
    private static boolean initialized = false;
    private static final BasicResource GRANULARITY = ContainerTypes
            .getGranularity("mrg");
    private static final String DEFAULT_MRG = ContainerTypes
            .getDefaultNativeID("mrg");
    /**
     * The same PrmLock singleton that PsetControl uses.
     */
    private static final PrmLock MRG_LOCK = PrmLock.getInstance();

    MrgControl(ContainerDescriptor[] cdarray)
            throws IllegalArgumentException, UnsupportedContainerException,
            AnotherWorkloadManagerException, PlatformException {
        super(cdarray, MRG_LOCK);
        try {
            /*
             * verify size
             */
            ContainerDescriptor cd = cdarray[0];
            // The CPU size is truncated, so 2.7 becomes 2 and 0.5 becomes 0, which is rejected
            // below.
            long size = (long) cd.getSize().get("CPU");

            if (size <= 0)
                throw new IllegalArgumentException("Invalid MRG compartment size");

            // Must run before findFreeMrg or usedGroups is read, because the bit set is only built
            // here.
            initialize();

            /*
             * If it exists, adopt the MRG whose id is the one supplied by
             * the user.  Otherwise create an MRG with that id.  If no id is
             * supplied by the user find a free one and create an MRG with
             * that id.
             */
            String nativeId = cd.getNativeId();

            if (nativeId == null || nativeId.length() == 0) {
                // Takes the lowest unset id; with ids 0, 1 and 3 in use this gives 2.
                mrgid = findFreeMrg();
                Platform.mrg().create(mrgid, size);
                usedGroups.set((int) mrgid);
            } else {
                // A non-numeric id throws NumberFormatException, an IllegalArgumentException, so
                // the catch below still calls rollbackCtor.
                mrgid = Long.parseLong(nativeId);
                if (Platform.mrg().exists(mrgid))
                    assert (usedGroups.get((int) mrgid));
                else {
                    Platform.mrg().create(mrgid, size);
                    usedGroups.set((int) mrgid);
                };
            }

            // Replaces the caller's descriptor with a copy carrying the id actually used and the
            // MRG granularity.
            cdarray[0] = new ContainerDescriptor(cdarray[0], mrgid + "",
                    GRANULARITY);
        } catch (PlatformException pe) {
            rollbackCtor();
            throw pe;
        } catch (IllegalArgumentException iae) {
            rollbackCtor();
            throw iae;
        }
    }

    public boolean concreteIsSupported() {
        return Platform.mrg().isSupported();
    }

    UtilizationMemento concreteComputeUtilization() throws PlatformException {
        long[] used = new long[1];
        long[] total = new long[1];

        // One-element arrays act as out parameters that the platform call fills.
        Platform.mrg().computeUtilization(mrgid, used, total);

        return new MrgUtilizationMemento(used, total);

    }

    double concreteComputeSize() throws PlatformException {

        double mrgTotalSize = (double) Platform.mrg().computeSize(mrgid);
        return mrgTotalSize;
    }

    /*
     * No-op: MRGs are not resized by this control.
     */
    public void concreteAcquireResources(BasicResource newSize)
            throws PlatformException {}

    /*
     * No-op: MRGs are not resized by this control.
     */
    public void concreteReleaseResources(BasicResource newSize)
            throws PlatformException {}

    public void concreteDestruct() throws PlatformException {
        // The default MRG is never destroyed, and its bit stays set.
        if (!isDefault()) {
            synchronized (getClass()) {
                Platform.mrg().destruct(mrgid);
                usedGroups.clear((int) mrgid);
            }
        }
    }

    public void concreteAdopt(long pid) throws PlatformException {
        Platform.mrg().adopt(mrgid, pid);
    }

    public boolean isDefault() {
        // Compares as a string, so an id of 0 matches a default id of "0".
        return DEFAULT_MRG.equals(mrgid + "");
    }
    
    static synchronized void reset() throws PlatformException {
        initialized = false; // the next initialize() call resyncs the used groups
        MRG_LOCK.reset();
    };

    private long findFreeMrg() {
        long ret;
        synchronized (getClass()) {
            // A BitSet has no upper bound, so a clear bit is always found.
            ret = usedGroups.nextClearBit(0);
        }
        return ret;
    }
    
    /**
     * Runs its body only once until reset(): it enables MRG support, then walks the discovery
     * chain, marking each reported id.
     */
    private static synchronized void initialize() throws PlatformException {

    	if (initialized) return;
        try {
        	Platform.mrg().enable();

        	usedGroups = new BitSet();
            usedGroups.clear();

            long mrg = Platform.mrg().discoverFirst();
            // A negative id from discovery ends the walk.
            while (mrg >= 0) {
                usedGroups.set((int)mrg);
                mrg = Platform.mrg().discoverNext(mrg);
            }
            // Set only after discovery completes, so a failure leaves the flag false and the next
            // call retries from scratch.
            initialized = true;

        } catch (PlatformException e) {
            Log.fine("Error in MrgControl initializer");
            Log.log(Level.FINE, e);
            throw e;
        }

    }
}
