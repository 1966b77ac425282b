/*
 * Singleton lock backed by the operating system's workload management lock. Acquiring returns the
 * string from Platform.os(). It is shared by MrgControl, PsetControl and, as a delegate, NparLock.
 */
package com.hp.gwlm.controls;

import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.platform.Platform;

class PrmLock extends WorkloadManagementLock {
    
    protected static PrmLock instance = null;

    static synchronized PrmLock getInstance() {
        if (instance == null) instance = new PrmLock();
        assert instance instanceof PrmLock;
        return instance;
    }

    private PrmLock() {}

    protected String concreteAcquire() throws PlatformException {
        return Platform.os().acquireWorkloadManagementLock();	
    }

    protected void concreteRelease() throws PlatformException {
        Platform.os().releaseWorkloadManagementLock();
    }

}
