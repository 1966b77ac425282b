package com.hp.gwlm.node;

import java.rmi.RemoteException;

/**
 * RemoteException that keeps a cluster id and passes an empty message.
 */
class InvalidClusterID extends RemoteException {
	private long id;

	InvalidClusterID(long NewID) {
		super("");
		id = NewID;
	}

	long getID() {
		return id;
	}
}
