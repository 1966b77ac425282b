package com.hp.gwlm.node;

import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.UnmanageableHostsException;
import com.hp.gwlm.security.Security;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.Utils;
import com.hp.gwlm.util.WatchDog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.ConnectException;
import java.rmi.ConnectIOException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.rmi.UnmarshalException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

/**
 * Utility class for containing/encapsulating numerous node mgr references.
 * 
 */


public class NodeMgrs {

	// the node managers
	private ArrayList mgrs   = new ArrayList();
	private ArrayList inets  = new ArrayList(); 

	// any exceptions for the contained node managers
	private ArrayList exceptions = new ArrayList();

	private HashMap hosts = new HashMap();
	private HashMap versions;

	/**
	 * With nothrow set, unreachable hosts are dropped silently and only reachable ones are kept;
	 * exceptions other than IOException and NotBoundException are rethrown either way.
	 */
	public NodeMgrs(String[] nodeMgrs, boolean nothrow) throws GwlmException, Exception {
		boolean gotone = false;
		UnmanageableHosts uaes = new UnmanageableHosts();
		
		// get the vector of hosts (in an instance variable)
		int i = 0;
		for (; nodeMgrs != null && i < nodeMgrs.length; i++) {
			try {	
				addHost(nodeMgrs[i]);

			} catch (Exception e) {
				// ConnectException and ConnectIOException are IOExceptions too, so these checks
				// must come before the IOException branch or a stopped agent would be reported as
				// a generic failure.
				if (e instanceof ConnectException ||
						e instanceof NotBoundException ||
						e instanceof ConnectIOException) {
					// the agent on the host could not be contacted
					uaes.addHost(nodeMgrs[i], new AgentNotRunningException(nodeMgrs[i],
                                                                         e));
					gotone = true;
				} else if (e instanceof IOException) {
					uaes.addHost(nodeMgrs[i], new GwlmException(nodeMgrs[i], e));
					gotone = true;
				} else {
					// unexpected exception
					throw e;
				}
			} 
		}
		
		// throw any unmanageable hosts exections, and fail the
		// constructor
        if (gotone && !nothrow)
			throw new UnmanageableHostsException(
										MessageKey.UNMANAGEABLE_HOSTS, uaes); 
		
	}

	public NodeMgrs(String[] nodeMgrs) throws GwlmException, Exception {
		this(nodeMgrs, false);
	}

	// This version does not fail even when unable to look up node manager.
	// This dynamically maintains the exceptions array and 
	// mgrs array in synchronization
	public NodeMgrs(String[] nodeMgrs, long timeout) {

		// get the vector of hosts (in an instance variable)
		int i = 0;
		for (; nodeMgrs != null && i < nodeMgrs.length; i++) {
			 class TimeoutConnection implements Runnable {
	            
	            private Thread connectionThread;
	            
	            TimeoutConnection(Thread thr) {
	                connectionThread = thr;
	            }
	            
	            public void run() {
	                synchronized(NodeMgrs.this) {
	                    if ( connectionThread != null)
	                     connectionThread.interrupt();
	                }
	            }
	            
	            public void clear() {
	                 synchronized(NodeMgrs.this) {
	                    connectionThread = null;
	                }
	            }
	          }
	        
	          // The watchdog interrupts this thread if the lookup outlasts the timeout, so one
	          // hung host cannot stall the loop.
	          TimeoutConnection dog = new TimeoutConnection(Thread.currentThread());
	          WatchDog timer = new WatchDog(dog,timeout);
	          try {	
	            
	            addHost(nodeMgrs[i]);
	            exceptions.add(null);
	
	          } catch (Exception e) {
	              // clear any interrupt from the watchdog and record the failure
	              Thread.interrupted();
	            
	              // A failed host gets null entries in mgrs and inets next to its exception in the
	              // exceptions list.
	              mgrs.add(null);
	              inets.add(null);
	              exceptions.add(e);
	          }
	          finally {
	            // Clearing under the same lock as run() ensures the watchdog cannot interrupt this
	            // thread once the host is done.
	            synchronized (this)
	             {
	               dog.clear();
	             
	               timer.destruct();
	            }
	            
	          }
	          
			
		}
	}
	
	protected NodeMgrs() {
		
	}
	
	protected void mockupForUnitTest(ArrayList n, HashMap h,
		HashMap v) {
		mgrs = n;
		hosts = h;
		versions = v;
	}
	
	protected void mockupForUnitTest(ArrayList n, HashMap h,
		HashMap v, ArrayList ips) {
		
		mockupForUnitTest(n, h, v);
		inets = ips;
		
	}
	
	public NodeMgr[] getNodeMgrs() {
		return (NodeMgr [])mgrs.toArray(new NodeMgr[mgrs.size()]);
	}
	
	public ArrayList getIPaddrs() {

		// Returns a shallow copy, so callers cannot change the internal list.
		return (ArrayList)inets.clone();
	}
	
	public ArrayList getExceptions () {

		return (ArrayList)exceptions.clone();
	}

	/**
	 * Returns null for a node manager that was not added by addHost.
	 */
	public String getHostname(NodeMgr nm) {
		return (String)hosts.get(nm);
	}

	/*
	** Get a node mgr reference for a host and add it to the list
	*/
	private void addHost(String host) throws
	  IOException, NotBoundException, com.hp.gwlm.security.SecurityException {
		NodeMgr node;
		InetAddress address = InetAddress.getByName(host);

        // Duplicates are found by resolved address, so two names for one host give a single node
        // manager, and the first name is kept.
        if (!inets.contains(address)) {
            node = (NodeMgr)Security.lookup(host, NodeMgr.SERVER_NAME, new NodePort());

			mgrs.add(node);

			inets.add(address);

			hosts.put(node, host);
        }
	}
	
	/**
	 * Remove a single inetaddr (representing a host) from a list of
	 * host names.
	 * @param hosts the host names
	 * @param remove the address to remove
	 * @return the host names that do not resolve to the removed address
	 */
	public static String [] filterHosts(String[] hosts, 
        InetAddress remove) {

		ArrayList otherHosts = new ArrayList();

		for (int i = 0; i < hosts.length; i++) {
			try {
				// Names that cannot be resolved are logged and left out of the result.
				InetAddress inet = InetAddress.getByName(hosts[i]);
				if (!inet.equals(remove))
					otherHosts.add(hosts[i]);
			} catch (UnknownHostException ue) {
				Log.severe(MessageKey.JAVA_NET_UNKNOWNHOSTEXCEPTION, new Object[]{hosts[i]});
			}
		}

		return (String[])otherHosts.toArray(new String[otherHosts.size()]);
	}


	// get version from node mgr object
	private synchronized Version doGetVersion(NodeMgr nm) throws GwlmException {
		// Older agents whose reply fails to unmarshal are taken to be version 1.1.1.
		Version nmVer = NodeMgr.VERSION_01_01_01;
		try {
			nmVer = nm.getVersion();

		} catch (RemoteException re) {
			// ignore if it is a remote exception caused by a
			// java.rmi.UnmarshalException, as it is a remote
			// call with a return value that did not unmarshal
			// properly. This is true for older (1.1.1) agents
			if (re instanceof ServerException &&
					re.getCause() != null &&
					re.getCause() instanceof UnmarshalException) {
				;
			} else {
				Log.log(Level.FINEST, re);
				throw new GwlmException(MessageKey.UNREACHABLE_HOSTS,
						new Object[] { getHostname(nm) },
						re);
			}
		}
		return nmVer;
	}

	/**
	 * Fetch and cache the versions of all node managers.
	 */
	private synchronized void getVersions () throws GwlmException {

		if (versions != null)
			return;

		// Results go into a local map and are cached only when every fetch succeeds, so a failure
		// leaves the cache empty and the next call tries again.
		HashMap fetched = new HashMap();
		NodeMgr [] mgrs = getNodeMgrs();
		for (int i = 0; i < mgrs.length; i++) {
			Version ver = doGetVersion(mgrs[i]);
			fetched.put(mgrs[i], ver);
		}
		versions = fetched;
	}

	/**
	 * Get the version of a node manager.
	 * @param node the node manager
	 * @return its version
	 */
	public Version getVersion(NodeMgr node) throws GwlmException {

		getVersions();

		return (Version)versions.get(node);
	}

	/** Are all of the agent versions equal? */
	public boolean isAllVersionsEqual() throws GwlmException {

		boolean retval = true;
		NodeMgr [] mgrs = getNodeMgrs();
		// Needs at least one node manager; an empty list fails here with
		// ArrayIndexOutOfBoundsException.
		Version ver = getVersion(mgrs[0]);
		for (int i = 1; i < mgrs.length; i++)
			if (!ver.equals(getVersion(mgrs[i]))) {
				retval= false;
				break;
			}
		return retval;
	}

	public String versionsToString () throws GwlmException {
		NodeMgr [] mgrs = getNodeMgrs();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < mgrs.length; i++) {
			if (i != 0)
				buf.append(", ");
			buf.append(getHostname(mgrs[i]) + " version : "
					+ new StringBuffer().append(getVersion(mgrs[i]).toString()).toString());
		}
		return buf.toString();
	}


	/**
	 * Check that all agents run the same version.
	 */
	public void checkAgentVersions (String hostname) throws GwlmException {
		String msg;
		GwlmException detailedEx = null;

		try {
			getNodeMgrs();
			if (!isAllVersionsEqual()) {
				String vers = versionsToString();
				detailedEx = new GwlmException(MessageKey.VALIDATE_AGENT_VERSIONS_DIFF,  
								new Object [] { hostname, vers } );
			}
		} catch (GwlmException e) {
			// Any failure while fetching versions is reported with a generic message, and the
			// original cause is not attached.
			msg = Utils.getMessageText(MessageKey.VALIDATE_AGENT_DEFAULT, null);
			throw new GwlmException(MessageKey.VALIDATE_AGENT_VERSIONS,  
								new Object [] { hostname, msg } );

		}
		// can only be here after getVersions worked
		if (detailedEx != null)
			throw detailedEx;
				
	}
}
