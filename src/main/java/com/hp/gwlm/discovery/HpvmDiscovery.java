package com.hp.gwlm.discovery;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.MultiwayTree;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.platform.Platform;
import com.hp.gwlm.platform.PlatformHpvmhostInf;
import com.hp.gwlm.platform.PlatformOsInf;
import com.hp.gwlm.platform.PlatformSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * HPVM Host discovery module.
 *
 */
public class HpvmDiscovery {

	/**
	 * Discovery constructor, does full discovery of hpvm hosts.
	 * @param session Discovery session
	 * @param parentTree Parent tree into which discovery information is injected
	 * @param managedCntrs Collection of managed containers.
	 * @throws PlatformException Platform layer exception
	 */
	HpvmDiscovery(PlatformSession session, 
		MultiwayTree parentTree, 
		Collection managedCntrs) 
	/**/ throws PlatformException {

		// First get parent tree information for injection

		ContainerDescriptor parentcd = (ContainerDescriptor) parentTree.getUserObject();

		// Run discovery into our discovered containers.

		Collection cdColl = doDiscovery(
					session, 
					parentcd.getNativeId(), 
					parentcd.isIcapSupported(), 
					parentcd.isTicapSupported(), 
					managedCntrs);	

		// Add each discovered container into parentTree

		for (Iterator iter = cdColl.iterator(); iter.hasNext(); ) {
			MultiwayTree mynode = new MultiwayTree(iter.next());
			parentTree.add(mynode);
		}
	}

	/**
	 * Discovery constructor for complex models; performs discovery and
	 * stores results in collection supplied.
	 * @param cntrs Collection in which to store discovery information
	 * @param parentId Native ID of parent node
	 * @param isIcapSupported Is ICAP supported at the parent node?
	 * @param isTicapSupported Is TICAP supported at the parent node?
	 * @param managedCntrs Collection of managed containers
	 * @throws PlatformException Platform layer exception
	 */
	public HpvmDiscovery(Collection cntrs,
			String parentId,
			boolean isIcapSupported, 
			boolean isTicapSupported,
			Collection managedCntrs) 
	/**/ throws PlatformException {

		cntrs.addAll(doDiscovery(
					null,
					parentId, 
					isIcapSupported, 
					isTicapSupported, 
					managedCntrs));
	}

	/**
	 * Performs HPVM discovery.  Returns a collection of discovered containers.
	 * @param session Platform session information
	 * @param parentId Native ID of parent node
	 * @param isIcapSupported Is ICAP supported at the parent node?
	 * @param isTicapSupported Is TICAP supported at the parent node?
	 * @param managedCntrs Collection of managed containers
	 * @throws PlatformException Platform layer exception
	 */
	private Collection doDiscovery(PlatformSession session,
			String parentId, 
			boolean isIcapSupported, 
			boolean isTicapSupported, 
			Collection managedCntrs) 
	/**/ throws PlatformException {
		
		PlatformHpvmhostInf platformHpvmhost = Platform.hpvmhost(session);
		PlatformOsInf platformOs = Platform.os(session);

		ArrayList al = new ArrayList();

		if (!platformHpvmhost.isSupported()) {
			// ignored, not supported
			return al;
		}

		Object [] rids = new Object[1];
		Object [] rnames = new Object[1];
		Object [] rmin = new Object[1];
		Object [] rmax = new Object[1];
		Object [] rcur = new Object[1];
		Object [] rvcpus = new Object[1];
		Object [] rstate = new Object[1];
		long [] mhcpus = new long[1];
		long [] chcpus = new long[1];
		int cnt;

		cnt = platformHpvmhost.discover(
					rids,
					rnames,
					rmin,
					rmax,
					rcur,
					rvcpus,
					rstate,
					mhcpus,
					chcpus
				);
		if (cnt <= 0) {
			// no hpvms found
			return al;
		}

		String [] ids = (String []) rids[0];
		String [] names = (String []) rnames[0];
		double [] min = (double[]) rmin[0];
		double [] max = (double[]) rmax[0];
		double [] cur = (double[]) rcur[0];
		int [] vcpus = (int []) rvcpus[0];
		boolean [] state = (boolean []) rstate[0];

		assert(cnt == ids.length);
		assert(cnt == names.length);
		assert(cnt == min.length);
		assert(cnt == max.length);
		assert(cnt == cur.length);
		assert(cnt == vcpus.length);
		assert(cnt == state.length);

		// Build a cd for each discovered hpvm
		String hostname = platformOs.discoverHostname();
		String type = "hpvm";

		for (int i = 0; i < cnt; i++) {
                        BasicResource minbr = new BasicResource(min[i], 0.0);
                        BasicResource maxbr = new BasicResource(max[i], 0.0);
                        BasicResource curbr = new BasicResource(cur[i], 0.0);

			// Match against the managed containers
			ContainerDescriptor managedCD = 
				DiscoveryUtil.matchManaged(managedCntrs, type, hostname, ids[i]);

			ContainerDescriptor cd0 =
				DiscoveryUtil.buildCD( 
					managedCD, 
					minbr, 
					maxbr, 
					curbr,
					names[i], 
					hostname, 
					type, 
					ids[i], 
					parentId,
					!state[i]);

			cd0.setIcapSupported(isIcapSupported);
			cd0.setTicapSupported(isTicapSupported);

			// Add to the result collection
			al.add(cd0);
		}

		return al;
	}

}
