package com.hp.gwlm.controls;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.ContainerTypes;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.container.AnotherWorkloadManagerException;
import com.hp.gwlm.container.ContainerControl;
import com.hp.gwlm.container.UnsupportedContainerException;
import com.hp.gwlm.platform.Platform;

/**
 * This class is used to monitor the utilization of an HPVM host
 * container.  It does not actually manage any resources (CPUs) belonging
 * to the host; it only reports the underlying OS utilization and size.
 *
 **/
class HpvmhostControl extends AbstractControl implements ContainerControl {

    private static final BasicResource GRANULARITY = ContainerTypes
            .getGranularity("hpvmhost");
    
    /**
     * One static lock is shared by every host control and passed to the superclass. reset() clears
     * it for all of them.
     */
    private static final NullLock HPVMHOSTLOCK = NullLock.getInstance();
    
    HpvmhostControl(ContainerDescriptor[] cdarray)
            throws IllegalArgumentException, UnsupportedContainerException,
            AnotherWorkloadManagerException, PlatformException {

        super(cdarray, HPVMHOSTLOCK);

        // super(...) has already completed here, so both handlers call rollbackCtor before
        // rethrowing the same exception. On success the caller's array slot 0 holds the rebuilt
        // descriptor.
        try {
            /*
             * Verify size
             */
            ContainerDescriptor cd = cdarray[0];
            // The cast truncates toward zero, so a fractional request such as 0.5 CPU becomes 0
            // and is rejected below.
            long size = (long) cd.getSize().get("CPU");

            if (size <= 0)
                throw new IllegalArgumentException(
                        "Invalid compartment descriptor, size <= 0");

            /*
             * Discover the native id of the host.
             */
            String nativeId = Platform.hpvmhost().discoverNativeId();

            /*
             * Rebuild the descriptor with the native id and granularity.
             */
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

    /**
     * Supported only when the host platform reports itself available.
     */
    public boolean concreteIsSupported() {
        return Platform.hpvmhost().isAvailable();
    }

    /*
     * No-op: the host's resources are not managed by this control.
     */
    public void concreteAcquireResources(BasicResource newSize)
            throws PlatformException {}

    /*
     * No-op: the host's resources are not managed by this control.
     */
    public void concreteReleaseResources(BasicResource newSize)
            throws PlatformException {}
    
    public void concreteAdopt(long pid) throws PlatformException {}

    /*
     * Gets the underlying OS utilization metrics.
     */
    UtilizationMemento concreteComputeUtilization() throws PlatformException {
        // Both arrays take the length the OS reports. Utilization and size come from the OS, not
        // from the host platform.
        long[] useful = new long[getUtilizationSize()];
        long[] total = new long[getUtilizationSize()];

        Platform.os().computeUtilization(useful, total);

        return new UtilizationMemento(useful, total);
    }

    /*
     * Get the underlying OS size.
     */
    double concreteComputeSize() throws PlatformException {
        return Platform.os().computeSize();
    }

    /*
     * Gets the underlying OS utilization metrics size.
     */
    int getUtilizationSize() throws PlatformException {
        return Platform.os().getUtilizationSize();
    }

    void concreteDestruct() throws PlatformException {}

    public boolean isDefault() {
        return true;
    }

    /**
     * Synchronized on the class so concurrent resets of the shared lock are serialized.
     */
    static synchronized void reset() throws PlatformException {
        HPVMHOSTLOCK.reset();
    }

}
