/*
 * Singleton lock with no effect: acquiring returns null and releasing does nothing, and NparLock
 * uses it when the HPVM host is supported.
 */
package com.hp.gwlm.controls;

import com.hp.gwlm.common.PlatformException;

class NullLock extends WorkloadManagementLock {
    
    protected static NullLock instance = null;

    static synchronized NullLock getInstance() {
        if (instance == null) instance = new NullLock();
        return instance;
    }

    private NullLock() {}
    
    protected String concreteAcquire() throws PlatformException {
        return null;
    }

    protected void concreteRelease() throws PlatformException {}

}
