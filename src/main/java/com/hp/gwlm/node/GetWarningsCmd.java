/*
 * Gathers warnings across visits: each ResourceDomain is asked for warnings about the same
 * deployed descriptor, workloads and cms, and the results are appended to one list.
 */
package com.hp.gwlm.node;

import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.Workload;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

class GetWarningsCmd extends ClusterCmd {
	private List clusterWarnings = new ArrayList();
	private ResourceDomainDescriptor deployedRDD;
	private Workload[] wklds;
	private String cms;

	GetWarningsCmd(ResourceDomainDescriptor rdd, Workload[] wl, 
            String newCMS) {
		deployedRDD = rdd;
		wklds = wl;
		cms = newCMS;
	}

	ClusterCmd visit(ResourceDomain mgr) throws RemoteException {
		List memberWarnings = mgr.getWarnings(
            deployedRDD, wklds, cms);
		// A member returning null adds nothing.
		if(memberWarnings != null)
			clusterWarnings.addAll(memberWarnings);
		return this;
	}

	/**
	 * Returns the accumulating list itself, not a copy.
	 */
	List getWarnings() {
		return clusterWarnings;
	}
}
