package com.hp.gwlm.node;

import java.net.InetAddress;

interface LocalClusterOps {

	// returns true  if rejoin can be attempted with the cluster
	// manager.  This is designed to avoid infinite loops when
	// we shutdown a cluster that the node manager does not know about.
	public boolean rejoinAsMember();

	public InetAddress getIpAddr(ResourceDomainMgr rdMgr);

}
