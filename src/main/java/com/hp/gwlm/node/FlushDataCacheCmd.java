/*
 * Command that asks a visited ResourceDomain to flush its local data cache for the stored cms.
 */
package com.hp.gwlm.node;

import java.rmi.RemoteException;

class FlushDataCacheCmd extends ClusterCmd {
	private String cms;

	FlushDataCacheCmd(String newCMS) {
		cms = newCMS;
	}

	ClusterCmd visit(ResourceDomain mgr) throws RemoteException {
		mgr.flushLocalDataCache(cms);
		return this;
	}
}
