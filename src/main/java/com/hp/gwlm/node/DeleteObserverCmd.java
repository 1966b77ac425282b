/*
 * Command that, when visited on a ResourceDomain, removes the stored remote observer from it and
 * returns itself.
 */
package com.hp.gwlm.node;

import com.hp.gwlm.util.RemoteObserver;

import java.rmi.RemoteException;

class DeleteObserverCmd extends ClusterCmd {
	private RemoteObserver rmo;

	DeleteObserverCmd(RemoteObserver NewRMO) {
		rmo = NewRMO;
	}

	ClusterCmd visit(ResourceDomain mgr) throws RemoteException {
		mgr.deleteObserver(rmo);
		return this;
	}
}
