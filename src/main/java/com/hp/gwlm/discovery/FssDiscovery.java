package com.hp.gwlm.discovery;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.ContainerTypes;
import com.hp.gwlm.common.MultiwayTree;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.platform.DiscoveredFssGroup;
import com.hp.gwlm.platform.Platform;
import com.hp.gwlm.platform.PlatformFssInf;
import com.hp.gwlm.platform.PlatformOsInf;
import com.hp.gwlm.platform.PlatformSession;

import java.util.Collection;
import java.util.Iterator;

/**
 * Class helper for discovering FSSs.  Enumerates the groups (FSSs) on
 * the platform and then creates a group object for each FSS.
 * Adds each group to the parent tree, the FSS tree root.
 */
class FssDiscovery {

	/** Cached copy of total shares. */
	private double totalShares;

	/** Cached copy of total shares, sans the share of group 0. */
	private double totalSharesSansZero;

	/** Cached copy of number of CPUs in parent for FSS. */
	private double nCpus;

	/**
	 * Constructs FSS discovery; discovers existing FSSs on the machine.
	 * @param managedCntrs Managed containers
	 * @param session Discovery session
	 * @param parentTree Tree root for fair share containers
	 * @throws PlatformException Platform layer exception
	 */
	FssDiscovery(PlatformSession session, MultiwayTree parentTree, Collection managedCntrs) 
	/**/ throws PlatformException {

		PlatformFssInf platformFss = Platform.fss(session);

		PlatformOsInf platformOs = Platform.os(session);

		if (platformFss.isSupported()) {
			totalShares = platformFss.computeTotal();
			totalSharesSansZero = totalShares - platformFss.computeSize(0);
			nCpus = platformFss.getFssCpus();

			// Iterate over the discovered fss container info 
			// combined with the managed CD info to generate
			// the user/kernel synched CDs.

			String hostname = platformOs.discoverHostname();

			ContainerDescriptor parentcd = (ContainerDescriptor) parentTree.getUserObject();
			String parentId = parentcd.getNativeId();

			Collection groups = platformFss.discover();

			for (Iterator iter = groups.iterator(); iter.hasNext(); ) {
				DiscoveredFssGroup group = (DiscoveredFssGroup) iter.next();

				long groupid = group.getId();
				double curcpu = sharesToCpus(groupid, group.getCur());
				double maxcpu = sharesToCpus(groupid, group.getMax());
				
                                BasicResource minbr = ContainerTypes.getGranularity("fss");
                                BasicResource maxbr = new BasicResource(maxcpu, 0.0);
                                BasicResource curbr = new BasicResource(curcpu, 0.0);
                                                        
				String type = "fss";
				String nativeId = Long.toString(groupid);

				ContainerDescriptor managedCD = DiscoveryUtil.matchManaged(managedCntrs, type, hostname, nativeId);

				ContainerDescriptor cd = DiscoveryUtil.buildCD(
								managedCD, 
								minbr, 
								maxbr, 
								curbr, 
								nativeId, 
								hostname, 
								type, 
								nativeId, 
								parentId);

				cd.setIcapSupported(parentcd.isIcapSupported());
				cd.setTicapSupported(parentcd.isTicapSupported());

				// Create Node
				MultiwayTree node = new MultiwayTree(cd);

				// Link into tree
				parentTree.add(node);
			}
		}
	}
	
	/**
	 * Convert shares to CPUs.  CPU value is the portion of shares
	 * times the number of total CPUs.
	 *
	 * @param	groupid		Group Id
	 * @param	nshares		Number of shares
	 * @throws  PlatformException      An error occurred getting the number
	 *                                 of shares for this FSS container.
	 */
	private double sharesToCpus(long groupid, long nshares) 
	/**/ throws PlatformException {

		double divisor;
		
		if (groupid == 0) {
			divisor = totalShares;
		} else {
			divisor = totalSharesSansZero;
		}

		return ((nshares / divisor) * nCpus);
	}
}
