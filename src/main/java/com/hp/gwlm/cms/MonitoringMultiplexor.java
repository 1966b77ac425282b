package com.hp.gwlm.cms;

import com.hp.gwlm.common.GwlmCatMsg;
import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.GwlmLongProperty;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.MultiMap;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.node.NodeException;
import com.hp.gwlm.node.NodeMgr;
import com.hp.gwlm.node.NodeMgrs;
import com.hp.gwlm.repository.ConfigException;
import com.hp.gwlm.repository.ConfigMediator;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.RemoteObserver;
import com.hp.gwlm.util.TimedThreadedQueue;
import com.hp.gwlm.util.Utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.UnmarshalException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

/**
 * Monitoring multiplexor for multiple data collectors
 */
public class MonitoringMultiplexor extends GwlmCmsRemoteObject 
    implements RemoteObserver, MonitoringMgr {

    /**
     * Map containing all NodeMgr objects contacted so far.
     */
    private NodeMgrCache nodes = new NodeMgrCache();
        
    /**
     * Map containing resource domains monitored and their data collectors.
     * 
     */
    private MultiMap monitoredRDs; //<ResourceDomainDescriptor, DataCollection>
    
    /**
     * Map containing the time at which the last restart for RDs occurred, so
     * that we may impose a time limit for recovery.
     */
    private HashMap lastRestart;
            
    /**
     * Queue for all interaction with nodes
     */
    private NodeCmdQueue nodeCmdQ = new NodeCmdQueue();

    /**
     * Queue for dispatching calls to DataCollectors
     */
    private DispatchQueue queue = new DispatchQueue();
   
    /**
     * Minimum time between successful GWLM restarts
     */
    // Set to 5 minutes. XXX This should be a configurable property...
    private static final long MIN_RESTART_TIME = 300000;
    
    private static final boolean REARM = true;
    
    private static final boolean NO_REARM = false;

    /* timeout for cmd _to_ the Node (milliseconds) */
    private static MonitoringConnectionTimeout nodeCmdTimeoutProp =
        new MonitoringConnectionTimeout();

    public MonitoringMultiplexor() throws ConfigException, RemoteException {
        super();
        monitoredRDs = new MultiMap();
        lastRestart = new HashMap();
    }
    
    public void startMonitoring(DataCollection collector) throws ConfigException {
        ResourceDomainDescriptor[] rdds = ConfigMediator.listRDDs();
        for (int i=0; i<rdds.length; i++) {
            if (rdds[i].isDeployed()) {
                try {
                    startMonitoring(rdds[i], collector);
                }
                catch (Exception ex) {
                    Log.log(Level.SEVERE, ex);
                }
            }
        }
    }
    
    /**
     * Start monitoring a resource domain with one DataCollection
     * 
     * update may be called before before this returns
     */
    public synchronized void startMonitoring(
        ResourceDomainDescriptor rdd, DataCollection dc) 
        throws UnknownHostException, Exception 
    {
        if (dc == null || !rdd.isDeployed()) {
            return;  // there is nothing to do
        }

        if (monitoredRDs.containsKey(rdd)) {
            if (dc != null && !monitoredRDs.get(rdd).contains(dc)) {
                monitoredRDs.put(rdd, dc);
            }
            return;  // rdd is already being monitored
        }

        // process asynchronously because an update may be received
        // while in the start process
        nodeCmdQ.enqueue(new StartCmd(rdd, dc)); 
        Log.fine("start queued: " + rdd);
    }

    public synchronized void stopMonitoring(DataCollection dc) {
        Iterator it = monitoredRDs.getClonedKeySet().iterator();
        while (it.hasNext()) {
            ResourceDomainDescriptor rdd = 
                (ResourceDomainDescriptor) it.next();
            if (monitoredRDs.containsValue(rdd, dc)) {
                stopMonitoring(rdd, dc);
            }
        }
    }
    
    private synchronized void stopMonitoring(
        ResourceDomainDescriptor rdd, DataCollection dc) 
    {
        nodeCmdQ.enqueue(new StopCmd(rdd, dc));
        Log.fine("stop queued: " + rdd);
    }

    /**
     * Remove the DataCollection from the monitoredRD map
     * Remove monitoredRD if no more DataCollections.
     *
     * @return true iff no more DataCollections for this monitoredRD
     */
    private synchronized boolean remove(
        ResourceDomainDescriptor rdd, DataCollection dc) {

        if (dc != null) {
            monitoredRDs.get(rdd).remove(dc);
        }
       
        if (monitoredRDs.valueSize(rdd) != 0) {
            return false;  // not the last observer for this rdd
        }

       Log.fine("DC removed: " + rdd + ", " + dc);
       monitoredRDs.remove(rdd);
       return true;
    }

    /**
     * If the DataCollection is the last one associated with this rdd, then we
     * stop observing.
     */
    private void stopObserver(
        ResourceDomainDescriptor rdd, DataCollection dc) {

        Log.fine("stopObserver(" + rdd + ", " + dc);
        
        if (!remove(rdd, dc)) {
            return;
        }
        
        // remove the Observer
        NodeMgr[] mgrs = null;
        try {
            mgrs = (new NodeMgrs(rdd.getAllHosts(), true)).getNodeMgrs();
        }
        catch (Exception ignore) {
            log(ignore);
        }
        for (int i=0; mgrs != null && i<mgrs.length; i++) {
            try {
                mgrs[i].deleteObserver(this, rdd);
                // we have to assume remove worked.  otherwise we have
                // no way to restart the NodeMgr
                Log.finest("Observer removed for RDD: " + rdd);
                return;
            }
            catch (IOException ignore) {
                Log.log(Level.FINEST, ignore);
            }
            catch (NodeException ignore) {
                Log.log(Level.FINEST, ignore);
            }
        }
    }

    /**
     * If this was a timeout, call scheduleTimeout so the TimeoutQueue
     * can restart processing.
     *
     * @return true if this was a timeout
     * @throws InterruptedException if rearm is false.
     */
    private boolean checkForTimeout(Exception e, boolean rearm)
        throws InterruptedException
    {
	if (rearm) {
            nodeCmdQ.scheduleTimeout();
        }

        // timeouts end up as UnmarshalException
        if (e instanceof UnmarshalException) {
            if (!rearm) {
                throw new InterruptedException(e.getMessage());
            }
            return true;
        }
        return false;
    }

    /**
     * start monitoring an RDD if we have not restarted it too recently.
     */
    public void restart(ResourceDomainDescriptor rdd) {

        Long id = new Long(rdd.getID());
        Long time = new Long(System.currentTimeMillis());

        synchronized (this) {
            Long lastTime = (Long) lastRestart.get(id);                
            long numMillis = (lastTime == null ? 0 : 
                              time.longValue() - lastTime.longValue());
            if (lastTime == null || numMillis > MIN_RESTART_TIME) {
                lastRestart.put(id, time); 
            }
            else {
                Log.fine("restart too fast, dropped: " + rdd);
                return;
            }
        }
        
        // force a restart regardless because we can update the map and dataset
        nodeCmdQ.enqueue(new RestartCmd(rdd));
        Log.fine("restart queued: " + rdd);
    }
    
    private synchronized Iterator collectorIterator(
        ResourceDomainDescriptor rdd) 
    {
	List collectors = monitoredRDs.getCloned(rdd);
	return collectors.iterator();
    }
    
    /**
     * Queue the received update.  The array is expected contain one
     * resource domain.
     *
     * non-blocking
     */
    public void update(Object[] arg) {
	queue.enqueue(new UpdateCollectorCmd(arg));
    }

    /**
     * Queue the deletion of the Observer.
     * 
     * non-blocking
     */
    public void shutdown(Object arg) {
	queue.enqueue(new ShutdownCollectorCmd(arg));
    }

    private void log(Exception e) {
        Level level = Level.FINEST; // for expected exceptions
        // don't know how RERs are reporting this, treat as unexpected
        if (e instanceof RuntimeException) {
            // this is an unexpected state.  likely bad timing of recovery 
            // in another object.
            level = Level.SEVERE;
        }

        // per contract or confirmed operation is not sufficient for restart
        Log.log(level, e);
    }
    
    private abstract class CollectorCmd {
        abstract boolean timedProcess() throws Exception;
    }
    
    private class UpdateCollectorCmd extends CollectorCmd {
	private ResourceDomainDescriptor[] rdds; // may be multiple failure rdds

        /**
         * param is expected to be ResourceDomainDescriptor[]
         */
	UpdateCollectorCmd(Object[] arg) {
            super();
	    assert(arg instanceof ResourceDomainDescriptor[]);
	    rdds = (ResourceDomainDescriptor[]) arg;
	}

	public boolean timedProcess() throws Exception {

	    Iterator it = null;
	    // blocks till collectorIterator returns
            synchronized (MonitoringMultiplexor.this) {
	        it = collectorIterator(rdds[0]); // rdds are all the same
	    }

	    if (!it.hasNext()) {
                // this is an extra update, it is okay to shutdown
		stopObserver(rdds[0], null);
		return true; // no more collectors?  stop the observer
	    }

            InterruptedException caught = null;
            
	    LinkedList failedDCs = new LinkedList();
	    while (it.hasNext()) {
		DataCollection coll = (DataCollection) it.next();
		try {
		    coll.update(rdds);
		    coll = null;
		}
		catch (Exception e) {
		    log(e);
                    failedDCs.add(coll);
                    if (e instanceof InterruptedException) {
                        caught = (InterruptedException) e;
                        break;
                    }
		}
	    }
	    it = failedDCs.iterator();
	    while (it.hasNext()) {
	    	Log.fine("removing a failed DataCollection");
	    	DataCollection coll = (DataCollection)it.next();
	    	stopObserver(rdds[0], coll);
	    }
            // now rethrow
            if (caught != null) {
                throw caught;
            }
	    return true; // finished update
	}
    }

    private class ShutdownCollectorCmd extends CollectorCmd {
	private ResourceDomainDescriptor rdd;

        /**
         * The param is expected to be ResourceDomainDescriptor
         */
	ShutdownCollectorCmd(Object arg) {
            super();
	    assert(arg instanceof ResourceDomainDescriptor);
	    rdd = (ResourceDomainDescriptor) arg;
	}

	public boolean timedProcess() {
            Iterator it = null;
            synchronized(MonitoringMultiplexor.this) {
                it = collectorIterator(rdd);
                monitoredRDs.remove(rdd);
            }
	    while (it.hasNext()) {
		DataCollection coll = (DataCollection) it.next();
		try {
                    Log.finest("shutdown: " + coll);
		    coll.shutdown(rdd);
		}
		catch (Exception e) {
                    if (e instanceof InterruptedException) {
                        queue.scheduleTimeout();
                    }
                    else {
                        log(e);
                    }
		}
	    }
	    return true; // finished shutdown
	}
    }

    class DispatchQueue extends TimedThreadedQueue {
    	DispatchQueue() {
            super("MonitoringMultiplexor Queue", 10 * 1000);
        }
        public boolean timedProcess(Object item) throws Exception {
            assert(item instanceof CollectorCmd);
            CollectorCmd cmd = (CollectorCmd) item;
            return cmd.timedProcess();
        }
    }

    private abstract class NodeCmd {
        /**
         * process the command.
         *
         * @return true if finished, false if not finished.
         */
        abstract boolean timedProcess() throws Exception;

        /**
         * Timeout hook.  Subclasses override this method as needed.
         *
         * The onTimeout hook is useful when checked errors are expected.
         * Try to handle them here.  Invoke the scheduleTimeout
         * operation if desired.
         */
        boolean onTimeout() {
            return true;
        }
        /**
         * Return an RDD which includes the exception for an RDD missing a host
         * @param rdd specifies a monitored resource
         * @param e exception to report
         * @param host offending member of rdd
         * @return rdd specifying the exception.
         */
        protected ResourceDomainDescriptor getErrorRdd(
            ResourceDomainDescriptor rdd, Exception e, String host) {

            ResourceDomainDescriptor errRdd = (ResourceDomainDescriptor)
                rdd.clone();
            if (host != null) {
                try {
                    host = Utils.getCanonicalHostName(host);
                } catch (UnknownHostException e1) {}
                if (e instanceof GwlmCatMsg) {
                    e = new GwlmException(
                        MessageKey.VSE_EMPTY_MESSAGE,
                        new Object[] { host + ": " + e.getMessage() });
                }
                else {
                    e = new GwlmException(host, e);
                }
            }
            errRdd.setFailure(e);
            return errRdd;
        }
    }
    
    class NodeCmdQueue extends TimedThreadedQueue {
        NodeCmdQueue() { 
            super("NodeCmdQueue, MonitoringMultiplexor", 
                  nodeCmdTimeoutProp.getValue()); 
        }
        
        public boolean timedProcess(Object item) throws Exception {
            assert(item instanceof NodeCmd);
            NodeCmd cmd = (NodeCmd) item;
            return cmd.timedProcess();
        }

        public boolean onTimeout(Object item) {
            assert(item instanceof NodeCmd);
            NodeCmd cmd = (NodeCmd) item;
            return cmd.onTimeout();
        }
    }
    
    private class RestartCmd extends NodeCmd {
        private ResourceDomainDescriptor rdd;
        private boolean restartWorked;

        /**
         * Report a failure on the specified monitored resource to the
         * data collection.
         *
         * It is important that an exception escaping from this method not
         * interfere with the recovery process.
         */
        private void reportFailure(Exception e, String host) {
            ResourceDomainDescriptor errRdd = getErrorRdd(rdd, e, host);
            try {
                MonitoringMultiplexor.this.update(
                    new ResourceDomainDescriptor[] { errRdd });
            }
            catch (Throwable e1) {
                ; // ignore
            }
        }

        RestartCmd(ResourceDomainDescriptor rdd) {
            super();
            this.rdd = rdd;
        }
        
        boolean timedProcess() throws Exception {

            synchronized (MonitoringMultiplexor.this) {
                if (!monitoredRDs.containsKey(rdd)) {
                    Log.fine("restart with rdd missing: " + rdd);
                    return true; // remove restart and return
                }
            }
            
            Log.fine("restart NodeMgrs: " + rdd);

            // look for every node manager
            NodeMgrs nodeManagers = null;
            NodeMgr[] mgrs = null;
            try {
                nodeManagers = new NodeMgrs(rdd.getAllHosts(), true);
                mgrs = nodeManagers.getNodeMgrs();
                if (mgrs.length == 0) {
                    // get node managers regardless of messageCounter
                    // probably shouldn't do anything
                    nodeManagers = new NodeMgrs(rdd.getAllHosts(), false);
                }
            }
            catch (Exception e) {
                checkForTimeout(e, NO_REARM);
            	reportFailure(e, null);
                log(e);  // keep going because restart is required half way down
            }

	    Log.fine("restart deleteObserver: " + rdd);

	    // delete observer
	    for (int i=0; mgrs != null && i<mgrs.length; i++) {
                try {
                    mgrs[i].deleteObserver(MonitoringMultiplexor.this, rdd);
                    break; // deleteObserver appears to have worked
                }
                catch (IOException ioe) {
                    Log.log(Level.FINEST, ioe);
                    // FIXCLEANUP unmarshall is not sufficient for timeout
                    checkForTimeout(ioe, NO_REARM);
                } 
                catch (NodeException ignore) {
                    Log.log(Level.FINEST, ignore);
                }
            }

	    Log.fine("restart addObserver: " + rdd);

	    // add observer
	    for (int i=0; mgrs != null && i<mgrs.length; i++) {
                try {
                    mgrs[i].addObserver(MonitoringMultiplexor.this, rdd);
                    Log.finest("Observer restarted for RDD: " + rdd);
                    restartWorked = true;
                    break;
                } 
                catch (IOException ioe) {
                    reportFailure(ioe, nodeManagers.getHostname(mgrs[i]));
                    Log.log(Level.FINEST, ioe);
                    // unmarshall is not sufficient for timeout
                    checkForTimeout(ioe, NO_REARM);
                } 
                catch (NodeException ignore) {
                    reportFailure(ignore, nodeManagers.getHostname(mgrs[i]));
                    // failed to addObserver
                    Log.log(Level.FINEST, ignore);
                    // DO NOT cleanup here because restart maybe schedules
                }
            }

            updateRestart(); // update the last restart time
	    stopObserver(rdd, null);
            return true;  // finished
        }
	
        private void updateRestart() {
            synchronized (MonitoringMultiplexor.this) {
                if (!restartWorked) {
                    lastRestart.remove(new Long(rdd.getID()));
                }
                else {
                    lastRestart.put(new Long(rdd.getID()),
                                    new Long(System.currentTimeMillis()));
                }
            }
        }

        boolean onTimeout() {
            Log.finest("RestartCmd time out for: " + rdd);
            updateRestart();
            nodeCmdQ.scheduleTimeout();
            // keep the monitoredRD rdd
            stopObserver(rdd, null);
            return true;  // done
        }
    }

    private class StopCmd extends NodeCmd {
        private ResourceDomainDescriptor rdd;
        private DataCollection dc;

        StopCmd(ResourceDomainDescriptor rdd, DataCollection dc) {
           super();
           this.rdd = rdd;
           this.dc = dc;
        }

        boolean timedProcess() throws Exception {
            try {
                dc.shutdown(rdd);
            }
            catch (RemoteException re) {
                Log.log(Level.FINEST, re);
                checkForTimeout(re, NO_REARM);
            }
            stopObserver(rdd, dc);
            return true;
        }

        boolean onTimeout() {
            Log.finest("StopCmd time out for: " + rdd);
            nodeCmdQ.scheduleTimeout();
            // dc.shutdown was not called but continue anyway
            stopObserver(rdd, dc);
            return true;
        }
    }

    private class StartCmd extends NodeCmd {
 
	private ResourceDomainDescriptor rdd;
	private DataCollection dc;
        /**
         * Used by onTimeout and errorCheck to determine if idx is valid
         */
        private String[] hosts;
        /**
         * Index into the hosts array.  Must be initialized to 0 in timedProcess
         */
        private int idx;
        
        /**
         * Report a failure on the specified monitored resource to the
         * data collection.
         *
         * It is important that an exception escaping from this method not
         * interfere with the recovery process.
         */
        private void reportFailure(Exception e, String host) {
            ResourceDomainDescriptor errRdd = getErrorRdd(rdd, e, host);
            try {
                dc.update(new ResourceDomainDescriptor[] { errRdd });
            }
            catch (Exception e1) {
                Log.log(Level.FINE, e1);
            }
        }

        StartCmd(ResourceDomainDescriptor rdd, DataCollection dc) {
            super();
 	    this.rdd = rdd;
            this.dc = dc;
        }
        
	boolean timedProcess() throws Exception {
            hosts = rdd.getAllHosts();
            if (hosts.length == 0) {
                return true;  // nothing to do
            }
 
            // create an array of booleans.  the booleans indicate if
            // a retry has been done.
            NodeMgr node = null;
            idx = 0;
            Exception lastEx = null;
            boolean[] retried = new boolean[hosts.length];
 
            while (idx < hosts.length) {
                try {
                    node = nodes.getRemoteNode(hosts[idx]);
                }
                catch (Exception ex) {
                    reportFailure(ex, hosts[idx]);
                    lastEx = ex;
                    ++idx;
                    if (ex instanceof InterruptedException) {
                        nodeCmdQ.scheduleTimeout();
                    }
                    continue;
                }

                try {
                    // Just prior to calling addObserver, we add this data
                    // collector to the list of monitored RDDs.

                    // the DataCollection registration may have to be completed
                    // prior to the return here causing the Monitor to complete
                    // the startMonitor behavior by calling update in the
                    // calling thread.  On thread contention,
                    // update may block awaiting access to the monitoredRDs.
                    // really, the update may or may not be sent to a collector.
                    // not going to worry about this.
    
                    // add the data collector to the list of data collectors
                    // for the resource domain
                    if (dc != null) {
                        synchronized (MonitoringMultiplexor.this) {
                           if (!monitoredRDs.containsKey(rdd) || 
                               !monitoredRDs.get(rdd).contains(dc)) {
                               monitoredRDs.put(rdd, dc);
                           }
                        }
                    }
    
                    node.addObserver(MonitoringMultiplexor.this, rdd);
                    return true;  // finished success
                }
                catch (NodeException ne) {
                    reportFailure(ne, hosts[idx]);
                    ++idx;
                    Log.log(Level.FINE, ne);
                }
                catch (RemoteException re) {
                    if (checkForTimeout(re, REARM)) {
                        Log.log(Level.FINE, re);
                        ++idx;
                        continue;
                    }
                    if (!retried[idx] && (re instanceof NoSuchObjectException)) {
                        ; // do not reportFailure
                    }
                    else {
                        reportFailure(re, hosts[idx]);
                    }
                    lastEx = re;
                    Log.log(Level.FINE, re);
                    // Cached RemoteObject is dead.
                    // Remove it from the cache and get a new one.
                    try {
                        String address = 
                            InetAddress.getByName(hosts[idx]).getHostAddress();
                        nodes.remove(address);
                    } 
                    catch (UnknownHostException ex) {
                        Log.log(Level.WARNING, ex);
                         reportFailure(ex, hosts[idx]);
                    }
                    if (!retried[idx] && 
                        (re instanceof NoSuchObjectException)) {

                        retried[idx] = true;
                        // retry same host again
                    }
                    else {
                        ++idx;
                    }
                }
            }

            // check for failure and cleanup
	    errorCheck();
            return true;
	}

        private void errorCheck() {
            if (hosts == null) { 
                return;  // error check disabled 
            }

            if (idx >= hosts.length) {

                // remove this collector.  if no more collectors, then shutdown
                // synchronize with any updates to ensure consistent dz
                synchronized(MonitoringMultiplexor.this) {
                    if (!remove(rdd, dc)) {
                        List dcs = monitoredRDs.remove(rdd);
                        Iterator it = dcs.iterator();
                        while (it.hasNext()) {
                            stopMonitoring(rdd, (DataCollection) it.next());
                        }
                    }
                }
            }
        }

        boolean onTimeout() {
            Log.finest("StartCmd time out for: " + rdd);
            errorCheck();
            return true;  // processing complete
        }
    }

    static class MonitoringConnectionTimeout extends GwlmLongProperty {
        MonitoringConnectionTimeout() {
            super("CMS", 
                  "com.hp.gwlm.cms.monitoringConnectionTimeout", 10L);
        }
        
        public final long getValue() {
            return super.getValue() * 1000;  // convert to milliseconds
        }
    }
}
