package com.hp.gwlm.discovery;

import com.hp.gwlm.common.MultiwayTree;
import com.hp.gwlm.common.PlatformException;

import java.util.Collection;

/**
 * Container object discovery class.  This class handles discovery of
 * all control entities visible to the workload management daemon.
 */
public class DiscoveryTree {

	/** Reference to the tree containing discovery information. */
	private MultiwayTree discoTree;

	/**
	 * Discovery constructor.  Constructs the discovery tree with all discovered
         * container descriptors.
	 *
	 * @param managedCntrs currently managed containers
	 *
	 * @throws PlatformException	Platform failure contacting the OS
	 */
	public DiscoveryTree(Collection managedCntrs) 
	/**/ throws PlatformException {

		ComplexDiscovery complexDisco = new ComplexDiscovery(managedCntrs);

		discoTree = complexDisco.getTree();
	}

	/**
	 * Returns discovery tree root.
	 *
	 * @return  MultiwayTree containing discovered container descriptors
	 */
	public MultiwayTree getTree() {
		return discoTree;
	}
}
