package com.hp.gwlm.container;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.GwlmCatMsg;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.controls.ContainerControlFactory;
import com.hp.gwlm.events.EventDispatcher;
import com.hp.gwlm.events.GwlmEvent;
import com.hp.gwlm.node.NodeException;
import com.hp.gwlm.util.Log;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The AbstractContainer implements a base container manager.
 *
 * The AbstractContainer is responsible for sending events related to
 * the containers it is managing.
 */
abstract class AbstractContainer implements ContainerMgr {

    protected ContainerControl control  = null;
	protected ContainerDescriptor descriptor; 
	protected long interval = 0;
    protected Workload wkld; 
    protected BasicResource utilization = new BasicResource(); ;
	protected BasicResource size = new BasicResource();
	protected ResourceInfo[] resInfoArray;

	
	final long getInterval() {
		return interval;
	}
	
	
	/**
	 * Returns the descriptor of a container.
	 * Note that the utilization level in the descriptor is not reliable.
	 */
	public synchronized ContainerDescriptor getLastContainerDescriptor() {
		return descriptor;
	}
	

	
    /**
     * Builds the descriptors of the sibling and its proxy containers.
     *
     * @param siblingCd descriptor of the sibling container
	 * @param ris resource information---currently the size
     * @return array of ContainerDescriptor, sometimes only of size 1
     */
    static ContainerDescriptor[] makeProxyCds(ContainerDescriptor siblingCd, ResourceInfo[] ris) {

    	long now = System.currentTimeMillis();

    	int n = (ris == null) ? 1 : ris.length;

    	ContainerDescriptor[] cds = new ContainerDescriptor[n];
    	String parentId = siblingCd.getParentId();
    	
    	// the first is the sibling
    	
    	cds[0] = siblingCd;

    	// now create dummy CDs for the remaining none-sibling propagates

    	for (int i = 1; i < n; i++) {
    		ResourceInfo ri = ris[i];
    		BasicResource szBR = ri.getSize();
    		ContainerDescriptor cd = new ContainerDescriptor(
    				szBR,                      // minimum
    				szBR,                      // maximum
    				szBR,                      // size
    				-1,                        // id
    				now,                       // timestamp
    				ri.getName(),              // name
    				"UnknownHost",             // host name
    				siblingCd.getType(),       // type
    				"UnknownNativeId",         // native id
    				parentId,                  
    				false
    				);
    		cd.setProxy(true);
    		cd.setStopped(false);
            cd.setAncestor(false); // only the sibling can be the ancestor
    		cds[i] = cd;
    	}

    	return cds;
    }

    
    
    /** 
     * Samples the container.
     * 
     * @return array of ContainerDescriptor, sometimes only an array of one
     */
    public ContainerDescriptor[] nextSamples() {
		ContainerDescriptor cd = getLastContainerDescriptor();
    	return makeProxyCds(cd, resInfoArray);
    }
	
    
    /**
	 * Signals the end of an interval.
	 * Updates the proxy data if this container's parent was modified.
	 * 
	 * @param modifiedProxies IDs of the modified parents
	 */
	public void nextInterval(Collection modifiedProxies) {

        final String parentIdStr = descriptor.getParentId();

        if (parentIdStr != null && modifiedProxies != null) {
            if (modifiedProxies.contains(parentIdStr)) {
                updateProxyData();
            }
        }
	}
	
	
	
	
	/**
	 * Gets the allocation granularity
	 * @return the granularity
	 */
	public final BasicResource getGranularity() {
		return	descriptor.getGranularity();
		}
	
	
	
	/**
	 * Gets the size of this container.
	 * @return the size
	 */
	public final BasicResource getSize() {
		return size;
	}
	
	
	
	/**
	 * Gets the resource utilization data of this container.
	 * @return the utilization
	 */
	public final BasicResource getUtilization() {
		return utilization;
	}
	
	
	
	// --------------------- ContainerMgr methods
	
    /**
     * Gets the name of the workload executing in this container.
     * @param dflt value returned when there is no workload name
     * @return The Workload name.
     */
    public String getWkldName(String dflt) {
        if (wkld != null) {
            String name = wkld.getName();
            if (name != null) {
                return name;
            }
        }
        
        // return the default
        return dflt;        
    }
	

	
	
    /**
     * Sends an event about this container, using its descriptor's host name.
     *
     * @param evtType event type
     * @param evtSummary summary message key
     * @param evtMessage message key
     * @param evtMessageArgs message arguments
     */
	protected void sendEvent(String evtType,
                             MessageKey evtSummary,
                             MessageKey evtMessage,
                             Object[] evtMessageArgs) {
        sendEvent(evtType, evtSummary, evtMessage, evtMessageArgs, null, null);
    }


    protected void sendEvent(String evtType,
    			 MessageKey evtSummary,
    			 MessageKey evtMessage,
    			 Object[] evtMessageArgs,
					 MessageKey evtSuggestion,
					 Object[] evtSuggestionArgs) {

		try {
			String wname = getWkldName(null);
			final MessageKey hostNameKey;
			if (null == wname) {
				hostNameKey = MessageKey.LABEL_AGENT_EVENT_ORIGINATOR;
			} else {
				hostNameKey = MessageKey.LABEL_WORKLOAD_HOSTNAME;
			}
			EventDispatcher ev = new EventDispatcher();
			ev.send(new GwlmEvent(evtType, 
                     evtSummary,
                     null,
                     wname,
                     hostNameKey,
                     descriptor.getHostName(), 
                     evtMessage, 
                     evtMessageArgs,
						evtSuggestion, evtSuggestionArgs));
		} catch (Exception e) {
			Log.warning(MessageKey.CONTAINER_CONN_ERR, new Object[] {}, e);
		}
	}
	
	

	protected BasicResource getMySize(Map newSizes) {
		Object key = null;
		
		// find a key
		Set keys = newSizes.keySet();
		Iterator iter = keys.iterator();
		if (iter.hasNext()) {
			key = iter.next();
		} else {
			return null;
		}
		
		// This container's ID
		if (key != null && key instanceof Long) {
			key = new Long(descriptor.getID());
		} else if (key instanceof String) {
			key = descriptor.getUniqueIdString();
		} else {
			return null;
		}

		// find our new size
		if (!newSizes.containsKey(key)) {
			return null;  // not our container
		}
		final BasicResource mySize = (BasicResource) newSizes.get(key);
		assert mySize != null;
		return mySize;
	}
	
	
	/**
	 * Sets this container's size, if included in newSizes.
	 * @param newSizes The map of the new sizes. The key is a container's
	 * ID or alternatively its long unique ID String.
	 * @return TRUE if new size was successfully set, FALSE otherwise.
	 * @throws PlatformException
	 */
	protected boolean setSize(Map newSizes) throws PlatformException {
		final BasicResource mySize = getMySize(newSizes);
		if (mySize != null) {
			size = mySize;
			updateDescriptor();
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * Increases the size of this container.
	 * @param newSizes A map of this and other containers new sizes.
	 * @return TRUE if successfully increased size, FALSE otherwise.
	 */
	public synchronized boolean increaseSize(final Map newSizes) throws PlatformException {
		return setSize(newSizes);
	}
	

	/**
	 * Reduces the size of this container.
	 * @param newSizes A map of this and other containers new sizes.
	 * @return TRUE if successfully reduced size, FALSE otherwise.
	 */
	public synchronized boolean reduceSize(final Map newSizes) throws PlatformException {
		return setSize(newSizes);
	}
	


	public synchronized boolean adopt(long pid, String id) throws PlatformException {
		// adoption always fails
		return false;
	}
	

	/**
	 * Whether this container is treated as a default container.
	 *
	 * @return always FALSE
	 */
	public synchronized boolean isDefault() {
		// no container is treated as "default"
		return false;
	}
	
	
	/**
	 * If this container runs in the given Workload?
	 * @return TRUE if container runs in workload.
	 */
	public boolean runsIn(Workload w) {
		return wkld != null && wkld.equals(w);
	}
	
	
	
	/**
	 * Frees resources associated with this ContainerMgr.
	 */
	public synchronized void destruct() {
		Log.info(MessageKey.CONTAINER_SHUTDOWN, new Object[]{descriptor.getName()});
	}	
	
	

	/** updates the descriptor with new size */
	protected synchronized void updateDescriptor(long newTimeStamp) {
			this.descriptor = new ContainerDescriptor(
					descriptor, 
					descriptor.getName(),
					descriptor.getMinimum(),
					descriptor.getMaximum(),
					size,
					newTimeStamp
					);
	}
	
	

	protected synchronized void updateDescriptor() {
		updateDescriptor(System.currentTimeMillis());
	}	
	
	
	
	/**
	 * Creates the control for a container. This method should be
	 * called by every constructor.
	 * The first ContainerDescriptor in cdArray becomes this container's
	 * descriptor.
	 * 
	 * @param cdArray Non-empty array of containers (size of 1 for
	 * auto-activating, and sib/parent for other subclasses).
	 * @param updateProxyData whether to update the proxy data afterwards
	 * @throws NodeException Upon failing to create a control.
	 */
	public void createControl(ContainerDescriptor[] cdArray, final boolean updateProxyData) throws NodeException {
	    ContainerControl ctrl = null;
	    ContainerDescriptor cd = cdArray[0];
	    
		try {
		    ctrl = ContainerControlFactory.make(cdArray);
		} catch (Exception e) {
		    // some exceptions we know how to print, some we know not
		    NodeException ne;
		    if (e instanceof GwlmCatMsg) {
		      ne = new NodeException((GwlmCatMsg)e);
		    } else {
		        ne = new NodeException(MessageKey.CONTAINER_STARTUP_FAILURE, new Object[]{cd.getType(), cd.getHostName()}, e);
		    }
		    Log.severe(ne);
		    throw ne;
		}
		
		if (ctrl == null) {
		    NodeException ne = new NodeException(MessageKey.CONTAINER_STARTUP_FAILURE, new Object[]{cd.getType(), cd.getHostName()});
		    Log.severe(ne);
		    throw ne;
		}
		
		control = ctrl;
		descriptor = cdArray[0];
        
		if (updateProxyData) {
		    updateProxyData();
		}
	}

	
	
	protected void logStartUp() {
		Log.fine(MessageKey.CONTAINER_STARTUP, new Object[] {descriptor.getName()});
	}
	
	
	
	
	/**
	 * Updates container specific resource information from the control.
	 * @return the resource information of this container
	 * @throws PlatformException
	 */
	protected ResourceInfo updateResourceInfo() throws PlatformException {
		
		resInfoArray = control.getResourceInfo();
		
		return resInfoArray[0];
	}
	
    
    protected void updateProxyData() {
        if (control != null) {
            try {
                control.updateProxyData();
            } catch (PlatformException e) {
                Log.finest("Platform error updating proxy data", e);
            }
        }
    }

}
