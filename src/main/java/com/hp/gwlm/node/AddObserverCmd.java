/*
 * Command that, when visited with a ResourceDomain, registers its stored RemoteObserver there and
 * returns itself.
 */
package com.hp.gwlm.node;

import com.hp.gwlm.util.RemoteObserver;

import java.rmi.RemoteException;

class AddObserverCmd extends ClusterCmd { 

    private RemoteObserver rmo;
    
    AddObserverCmd (RemoteObserver rmo) {
        this.rmo = rmo;
    }

    ClusterCmd visit (ResourceDomain mgr) throws RemoteException {
        mgr.addObserver (rmo);
        return this;
    }
}
