package com.hp.gwlm.container;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.node.NodeException;
import com.hp.gwlm.util.Log;

import java.util.Map;

/**
 * An AncestorContainer resizes its container through its control,
 * and marks its descriptor as the ancestor.
 */
public class AncestorContainer
extends AbstractContainer 
implements ContainerMgr
{
	
	/** Whether the descriptor still has to be refreshed on first request */
	private boolean initialSample = true;
	
	
	/**
	 * Constructor for a sibling- or parent-only container.
	 * 
	 * Creates a usable instance
	 * 
	 * @param cd container---for a sibling 
	 * @param updateProxyData whether to update the proxy data on creation
	 * @throws NodeException
	 */
	public AncestorContainer(ContainerDescriptor cd, boolean updateProxyData) throws NodeException {
		
		ContainerDescriptor[] descriptorArray = {cd};
		
		createControl(descriptorArray, updateProxyData);
		
		descriptor = (ContainerDescriptor) descriptor.clone();
		descriptor.setAncestor(true);
		
		logStartUp();
	}

	
	
	public AncestorContainer(ContainerDescriptor cd) throws NodeException {
		this(cd, false);
	}
	
	
	public synchronized boolean increaseSize(final Map newSizes) throws PlatformException {

		if (control == null) {
			return false;
		}
		
		final BasicResource mySize = getMySize(newSizes);

		if (mySize == null) {
			return false;
		}

		control.acquireResources(mySize);

		updateDescriptor();

		return true;
	}



	public synchronized boolean reduceSize(final Map newSizes) throws PlatformException {

		if (control == null) {
			return false;
		}
		
		final BasicResource mySize = getMySize(newSizes);

		if (mySize == null) {
			return false;
		}

		control.releaseResources(mySize);

		updateDescriptor();

		return true;
	}

	
	
	public final synchronized void destruct() {
		try {
			if (control != null) {
				control.destruct();
			}
		} catch (Exception e) {
			Log.severe(MessageKey.CONTAINER_SHUTDOWN_FAILURE, new Object[]{descriptor.getName()}, e);
		}
		
		control  = null;
		
		super.destruct();
	}
	
	
	
	public synchronized ContainerDescriptor getLastContainerDescriptor() {
		// return subclass specific
		if (initialSample) {
			updateDescriptor();
			initialSample = false;
		}
		return descriptor;
	}
	
	
	/**
	 * Updates subclass specific information
	 */
	protected synchronized void updateDescriptor() {
		if (control == null)
			return;
		
		try {
			size = updateResourceInfo().getSize();
			super.updateDescriptor();
		} catch (PlatformException e) {
			Log.severe(MessageKey.CONTAINER_UPDATE_FAILED, new Object[]{descriptor, e.toString()}, e);
		}
	}
	
}
