package com.hp.gwlm.discovery;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ContainerDescriptor;

import java.util.Collection;
import java.util.Iterator;

/**
 * Utilities for supporting resource discovery.
 */
class DiscoveryUtil {
	
	/**
	 * Returns a managed cd object corresponding to
	 * that native id:
	 *   returns CD for known native id of type type on host hostname
	 *
	 * @param c The managed container descriptors.
	 * @param type Container type
	 * @param hostname Host name
	 * @param nativeId A native ID
	 * @return ContainerDescriptor or null if not managed
	 */
	static ContainerDescriptor matchManaged(Collection c, String type, String hostname, String nativeId) {

		for (Iterator i = c.iterator(); i.hasNext(); ) {
			// For each managed cd
			// if cd's native id, hostname and type match, return

			ContainerDescriptor cd = (ContainerDescriptor) i.next();

			if (
				(cd.getNativeId().equals(nativeId))
				&&
				(cd.getHostName().equals(hostname))
				&&
				(cd.getType().equals(type))
			) {
				return cd;
			}
		}
		// Otherwise return null

		return null;
	}

	/**
	 * Builds a container descriptor from discovered data, taking the
	 * id and workload id from the managed descriptor, if any.
	 */
	static ContainerDescriptor buildCD(
				ContainerDescriptor mcd, 
				BasicResource min, 
				BasicResource max,
				BasicResource size,
				String name,
				String hostName,
				String type,
				String nativeId,
				String parentId,
                                boolean stopped
				) {
		long id = -1;
		boolean isManaged = false;
		long wkldId = -1;

		if (mcd != null) {
			id = mcd.getID();
			isManaged = true;
			wkldId = mcd.getWkldID();
		}

		return
			new ContainerDescriptor(
				min,
				max,
				size,
				id,
				name,
				hostName,
				type,
				nativeId,
				parentId,
				isManaged,
				wkldId,
                                stopped);
	}

	static ContainerDescriptor buildCD(
				ContainerDescriptor mcd, 
				BasicResource min, 
				BasicResource max,
				BasicResource size,
				String name,
				String hostName,
				String type,
				String nativeId,
				String parentId
				) 
	{
		return buildCD(mcd, min, max, size, name, hostName, type, nativeId, parentId, false);	
	}
}
