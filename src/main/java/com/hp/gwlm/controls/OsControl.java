/*
 * Treats the whole operating-system instance as a container. The constructor checks for a positive
 * CPU size and swaps in a descriptor carrying the discovered native id and the "os" granularity,
 * calling rollbackCtor before it rethrows any failure. Utilization, size and metric count come
 * straight from the OS platform layer. Adoption and destruction do nothing, and every instance
 * shares one static PrmLock that reset() delegates to.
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

class OsControl extends AbstractControl implements ContainerControl {

	private static final BasicResource GRANULARITY = ContainerTypes.getGranularity("os");
    private static final PrmLock OSLOCK = PrmLock.getInstance(); 
    
    OsControl(ContainerDescriptor[] cdarray)
                   throws IllegalArgumentException, UnsupportedContainerException,
                          AnotherWorkloadManagerException, PlatformException {

        super(cdarray, OSLOCK);
       
        try {
            /*
             * If the user specified size is not positive throw an
             * exception.  Do not attempt to acquire resources here.
             */
            ContainerDescriptor cd = cdarray[0];
            // The cast truncates toward zero, so a CPU size of 0.5 becomes 0 and is rejected
            // below.
            long size = (long) cd.getSize().get("CPU");

            if (size <= 0) throw new IllegalArgumentException("Invalid compartment descriptor, size <= 0");

            String nativeId = Platform.os().discoverNativeId();

            // Writes into the caller's array, so the caller sees the rebuilt descriptor after
            // construction.
            cdarray[0] = new ContainerDescriptor(cdarray[0], nativeId, GRANULARITY);
          
        } catch (PlatformException pe) {
            rollbackCtor();
            throw pe;
        } catch (IllegalArgumentException iae) {
            rollbackCtor();
            throw iae;
        }
    }

    public boolean concreteIsSupported() {
        // OS control is offered only when the vpar platform reports itself unsupported.
        return !Platform.vpar().isSupported();
    }

    public void concreteAcquireResources(BasicResource newSize) throws PlatformException {
        double currentSize = newSize.get("CPU");

        currentSize = concreteComputeSize(); 
           
        // XXX force resize here? 

    }

    public void concreteReleaseResources(BasicResource newSize)
            throws PlatformException {
        double currentSize = newSize.get("CPU");

        currentSize = concreteComputeSize();
        
        // XXX force resize here?
        
    }
    
    public void concreteAdopt(long pid) throws PlatformException {}

    UtilizationMemento concreteComputeUtilization() throws PlatformException {

        // Both arrays have the length the OS reports and are filled in place by
        // computeUtilization. The base memento then computes differences against a later sample.
        long[] useful = new long[getUtilizationSize()];
        long[] total = new long[getUtilizationSize()];

        Platform.os().computeUtilization(useful, total);

        return new UtilizationMemento(useful, total);
    }

    double concreteComputeSize() throws PlatformException {
        return Platform.os().computeSize();
    }

    int getUtilizationSize() throws PlatformException {
        return Platform.os().getUtilizationSize();
    }

    void concreteDestruct() throws PlatformException {}

    public boolean isDefault() {
        return true;
    }
    
    /**
     * Synchronized on the class, so concurrent resets of the shared lock run one at a time.
     */
    static synchronized void reset() throws PlatformException {
        OSLOCK.reset();
    };

}
