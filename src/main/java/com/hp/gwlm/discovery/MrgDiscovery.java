package com.hp.gwlm.discovery;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.MultiwayTree;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.platform.Platform;
import com.hp.gwlm.platform.PlatformMrgInf;
import com.hp.gwlm.platform.PlatformOsInf;
import com.hp.gwlm.platform.PlatformSession;

import java.util.Collection;

/**
 * Class helper for discovering MRGs.  Enumerates the groups (MRGs) on
 * the platform and then creates a group object for each MRG.
 * Adds each group to the parent tree, the MRG tree root.
 */
class MrgDiscovery {

	/**
	 * Constructs MRG discovery; discovers existing MRGs on the machine.
	 * @param session Discovery session
	 * @param parentTree Root tree for MRGs
	 * @param managedCntrs Managed containers
	 * @throws PlatformException Platform layer exception
	 */
	MrgDiscovery(PlatformSession session, 
		MultiwayTree parentTree, 
		Collection managedCntrs) 
	/**/ throws PlatformException {

		PlatformMrgInf platformMrg = Platform.mrg(session);
		PlatformOsInf platformOs = Platform.os(session);

		if (platformMrg.isSupported()) {

			long [] min = new long[1];
			long [] max = new long[1];
			long [] cur = new long[1];

			platformMrg.enable();

			String hostname = platformOs.discoverHostname();

			long mrgid = platformMrg.discoverFirst();

			ContainerDescriptor parentcd = (ContainerDescriptor) parentTree.getUserObject();
			String parentId = parentcd.getNativeId();

			// -2 marks the end of the MRG enumeration
			while (mrgid != -2) {

				platformMrg.discoverMem(mrgid, min, max, cur);

				BasicResource minbr = new BasicResource(min[0], 0.0);
				BasicResource maxbr = new BasicResource(max[0], 0.0);
				BasicResource curbr = new BasicResource(cur[0], 0.0);

				String type = "mrg";
				String nativeId = Long.toString(mrgid);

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

				MultiwayTree mynode = new MultiwayTree(cd);

				parentTree.add(mynode);

				mrgid = platformMrg.discoverNext(mrgid);
			}
		}
	}
}
