package com.hp.gwlm.discovery;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.MultiwayTree;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.platform.Platform;
import com.hp.gwlm.platform.PlatformComplexInf;
import com.hp.gwlm.platform.PlatformOsInf;
import com.hp.gwlm.platform.PlatformSession;

import java.util.Collection;

/**
 * Discover complexes, including hostname, native id and name.
 */
class ComplexDiscovery {

	/** Tree for complex information. */
	private MultiwayTree myTree;

	/**
	 * Construct complex discovery object and discover the nPars beneath it.
	 * @param managedCntrs Collection of managed containers
	 * @throws PlatformException Error in platform.
	 */
	ComplexDiscovery(Collection managedCntrs) 
	/**/ throws PlatformException {

		PlatformSession discoSession = new PlatformSession();

		PlatformOsInf platformOs = Platform.os(discoSession);
		PlatformComplexInf platformComplex = Platform.complex(discoSession);

		String hostname = platformOs.discoverHostname();
		String nativeId = platformComplex.discoverNativeId();
		String name = platformComplex.discoverName();
		
                BasicResource minbr = new BasicResource(0.0, 0.0);
                BasicResource maxbr = new BasicResource(0.0, 0.0);
                BasicResource curbr = new BasicResource(0.0, 0.0);
		
		ContainerDescriptor mycd = 
			DiscoveryUtil.buildCD(
				null, 
				minbr, 
				maxbr,
				curbr,
				name, 
				hostname, 
				"complex", 
				nativeId, 
				null);

		myTree = new MultiwayTree(mycd);

		new NparDiscovery(discoSession, myTree, managedCntrs);
	}

	/**
	 * Returns resultant container tree.
	 * @return Container tree
	 */
	MultiwayTree getTree() {
		return myTree;
	}
}
