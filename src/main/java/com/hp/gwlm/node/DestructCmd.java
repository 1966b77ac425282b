/*
 * Command whose visit calls doDestruct on the visited ClusterMember.
 */
package com.hp.gwlm.node;

import java.rmi.RemoteException;

class DestructCmd extends ClusterCmd {
	DestructCmd() {
	}

	void visit(ClusterMember nmi) throws RemoteException, NodeException {
		nmi.doDestruct();
	}
}
