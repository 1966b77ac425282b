package com.hp.gwlm.node;

import com.hp.gwlm.arbiter.HierarchicalArbiter;
import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.CdUtils;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.ContainerTypes;
import com.hp.gwlm.common.GwlmCatMsg;
import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.GwlmLongProperty;
import com.hp.gwlm.common.GwlmOnOffProperty;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.MultiMap;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.ValidateBase;
import com.hp.gwlm.common.ValidateUtils;
import com.hp.gwlm.common.ValidationException;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.conditions.SgVersionCheck;
import com.hp.gwlm.container.AncestorContainer;
import com.hp.gwlm.container.Container;
import com.hp.gwlm.container.ContainerMgr;
import com.hp.gwlm.container.TicapContainer;
import com.hp.gwlm.container.UnsupportedContainerException;
import com.hp.gwlm.controls.ContainerControlFactory;
import com.hp.gwlm.diag.DiagnosticBuffer;
import com.hp.gwlm.discovery.HpvmDiscovery;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.RemoteObserver;
import com.hp.gwlm.util.StopableThread;
import com.hp.gwlm.util.Utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;

/**
 * Shared Resource Domain class
 *
 * The ResourceDomain class is the implementation of the ResourceDomainMgr
 * 	one running on each GWLM Node (perhaps more?)
 */
public class ResourceDomain extends GwlmAgentRemoteObject 
                            implements ResourceDomainMgr {
    // utLock variable to enable unit testing. While it is set, threads
    // calling utLock() wait until it is released. The utLockThd field
    // contains a reference to the thread with the lock.
    private Thread utLockThd = null;
	/**
	 * unit test lock
	 */
    synchronized void utUnlock() {
		Thread thd = Thread.currentThread();
		// Only the owning thread releases the lock. A call from any other thread only logs, yet
		// waiters are still woken to check again.
		if (thd == utLockThd) {
			utLockThd = null;
		} else {
			if (utLockThd == null) {
				Log.fine("Unlock unlocked utLock by: " + thd.toString());
			} else {
				Log.fine("Unlock utLock by wrong thread: " + thd.toString());
			}
		}
		notifyAll();
	}
	/**
	 * Unit test lock.
	 * forcibly get rid of lock
	 * @param callerId an id to identify the caller
	 */
	synchronized void utForceUnlock(String callerId) {
		if (utLockThd != null) {
			Log.fine("Unlock forced by: " + callerId);
			utLockThd = null;
		}
		notifyAll();
	}
	/**
	 * utLock. Use the utLockThd field to disallow
	 * access to the object by any other thread. This lock
	 * persists across synchronized calls so if the
	 * lock is set while a thread is in a constructor
	 * it doesn't proceed until another thread calls
	 * utUnlock() to release this lock.
	 * This lock is only needed for timer based tests
	 * or other race condition situations
	 */
	synchronized void utLock() {
		// The lock is not reentrant: a thread that already holds it would wait here forever. This
		// is why predestruct calls doUpdateTick directly instead of updateTick. wait() releases
		// the monitor so that the owner can get in to call utUnlock(). Interrupts are ignored and
		// waiting continues.
		while (utLockThd != null) {
			try {
				wait();
			}
			catch (InterruptedException ex) { }
		}
		utLockThd = Thread.currentThread();
	}
	/**
	 * Get the lock owner.
	 */
	Thread getUtLock() {
		return utLockThd;
	}
    /**
     * Do not translate message.  Needed for logging information to a flat file.
     */
    private static void hierLog (String msg) {
        Log.finest ("Hier log data: " + msg);
    }
    /**
     *
     * @param descr performance descriptive name
     * @param detail additional information to associate with log msg
     * @param start start time
     * @param end end time
     *
     * Do not translate message.  Needed for logging information to a flat file.
     */
    private static void perfLog(String descr, String detail, long start,
		                        long end) {
		long delta = end - start;
		String msg = "PERF_LOG FOR: " + descr + " TIME: " + delta + " ms";
        if (detail != null) {
			msg =  msg + " [" + detail + "]";
		}
		Log.finest(msg);
	}
	/**
	 * @param managedCds the managed container descriptors
	 * @param ancestorCds the ancestor container descriptors
	 * @return true if proxy CDS are required, otherwise false.
	 */
	static boolean proxyCdsRequired(ContainerDescriptor[] managedCds,
		                            ContainerDescriptor[] ancestorCds) {
		ContainerDescriptor[][] cds = new ContainerDescriptor[][] {
			managedCds, ancestorCds
		};
		boolean vpars = CdUtils.findCdByType("vpar", cds) != null;
		boolean npars = CdUtils.findCdByType("npar", cds) != null;
		boolean proxies = vpars && npars;
		hierLog("Found vPars: " + vpars + " nPars: " + npars + " -> proxies " +
			    "reqd: " + proxies);
		return proxies;
	}
	/**
	 * Determine if a CD is managed locally by this agent or not
	 * @param cd to check
	 * @param localhost its Internet address
	 * @param hostNameToAddrMap a map from hostname to internet address
	 *        or null if none available
	 */
	static boolean isLocallyManagedCd(ContainerDescriptor cd,
		                              String localhost,
		                              Map hostNameToAddrMap)
		                              throws NodeException {
		String chost = null;
		String host = cd.getHostName();
		// Resolved addresses are cached per host name. addResourceDomains later matches manager
		// addresses against this cache.
		if (hostNameToAddrMap != null && hostNameToAddrMap.containsKey(host)) {
			chost = (String) hostNameToAddrMap.get(host);
		}
		if (chost == null) {
			try {
				chost = InetAddress.getByName(host).getHostAddress();
			} catch (UnknownHostException ex) {
				throw new NodeException(MessageKey.UNKNOWN_HOST_ON_NODE,
						                new Object[] {host, localhost});
			}
			if (hostNameToAddrMap != null) {
				hostNameToAddrMap.put(host, chost);
			}
		}
		// A CD counts as local when its resolved address string equals the local address string.
		// An unresolvable host raises NodeException.
		return chost.equals(localhost);
    }
	/**
	 * Get any CDs that are managed by this agent. For example the
	 * RD may include managed CDs that are running on a remote agent's host.
	 * @param cds the container descriptors to check
	 * @param localhost the localhost's internet address
	 * @param hostNameToAddr unused; this domain's own hostname to
	 *        internet address map is used instead
	 * @return Collection of ContainerDescriptor objects in this RD
	 *         which are managed by this agent.
	 */
	public Collection getLocallyManagedCds(ContainerDescriptor[] cds,
										   String localhost,
		                                   Map hostNameToAddr)
		                                   throws NodeException {
        ArrayList managedCdList = new ArrayList();
        for (int i = 0; i < cds.length; i++) {
			if (isLocallyManagedCd(cds[i], localhost, hostNameToAddrMap)) {
            	managedCdList.add(cds[i]);
			}
        }
        return managedCdList;
    }
    /**
     * Constructor for the local RD
     * 
     * @param rdd the ResourceDomainDescriptor it will monitor and resize
     * @param wklds Workloads where the ResourceDomemainDescriptor is linked
     * @param newInterval the interval at which is will run
     * @param newCms hostname or IPaddr of the cms
     * 
     * @throws NodeException error creating RD
     * @throws RemoteException error during RMI
     * 
     * In its current implementation the Shared Resource Domain class uses
     * system calls and also instantiation of Container objects
     */
    public ResourceDomain(ResourceDomainDescriptor rdd,
						  Workload[] wklds,
                          long newInterval,
                          String newCms)
                          throws NodeException,
							     RemoteException,
						         ValidationException {
       this(rdd, wklds, newInterval, newCms, null);
    }
    /**
     * Constructor for the local RD
     * 
     * @param rdd the ResourceDomainDescriptor it will monitor and resize
     * @param wklds Workloads where the ResourceDomemainDescriptor is linked
     * @param newInterval the interval at which is will run
     * @param newCms hostname or IPaddr of the cms
     * @param localhost hostname or IPaddr for this host
     * 
     * @throws NodeException error creating RD
     * @throws RemoteException error during RMI
     * 
     * In its current implementation the Shared Resource Domain class uses
     * system calls and also instantiation of Container objects
     */
    public ResourceDomain(ResourceDomainDescriptor rdd,
						  Workload[] wklds,
                          long newInterval,
                          String newCms,
                          String localhost)
                          throws NodeException,
							     RemoteException
								 , ValidationException {
		this.localhost = localhost;
        cms = newCms;
        interval = newInterval;
        descriptor = rdd;
        AgentGlobals.set(1, cms);
        containers = new ArrayList();
        ArrayList wls = new ArrayList();

		hostNameToAddrMap =  new HashMap();

        observers = new RemoteObservers();

		boolean needsApplMgr = false;

        try {
			// cfgSize keeps the configured size. fullSize starts equal to it and may grow while
			// TiCAP is managed.
			fullSize = cfgSize = descriptor.getSize();
			fullSizeKnown = true;
			fullNumCDs = descriptor.getContainerDescriptors().length;
			hierLog(" fullNumCDs/fullSize :" + fullNumCDs + ", " + fullSize);
            rdd.attachPolicies(wklds);
            rdd.setPolicyTicapExtControl();
			id = rdd.getID();
			originalManagedCds = rdd.getContainerDescriptors();
			// Only CDs whose host resolves to this agent's address become containers here.
			// Ancestors are derived from that local subset, not from the whole domain.
			String lhost = getLocalHost().getHostAddress();
			Collection managedCdList = getLocallyManagedCds(originalManagedCds, 
		                                                    lhost,
		                                                    hostNameToAddrMap);
			ContainerDescriptor[] managedCds =
				ContainerDescriptor.toArray(managedCdList);
			
			originalAncestorCds = rdd.getAncestorDescriptors(managedCds);
			boolean needsProxies = false;
			// Proxy containers are needed only when both a vPar and an nPar appear among the local
			// managed CDs and their ancestors.
			if (rdd.hasAncestors()) {
				needsProxies = proxyCdsRequired(managedCds, originalAncestorCds);
			}
			ContainerDescriptor [] cds = managedCds;
            for (int i = 0;i < cds.length; i++) {
                needsApplMgr |= cds[i].needsAppMgr();

				Workload w = null;
                // Each CD is linked to the first workload it matches, and only linked workloads
                // are collected for validation and the application manager.
                for (int j = 0; wklds != null && j < wklds.length; j++) {
                    if (cds[i].isLinked(wklds[j])) {
						w = wklds[j];
                        wls.add(w);
						break;
                    }
                }
                ContainerMgr cmgr = new Container(cds[i], newInterval, w,
						                           needsProxies);
				containers.add(cmgr);
				updateContainerIdMap(cmgr, cds[i]);
            }
			cds = originalAncestorCds;
            for (int i = 0; i < cds.length; i++) {
                // A complex ancestor gets no container of its own.
                if (!"complex".equals(cds[i].getType())) {
					ContainerMgr cmgr = new AncestorContainer(cds[i],
							                                  needsProxies);
					containers.add(cmgr); 
					updateContainerIdMap(cmgr, cds[i]);
					hierLog("Created container for: " +
							cds[i].getUniqueIdString());
					assert i == 0 ||
						   ContainerTypes.compareHierarchyOrder(
								cds[i - 1].getType(),
								cds[i].getType()) <= 0;
				}
            }
            
            // Validation runs after all containers exist. If it fails, the catch below destroys
            // them.
            validate(descriptor, managedCdList, wls);
        } catch (Exception e) {
            observers.shutdownObservers(descriptor);
            // destroyContainers always throws, so construction stops here after any setup error.
            destroyContainers(e, MessageKey.SRD_CONTAINER_ERROR,
                              new Object[] { (rdd == null? "": rdd.getName()) });
        }
		// Ok we've validated everything and are ready to answer queries from
		// applMgr
        if (needsApplMgr) {
            // The application manager is created only after validation, and only if some CD needs
            // it and at least one workload was linked.
            int sz = wls.size();
            if (sz > 0) {
                Workload[] wlArray = new Workload[sz];
                wlArray = ((Workload[]) wls.toArray(wlArray));
                applMgr = new ApplMgr((ContainerMgr[])containers.toArray(
						                    new ContainerMgr[containers.size()]),
									      wlArray);
            }
        }
        try {
            thread = new Clock();
            thread.start();
            shepherd = new Shepherd("Shepherd");
            shepherd.start();
        } catch (Exception e) {
			// If either thread fails to start, whichever threads did start are stopped again
			// before the containers are destroyed.
			if (shepherd != null) {
				try {
					shepherd.shutdown(1);
				} catch (InterruptedException ie) {
					Log.log(Level.SEVERE, ie);
				}
			}
			if (thread != null) {
				try {
					thread.shutdown(interval);
				} catch (InterruptedException ie) {
					Log.log(Level.SEVERE, ie);
				}
			}
            if (applMgr != null) {
                applMgr.shutdown();
            }
            observers.shutdownObservers(descriptor);
            destroyContainers(e, MessageKey.SRD_THREAD_START_ERROR,
                              new Object[] { rdd.getName() });
        }
        try {
            // If the CMS name cannot be resolved, the log message uses the name as given.
            newCms = Utils.getCanonicalHostName(cms);
        } catch (UnknownHostException e) {}		
        Log.info(MessageKey.SRD_THREAD_STARTED, new Object[] { descriptor.getName(), newCms });
    }
    /**
     * Return an ArrayList of Container objects.
     * @return the list of Containers.
     */
    List getContainers() {
        return containers;
    }
	/**
	 * get the map from containerManager object to the unique id string.
	 */
	Map getContainerIdMap() {
		if (containerIdMap == null) {
			containerIdMap = new HashMap();
		}
		return containerIdMap;
	}
	/**
	 * Get the UID for an associated ContainerManager
	 * @param cmgr containerManager to get UID for
	 * @return the uid or an empty string if none is mapped
	 */
	String getContainerId(ContainerMgr cmgr) {
		String uid = (String) getContainerIdMap().get(cmgr);
		return uid == null? "": uid;
	}
	/**
	 * Update the CM to domain UID mapping
	 * @param cmgr containerManager to map
	 * @param cd container discriptor with ID info
	 */
	void updateContainerIdMap(ContainerMgr cmgr, ContainerDescriptor cd) {
		getContainerIdMap().put(cmgr, cd.getUniqueIdString());
	}
	/**
	 * Utility method which allows override of local host address
	 * @return the address.
	 */
	InetAddress getLocalHost() throws UnknownHostException {
		InetAddress host;
		if (localhost != null) {
			 host = InetAddress.getByName(localhost);
		} else {
			 host = InetAddress.getLocalHost();
		}
		return host;
	}
    /**
     * Destroy all the containers. This routine assumes that
     * no error has yet been reported.
     *
     * @throws ValidationException or a NodeException
     */
    private void destroyContainers(Exception e,
                                   MessageKey key,
                                   Object[] objs)
							       throws NodeException,
								          ValidationException {
        assert null != e: "An actual exception is required";
        GwlmException ge = null;
        // A ValidationException passes through unchanged. Catalogued messages keep their own text,
        // and anything else is wrapped with the given key.
        if (e instanceof ValidationException) {
            ge = (ValidationException) e;
        } else if (e instanceof GwlmCatMsg) {
            ge = new NodeException((GwlmCatMsg) e);
        } else {
            ge = new NodeException(key, objs, e);
        }
        Log.severe(ge);
        // run it for each container
        Iterator litr = getContainers().iterator();
        while (litr.hasNext()) {
            // A failing destruct is logged and the loop goes on, so every container gets a chance
            // to clean up before the list is cleared.
            try {
                ((ContainerMgr) litr.next()).destruct();
            } catch (Exception destructException) {
                Log.warning(MessageKey.SRD_CNTR_DESTRUCT,
                            new Object[] { destructException });
				Log.log(Level.WARNING, destructException);
            }
        }
        getContainers().clear();
        // This method always ends by throwing, either as a NodeException or as a
        // ValidationException.
        if (ge instanceof NodeException) {
            throw (NodeException)ge;
        }
        assert ge instanceof ValidationException;
        throw (ValidationException)ge;
    }
    /**
     * Destroy the Resource Domain
     *
     * Destroy the local Resource Domain.
     *
     * @throws NodeException
     */
    public synchronized void destruct () throws RemoteException, NodeException {
        utLock();
        try {
			new ResParMap().write(null, null, null);
	        diagHandler.close();
	        try {
	            if (applMgr != null) {
	                applMgr.shutdown();
	            }
	            thread.shutdown(interval);
				shepherd.shutdown(1);
	        } catch (InterruptedException e) {
	            Log.log(Level.INFO, e);
            	Log.info(MessageKey.SRD_THREAD_STOP_ERROR,
            	         new Object[] { descriptor.getName() });
	        }
	        try {
	            Iterator litr = getContainers().iterator();
	
	            while (litr.hasNext()) {
	                ContainerMgr cmgr = (ContainerMgr) litr.next();
	                try {
	                    cmgr.destruct();
	                } catch (Exception e) {
	                    Log.severe(MessageKey.SRD_CNTR_DESTRUCT,
	                               new Object[] { e });
	                }
	            }
	        } catch (Exception e) {
	            Log.severe(MessageKey.SRD_CNTR_DESTRUCT, new Object[] { e });
	            Log.log(Level.SEVERE, e);
	        } finally {
	            getContainers().clear();
	        }
	        
	        if (cacheMgr != null) {
	            cacheMgr.shutdown();
	        }
	        observers.shutdownObservers(descriptor);
	        AgentGlobals.reset();
			if (rdThdPool != null) {
				rdThdPool.shutdown();
				rdThdPool = null;
			}

	        // The fields are set to null so that later nextSamples and nextInterval calls see no
	        // containers and return early, and doResize returns 0.
	        observers = null;
	        containers = null;
	        descriptor = null;
	        thread = null;
	        applMgr = null;
	        cacheMgr = null;
	        mgrs = null;
        } finally {
            utUnlock();
        }
    }
    /**
     * Pre destruct the ResourceDomain
     *
     * @param isRedeploy true if we are redeploying the RD
     * @return false if the TiCAP cleanup failed, otherwise true
     */
    public synchronized boolean predestruct(boolean isRedeploy) {
		// The clock is stopped first so that no timer tick runs between the TiCAP cleanup and the
		// final update.
		stopClock();
        if (!isRedeploy && ticmgr != null) {
            utLock();
			try {
		        // Removing TiCAP and then running one more tick lets the arbiter redistribute
		        // without it. Any InvalidClusterID is expected to have already been recorded as a
		        // host error.
		        unmanageTicap();
		        if (mgrs != null) {
		            doUpdateTick("predestruct");
		        }
			} catch (InvalidClusterID ex) {
				Log.log(Level.FINE, ex);
                assert getErrHndlr().anyHostsWithError();
			} finally {
				utUnlock();
			}
            if (getErrHndlr().anyHostsWithError()) {
                Log.severe(MessageKey.TICAP_CLEANUP_FAILED,
                           new Object[] { getErrHndlr().getHostsWithError() });
                return false;
            }
        }
        return true;
    }
    /**
     * Make RMDescriptor available to RD
     *
     * @return ResourceDomainDescriptor updated with
     *         arb's knowledge of hier containers.
     */
    ResourceDomainDescriptor  notifyObservers(ContainerDescriptor [] ancestors) {
		ResourceDomainDescriptor rdd = getRDD();
		if (ancestors != null) {
        	ContainerDescriptor [] managedCds = rdd.getContainerDescriptors();
        	// Observers get a new descriptor carrying the ancestors. this.descriptor itself is not
        	// reassigned here.
        	rdd = new ResourceDomainDescriptor(rdd, managedCds, rdd.getTimeStamp());
        	rdd.detachAncestors();
        	ContainerDescriptor.addContainerIdsWithSkip(ancestors,
				                                    	rdd.getTimeStamp(),
				                                    	0, null);
			// Report ancestor utilization 
			CdUtils.updateAncestorUtilization(managedCds, ancestors);
        	rdd.attachAncestors(ancestors);
		}
        observers.notifyObservers(rdd);
		return rdd;
    }
    /**
     * Add an observer to our internal collection of observers.
     * 
     * @param rmo RemoteObserver
     * @see com.hp.gwlm.node.ResourceDomainMgr#addObserver()
     */
    public void addObserver(RemoteObserver rmo) {
        if (cacheMgr != null) {
            observers.addObserver(rmo,
                                  ResourceDomainDescriptor.toArray(cacheMgr.getRealTimeData()));
        } else {
            observers.addObserver(rmo, null);
        }
    }

    /**
     * Delete an observer already added
     * @param rmo RemoteObserver
     * @see com.hp.gwlm.node.ResourceDomainMgr#deleteObserver()
     */
    public void deleteObserver(RemoteObserver rmo) {
        observers.deleteObserver(rmo);
    }
    /**
     * Return an ArrayList of observer objects.
     * @return the list of observers.
     */
    ArrayList getObservers() {
        return observers.getObservers();
    }
    /**
     * Set up an ArrayList of observer objects.
     * @param list the list of observers.
     */
    void setObservers(ArrayList list) {
        observers.setObservers(list);
    }
    /**
     * 
     * @param timestamp to use in the ContainerDescriptor[] objects returned
     * @param id unused
     * @throws RemoteException on RMI error
     * @see com.hp.gwlm.node.ResourceDomainMgr#nextSamples()
     */
    public synchronized ContainerDescriptor[] nextSamples(long timestamp, long id)
		                                    throws RemoteException {
		// After destruct() the container list is null, so there is nothing to sample.
		if (null == getContainers()) {
			return null;
		}
        ArrayList al = new ArrayList();
        Iterator iter = getContainers().iterator();
        while (iter.hasNext()) {
            ContainerMgr cmgr = (ContainerMgr) iter.next();
            try {
                ContainerDescriptor[] cds = cmgr.nextSamples();
                // A container that yields no samples is logged and skipped. An exception from one
                // container is logged, and the remaining containers are still sampled.
                if (cds == null) {
					Log.severe(MessageKey.RD_MISSING_SAMPLES,
			               new Object[] { getContainerId(cmgr) });
					continue;
				}
				for(int i = 0; i < cds.length; i++) {
					ContainerDescriptor cd = new ContainerDescriptor(cds[i],
							                                         timestamp);
					// Diagnostics are attached only to default or whole-OS descriptors, so each
					// sample set carries them once.
					if (cd.isDefault() || ContainerTypes.isWholeOS(cd.getType())) {
						cd.setDiagnostics(diagHandler.getDiagnostics());
					}
					al.add(cd);
					boolean isProxy = cd.isProxy();
					String proxyStr = "";
					// Proxy descriptors do not update the id map, so the container manager stays
					// mapped to its real container's id.
					if (isProxy) {
						proxyStr = isProxy? " [proxy]": "";
					} else {
						updateContainerIdMap(cmgr, cd);
					}
	                Log.fine(Utils.getMessageText(MessageKey.SRD_SAMPLE_INFO,
			                      new Object[] { descriptor.getName(),
						                         cd.getHostName(),
						                         cd.getName() + proxyStr,
						                         cd.getUtilization(),
						                         cd.getSize() }));
				}
            } catch (Exception e) {
                Log.severe(MessageKey.RD_SAMPLE_EXCEPTION, new Object[] { e });
                Log.log(Level.SEVERE, e);
            }
        }
		ContainerDescriptor[] cds =  ContainerDescriptor.toArray(al);
		return cds;
    }
    /**
     * Advance local container managers to the next interval.
     * @see com.hp.gwlm.node.ResourceDomainMgr#nextInterval()
     */
    public synchronized void nextInterval(Collection parentIds)
        throws RemoteException {
		if (null == getContainers()) {
			return;
		}
		Iterator iter = getContainers().iterator();
        while (iter.hasNext()) {
            ContainerMgr cmgr = (ContainerMgr) iter.next();
            cmgr.nextInterval(parentIds);
        }
		return;
    }
    /**
     * Get the lazy intialized local error handler
     */
	private synchronized RDErrorHandler getErrHndlr() {
        // The handler is created once, with the clm and domain name current at the first call.
        if (myErrorHandler == null) {
			String hostname = null;
			try {
				hostname = getLocalHost().getHostName();
			} catch (UnknownHostException e1) {
				hostname = localhost;
			}            
			myErrorHandler = new RDErrorHandler(clm, descriptor.getName(),
					                            hostname);
		}
		return myErrorHandler;
	}
    /**
     * Get the ResourceDomainDescriptor.
     *
     * @return rdd
     */
    public ResourceDomainDescriptor getRDD() {
        return descriptor;
    }
    /**
     * Ask us what issues we see with this arrangement of stuff
     * @param deployedRDD used to extract the Processor Sets
     * @param wklds used to build maps of PIDs to names
     * @param cms used to pass Exceptions
     * @return the ProcessSets with warnings/errors
     */
    public List getWarnings(ResourceDomainDescriptor deployedRDD,
			                Workload[] wklds,
			                String cms) {
		new ResParMap().write(deployedRDD, wklds, cms);
		return applMgr != null ? applMgr.getWarnings() : null;
	}
	/**
     * Convert from mgr to InetAddress
     * @param mgr the ResourceDomainMgr
     * @return InetAddress with host and IP address, or null if unknown
	 */
	private InetAddress getHostAddr(ResourceDomainMgr mgr) {
		InetAddress inet = null;
		if (clm != null) {
			inet = clm.getIpAddr(mgr);
		}
		return inet;
	}
	/**
     * Convert from mgr to InetAddress and then to host name
     * @param mgr the ResourceDomainMgr
     * @return the host name, or "???" if unknown
	 */
	private String getHostName(ResourceDomainMgr mgr) {
		InetAddress inet = getHostAddr(mgr);
		if (inet != null) {
			return inet.getHostName();
		}
		return "???";
	}
	/**
	 * Used to verify connection
	 */
	public void ping() {
	}
    /**
     * Set oldSize and oldSamples to some default values
     */
	private void unsetArbSize() {
        oldSize = new BasicResource();
        oldSamples = new ContainerDescriptor[0];
	}
    /**
     * Returns the containers configured size or
     * (if the container set has been reduced), sum all
     * resources and return
     * @return the SRD's size.
     */
	private BasicResource updateArbSize(ContainerDescriptor[] newSamples) {
        assert oldSize != null;
        assert oldSamples != null;
		BasicResource newSize = new BasicResource();
		for (int i = 0; i < newSamples.length; i++) {
			newSize = newSize.sum(newSamples[i].getSize());
		}
		// The size is recomputed only when the set of samples changes or some resource grows. A
		// plain shrink keeps returning the cached oldSize. unsetArbSize() must have run first so
		// that both asserts hold.
		if (!Arrays.equals(oldSamples, newSamples) ||
            newSize.hasResourceGreaterThan(oldSize)) {
            // Should really be its own method.
            if (!fullSizeKnown && ticmgr != null) {
                fullSize = newSize.max(fullSize);
                Log.finer("fullSize: " + fullSize);
                fullSizeKnown = newSamples.length == fullNumCDs;
                if (fullSizeKnown) {
					// The TiCAP request is the measured total above the configured size. For
					// example, configured 8 with 12 measured gives a request of 4.
					ticmgr.setRequest(newSize.subtract(cfgSize));
                }
            }
			BasicResource arbSize;
            // its smaller but, should be a fixed vector minimum
            if (newSamples.length < fullNumCDs) {
                // With fewer samples than expected CDs the domain is capped at what reported. For
                // example, fullSize 16 with three of four CDs totalling 10 gives 10.
                arbSize = newSize.min(fullSize);
            } else {
                arbSize = fullSize;
            }
            Log.finer("oldSize: " + oldSize);
            Log.finer("newSize: " + newSize);
			Log.fine("Size of Arbitration Domain: " + arbSize);
            oldSize = arbSize;
            oldSamples = new ContainerDescriptor[newSamples.length];
            // The array is copied so the next comparison uses this tick's set, not an array the
            // caller might reuse.
            System.arraycopy(newSamples, 0, oldSamples, 0, newSamples.length);
        }
        return oldSize;
    }
    /**
     * Update the maps for ancestors and managed containers.
     * The samples from the managed container who have ID
     * matching the ancestor's are collected.
     * Note ideally the list should be sorted so that the
     *  nestedset or complex are after the (v)Pars in hierarchy
     * @param mgr the resource domain manager or null if local
     * @param samples the containers
     * @param samplesMap the managedMap to update
     * @param ancestorsMap the ancestorsMap to update
     * @param rdMgrsMap the ancestor - ResourceDomain Manager map to update
	 * @param proxyMap the proxy map to update
     */
    private void updateMaps(Object mgr,
							ContainerDescriptor[] samples,
                            Map samplesMap,
                            Map ancestorsMap,
                            MultiMap rdMgrsMap,
							Map proxyMap) {
		if (samples == null) {
			return;
		}
        for (int count = 0; count < samples.length; count++) {
            ContainerDescriptor cd = samples[count];
			if (cd.isProxy()) {
				// Proxies are keyed by parent id followed by name, so proxies with the same name
				// under different parents stay distinct. The first one reported wins.
				String key = "" + cd.getParentId() + cd.getName();
				if (!proxyMap.containsKey(key))  {
                    proxyMap.put(key, cd);
				}
				hierLog("proxy CD id/size: " + key + ", " + cd.getSize());
			} else if (cd.isAncestor()) {
                String key = cd.getUniqueIdString();
				// rdMgrsMap records every manager that reports an ancestor, while ancestorsMap
				// keeps only the first descriptor. The count per key is what marks an ancestor as
				// shared.
				rdMgrsMap.put(key, mgr);
                if (!ancestorsMap.containsKey(key))  {
                    ancestorsMap.put(key, cd);
				}
				hierLog("ancestor CD id/size: " + key + ", " + cd.getSize());
            } else {
				rdMgrsMap.put(cd.getUniqueIdString(), mgr);
                // Managed samples are keyed by numeric id in a TreeMap, so the sample array is in
                // id order. A later duplicate id replaces an earlier one.
                samplesMap.put(new Long(cd.getID()), cd);
				hierLog("sample CD id/size: " + cd.getUniqueIdString() +
						", " + cd.getSize());
            }
        }
    }
    /**
     * Validate the containers we build versus what we get
     */
	static void validate(ResourceDomainDescriptor rdd,
			                 Collection cdColl,
							 Collection wlColl)
							 throws ValidationException, PlatformException {
		// Validation works on a clone that holds only the locally managed CDs, so the caller's
		// descriptor is not changed.
		ResourceDomainDescriptor valRdd = (ResourceDomainDescriptor)rdd.clone();
		valRdd.detachContainers();
		ContainerDescriptor[] cds = new ContainerDescriptor[cdColl.size()];
		cds = (ContainerDescriptor[])cdColl.toArray(cds);
		valRdd.attachContainers(cds);
		Workload [] wlArray =
					(Workload [])wlColl.toArray(new Workload[wlColl.size()]);
        ArrayList cntrs = new ArrayList();
        // lookup native hpvm interfaces with the local (linkable) samples.
	    int idx = CdUtils.findCdIndexOfType("hpvm", 0, cds);
		// HPVM discovery runs only when a local hpvm CD exists. It uses the first one found.
		if (idx >= 0) {
			ContainerDescriptor cd = cds[idx];
			new HpvmDiscovery(cntrs,
			                  cd.getParentId(),
							  cd.isIcapSupported(),
						      cd.isTicapSupported(),
						      cdColl);
        }
        ContainerDescriptor[] discoCds = new ContainerDescriptor[cntrs.size()];
        discoCds = (ContainerDescriptor[]) cntrs.toArray(discoCds);
		new ValidateDeployRD(valRdd, wlArray, discoCds);
	}
   /**
	 * Handle a remote exception when attempting to get samples
     * @param mgr the resouce domain manager
	 * @param e the caught notification
	 * @param iter the iterator over the managers; the current entry is
	 *             removed when the manager is reported lost.
	 */
	void handleSampleException(ResourceDomainMgr mgr,
		                   	   RemoteException e,
						   	   Iterator iter)
							   throws InvalidClusterID {
		getErrHndlr().addHostWithError(mgr);
		saveFailureException(mgr, e);
		// InvalidClusterID, whether thrown directly or wrapped as the cause, is rethrown before
		// the manager is reported lost. It aborts the whole tick.
		if (e instanceof InvalidClusterID) {
			Log.finest("Rethrowing InvalidClusterID", e);
			throw (InvalidClusterID) e;
		}
		if (e.getCause() instanceof InvalidClusterID) {
			Log.finest("Rethrowing InvalidClusterID from cause", e);
			throw (InvalidClusterID) e.getCause();
		}
		getErrHndlr().handleRemoteException(
			                        e, mgr, MessageKey.SRD_SAMPLE_ERROR);
		// Removal goes through the caller's iterator over mgrs, so the loop iterating them stays
		// valid. Without a shepherd the manager stays in mgrs and is tried again next tick.
		if (shepherd != null) {
			iter.remove();
			shepherd.reportLost(mgr);
		}
	}
	/**
	 * Notify the Agents that there is a new interval and
	 * they should advance any proxy containers that belong to them.
	 *
	 * @param proxyCds the proxies.
	 *
	 */
	void notifyNextInterval(ContainerDescriptor[] proxyCds)
		                    throws InvalidClusterID {
		Set parentIds = CdUtils.findParentIds(proxyCds);
		// Managers are contacted only when at least one proxy has a parent id.
		if (parentIds.isEmpty()) {
			return;
		}
		Iterator iter = mgrs.iterator();
        while (iter.hasNext()) {
			ResourceDomainMgr currentMgr = (ResourceDomainMgr)iter.next();
			try {
				currentMgr.nextInterval(parentIds);
			} catch (RemoteException e) {
				handleSampleException(currentMgr, e, iter);
			}
		}
	}	

	/**
	 * Comb the agent looking for samples
	 *
	 * @param time the time at which the update is occuring
	 * @param samplesMap fills in managed containers
	 * @param ancestorsMap fills in ancestorcontainers
	 * @param rdMgrsMap fills in rdmanger to ancestor container mapping
	 * @param proxyMap fills in proxies
	 */
    private void getNextSamples(long time,
								Map samplesMap,
								Map ancestorsMap,
								MultiMap rdMgrsMap,
								Map proxyMap) throws InvalidClusterID {
		Iterator iter = mgrs.iterator();
        while (iter.hasNext()) {
            ContainerDescriptor[] samples = null;
			ResourceDomainMgr currentMgr = (ResourceDomainMgr)iter.next();
			try {
				samples = currentMgr.nextSamples(time, id);
			} catch (RemoteException e) {
				// A manager that fails is skipped for this tick. Only InvalidClusterID from
				// handleSampleException stops the loop.
				handleSampleException(currentMgr, e, iter);
				continue;
			}
            if (samples != null) {
				updateMaps(currentMgr, samples, samplesMap, ancestorsMap,
					       rdMgrsMap, proxyMap);
			}
		}
	}
    /**
     * Advance the RD one interval. Used by the timer and
     * exposed to allow repeatable unit tests.
	 * @param callerId if present gives callerId on debug line (null ok)
     */
	synchronized void updateTick(String callerId) throws InvalidClusterID {
		if (mgrs == null) {
			// We're a local RD
			return;
		}
        utLock();
        try {
			doUpdateTick(callerId);
        } finally {
            utUnlock();
        }
    }
	/**
	 * The code to really update things
	 *
	 * @param callerId for debug log
	 */
	private void doUpdateTick(String callerId) throws InvalidClusterID {
		if (callerId != null) {
			Log.finest("updateTick called by: " + callerId);
		}
		// Callers must hold utLock. updateTick and predestruct take it before calling this method.
		assert Thread.currentThread() == getUtLock();
		getErrHndlr().clearHostsWithError();
		long time0 = System.currentTimeMillis();
		ContainerDescriptor[] ancestors =  null;
		Map samplesMap = new TreeMap();
		Map ancestorsMap = new TreeMap();
		Map proxyMap = new TreeMap();
		MultiMap rdMgrsMap =  new MultiMap();
		// Managers that answered the shepherd's ping again are put back into mgrs before sampling,
		// so they take part in this tick.
		if (shepherd != null) {
			shepherd.recoverFound(); 
		}
		hierLog("updateTick: Gathering util samples");
		getNextSamples(time0, samplesMap, ancestorsMap, rdMgrsMap, proxyMap);
		ContainerDescriptor[] samples = ContainerDescriptor.toArray(
				                                       samplesMap.values());
		// With no managed samples the tick ends here. The descriptor, observers and cache are left
		// as they were.
		if (samples == null || samples.length == 0) {
			//this implies no remote samples
			return;
		}
		//this is a measure of the entitlement sum from the arb.
		BasicResource sizeHint = updateArbSize(samples);

		long sampleTime = System.currentTimeMillis();
		perfLog("SRD-SAMPLING", "doUpdateTick: Acquired util samples",
				time0, sampleTime);
		ContainerDescriptor[] proxies = null;
		ContainerDescriptor[] newProxyCds = null;
		int ancestorCount = ancestorsMap.size();
		if (ancestorCount > 0) {
			hierLog("ancestorCount: " + ancestorCount);
			ancestors = ContainerDescriptor.toArray(ancestorsMap.values());
			ContainerDescriptor.addContainerIdsWithSkip(ancestors,
				                                    	time0, 0, null);
            ContainerDescriptor.updateCdMinMax(samples, ancestors);
			originalAncestorCds = CdUtils.addMissingCds(originalAncestorCds,
		                                        		ancestors,
				    	                                time0, false, true);
			proxies = CdUtils.findUnmatchedCds(proxyMap, samples, ancestors);
			//////////////////////////////////////
			// This conditional code and the extra
			// debugging can be removed or at least
			// moderated after development.
			if (previousProxyCds != null) {
				newProxyCds = CdUtils.findUnmatchedCds(proxies,
						                               previousProxyCds,
						                               null);
			}
			previousProxyCds = proxies;
			if (newProxyCds == null || newProxyCds.length == 0) {
	            for (int i = 0; i < proxies.length; i++) {
				    ContainerDescriptor cd = proxies[i];
					hierLog("Proxy CD: " + cd.getName() + " Size: " +
							cd.getSize());
				}
			}
			/////////////////////////////////////////
			ContainerDescriptor.addContainerIdsWithSkip(proxies,
                                                        time0, ancestorCount,
				                                        null);
			BasicResource prSize = new BasicResource(0.0);
			// Proxy sizes are added to the arbitration size only when the size hint has some
			// resource above zero.
			if (sizeHint.hasResourceGreaterThan(prSize)) {
				for (int i = 0; i < proxies.length; i++) {
					ContainerDescriptor cd = proxies[i];
					prSize = prSize.sum(cd.getSize());
				}
				sizeHint = sizeHint.sum(prSize);
				hierLog("Proxy addition to SRD size: " + prSize);
			}
		}
		if (arbiter == null) {
			arbiter = new HierarchicalArbiter();
		}
		arbiter.allocateResources(samples, ancestors, proxies, sizeHint);
		logAllocation(samples, ancestors, proxies, newProxyCds);
		long arbTime = System.currentTimeMillis();
		perfLog("SRD-ALLOCATION", "doUpdateTick: Arbitration done",
				sampleTime, arbTime);
        // If the previous tick overran its allowed time, this tick skips resizing altogether and
        // only samples and reports.
        if (timelyResize && this.descriptor.isManaged()) {
			// Newly seen proxies take priority: their agents are only told to advance an interval,
			// and no resize happens on this tick.
			if (newProxyCds != null && newProxyCds.length > 0) {
	            for (int i = 0; i < newProxyCds.length; i++) {
					ContainerDescriptor cd = newProxyCds[i];
					hierLog("Updating Proxy CD: " + cd.getName());
				}
				// Has priority and gets complete interval
				notifyNextInterval(newProxyCds);
			} else  if (PARALLEL_RESIZE_ON.getValue()) {
				ResizeNotifierObj notifier =
					resizeContainersNew(samples, ancestors, rdMgrsMap);
				if (notifier != null) {
					// An argument of 0 means no timeout, so this waits until the resize tree
					// reports it has finished.
					boolean timeout = !notifier.waitForCompletion(0);
				}
			} else {
				resizeContainersOld(samples, ancestors, rdMgrsMap);
			}
        }
		if (this.descriptor.isTicapEnabled(false)) {
			if (ticmgr != null) {
				this.descriptor.setTicapSize(ticmgr.getSize(),
		                                     ticmgr.getTicapConfig());
			}
			// The TiCAP pseudo-container is taken out before the descriptor is rebuilt, so it
			// never shows up to observers or the cache.
			samples = ContainerDescriptor.removeCdFromArray(TICAP_CD_ID, samples);
		}
		// CDs that did not report this tick are filled back in from the original sets, so the
		// descriptor keeps every configured container.
		samples = CdUtils.addMissingCds(samples, originalManagedCds, time0,
			                            true, false);
		ancestors = CdUtils.addMissingCds(ancestors, originalAncestorCds,
			                              time0, true, true);
		this.descriptor =
			new ResourceDomainDescriptor(this.descriptor, samples, time0);

		long resizeTime =  System.currentTimeMillis();
        // timelyResize decides whether the next tick may resize. It compares this tick's wall time
        // against getMaxResizeTime(interval).
        timelyResize = (resizeTime - time0) < getMaxResizeTime(interval);
        if (!timelyResize) {
			outputWarnMsg(time0, resizeTime);
        }
		if (this.descriptor.isManaged()) {
			perfLog("SRD-RESIZE", "doUpdateTick: Container resize done",
					arbTime, resizeTime);
		}
        notifyObservers(ancestors);

        if (cacheMgr != null) {
            cacheMgr.addData(descriptor);
        }
		getErrHndlr().updateLogLevel();
		if (this.descriptor.isManaged()) {
			String msg = "doUpdateTick: ";
			msg += timelyResize? "timely" : "not timely";
	        perfLog("SRD-UPDATE", msg, time0,
				    System.currentTimeMillis());
		}
	}
	/**
	 * Do logging for the allocation
	 * @param managedCds the managed containers
	 * @param ancestorCds ancestors cds
	 * @param proxyCds the local proxy cds
	 * @param newProxyCds newly detected proxy cds
	 */
	void logAllocation(ContainerDescriptor[] managedCds,
		               ContainerDescriptor[] ancestorCds,
					   ContainerDescriptor[] proxyCds,
				       ContainerDescriptor[] newProxyCds) {
		for (int i = 0; proxyCds != null && i < proxyCds.length; i++) {
			ContainerDescriptor cd = proxyCds[i];
			BasicResource sz = cd.getSize();
			BasicResource alloc = cd.getNextEntitlement();
			if (!sz.equals(alloc)) {
				hierLog("Proxy CD allocation: " + cd.getName() + " Size: " +
							sz +  " Alloc: " +alloc);
			}
		}
	}
    /**
     * @param mgr the erring resource domain manager
     * @param e the exception
     */
    private void saveFailureException(ResourceDomainMgr mgr, Exception e) {
		String hostname;
		try {
			hostname = getLocalHost().getHostName();
		} catch (UnknownHostException e1) {
			hostname = localhost;
		}
        e = new GwlmException(MessageKey.SRD_NODE_COMM,
                              new Object[] {hostname,
                                            new GwlmException(
                                                getHostName(mgr),
                                                e) });
        List managedCds = (List)rdMgrToManagedCdsMap.get(mgr);
        Iterator iter = managedCds.iterator();
        while (iter.hasNext()) {
            ContainerDescriptor cd = (ContainerDescriptor)iter.next();
            cd.setFailure(e);
        }
    }
	/**
	 * Actually do container resize
	 * @param cmgrList to resize
	 * @param allocations to help find elements
	 * @param reduce true to reduce.
	 * @return number of containers resized or 0
	 */
	protected int localResizeContainers(List cmgrList,
			                            Map allocations,
										boolean reduce)
										throws NodeException {
		if (null == cmgrList) {
            return 0;
        }
		int size = cmgrList.size();
		if (size == 0) {
			return 0;
		}
		int result = 0;
		MessageKey mkey = null;
		ContainerMgr[] cmgrs = new ContainerMgr[size];
		cmgrs = (ContainerMgr[])cmgrList.toArray(cmgrs);
		int increment, start, finish;
		String msg;
		// The containers list holds managed containers first, then ancestors in non-decreasing
		// hierarchy order, as the constructor builds it. Walking forward to reduce and backward to
		// increase therefore shrinks children before their parents and grows parents before their
		// children.
		if (reduce) {
			// work from first to last
			increment = 1;
			start = 0;
			finish = cmgrs.length;
			mkey = MessageKey.SRD_REDUCE_SIZE_ERROR;
			msg = "Decrease: ";
		} else {
			// work from last to first
			increment = -1;
			start = cmgrs.length - 1;
			finish = -1;
			mkey = MessageKey.SRD_INCREASE_SIZE_ERROR;
			msg = "Increase: ";
		}
		for (int i = start; i != finish; i += increment) {
		    ContainerMgr cm = cmgrs[i];
			String key = getContainerId(cm);
			// Only containers with an entry keyed by their unique id string are touched. A
			// container missing from the map keeps its size.
			BasicResource br = (BasicResource)allocations.get(key);
			if (br != null) {
    			try {
            		if (reduce) {
			  			if (cm.reduceSize(allocations)) {
				  			result += 1;
			  			}
            		} else {
						if (cm.increaseSize(allocations)) {
							result += 1;
						}
            		}
        		} catch (PlatformException ex) {
            		// The first PlatformException stops the walk, so later containers in this pass
            		// are not resized. The finally block still logs the one that failed.
            		throw new NodeException(
		            	mkey,
		            	new Object[] { new Long(descriptor.getID()),
		                               ex.toString() });
                } finally {
					hierLog(msg + br + " for container: " + key);
				}
			}
		}
		return result;
	}
	/**
     * Increase or reduce the container's whose ID
     *  matches the maps keyset.
     * 
     * @param allocations contains the new allocations for the managed containers
     * @param reduce true to reduce.
     * 
     * @return number of containers resized or 0
     */
	private synchronized int doResize(Map allocations, boolean reduce)
		                              throws RemoteException, NodeException {
		int result = 0;
		List cmgrs = getContainers();
		if (cmgrs == null) {
			return 0;
		}
		return localResizeContainers(cmgrs, allocations, reduce);
	}
    /**
     * Reduce the container's whose ID
     * matches the maps keyset.
     *
     * @return number of containers resized or 0
     */
    public int reduceSize(Map allocations) throws RemoteException,
        NodeException {
		hierLog("reduceSize");
        return doResize(allocations, true);
    }
    /**
     * Increase the container's whose ID
     * matches the maps keyset.
     *
     * @return number of containers resized or 0
     */
    public int increaseSize(Map allocations) throws RemoteException,
        NodeException {
		hierLog("increaseSize");
        return doResize(allocations, false);
    }
    /**
     * Unmanage TiCAP.
     * Get rid of the ticap manager.
     */
	void unmanageTicap() {
		if (null == ticmgr) {
			return;
		}
		// The counters are reverted only if TiCAP was actually in the list: one fewer expected CD,
		// and the configured size taken as known.
		if (getContainers().remove(ticmgr)) {
			fullNumCDs--;
			fullSize = cfgSize;
 			fullSizeKnown = true;
		}
		ticmgr.destruct();
		ticmgr = null;
	}
    /**
     * Manage TiCAP.
     * Create ticap container manager. Pull the npar off the original
     * node and create a cd for ticap based off it.
     */
	void manageTicap() {
		if (!descriptor.isTicapEnabled(false)) {
			return;
		}
		ContainerDescriptor cd = CdUtils.findCdByType("npar",
											 new ContainerDescriptor[][] {
			descriptor.getContainerDescriptors(),
			descriptor.getAncestorDescriptors()
		});
		if (cd == null) {
			Log.finest("manageTicap: no nPar found -> no TiCAP");
			return;
		}
		cd = new ContainerDescriptor(cd,
			                         TICAP_CD_ID, TICAP_CD_NAME,
				                     TICAP_CD_NATIVE_ID);
		try {
			ticmgr = new TicapContainer(cd, interval,
								    	descriptor.getPolicyTicapControlState());
        } catch (UnsupportedContainerException e) {
            Log.finest(e.getLocalizedMessage());
			return;
        }
		// Adding TiCAP marks the full size as unknown, so updateArbSize grows it until all
		// fullNumCDs descriptors have reported.
		if (getContainers().add(ticmgr)) {
			fullNumCDs++;
			fullSizeKnown = false;
		}
	}
    /**
     * Assign a list of nodes to this arbitration domain
     */
    synchronized void addResourceDomains(ResourceDomainMgr[] mgrs,
										 LocalClusterOps clm,
										 long id) {
        long cSize = 0;
        long sSize = 0;
        boolean isSizeSet = false;
        // A null mgrs marks this as a local RD: updateTick then returns at once and the cache is
        // stopped.
        this.mgrs = mgrs == null? null: new ArrayList(Arrays.asList(mgrs));
		this.clm = clm;
		this.id = id;
		// Unmanaging ticap is harmless so just do it and start over.
		unmanageTicap();
        if (mgrs == null) {
            if (cacheMgr != null) {
                cacheMgr.shutdown();
                cacheMgr = null;
            }
            return;
        }
		// TiCAP is always removed and set up again, so fullNumCDs and fullSize start over for the
		// new manager set.
		manageTicap();
		rdMgrToManagedCdsMap = new MultiMap();
        //Iterate over all mgrs.
        ContainerDescriptor[] cds = descriptor.getContainerDescriptors();
        for(int i = 0; i < mgrs.length; i++) {
            for (int j = 0; j < cds.length; j++) {
                ContainerDescriptor cd = cds[j];
                String host = cd.getHostName();
				String chost = (String)hostNameToAddrMap.get(host);
				InetAddress addr = getHostAddr(mgrs[i]);
                // A manager owns a CD when its address matches the cached address of that CD's
                // host. Managers with an unknown address own none.
                if (addr != null && chost.equals(addr.getHostAddress())) {
                    rdMgrToManagedCdsMap.put(mgrs[i], cd);
                }
            }
        }
        // This resets the arbitration size so the first tick recomputes it. The asserts in
        // updateArbSize rely on it.
        unsetArbSize();
        if (cacheMgr == null) {
			String strCache = null, strSize = null;
			try {
				strCache = Utils.getGwlmProperty(
			           	"agentCache",
			           	"com.hp.gwlm.node.cachesize");
				strSize = Utils.getGwlmProperty(
				       	"agentCache",
				       	"com.hp.gwlm.node.samples");
			} catch (IllegalArgumentException e) {
				/* do nothing */
			} catch (IOException e) {
				/* do nothing */
			}
			// Both properties must be present and parse. Otherwise both fall back to 20 and 5.
			if (strCache != null && strSize != null) {
				try {
					cSize = Long.valueOf(strCache).longValue();
	                sSize = Long.valueOf(strSize).longValue();
					isSizeSet = true;
				} catch (NumberFormatException nfe) {
					Log.warning(MessageKey.INVALID_PROP_VALUE);
				}
			}
			if (!isSizeSet) {
				cSize = Long.valueOf("20").longValue();
				sSize = Long.valueOf("5").longValue();
			}
            cacheMgr = new DataCacheMgr(cms, cSize, sSize, interval);
            cacheMgr.startup();
        }
        try {
            // InvalidClusterID is only recorded in the error handler here. Runtime errors are
            // logged with their stack trace and rethrown.
            updateTick("addResourceDomains");
        } catch (InvalidClusterID ex) {
            // No action - held/shown in errhndlr
        } catch (RuntimeException e) {
			// Interrim safety net
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw, true);
			e.printStackTrace(pw);
			Log.fine(sw.toString());
			throw e;
		}
		// Looks like could be some cases where we
		// may have no samples in the first update tick.
		CdUtils.updateNativeIds(descriptor.getContainerDescriptors(),
				                originalManagedCds);
    }

	/**
	 * Calculate max time to stay within a given interval
	 *
	 * @param interval the interval
	 * @return max resize time in milli seconds
	 */
	static long getMaxResizeTime(long interval) {
		// The percent property defaults to 50 and is limited to 1..100. For example, an interval
		// of 60000 ms at 50 percent allows 30000 ms.
		return interval * MAX_RESIZE_PERCENT.getValue() / 100;
	}
	/**
	 * Output the warning that the resize was not
	 * timely.
	 *
	 * @param timeStart start time in milliMillis
     * @param timeResize time of end time in milliMillis
	 */
	private void outputWarnMsg(long timeStart, long timeResize) {
		long diffAlert = 0;
		long timeTaken = (timeResize - timeStart) / 1000;
        notTimelyCnt++;
        if (lastAlert != 0) {
            diffAlert = timeResize - lastAlert;
        }
        // A warning is issued after 40 late ticks, or on a late tick more than 1800000 ms (30
        // minutes) after the last warning. Because lastAlert starts at 0, the first warning always
        // waits for 40 late ticks.
        if ((notTimelyCnt >= 40) || (diffAlert > 1800000)) {
            long intervalSec = interval / 1000;
            notTimelyCnt = 0;
            lastAlert = timeResize;
            Log.warning(MessageKey.SRD_INTERVAL_WARN);
        }
	}
	/**
	 * Set the Cache Properties that might be handed from the CMS
	 * @param props the caching properties
	 */
	public void setCacheProperties(Properties props) throws NodeException {
        long cSize = Long.valueOf(props.getProperty("com.hp.gwlm.node.cachesize",
                "20")).longValue();
        long sSize = Long.valueOf(props.getProperty("com.hp.gwlm.node.samples",
                "5")).longValue();
        // persist the two properties in the node cache properties file.
        String file = Utils.getGwlmNodeCacheProperties();
        Properties propsToWrite = new Properties();
        propsToWrite.setProperty(
            "com.hp.gwlm.node.cachesize",
            "" + cSize);
        propsToWrite.setProperty(
            "com.hp.gwlm.node.samples",
            "" + sSize);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            propsToWrite.store(fos,
            " Properties pushed from the CMS to this node.\n" +
            "# Do not modify this file by hand.");
        } catch (IOException ex) {
            // failed to write the properties in the file. not fatal,
            // just warn the user that the properties couldn't be saved.
            Log.warning(MessageKey.PROP_SAVE_FAILED);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ioe) {
                Log.warning (MessageKey.IO_ERROR_WRITE_PROPERTY,
                    new Object[] { file, ioe });
                    Log.log(Level.FINEST, ioe);
            }
        }
        // The lock order is this domain first, then cacheMgr, the same as in flushLocalDataCache.
        // A failed write to the properties file only warns, and the new sizes are still applied.
        synchronized (this) {
            if (cacheMgr != null) {
                synchronized(cacheMgr) {
                    cacheMgr.setSize(cSize, sSize, interval);
                }
            }
        }
	}
	/**
	 * Flush the local data Cache
	 * @param cms if passed data goes here
	 */
	public void flushLocalDataCache(String cms) {
		synchronized (this) {
            if (cacheMgr != null) {
                synchronized(cacheMgr) {
                    cacheMgr.forceTransmit(cms);
                }
            }
        }
	}
	synchronized void stopClock() {
		runClock = false;
	}
	void clockTick() throws InvalidClusterID {
		updateTick("clockTick");
	}
    /**
	 * Handle being told to manage an arriving process
	 * @param pids the list of arriving processes for us to manage 
     * @param wrkldName if non-null then contains the name of the workload
     *                  else null.
     * @param recurse passed on to the application manager
     */
    public void moveProcessesToWorkload(ArrayList pids, String wrkldName,
										boolean recurse)
										throws RemoteException, NodeException {										
		if (applMgr != null) {
			applMgr.moveProcessesToWorkload(pids, wrkldName, recurse);
		} else {
			throw new NodeException(MessageKey.APPL_NOAPPMGR_ERROR, null);
		}
	}
	/**
	 * Resize the local containers and ancestor containers
	 * that our resource domain manager manages.
	 * @param rdmgrList the list of resource domain managers
	 * @param allocations to help find elements
	 * @param reduce true to reduce.
	 */
	protected void resizeManagedAndLocalAncestorContainers (List rdmgrList,
			                                                Map allocations,
														    boolean reduce) {
		if (null == rdmgrList) {
            return;
        }

		int size = rdmgrList.size();
		if (size == 0) {
			return;
		}

		ResourceDomainMgr[] rdmgrs = new ResourceDomainMgr[size];
		rdmgrs = (ResourceDomainMgr[])rdmgrList.toArray(rdmgrs);

		for (int i = 0; i < rdmgrs.length; i++) {
			try {
				if(reduce){
					rdmgrs[i].reduceSize(allocations);
				} else {
					rdmgrs[i].increaseSize(allocations);
				}
		    } catch (Exception e) {
			getErrHndlr().handleResizeException(
	                e, rdmgrs[i], MessageKey.SRD_COMM_ERROR);
	        }
	   }
  }
 	/**
	 * Get a list of resource domain managers calling us for
	 * global ancestor containers and resize them all
	 * @param ancestors containing the containerDescriptors
	 * @param rdMgrsMap map from ancestor id strings to Lists of resource domain Mgrs.
	 * @param reduce true to reduce
	 */
	protected void resizeGlobalAncestorContainers(ContainerDescriptor[] ancestors,
			                                      MultiMap rdMgrsMap,
				                                  boolean reduce) {
		if (null == ancestors || null == rdMgrsMap) {
            return;
        }

		int size = rdMgrsMap.keySize();
		if (size == 0 || ancestors.length == 0) {
			return;
		}

		String [] cdKeys = new String[size];
		cdKeys = (String [])rdMgrsMap.keySet().toArray(cdKeys);
		ResourceDomainMgr [] rdMgrs = null;

		for(int j = 0; j < cdKeys.length; j++) {
			ContainerDescriptor cd =
				CdUtils.findCdByUniqueIdString(cdKeys[j], ancestors);
			if (cd != null) {
				BasicResource res = cd.getNextEntitlement();

				// Make a useful map argument.
				Map aMap = new TreeMap();
				aMap.put(cd.getUniqueIdString(), res);

				Collection rml = (Collection)rdMgrsMap.get(cdKeys[j]);
				size = rml.size();
				// Only shared ancestors, those with more than one manager, are resized here. This
				// mirrors the local-versus-global split in bldLocalAllocationMap.
				if(size > 1 ) {
					rdMgrs = new ResourceDomainMgr[size];
					rdMgrs = (ResourceDomainMgr[])rml.toArray(rdMgrs);
					
					int increment, start, finish;
					String msg;
					if (reduce) {
						// work from first to last
						increment = 1;
						start = 0;
						finish = rdMgrs.length;
						msg = "Global decrease";
					} else {
						// work from last to first
						increment = -1;
						start = rdMgrs.length - 1;
						finish = -1;
						msg = "Global increase";
					}
		
					int result = 0;
					
					for (int i = start; i != finish; i += increment) {
						try {
							if (reduce) {
								result = rdMgrs[i].reduceSize(aMap);
							} else {
								result = rdMgrs[i].increaseSize(aMap);
								result = 0;
							}
							
							hierLog(msg + res + " for container: " + cdKeys[j] +
									" ,  result = " + result);
						} catch (Exception e) {
							getErrHndlr().handleResizeException(e,
											rdMgrs[i], MessageKey.SRD_COMM_ERROR);
						}

						// When reducing, the first manager that reports a resized container ends
						// the walk, so a shared ancestor is reduced through one manager only.
						if (result > 0){
							break;
						}

					}
				}
			}
		}
	}
	/** Load the allocations map
	 * @param cds container descriptors to be searched
	 * @param ancestors true if only do the ancestors case
	 * @param rdMgrsMap map from ID string to list of managers
	 *        only relevant for the ancestors case.
	 * @param allocations the allocation map to initialize
	 */
	static void bldLocalAllocationMap(ContainerDescriptor [] cds,
									  boolean ancestors,
									  MultiMap rdMgrsMap,
									  Map allocations) {
		if (null != cds) {
            for(int i = 0; i < cds.length; ++i ) {
                ContainerDescriptor cd = cds[i];
				// Stopped containers get no allocation entry and so are never resized.
				if (!cd.isStopped()) {
				    String key = cd.getUniqueIdString();
				    BasicResource br = cd.getNextEntitlement();
				    boolean addToMap = true;
					String msg = "managed";
					if (ancestors) {
						Collection rdMgrs =
				            (Collection)rdMgrsMap.get(key);
				        // An ancestor reported by at most one manager is resized with the local
				        // allocations. An ancestor reported by several managers is left out here
				        // and handled by resizeGlobalAncestorContainers.
				        addToMap = rdMgrs == null ||
						           rdMgrs.size() <= 1;
						if (addToMap) {
							msg = "local ancestor";
						} else {
							msg = "global ancestor";
						}
					}
				    if (addToMap) {
                    	allocations.put(key, br);
					}
	                hierLog("Alloc: " + br + " for " + msg + " container: "
							+ key);
				}
            }
        }
		return;	
	}
	/**
	 * The old way of resizing ancestor containers 
	 * @param samples the managed containers
	 * @param ancestors ancestors cds
	 * @param rdMgrsMap map of ancestor cd to map of all managers using that container
	 */
	private void resizeContainersOld( ContainerDescriptor[] samples,
		                              ContainerDescriptor[] ancestors,
		                              MultiMap rdMgrsMap) {
			
	   TreeMap allocations = new TreeMap();
		// One allocations map serves both the managed containers and the
		// local ancestor containers.
		bldLocalAllocationMap(ancestors, true, rdMgrsMap, allocations);
		bldLocalAllocationMap(samples, false, null, allocations);
	
		// Errors from every manager during this resize pass are collected into one batch.
		getErrHndlr().openErrorBatch();

		// Shrink all containers first, then grow them.
		resizeManagedAndLocalAncestorContainers(mgrs, allocations, true);
		resizeGlobalAncestorContainers(ancestors, rdMgrsMap, true);
		// Global ancestors grow before the local and managed containers, and shrink after them.
		// Parents therefore have room before their children grow and keep it until the children
		// have shrunk.
		resizeGlobalAncestorContainers(ancestors, rdMgrsMap, false);
		resizeManagedAndLocalAncestorContainers(mgrs, allocations, false);

		getErrHndlr().closeErrorBatch();
	}

	/**
	 * The new way of resizing ancestor containers is to recurse the
	 * containers and resize using a parallel algorithm.
	 * @param samples the managed containers
	 * @param ancestors ancestors cds
	 * @param rdMgrsMap map of ancestor cd to map of all managers using that container
	 */
	private ResizeNotifierObj resizeContainersNew( ContainerDescriptor[] samples,
		                              			   ContainerDescriptor[] ancestors,
		                              			   MultiMap rdMgrsMap) {
		ContainerDescriptor rootCd =
			CdUtils.findRootCd(samples, ancestors, "_the_root_cd_");

		// Without a common root container no parallel resize happens, and the caller gets null.
		if (rootCd == null) {
			hierLog("Unable to identify common ancestor container");
			return null;
		}
		// The pool is created on the first parallel resize and shut down in destruct().
		if (rdThdPool == null) {
			rdThdPool = new ThreadPool("resize-thds");
		}

		ResizeNotifierObj notifier = new ResizeNotifierObj();
		notifier.reset();

		ResizeNode rootNode = new ResizeNode(rootCd, getErrHndlr(),
			                                 notifier, rdThdPool);
		boolean resizeRequired = rootNode.init("CPU", samples, ancestors, 
											   null, rdMgrsMap);
		rootNode.resizeLog("the resize tree \n" + rootNode.toString(""));

		if (resizeRequired) {
			rootNode.startResize();
			return notifier;
		}
		return null;
	}
	// Class lookup that reports a missing class as NoClassDefFoundError.
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch(ClassNotFoundException ex) {
			throw (NoClassDefFoundError)
			new NoClassDefFoundError().initCause(ex);
		}
	}
	static Class resourceDomainClass;
	/**
	 * Class to relay  ResizeNode notifications about
	 * start/end time.
	 */
	class ResizeNotifierObj
			implements ResizeNode.ResizeNotifier {
		private long startTime = -1;
		private long endTime = -1;

		public void reportStarted(long start) {
			startTime = start;
		}
		public void reportFinished(long end) {
			endTime = end;
			// The finish is signalled on the domain's monitor because waitForCompletion waits on
			// that same monitor.
			synchronized (ResourceDomain.this) {
				ResourceDomain.this.notifyAll();
			}
		}
		/**
		 * Maybe a little lame but this is a single use class and
		 * we don't need to create a big scaffolding of methods
		 * to manage it.
		 */
		public void reset() {
			endTime = -1;
			startTime = -1;
		}
		public boolean waitForCompletion(long to) {
			long start = System.currentTimeMillis();
			synchronized (ResourceDomain.this) {
				// Both times are -1 after reset(), so if the resize never reported a start this
				// returns true at once.
				while (startTime > endTime) {
					long now = System.currentTimeMillis();
					if (to > 0 && (now - start) > to) {
						return false;
					}
					try {
						ResourceDomain.this.wait(to);
					} catch (InterruptedException ex) {
						continue;
					}
				}
				return true;
			}
		}
		long getStart() {
			return startTime;
		}
		long getFinished() {
			return endTime;
		}
	}
	/**
	 * Thread that pings lost resource domain managers and hands
	 * the recovered ones back.
	 */
	class Shepherd extends StopableThread {
		private MultiMap lostNfound = new MultiMap();
		private static final String KEY_LOST = "LOST";
		private static final String KEY_FOUND = "FOUND";
		
        public Shepherd(String name) {
			setName(name);
        }
   		public void doRun() throws InterruptedException {
			long t0 = 0;
			long t1 = 0;
			// The lost managers are pinged about three times per interval. On the first pass t0 is
			// 0, so the timeout is negative and there is no sleep.
			long period = interval / 3;
			while(true) {
				t0 = t1;
				t1 = System.currentTimeMillis();
				long timeout = t0 + period - t1;
				if (timeout > 0) {
					if (runClock) {
						lockedSleep(timeout);
					}
				}
				List lost;
				synchronized(this) {
					if (isShutdown()) {
						return;
					}
					// When nothing is lost the thread blocks until reportLost() or a shutdown
					// notifies it.
					if (lostNfound.valueSize(KEY_LOST) == 0) {
						this.wait();
					}
					// The thread works on a clone of the lost list, so reportLost() can add
					// entries while pings are in progress without disturbing this loop.
					lost = lostNfound.getCloned(KEY_LOST);
				}
				for(Iterator iter = lost.iterator();
						iter.hasNext() && !isShutdown();) {
					ResourceDomainMgr currentMgr =
										(ResourceDomainMgr)iter.next();
					boolean lostAgain = false;
					try {
						currentMgr.ping();
					} catch (NoSuchObjectException ex) {
						// NoSuchObjectException drops the manager from the lost list without
						// moving it to found, so it is never pinged or sampled again.
						lostAgain = true;
						saveFailureException(currentMgr, ex); 
					} catch (Exception ex) {
						saveFailureException(currentMgr, ex);
						// Any other failure leaves the manager in the lost list for the next
						// round.
						continue;
					}
					synchronized(this) {
						lost = (List)lostNfound.get(KEY_LOST);
						// The manager moves to found only if it is still listed as lost.
						// recoverFound() hands it back to mgrs at the start of the next tick.
						if (lost.remove(currentMgr)) {
							if (!lostAgain) {
								lostNfound.put(KEY_FOUND, currentMgr);
								notifyAll();
							}
						}
					}
					if (!lostAgain) {
						Log.info(
							MessageKey.RD_COMM_RESTORED,
							new Object[] { getHostName(currentMgr) });
					}
				}
			}
   		}
   		public void onShutdown() {
			Log.fine("Shepherd thread, " + getName() + ", shutdown");
   		}
		synchronized void reportLost(ResourceDomainMgr mgr) {
			this.lostNfound.put(KEY_LOST, mgr);
			notifyAll();
		}
		/**
		 * move any found entries to the mgrs list
		 * and clear lostNfound map for that key.
		 */
		synchronized void recoverFound() {
			List found = (List)lostNfound.remove(KEY_FOUND);
			if (found != null) {
				mgrs.addAll(found);
			}
		}
		protected synchronized void waitNoneLost() {
			while (lostNfound.valueSize(KEY_LOST) != 0) {
				try {
					this.wait();
				} catch (InterruptedException ex) {
					;
				}
			}
		}
	}
    /**
     * Acutal Thread to run, updates samples.
     */
    class Clock extends StopableThread {
        public void doRun() throws InterruptedException {
            long timeout = System.currentTimeMillis();
            // This is how far the clock is into the current interval. For example, with an
            // interval of 60000 ms and the clock 15000 ms past a multiple of it, the first sleep
            // is 45000 ms, so ticks start on interval boundaries.
            timeout %= interval;
            if (timeout > 0) {
            	if (!lockedSleep(interval - timeout)) {
	            	return;
            	}
            }
            do {
				long start = System.currentTimeMillis();
                try {
					// runClock is read under the same monitor that stopClock() takes. Once
					// predestruct has run, no new tick starts here.
					synchronized (ResourceDomain.this) {
						if (runClock) {
                    		updateTick("doRun");
						}
                    }
				} catch (InvalidClusterID ex) {
					Log.finest("InvalidClusterID caught, id = "
							   + ex.getID());
					Log.finest("Current id = " + id);
					if (clm != null) {
						boolean joined = false;
						// rejoinAsMember is retried with no pause until it succeeds or the thread
						// is shut down. A tick that failed with InvalidClusterID does not retry;
						// the loop goes straight to the next sleep.
						while (!isShutdown()) {
							if (clm.rejoinAsMember()) {
								joined = true;
								break;
							}
						}
						if (joined) {
							Log.finest("RD joined via new member");
						}
					}
				}
                long end = System.currentTimeMillis();
                // Critical interpretation, RD controls current start value
                // in interval so we add that and subtract off the end
                // which we know and invariantly gives the timeout. Can
                // exceed one interval in time to update and still self biassed.
                timeout = start + interval - end;
				// Look for the modulo drift numbers.
				long drift = (start + interval) % interval;
				// drift equals start % interval, which is how far this tick started past a
				// boundary. For example, with interval 60000, start 180250 and end 181000, timeout
				// is 59250 and drift is 250, so the sleep becomes 59000 and the next tick lands
				// back near 240000. Drift is only removed when it is smaller than the remaining
				// timeout.
				if (drift != 0) {
					if (drift < timeout) {
						timeout -= drift;
					}
				}
			} while (lockedSleep(timeout));
       }
       public void onShutdown() {
            // destruct() sets descriptor to null, so it is read once into a local and null gives
            // "???".
            ResourceDomainDescriptor rdd = descriptor;
            Log.info(MessageKey.SRD_THREAD_STOPPED,
                     new Object [] { rdd != null ? rdd.getName() : "???" });
       }
    }
    private long interval;
    private String cms;
    private ArrayList containers;  // should really be a set
	private Map containerIdMap;
    private ResourceDomainDescriptor descriptor;
	private BasicResource cfgSize;
	private BasicResource fullSize;
	private boolean fullSizeKnown;
	private int fullNumCDs;
    private BasicResource oldSize;
    private ContainerDescriptor[] oldSamples;
	private ContainerDescriptor[] originalManagedCds;
	private ContainerDescriptor[] originalAncestorCds;
	/**
	 * The previous set of proxy container descriptors.
	 * To be updated and maintained by updateTick. Protected
	 * instead of private in order to perform unit tests
	 */
	protected ContainerDescriptor[] previousProxyCds = null;
	private TicapContainer ticmgr;
    private List mgrs;		
	private Map hostNameToAddrMap;
	private MultiMap rdMgrToManagedCdsMap;
    private Clock thread;
    private boolean runClock = true;
    private boolean timelyResize = true;
    private long notTimelyCnt = 0;
    private long lastAlert = 0;
    private RDErrorHandler myErrorHandler = null;
	private HierarchicalArbiter arbiter = null;
    private ApplMgr applMgr = null;
    private DataCacheMgr cacheMgr = null;
    private RemoteObservers observers = null;
	private LocalClusterOps clm;
	private long id;
	protected Shepherd shepherd;
    private static final long TICAP_CD_ID = 9223372036854775806L;
    private static final String TICAP_CD_NAME ="TiCAP-CD";
    private static final String TICAP_CD_NATIVE_ID ="TiCAP-CD-native-ID";
	private String localhost = null;
    private DiagnosticBuffer diagHandler = new DiagnosticBuffer();
	private ThreadPool rdThdPool = null;
	static class ParallelResizeProperty extends GwlmOnOffProperty {
		ParallelResizeProperty() {
			super("agent", RD_PARALLEL_RESIZE_PROP_NAME, false);
		}
	}
	static class MaxResizeTimePercentProperty extends GwlmLongProperty  {
		MaxResizeTimePercentProperty() {
			super("agent", RD_MAX_RESIZE_TIME_PROP_NAME, 50, 1, 100);
		}
	}
	private static final String RD_PROP_NAME_PFX = "com.hp.gwlm.node.";
	static final String RD_MAX_RESIZE_TIME_PROP_NAME =
		RD_PROP_NAME_PFX + "maxResizeTimePercent";
	static final MaxResizeTimePercentProperty
				 MAX_RESIZE_PERCENT = new MaxResizeTimePercentProperty();
	// All parallel behaviour is controlled by this property
	static final String RD_PARALLEL_RESIZE_PROP_NAME =
				RD_PROP_NAME_PFX + "parallelResize";
	static final ParallelResizeProperty
			     PARALLEL_RESIZE_ON = new ParallelResizeProperty();
	static class ValidateDeployRD extends ValidateBase {
		private ContainerDescriptor[] discoveredContainers = null;
		ValidateDeployRD(ResourceDomainDescriptor rddNew,
				         Workload [] wkldsNew,
						 ContainerDescriptor[] actualContainers)
				         throws ValidationException {
			super(rddNew, wkldsNew);
			discoveredContainers = actualContainers;
			doValidation(getClass());
		}
		public void errorNoCommonAncestor() {
			if (ValidateUtils.ancestorChecksRequired(rdd)) {
				// The common-ancestor check runs only when rcdValErrors returns false for the
				// presence check.
				if (!rcdValErrors (ValidateUtils.valAncestorsPresent(rdd))) {
					rcdValErrors (ValidateUtils.valCommonAncestor(rdd));
				}
			}
		}
		public void errorNestedPsetsHpvmsAllowed() {
			if (ValidateUtils.ancestorChecksRequired(rdd)) {
				rcdValErrors(ContainerControlFactory.validate(rdd));
			}
		}
		public void errorUnmanagedStartedContainer() {
			rcdValErrors(ValidateUtils.valUnmanagedGuestsStopped(rdd,
												discoveredContainers));
		}
		public void errorValidateProcMapScripts() {
			ValidateScriptUtil scriptValUtil = new ValidateScriptUtil(wklds);
			rcdValErrors(scriptValUtil.validateScriptDirs());
			rcdValErrors(scriptValUtil.validateScriptFileErr());
		}
		public void errorValidateSgVersion() {
			SgVersionCheck sgCheck = new SgVersionCheck();
			rcdValErrors(sgCheck.validate(wklds));
		}
	}
}
