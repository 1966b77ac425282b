/*
 * Controls the nPartition as a whole, so there is no id to choose and nothing to create, adopt
 * into or destroy. The native id always comes from the platform, and isDefault is always true.
 * Resizing sets an absolute CPU count through Platform.npar().setCpu. Acquire only grows the count
 * and release only shrinks it, so each call ignores a target in the other direction. Locking goes
 * through NparLock, which picks its delegate lazily.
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

class NparControl extends AbstractControl implements ContainerControl {

    private static final BasicResource GRANULARITY = ContainerTypes.getGranularity("npar");
    private static final NparLock NPAR_LOCK = NparLock.getInstance();

    NparControl(ContainerDescriptor[] cdarray)
            throws IllegalArgumentException, UnsupportedContainerException,
            AnotherWorkloadManagerException, PlatformException {

        super(cdarray, NPAR_LOCK);

        try {
            /*
             * If the user specified size is not positive throw an
             * exception.  Do not attempt to acquire resources here.
             */
            ContainerDescriptor cd = cdarray[0];
            // The size is truncated to a whole CPU count, so 0.9 becomes 0 and is rejected.
            long size = (long) cd.getSize().get("CPU");

            if (size <= 0) throw new IllegalArgumentException("Invalid compartment descriptor, size <= 0");

            // Any native id supplied in the descriptor is replaced by the platform-discovered one.
            String nativeId = Platform.npar().discoverNativeId();

            cdarray[0] = new ContainerDescriptor(cdarray[0], nativeId,
                    GRANULARITY);

        } catch (PlatformException pe) {
            rollbackCtor();
            throw pe;
        } catch (IllegalArgumentException iae) {
            rollbackCtor();
            throw iae;
        }

    }
    
    void invalidateCache() {
    	Platform.npar().invalidateCache();
    }

    public boolean concreteIsSupported() {
        return Platform.npar().isSupported();
    }

    public void concreteAcquireResources(BasicResource newSize)
            throws PlatformException {
        // The current size is re-read from the platform on every call rather than cached here.
        double currentSize = concreteComputeSize();
        double targetSize = newSize.get("CPU");

        Log.finest("Npar control acquire; current size: " + currentSize
                + " --> target size: " + targetSize);

        // For example, current 4 and target 6.4 gives setCpu(6), while a target of 3 leaves the
        // size unchanged.
        if (targetSize > currentSize) {
            // setCpu takes the new total, unlike the pset control, which passes a delta.
            Platform.npar().setCpu((int) Math.round(targetSize));
        }

    }

    public void concreteReleaseResources(BasicResource newSize)
            throws PlatformException {
        double currentSize = concreteComputeSize();
        double targetSize = newSize.get("CPU");

        Log.finest("Npar control release; current size: " + currentSize
                + " --> target size: " + targetSize);

        // For example, current 8 and target 5.6 gives setCpu(6).
        if (targetSize < currentSize) {
            Platform.npar().setCpu((int) Math.round(targetSize));
        }

    }
    
    /**
     * Processes are not moved into an nPartition, so adopting does nothing.
     */
    public void concreteAdopt(long pid) throws PlatformException {}

    UtilizationMemento concreteComputeUtilization() throws PlatformException {
        // The platform decides how many utilization samples there are, and both arrays get that
        // length.
        long[] useful = new long[getUtilizationSize()];
        long[] total = new long[getUtilizationSize()];

        Platform.npar().computeUtilization(useful, total);

        return new UtilizationMemento(useful, total);
    }

    double concreteComputeSize() throws PlatformException {
        return Platform.npar().computeSize();
    }

    private int getUtilizationSize() throws PlatformException {
        return Platform.npar().getUtilizationSize();
    }

    void concreteDestruct() throws PlatformException {}

    public boolean isDefault() {
        return true;
    }
    
    static synchronized void reset() throws PlatformException {
        NPAR_LOCK.reset();
    }

}
