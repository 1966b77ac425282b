/*
 * Runs the node agent as a remote object. main builds it, binds it under a registry name and then
 * calls restore. restore reads the configuration last recorded on disk and checks it against the
 * central management server (CMS) while holding a lock session on the server. It then deploys the
 * resource domain locally or rejoins peer nodes, and if that fails it falls back to a polling loop
 * that runs outside the node's lock. rdMgrMap holds the deployed domain managers and is also the
 * monitor for all deploy state, and remote deploys call notifyAll on it to wake restore's waits.
 * Every change to the deployment is mirrored to the local file through write.
 */
package com.hp.gwlm.node;

import com.hp.gwlm.cms.CmsPort;
import com.hp.gwlm.cms.DeployedConfigMgr;
import com.hp.gwlm.common.DeployResult;
import com.hp.gwlm.common.GwlmCatMsg;
import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.LicenseResult;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.MultiwayTree;
import com.hp.gwlm.common.NodeInfo;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.ValidationException;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.discovery.DiscoveryTree;
import com.hp.gwlm.events.EventDispatcher;
import com.hp.gwlm.events.EventStore;
import com.hp.gwlm.events.GwlmEvent;
import com.hp.gwlm.platform.Platform;
import com.hp.gwlm.repository.ConfigException;
import com.hp.gwlm.security.Security;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.RemoteObserver;
import com.hp.gwlm.util.Utils;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

/**
 * <p> Node is the implementation of the GWLM Agent. The GWLM Agent
 * is a remotely accessable object that enables deploying resource
 * the discovering processes on the physical machine.  Use the 
 * remote methods <code>getNodeInfo</code> to discover information
 * about the node.</p>
 *
 */

public class Node extends GwlmAgentRemoteObject
                  implements NodeMgr
{
    /**
     * Host name given to the constructor; it appears in error messages and in getNodeInfo.
     */
    private String hostName;
    /**
     * Host of the management server; set by write, restore and deploy. When restore finds it null,
     * nothing was recorded and the agent stays idle.
     */
    private String cmsHost;
    private InetAddress localInet;             // IP address of node.
    private String shutdownMsg;                // displayed during shutdown
    /**
     * Set and cleared under the rdMgrMap lock by unDeploy; while it is true, observer calls return
     * silently and moveProcessesToWorkload throws.
     */
    private boolean undeployInProgress = false;
    /**
     * Maps a Long domain ID to its ResourceDomainMgr. The deploy paths refuse when any entry
     * exists. The map is also the monitor guarding state, and the object that restore waits on.
     */
    private TreeMap rdMgrMap;
    /**
     * Remote lock manager for the current CMS lock session; it is only valid between
     * acquireCmsLock and releaseCmsLock.
     */
    private DeployedConfigMgr dcMgr;
    /**
     * Local file holding the last CMS host, domain descriptor and workloads; restore reads it back
     * at startup.
     */
    private DeployedConfigFile dc;
    /**
     * Session ID returned by acquireLock and passed to every dcMgr call; 0 means no session is
     * held.
     */
    private long sid;
    
    // Node MGR state machine and lock
    private NodeMgrState state;

    /**
     * Construct an instance of Node with the given hostname.
     *
     * @param hostname Name of the host.
     */
    public Node (String hostname, InetAddress inet) throws RemoteException
    {
        hostName = hostname;
        localInet = inet;
        rdMgrMap = new TreeMap ();
        dc = new DeployedConfigFile (hostname);
        Log.info (MessageKey.GWLMAGENT_STARTUP);
        if (localInet.getHostAddress ().equals ("127.0.0.1"))
            Log.severe (MessageKey.IP_MISCONFIG,
                        new Object [] {hostName, localInet.getHostAddress ()});
        // Runs shutdown on its own thread when the JVM exits; that path does not take the rdMgrMap
        // lock.
        Runtime.getRuntime ().addShutdownHook (
                new Thread (){
                               public void run () {shutdown ();}
                             });
        shutdownMsg = Utils.getMessageText (MessageKey.GWLMAGENT_SHUTDOWN);
        state = new NodeMgrState ();
    }

    /**
     * get the resource domain by ID.
     *
     * Called on orchestration threads when holding <code>rdMgrMap</code>
     * lock.
     */
    private ResourceDomainMgr getResourceDomain (long rdID)
    {
        // Keys are boxed as Long because TreeMap compares keys, so a lookup must use the same key
        // type that was inserted.
        return (ResourceDomainMgr)rdMgrMap.get (new Long (rdID));
    }


    /**
     * Updates cmsHost in memory even when dc is null. write(null, null, null) forgets everything,
     * while write(cms, null, null) keeps the server but drops the domain, so the next restore asks
     * the CMS for the whole configuration.
     */
    private void write (String myCms, ResourceDomainDescriptor myRdd, Workload [] myWorkloads)
    {
        cmsHost = myCms;
        if (dc != null)
            dc.write (myCms, myRdd, myWorkloads);
    }

    /**
     * Picks the exception for a failed deploy. A null e gives an already-deployed message that
     * names the resident domain. A NodeException passes through unchanged, a ServerException whose
     * cause is a NodeException is unwrapped, and a GwlmCatMsg is wrapped. Anything else gives a
     * generic error built from its localized message, or from toString when that message is null.
     * The result is logged and returned, and callers throw it.
     */
    private NodeException buildDeployException (ResourceDomainDescriptor rddNew,
                                                ResourceDomainDescriptor rdd, 
                                                Throwable e) throws NodeException
    {
        NodeException ne = null;
        String name = "unknown";
        // The resident domain's name is looked up only when no rdd is passed in; it stays
        // "unknown" if the map is empty or the remote getRDD call fails.
        if (rdd == null && rdMgrMap.size () > 0)
        {
            ResourceDomainMgr rdMgr = (ResourceDomainMgr) rdMgrMap.get (rdMgrMap.firstKey ());
            if (rdMgr != null)
            {
                try
                {
                    rdd = rdMgr.getRDD ();
                    name = rdd.getName ();
                }
                catch (RemoteException re)
                {
                    Log.fine ("Cannot get reference to remote object.", re);
                }
            }
        }
        if (e == null)
        {
            ne = new NodeException (MessageKey.SRD_ALREADY_DEPLOYED, 
                    new Object [] {rddNew.getName (), hostName, name});
        }
        else if (e instanceof NodeException)
        {
            ne = (NodeException)e;
        }
        else if (((e instanceof ServerException) && (e.getCause () != null) && (e.getCause () instanceof NodeException)))
        {
            ne = (NodeException)e.getCause ();
        }
        else if (e instanceof GwlmCatMsg)
        {
            ne = new NodeException ((GwlmCatMsg)e);
        }
        else
        {
            String emsg;
            if (e.getLocalizedMessage () != null)
                emsg = e.getLocalizedMessage ();
            else
                emsg = e.toString ();
            ne = new NodeException (MessageKey.SRD_DEPLOY_ERROR,
                    new Object [] {rddNew.getName (), emsg});
        }
        Log.severe (ne);
        return ne;
    }

    /**
     * Check that no resource domain is already deployed on this node.
     */
    private void validateDeployment (ResourceDomainDescriptor rddNew)
        throws NodeException
    {
        // Both branches throw the same already-deployed exception, so the net rule is that a
        // deploy is refused whenever the map holds any entry, with the same ID or not.
        Long newRDID = new Long (rddNew.getID ());
        ResourceDomainMgr rdm;
        rdm = (ResourceDomainMgr)rdMgrMap.get (newRDID);
        if (rdm != null)
        {
            throw buildDeployException (rddNew, null, null);
        }
        else if (rdMgrMap.size () > 0)
        {
            throw buildDeployException (rddNew, null, null);
        }
    }
    
    //==========================================================================
    private void acquireCmsLock () throws
                         NotBoundException,
                         MalformedURLException,
                         RemoteException,
                         com.hp.gwlm.security.SecurityException,
                         com.hp.gwlm.repository.ConfigException
    {
        // Cleared first so that if the lookup or acquireLock throws, releaseCmsLock sees sid 0 and
        // does not release a session it never got.
        dcMgr = null; sid = 0L;                
        CmsPort port = new CmsPort (Utils.getGwlmNodeProperties ());
        dcMgr = (DeployedConfigMgr)Security.lookup (cmsHost, 
                                                    "GWLMDeployedConfigMgr", 
                                                    port);
        // The server identifies the locking node by its address; the returned sid must be passed
        // to each later call until it is released.
        sid = dcMgr.acquireLock (localInet);
        assert (sid > 0);        
    }
    private void releaseCmsLock ()
    {
        // Release is attempted only when a session exists. A failure is only logged, so the lock
        // may stay held on the server.
        if (sid != 0L && dcMgr != null)
            try
            {
                dcMgr.releaseLock (sid);
            }
            catch (Exception re) 
            {
                Log.fine ("Lock may not be released.", re);
            }
        // Cleared even when the release failed, so a stale session is never reused.
        dcMgr = null; sid = 0L;
    }
    
    /**
     * cmsRdd is an in/out holder. On entry, element 0 is the local descriptor (ID 0 is sent when
     * it is null). On return it is the descriptor the CMS has deployed for this node, or null.
     * Workloads are returned only when that descriptor exists. Example: local ID 7 and the CMS
     * reports nothing, so cmsRdd[0] becomes null and the method returns null. The lock is released
     * in finally even when a query throws.
     */
    private Workload [] getCmsConfig (ResourceDomainDescriptor [] cmsRdd) throws
                                                    RemoteException,
                                                    NotBoundException,
                                                    MalformedURLException,
                                                    com.hp.gwlm.security.SecurityException,
                                                    com.hp.gwlm.repository.ConfigException
    {
        ResourceDomainDescriptor rdd = cmsRdd [0];
        Workload [] cmsWklds = null;
        try 
        {
            acquireCmsLock ();               
            cmsRdd[0] = dcMgr.getDeployedRDD (sid, 
                                              rdd != null ? rdd.getID () : 0L, 
                                              localInet);
            if (cmsRdd[0] != null)
            {
                cmsWklds = dcMgr.getWorkloads (sid, cmsRdd [0].getID ());
                assert cmsWklds != null;
            }                
        }
        finally
        {
            releaseCmsLock ();
        }
        return cmsWklds;
    }

    private void sendRestoreFailureEvent (ResourceDomainDescriptor rdd)
    {
        Log.finest ("Node Failed to Rejoin SRD on Start-up");
        // Any failure here, including resolving the local host name, is only logged, so callers
        // always carry on to their own cleanup.
        try                     
        {
            String srdName = (rdd == null) ? null : rdd.getName ();
            String hn = InetAddress.getLocalHost ().getHostName ();
            EventDispatcher dispatcher = new EventDispatcher ();
            dispatcher.send (new GwlmEvent ("EV_SRD_RESTORE_FAILURE",
                                            MessageKey.EVENT_SRD_RESTORE_FAILURE,
                                            srdName, null,
                                            MessageKey.LABEL_AGENT_EVENT_ORIGINATOR,
                                            hn, MessageKey.INFO_REJOIN_FAILED, 
                                            null));
        }
        catch (Exception e) 
        {
            Log.warning (MessageKey.EVENT_SRD_RESTORE_FAILURE, 
                         null, e);
        }        
    }
    private void logValidationException (ValidationException ve)
    {
        // Chooses the log level by content: errors go to severe, warnings alone go to warning, and
        // otherwise fine.
        if (ve.isErrors ())
            Log.severe (ve);
        else if (ve.isWarnings ())
            Log.warning (ve);
        else
            Log.fine (ve);        
    }
    private ClusterMember createNewClusterMember (ResourceDomainDescriptor rdd,
                                                  Workload [] wklds, 
                                                  NodeMgr caller, String cms) throws
                                                               RemoteException,
                                                               NodeException,
                                                               ValidationException
    {
        // addAncestors changes rdd in place, so the member is built from the descriptor after
        // ancestors are added.
        addAncestors (rdd, wklds);
        return new ClusterMember (rdd, wklds, caller, cms);
    }
    /**
     * Restore the configuration recorded locally when the agent starts.
     */
    private void restore ()
    {
        ResourceDomainDescriptor rdd = null;
        Workload [] wklds = null;
        // The whole restore runs under the map's monitor, so remote deploy calls block until it
        // finishes or waits. rdMgrMap.wait releases the monitor and lets those calls in.
        synchronized (rdMgrMap)
        {
            // A domain that is already present means another path deployed first, and restore
            // stops.
            state.idleToRestore ();
            if (rdMgrMap.size () > 0)
                return;

            dc.read();
            cmsHost = dc.getCmsHost ();
            rdd = dc.getRdd();
            wklds = dc.getWklds();

            // Nothing was recorded, so the state goes back to idle and the file is cleared.
            if (cmsHost == null)
            {
                state.restoreToIdle ();
                write (null, null, null);
                return;
            }

            // The dispatcher is built for its constructor's effect with the recorded server; the
            // instance is not kept.
            new EventDispatcher (cmsHost);

            ResourceDomainDescriptor[] cmsRdd = new ResourceDomainDescriptor[1];
            Workload [] cmsWklds = null;
        
            cmsRdd [0] = rdd;
            // Wait between attempts in milliseconds: the domain's own interval, or 15000 ms (15 s)
            // when no descriptor was recorded.
            long interval = (rdd != null) ? rdd.getInterval() : 15000L;
            // Contact the CMS at least twice.
            
            int numRetries = 2*ClusterMember.getMultipler();
        
            // Runs numRetries + 1 attempts; for example, a multiplier of 3 gives 7 attempts. A
            // successful read breaks out at once.
            for (int i = 0; i <= numRetries; i++)
            {
                try
                {
                    // On success the CMS copy replaces the local one; a null descriptor from the
                    // CMS means nothing is deployed and is handled after the loop.
                    cmsWklds = getCmsConfig (cmsRdd);
                    rdd = cmsRdd [0];
                    wklds = cmsWklds;
                    break;
                }
                catch (Exception e)
                {
                    Log.fine ("Problem while attempting to read the RDD", e);
                    
                    // These exceptions are treated as the server not being ready. restore waits
                    // one interval, releasing the monitor meanwhile, and stops if a remote deploy
                    // added a domain during the wait.
                    if (e instanceof NotBoundException ||
                        e instanceof InterruptedException ||
                        e instanceof NoSuchObjectException || 
                        e instanceof ConfigException )                    
                    {
                        try
                        {
                            rdMgrMap.wait (interval);
                        }
                        catch (InterruptedException ie) {}

                        if ((null != rdd && null != rdMgrMap.get(new Long(rdd.getID ()))) ||
                            rdMgrMap.size() > 0)
                            return;
                    }            
                    else if (rdd == null || wklds == null || cmsHost == null)
                    {
                        // Reached only for other errors while the local copy is incomplete. With a
                        // complete local copy the loop goes straight to the next attempt without
                        // waiting.
                        state.restoreToIdle ();
                        write (cmsHost, null, null);
                        return;
                    }
                }
            }

            // Retries can run out while the local copy is still complete; the agent then goes on
            // to deploy from the file's data. Otherwise it returns to idle, keeping only the
            // server host.
            if (rdd == null || wklds == null || cmsHost == null)
            {
                state.restoreToIdle ();
                write (cmsHost, null, null);
                return;
            }            

            {
                // The cache manager is created with sizes 20 and 5 and the domain interval,
                // started and shut down at once, before the deploy or rejoin.
                long cSize = new Long("20").longValue();
                long sSize = new Long("5").longValue();
                DataCacheMgr dcache = new DataCacheMgr(cmsHost,cSize,sSize,rdd.getInterval());
                dcache.startup();
                dcache.shutdown();       
            }        

            // Got the config from CMS!!!  Deploy it!!!                                    
            if (doDeployOrRejoin (rdd, wklds))
                return;
            // Reached when deploy or rejoin failed; no domain may be registered at this point.
            assert rdMgrMap.size() == 0;
        }

        // Before giving up completely, keep retrying without holding the lock.
        write (cmsHost, null, null);
        // Called after leaving the synchronized block, so remote deploys can proceed while it
        // polls. It runs on the main thread, so main returns only when this loop ends.
        fallbackToUnlockedWait (rdd, wklds);
    }
        
    /**
     * An interrupt ends the sleep early and is swallowed, so the pause lasts at most millis.
     */
    private void sleepAtMost (long millis)
    {
        try
        {
            Thread.sleep (millis);
        }
        catch (InterruptedException ie) {}
    }

    /**
     * Polls until one outcome ends it. The CMS may report nothing, the read may fail while the
     * local data is incomplete, or a peer may run a different domain. A domain may also appear
     * locally, or this node may deploy. Only the node whose address equals the first host in the
     * domain's list deploys. It first takes the CMS lock and checks that the server still holds
     * the same ID and timestamp.
     */
    private void fallbackToUnlockedWait (ResourceDomainDescriptor rdd,
                                            Workload [] wklds)                                 
    {
        while (true)
        {
            Workload []     cmsWklds = null;
            ResourceDomainDescriptor[] cmsRdd = new ResourceDomainDescriptor[1];
            cmsRdd [0] = rdd;

            try
            {
                cmsWklds = getCmsConfig (cmsRdd);
                // The server has nothing deployed for this node, so the recorded domain is dropped
                // and both state moves are made under the lock before stopping.
                if (cmsRdd [0] == null)
                {
                    write (cmsHost, null, null);
                    synchronized (rdMgrMap)
                    {
                        state.fallbackToIdle ();                    
                        state.restoreToIdle ();
                    }
                    return;
                }
                assert cmsWklds != null;
                rdd = cmsRdd [0];
                wklds = cmsWklds;
                // The fresh server copy is saved on every pass, so a restart in the middle of the
                // loop uses it.
                write (cmsHost, rdd, wklds);
            }
            catch (Exception e)
            {
                Log.fine ("Problem while attempting to read the RDD", e);
                
                // A read failure with a complete previous copy is tolerated, and the pass
                // continues with that copy.
                if (rdd == null || wklds == null || cmsHost == null)
                {
                    sendRestoreFailureEvent (rdd);
                    write (cmsHost, null, null);
                    synchronized (rdMgrMap)
                    {
                        state.fallbackToIdle ();
                        state.restoreToIdle ();
                    }
                    return;
                }
            }
            synchronized (rdMgrMap)
            {
                // failed to rejoin CM, delayedRestore
                state.idleToRestore ();
                // Both moves happen under the map lock so that readers of state never see the step
                // between them.
                state.restoreToFallback ();
            }
            
            try
            {
                // A failed version check, or any other error, waits one interval and starts the
                // next pass.
                NodeMgrs nms = new NodeMgrs (rdd.getAllHosts ());
                nms.checkAgentVersions (rdd.getName ());
            }
            catch (GwlmException ge)
            {
                Log.severe (ge);
                sleepAtMost (rdd.getInterval ());
                continue;
            }
            catch (Exception ve)
            {
                Log.fine (new GwlmException (null, null, ve));
                sleepAtMost (rdd.getInterval ());
                continue;
            }
            
            try
            {
                String[] hosts = NodeMgrs.filterHosts (rdd.getAllHosts (), localInet);
                NodeMgr[] mgrs = new NodeMgrs(hosts).getNodeMgrs();

                for (int i = 0; i < mgrs.length; i++)
                {
                    ClusterMemberOps clOps = mgrs [i].getClusterMember (rdd);
                    // A peer already runs a member of a different domain, so this node reports a
                    // restore failure and stops trying.
                    if (clOps != null && 
                        clOps.getRDD ().getID () != rdd.getID ())
                    {
                        sendRestoreFailureEvent (rdd);
                        synchronized (rdMgrMap)
                        {
                            state.fallbackToIdle ();
                        }
                        return;
                    }
                }

                synchronized (rdMgrMap)
                {
                    // Another path deployed here while the lock was not held, so there is nothing
                    // left to do.
                    if (null != rdMgrMap.get(new Long(rdd.getID ())) || rdMgrMap.size() > 0)
                        return;
                }

                // Only the first listed host deploys, so the peers never all deploy at once. The
                // other nodes sleep an interval and check again.
                InetAddress first = InetAddress.getByName (rdd.getAllHosts ()[0]);
                
                if (!localInet.equals (first))
                {
                    sleepAtMost (rdd.getInterval ());
                    continue;
                }

                // A ConfigLockException restarts the pass at once, with no sleep, after finally
                // releases. Other lock failures leave dcMgr null, which skips the server check
                // below, and the deploy goes ahead using the copy read at the start of the pass.
                try
                {
                    acquireCmsLock ();                              
                }
                catch (Exception e)
                {
                    Log.finest ("Problem acquiring the CMS Lock", e);
                    if (e instanceof com.hp.gwlm.repository.ConfigLockException)
                        continue;
                }

                try
                {
                    if (dcMgr != null)
                        cmsRdd [0] = dcMgr.getDeployedRDD (sid, rdd != null ? rdd.getID () : 0L, localInet);
                    // Deploys only if the server still reports the same ID and timestamp;
                    // otherwise the next pass reloads the server's configuration without sleeping.
                    if (cmsRdd [0] == null || (cmsRdd [0].getID () != rdd.getID () ||
                        cmsRdd[0].getTimeStamp () != rdd.getTimeStamp ()))
                    {
                        continue;
                    }
                }
                catch (Exception e)
                {
                    Log.finest ("Not able to find an RDD, CMS might be down", e);
                }
                
                // The constructor performs the compatibility check; a ValidationException is
                // caught below and logged by severity.
                new com.hp.gwlm.repository.ValidateDeployCompatibility (rdd, wklds);

                DeployResult result = doDeploy (rdd, wklds, cmsHost);

                Log.finest ("Restart via fallback to CMS succeed");
                        
                // Update CMS DB 
                try
                {
                    if (dcMgr != null)
                    {
                        // Stores the descriptor produced by the deploy; a failure is only logged
                        // and the deploy still counts.
                        dcMgr.updateDB (sid, result.getRDD ());
                        Log.finest ("CMS repository updated");
                    }
                }
                catch (Exception e)
                {
                    Log.finest ("CMS repository has not been updated", e);
                }                                                                       
                return;
            }
            catch (Exception e)
            {
                // Remote failures are expected while peers or the server are down and are not
                // logged; the lock is still released and the loop sleeps.
                if (! (e instanceof RemoteException))
                {
                    if (e instanceof ValidationException)
                        logValidationException ((ValidationException)e);
                    else
                        Log.fine (null, e);
                }
            }
            finally
            {
                releaseCmsLock ();
            }                        
            sleepAtMost (rdd.getInterval ());
        }
    }

    /**
     * Must be called while holding the rdMgrMap monitor, which restore does, because it calls
     * rdMgrMap.wait. It returns true when this node deployed, rejoined, needs a fresh
     * configuration, or found a domain added by another path. It returns false after a failed
     * version check or when its attempts end, and then clears the recorded domain.
     */
    private boolean doDeployOrRejoin (ResourceDomainDescriptor rdd, Workload [] wklds)
    {
        String[] hosts = NodeMgrs.filterHosts (rdd.getAllHosts (), localInet);
        NodeMgrs nms;

        try
        {
            nms = new NodeMgrs (rdd.getAllHosts (), true);
            nms.checkAgentVersions (rdd.getName ());
        }
        catch (GwlmException ge)
        {
            Log.severe (ge);
            return false;
        }
        catch (Exception ve)
        {
            Log.fine (new GwlmException (null, null, ve));
            return false;
        }

        // Contact the other nodes at least twice.
        int numRetries = 2*ClusterMember.getMultipler();
        
        for (int i = 0; i <= numRetries; i++)
        {
            try
            {
                // No other hosts in the domain, so deploy locally.
                if (hosts.length <= 0)
                {
                    // doDeploy locks rdMgrMap again; Java monitors are reentrant, so this does not
                    // block on the lock the caller already holds.
                    new com.hp.gwlm.repository.ValidateDeployCompatibility (rdd, wklds);
            
                    // Deploy the configuration.
                    DeployResult result = doDeploy (rdd, wklds, cmsHost);

                    Log.finest ("Restart via deploy succeed");
                    
                    // Update CMS DB 
                    try
                    {
                        // The lock is taken only to update the server record. If acquiring it
                        // throws, updateDB is skipped, the failure is logged, and the deploy still
                        // counts.
                        acquireCmsLock ();
                        dcMgr.updateDB (sid, result.getRDD ());
                        Log.finest ("CMS repository updated");
                    }
                    catch (Exception e)
                    {
                        Log.finest ("Problem updating the CMS repository", e);
                    }
                    finally
                    {
                        releaseCmsLock ();
                    }                
                    return true;
                }
                else if (rejoin (nms, rdd, wklds, hosts))
                {
                    // rejoin also returns true when a fresh configuration is needed, and then
                    // nothing was registered, so the state is set only when a member was added.
                    if (rdMgrMap.size () > 0)
                    {   
                        // a successful rejoin to some ClusterMgr
                        state.set (4);
                        Log.finest ("Restart via rejoin succeed");
                    }
                    return true;
                } 
            }
            catch (ValidationException ve)
            {  // got a complete new configuration from Configuration file 
                // but failed to deploy to nodes.
                logValidationException (ve);
                // no need to retry
                break;
            }
            catch (IllegalStateException e)
            {
                // retry is pointless here since all down.
                Log.finest ("Aborting rejoin, all down", e);
                // Thrown by rejoin when every peer reported no cluster member, so further attempts
                // would find the same.
                break;
            }
            catch (Exception e)
            {
                // by default keep on retrying
                Log.fine ("Unable to rejoin do to:", e);
            }
            
            // failed to rejoin or to deploy, wait the interval before retry.
            try
            {
                // Releases the caller's monitor during the wait, so a remote deploy can register
                // and wake this thread through notifyAll.
                rdMgrMap.wait (rdd.getInterval ());
            }
            catch (InterruptedException ie) {}
            
            // Another path registered a domain during the wait, and this method reports success
            // without deploying.
            if (null != rdMgrMap.get(new Long(rdd.getID ())) || rdMgrMap.size() > 0)
            {
                // someone else does the job.
                return true;
            }
        }

        assert cmsHost != null;
        // Keeps the server host but drops the domain, so a later restore asks the server for
        // everything.
        write (cmsHost, null, null);    
        return false;
    }

    /**
     * Builds a local member, then asks each peer's cluster member to take it back. The first
     * success registers the member and returns true. If nothing succeeds the member is destroyed.
     * An InvalidClusterMemberException clears the file and returns true. If every peer returned
     * null it throws IllegalStateException, and otherwise it returns false so the caller retries.
     * Example: three peers, two null and one RemoteException, gives a count of 2, not 3, so false
     * is returned.
     */
    private boolean rejoin (NodeMgrs nms, ResourceDomainDescriptor rdd, 
                            Workload [] wklds, String [] hosts) 
        throws Exception, IllegalStateException
    {
        NodeMgr [] mgrs = nms.getNodeMgrs();
                
        // construct a new cluster member to hand to the existing cluster
        ClusterMember self = createNewClusterMember (rdd, wklds, null, cmsHost);

        // Try to rejoin the existing cluster...
        InvalidClusterMemberException caught = null;
        int countMissingCMs = 0;
        for (int i = 0; i < mgrs.length; i++)
        {
            try
            {
                ClusterMemberOps toJoin = mgrs [i].getClusterMember (rdd);
                if (toJoin != null)
                {
                    toJoin.rejoin (self, localInet);
                    rdMgrMap.put (new Long (rdd.getID ()), self);
                    return true;
                }
                // Counts only peers that answered null; a NoSuchElementException or another
                // failure does not add to the count.
                countMissingCMs ++;
            }
            catch (NoSuchElementException ne) {}
            catch (InvalidClusterMemberException ce)
            {
                caught = ce;
                break;
            }
            catch (Exception e)
            {
                Log.finest ("Restart via rejoin failed", e);
                // continue....
            }
        }

        // Could not join any...            
        self.doDestruct();
        // Makes sure no entry for this ID remains after the local member is destroyed.
        rdMgrMap.remove (new Long (rdd.getID ()));
        assert rdMgrMap.size() == 0;
        if (caught != null)
        {
            // A fallback manager came online, we need a fresh config.
            write (cmsHost, null, null);  // RDD is invalid.  Get a new one.
            return true;
        }
        else if (countMissingCMs == mgrs.length)
        {
            // retry is pointless here since all down.
            throw new IllegalStateException ("Abort rejoin");
        }
        return false;
    }


          
    // NodeMgr interface...      
    /**
     * Add an <code>RemoteObserver</code> that observes the resource domain.
     */
    public void addObserver (RemoteObserver rmo, ResourceDomainDescriptor rd)
        throws NodeException, RemoteException
    {
        synchronized (rdMgrMap)
        {
            // An observer added during an undeploy is dropped silently; the caller gets no error.
            if (undeployInProgress)
                return;
            try
            {
                ResourceDomainMgr rdm;
                if ((rdm = getResourceDomain (rd.getID ())) == null)
                {
                    NodeException ne = new NodeException (MessageKey.NODE_NO_RD,
                                                          new Object [] {rd.getName ()});
                    Log.warning (ne);
                    throw ne;
                }
        
                Log.finest ("Adding remote observer to RD: " + rd);
                rdm.addObserver (rmo);
            }
            catch (RuntimeException e)
            {
                // Only RuntimeExceptions are caught here; they are logged and not passed back to
                // the remote caller.
                Log.severe (MessageKey.NODE_ADD_OBSERV_ERR, 
                            new Object [] {rd.getName ()}, e);
            }
        }
    }

    /**
     * Delete an <code>RemoteObserver</code> from observing the resource domain.
     */
    public void deleteObserver (RemoteObserver rmo, ResourceDomainDescriptor rd)
        throws RemoteException, NodeException
    {
        synchronized (rdMgrMap)
        {
            if (undeployInProgress)
                return;
            try
            {
                ResourceDomainMgr rdm;
                if ((rdm = getResourceDomain (rd.getID ())) == null)
                {
                    // An unknown domain ID is only logged, so removing an observer from a domain
                    // that is gone succeeds quietly.
                    Log.finest ("Stale reference in deleteObserver for RD: " + rd);
                }
                else
                {
                    Log.finest ("Removing remote observer from RD: " + rd);
                    rdm.deleteObserver (rmo);
                }
            }
            catch (RuntimeException e)
            {
                Log.severe (MessageKey.NODE_REMOVE_OBSERV_ERR, 
                            new Object [] {rd.getName ()}, e);
            }
        }
    }
    
    public DeployResult deploy (ResourceDomainDescriptor rddNew, Workload [] wklds)  throws
            NodeException, ValidationException
    {
        String cms = cmsHost;
        // Client host can never be null.  If it is then something is wrong.
        try 
        { 
            // The remote caller's host becomes the server host for this deploy; outside an RMI
            // call this fails and the deploy is refused.
            cms = getClientHost (); 
        } 
        catch (Exception e) 
        { 
            throw new NodeException (MessageKey.NODE_INVALID_CMS_HOST,
                                     new Object [] {rddNew.getName ()});
        }
        
        new EventDispatcher (cms);
        
        return doDeploy (rddNew, wklds, cms);
    }
    
    /**
     * Construct or restore a resource domain manager.
     */   
    public DeployResult doDeploy (ResourceDomainDescriptor rddNew, 
                                  Workload [] wklds, String cms) 
        throws NodeException, ValidationException
    {
        validateLicense ();
 
        Long newRDID = new Long (rddNew.getID ());

        ClusterMember cluster = null;
        ResourceDomainMgr rdm = null;
        Exception caught = null;
        synchronized(rdMgrMap)
        {
            validateDeployment (rddNew);
     
            try
            {
                // success!  A <code>ResourceDomainMgr</code>
                // has been created.
                cluster = createNewClusterMember (rddNew, wklds, this, cms);
                cluster.assemble ();
                rdm = cluster;             
                write (cms, rddNew, wklds);
            }
            catch (Exception e)
            {
                // Release the ownership of workload management
                try 
                {Platform.os().releaseWorkloadManagementLock (); }
                catch (PlatformException f)
                {
                    Log.fine ("Error releasing the workload management lock.", f);
                }
                
                // We may have part or all of the config.  cluster member should
                // clean up.                               
                caught = e;
            }          
            
            if (caught == null)
            {
                state.set (4);        
                rdMgrMap.put (newRDID, rdm);
                // Wakes the waits in restore and doDeployOrRejoin so they see the new entry and
                // stop.
                rdMgrMap.notifyAll ();
            }
        }
        
        if (caught != null)
        {
            if (cluster != null)
            {
                try
                {
                    // Cleanup runs after the map lock is released; its failures are only logged.
                    cluster.destruct ();
                }
                catch (Exception de)
                { 
                    Log.fine ("Error during the shut down of the RDD", de); 
                }
            }
            if (caught instanceof ValidationException)
                throw (ValidationException)caught;
            else
                throw buildDeployException (rddNew, null, caught);
        }     
        
        // Get the newly deployed configurtaion        
        ResourceDomainDescriptor deployedRDD = null;
        List deployWarnings = null;
        try
        {
            deployedRDD = cluster.getRDD ();   
            deployWarnings = cluster.getWarnings (deployedRDD, wklds, cms);            
        }
        catch (RemoteException e)
        {
            // If fetching the deployed descriptor fails, the error is only logged. The result then
            // carries a null descriptor, and the file keeps rddNew.
            buildDeployException (rddNew, deployedRDD, e);
        }
        if (deployedRDD != null)
            write (cms, deployedRDD, wklds);
            
        return new DeployResult (deployedRDD, deployWarnings);
    }

    /**
     * Destroy a resouce domain manager.
     */
    public void unDeploy (ResourceDomainDescriptor rddOld, boolean isRedeploy)
        throws NodeException
    {
        // Looks up the domain and sets undeployInProgress under the lock. The slow teardown runs
        // outside the lock, and the flag is cleared in finally even when teardown throws.
        ResourceDomainMgr rdm;
        synchronized (rdMgrMap)
        {
            Long oldRDID = new Long (rddOld.getID ());
            rdm = (ResourceDomainMgr) rdMgrMap.get (oldRDID);
            if (rdm == null)
            {
                NodeException ne = new NodeException (MessageKey.SRD_NOT_DEPLOYED,
                                                 new Object [] {rddOld.getName (), 
                                                               hostName});
                Log.severe (ne);
                throw ne;
            }
            undeployInProgress = true;
        }

        try
        {
            // Failures in the first teardown stage are ignored so that destruct still runs.
            rdm.predestruct(isRedeploy);
        }
        catch (Exception ignored) { }

        try
        {
            // The file is cleared before destruct, so a crash during teardown does not restore the
            // domain at startup.
            write (null, null, null);
            rdm.destruct ();
            // Manual process moves are kept across a redeploy and cleared only on a full undeploy.
            if (!isRedeploy)                    
                ApplMgr.clearManualMoves ();
        }
        catch (Exception e)
        {
            NodeException ne = new NodeException (MessageKey.UNABLE_TO_SHUTDOWN_SRD_CORRECTLY,
                                                  new Object [] {rddOld.getName (),
                                                                e.toString (),
                                                                hostName}, e);
            Log.severe (ne);
            throw ne;
        }
        finally
        {
            synchronized (rdMgrMap)
            {
                undeployInProgress = false;
            }
        }
    }

    /**
     * Discover the processes running on the machine.
     */
    public MultiwayTree discover (Collection managedContainers) throws NodeException
    {
        try
        {
            // Any discovery failure is wrapped in a NodeException naming this host.
            return new DiscoveryTree (managedContainers).getTree ();
        }
        catch (Exception e)
        {
            NodeException ne = new NodeException (MessageKey.DISCOVERY_FAILURE, 
                                                  new Object [] {hostName}, e);
            Log.severe (ne);
            throw ne;
        }
    }

    /**
     * Discover the processes running on the machine.
     */
    public MultiwayTree discover()  throws NodeException, RemoteException
    {
        // Gathers the container descriptors of every deployed domain, then runs discovery under
        // the lock so the managed set cannot change meanwhile. Each getRDD is a remote call made
        // while holding the lock.
        Collection managedContainers = new Vector();
        MultiwayTree tree;
        
        synchronized(rdMgrMap)
        {
            // Find the names of container descriptors that are in managed RDs.
            Collection rdMgrCollection = rdMgrMap.values();
            Iterator i = rdMgrCollection.iterator();
            while (i.hasNext())
            {
                ResourceDomainMgr rdm = (ResourceDomainMgr) i.next();
                ResourceDomainDescriptor rdd = rdm.getRDD();
                Object[] cds = rdd.getContainerDescriptors();
                for (int j=0; j<cds.length; j++)
                {
                    managedContainers.add(cds[j]);
                }
            }
            
            tree = discover(managedContainers);
        }
    
        return tree;
    }

    public void addAncestors (ResourceDomainDescriptor rdd,
                              Workload [] wklds) throws RemoteException,
                                                        NodeException

    {
        // Existing ancestors are detached first, so repeated calls do not stack them.
        rdd.detachAncestors ();
        boolean isTicapUsedByPolicy = Workload.isTicapUsedByPolicy (wklds);
        boolean rddNeedsAncestors = rdd.needsAncestors (isTicapUsedByPolicy);
        Log.finest ("ticap used: " + isTicapUsedByPolicy + "needs ancestors: " + rddNeedsAncestors);

        if (rddNeedsAncestors)
        {
            MultiwayTree tree;

            // Discovers with an empty managed set, so no container is treated as managed here. The
            // tree's user objects are then copied into a typed ContainerDescriptor array.
            tree = discover(new Vector ());       
            com.hp.gwlm.common.ContainerDescriptor [] cds = new com.hp.gwlm.common.ContainerDescriptor [0];
            cds = (com.hp.gwlm.common.ContainerDescriptor [])MultiwayTree.getUserObjectsArray (tree, cds);
            rdd.findAndAddAncestors (cds);
        }
    }

    /**
     * Called by peers to build a member here. The member is registered and the file and state are
     * updated before it is returned. assemble chooses whether this node is passed as the member's
     * caller. Only a RemoteException releases the platform workload-management lock before it is
     * rethrown.
     */
    public ClusterMemberOps newClusterMember (ResourceDomainDescriptor rdd, Workload [] wklds,
                                             boolean assemble, String cms) 
        throws RemoteException, NodeException, ValidationException
    {   
        new EventDispatcher (cms);

        validateLicense ();
        
        ClusterMember cluster = null;
        
        synchronized (rdMgrMap)
        {
            try
            {
                // Build Cluster Member if there are no resident
                   // ClusterMgr or the RDD in not yet deployed.
                if (rdMgrMap.size () > 0 || 
                    null != rdMgrMap.get(new Long(rdd.getID ())))
                {
                      throw buildDeployException (rdd, null, null);
                }
                  
                cluster = createNewClusterMember (rdd, wklds, assemble ? this : null, cms);
                rdMgrMap.put (new Long (rdd.getID ()), cluster);
                write (cms, rdd, wklds);
                state.set (4);
                rdMgrMap.notifyAll ();
            }
            catch (RemoteException e)
            {
                // Release the ownership of workload management
                try 
                {Platform.os().releaseWorkloadManagementLock (); }
                catch (PlatformException f)
                {
                    Log.fine ("Error releasing the workload management lock.", f);
                }
                throw e;
            }
        }
        return cluster;
    }

    public void clearClusterMember (ResourceDomainDescriptor rdd) throws RemoteException, NodeException
    {
        synchronized (rdMgrMap)
        {
            // Removes the entry, clears the file and sets the state, all under the lock, so
            // readers see the three changes together.
            rdMgrMap.remove (new Long (rdd.getID ()));
            write (null, null, null);
            state.set (1);
        }
    }
    
    /**
     * Get the cluster member deployed on this node if there is any, null
      * otherwise.
     */
    public ClusterMemberOps getClusterMember (ResourceDomainDescriptor rdd)
        throws RemoteException, NodeException {
        try
        {
           // The rdd argument is not used; the first entry, if any, is returned, and any exception
           // gives null.
           if (rdMgrMap.size() == 0) return null;
           return (ClusterMemberOps) rdMgrMap.get (rdMgrMap.firstKey ());
        }
        catch (Exception e)
        {
            Log.fine ("Resource Domain Descriptor lookup failed", e);
            return null;
        }
    }        
    
    /**
     * Shutdown the node mgr; run from the shutdown hook.
     */
    private void shutdown ()
    {
        try
        {
            Log.info (MessageKey.GWLMAGENT_SHUTDOWN);
            // Unbinds the registry name and releases the platform lock. ResParMap.write(null,
            // null, null) is the step that deletes the workload allocation file. Any Throwable is
            // logged so the hook always ends.
            Security.unbind ("GWLMNodeManager", new NodePort());

            Platform.os().releaseWorkloadManagementLock();

            // Delete Workload allocation file
            ResParMap rpMap = new ResParMap ();

            rpMap.write (null, null, null);
            
        }
        catch(Throwable e)
        {
            Log.severe (MessageKey.NODE_UNBIND_ERR, null, e);
        }
    }

    /**
     * Synchronized on this object, not on rdMgrMap; it only forwards the properties to the event
     * store.
     */
    public synchronized void pushEventConfig (Properties props)
    {
        EventStore.setProperties (props);
    }

    public void flushLocalDataCache ( )
        throws RemoteException, NodeException
    {   
        String cms;
        try
        {
            // The remote caller's host is passed to each manager; outside an RMI call this becomes
            // a RemoteException.
            cms = RemoteServer.getClientHost();
        }
        catch (ServerNotActiveException e)
        {
            throw new RemoteException("Error locating CMS host.");
        }
        
        synchronized (rdMgrMap)
        {
            Iterator iter = rdMgrMap.values().iterator();
            while (iter.hasNext())
            {
                ResourceDomainMgr rdMgr = (ResourceDomainMgr) iter.next();
                rdMgr.flushLocalDataCache(cms);
            }
        }
    }
    
    public void moveProcessesToWorkload (ArrayList pids, String wrkldName,
    									 boolean recurse)
        throws RemoteException, NodeException
    {
        // Placement needs exactly one deployed domain and no undeploy in progress; each refusal is
        // logged and thrown as a NodeException.
        synchronized (rdMgrMap)
        {
            if (undeployInProgress)
            {
                NodeException ne = new NodeException (MessageKey.PLACE_SRD_REDEPLOY_IN_PROGRESS,
                                                      new Object[] {pids, wrkldName, hostName});
                Log.severe (ne);
                throw ne;
            }

            if (rdMgrMap.size () < 1)
            {
                NodeException ne = new NodeException (MessageKey.PLACE_NO_SRD_DEPLOYED,
                                                      new Object[] {pids, wrkldName, hostName});
                Log.severe (ne);
                throw ne;
            }

            if (rdMgrMap.size () > 1)
            {
                NodeException ne = new NodeException (MessageKey.PLACE_TOO_MANY,
                                                      new Object []{wrkldName, hostName});
                Log.severe (ne);
                throw ne;
            }

            Long rdID = (Long) rdMgrMap.firstKey ();
            ResourceDomainMgr rdm = (ResourceDomainMgr) rdMgrMap.get (rdID);
            if (rdm != null)
                rdm.moveProcessesToWorkload (pids, wrkldName, recurse);
            else
            {
                NodeException ne = new NodeException (MessageKey.PLACE_RD_LOST,
                                                      new Object []{rdID, hostName});
                Log.severe (ne);
                throw ne;
            }
        }
    }

    public synchronized void pushLocalCache (Properties props)
     throws RemoteException, NodeException
     {
        // Takes this object's monitor and then rdMgrMap's, in that order.
        synchronized (rdMgrMap)
        {
            Iterator iter = rdMgrMap.values().iterator();
            while (iter.hasNext())
            {
                ResourceDomainMgr rdMgr = (ResourceDomainMgr) iter.next();
                rdMgr.setCacheProperties (props);
            }
        }
    }
    
  /**
     * Check if the Node is valid for the current platform. 
     */
    public LicenseResult checkLicense () throws NodeException
    {
        try
        {
            // A platform failure during the check becomes a NodeException naming this host.
            return NodeLicense.getInstance ().check ();
        }
        catch (PlatformException e)
        {
            NodeException ne = new NodeException (
                    MessageKey.LICENSE_FAILURE, new Object []{hostName}, e);
            Log.severe (ne);
            throw ne;
        }
    }
    
    public Version getVersion ()
    {
        // A new Version object is built on every call.
        return new Version ();
    }

    public void setLoggingLevel (String level)
    {
        Log.setLevel (level);
    }

    public NodeInfo getNodeInfo ()
    {
        ResourceDomainDescriptor rdd = null;

        // Uses the first domain whose descriptor can be fetched; remote failures are logged and
        // the next entry is tried.
        synchronized (rdMgrMap)
        {
            // the rdMgrMap can have at most one entry.
            Collection rdMgrCollection = rdMgrMap.values();
            Iterator i = rdMgrCollection.iterator();
            while (i.hasNext())
            {
                ResourceDomainMgr rdm = (ResourceDomainMgr) i.next();
                try
                {
                    rdd = rdm.getRDD ();
                    break;
                }
                catch (RemoteException e)
                {
                    Log.warning (MessageKey.NODE_RDD_LOOKUP_ERR, null, e);
                    continue;
                }
            }
        }
        String cmsHostName = cmsHost;
        if (cmsHost != null)
        {
            try
            {
                // Falls back to the raw name when canonical resolution fails.
                cmsHostName = Utils.getCanonicalHostName (cmsHost);
            }
            catch (UnknownHostException e)
            {
                cmsHostName = cmsHost;
            }
        }
        return new NodeInfo (hostName, cmsHostName, getVersion (), rdd);
    }

    public NodeMgrState getNodeMgrState ()
    {
        // Stamps the current time on the shared state object and returns that same object.
        state.setCurrentTime (System.currentTimeMillis());
        return state;
    }
    
    private void validateLicense () throws NodeException
    {
        LicenseResult lr = checkLicense ();
        // An invalid license stops the deploy before any lock is taken or any member is built.
        if (! lr.isValid ())
        {
            NodeException ne = new NodeException (
                    MessageKey.LICENSE_INVALID, new Object []{hostName,
                                      lr.getMsg ()});
            Log.severe (ne);
            throw ne; 
        }
    }
 
    // main .............. ................................................................

    /**
     * Run the node mgr.
     */
    public static void main (String [] args)
    {
        // The logger is chosen before anything else logs.
        Log.setLogger (Log.LOG_NODE);

        try
        {
      InetAddress lhost = InetAddress.getLocalHost ();
            Node node = new Node (lhost.getHostName (), lhost);
            // After binding, remote calls can arrive while restore is still running; the rdMgrMap
            // monitor orders them.
            Security.bind ("GWLMNodeManager", 
                           node,
                           new NodePort ());
            // restore runs on the main thread and can stay in its fallback loop for a long time.
            node.restore ();
        }
        catch (Throwable e)
        {
            Log.severe (MessageKey.AGT_RUN_ERR, null, e);
            // Any startup failure, including a failed bind, ends the process with status 1.
            System.exit(1);
        }    
    }
}
