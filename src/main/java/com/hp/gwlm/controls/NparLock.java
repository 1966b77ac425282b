/*
 * Singleton lock that forwards acquire and release to a delegate it chooses lazily. The delegate
 * is a NullLock when the HPVM host is supported, otherwise the shared PrmLock. reset() resets the
 * delegate and forgets it, so the next acquire or release checks the platform again.
 */
package com.hp.gwlm.controls;

import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.platform.Platform;

class NparLock extends WorkloadManagementLock {

    protected static NparLock instance = null;

    private WorkloadManagementLock delegate = null;
    
    
    static synchronized NparLock getInstance() {
        if (instance == null) instance = new NparLock();
        assert instance instanceof NparLock;
        return instance;
    }

    private NparLock() {
        chooseDelegate();
    }
      
    /**
     * Chooses only when no delegate is held, so repeated calls keep the same one until reset().
     */
    private void chooseDelegate() {
        if (delegate == null) {
            if (Platform.hpvmhost().isSupported()) {
                delegate = NullLock.getInstance();
            } else {
                delegate = PrmLock.getInstance();
            }
        }
    }
    
    String acquire() throws PlatformException {
        // Re-chooses here in case reset() cleared the delegate since the last call.
        chooseDelegate();
        return delegate.acquire();
    }
    
    void release() throws PlatformException {
        chooseDelegate();
        delegate.release();
    }
    
    void reset() throws PlatformException {
        // When the delegate is the PrmLock singleton, this also resets the lock that MrgControl
        // and PsetControl share.
        if (delegate != null) {
            delegate.reset();
        }
        delegate = null;
    }
    
    protected String concreteAcquire() throws PlatformException {
        assert false : "This method should not be reached";
        return null;
    }

    protected void concreteRelease() throws PlatformException {
        assert false : "This method should not be reached";
    }

}
