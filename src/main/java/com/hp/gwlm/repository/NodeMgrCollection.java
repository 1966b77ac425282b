/*
 * Sends monitoring requests to a remote MonitoringMgr, which it finds through Security with a
 * CmsPort. It also sends deploy, undeploy, redeploy, event-config and local-cache requests to
 * NodeMgr stubs that it takes from a NodeMgrCache for each host. When a monitoring call throws
 * RemoteException, the lookup is repeated once: the start calls then reissue the request, while
 * stop and restart only refresh the stub. Node operations try the descriptor's hosts in order and,
 * for deploy and undeploy, stop at the first node that succeeds. They record the resulting
 * descriptor state through ConfigMediator under the given sid, and the synchronized entry points
 * serialize them on this instance.
 */
package com.hp.gwlm.repository;

import com.hp.gwlm.cms.CmsPort;
import com.hp.gwlm.cms.DataCollection;
import com.hp.gwlm.cms.MonitoringMgr;
import com.hp.gwlm.cms.NodeMgrCache;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.DeployResult;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.ValidationException;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.node.NodeException;
import com.hp.gwlm.node.NodeMgr;
import com.hp.gwlm.security.Security;
import com.hp.gwlm.util.Log;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.Properties;
import java.util.logging.Level;

/*
* This class takes care of communications with the NodeManagers.
 */

public class NodeMgrCollection {
  /**
   * Holds one NodeMgr stub per host; after a RemoteException from a node, the entry is removed
   * under that host's resolved IP address.
   */
  private NodeMgrCache nodes = new NodeMgrCache();
  private MonitoringMgr monitoringMgr;

  /**
   * Any failure of the lookup, not only a RemoteException, is reported as a ConfigException with
   * REPOSITORY_MONITOR_MGR_ERROR.
   */
  public NodeMgrCollection() throws ConfigException, RemoteException {
    try {
      monitoringMgr = (MonitoringMgr) Security.lookup("GWLMMonitoringMgr",
        new CmsPort());
    } catch (Exception e) {
      throw new ConfigException(MessageKey.REPOSITORY_MONITOR_MGR_ERROR);
    }
  }

  /**
   * Replaces the shared monitoringMgr stub; on failure it logs at FINEST, returns false and leaves
   * the previous stub in place.
   */
  private synchronized boolean retryLookup() {
    try {
      monitoringMgr = (MonitoringMgr) Security.lookup("GWLMMonitoringMgr",
        new CmsPort());
      return true;
    } catch (Exception e) {
      Log.log(Level.FINEST, e);
      return false;
    }
  }

  public void startMonitoring(DataCollection dc)
    throws ConfigException, RemoteException {
    try {
      monitoringMgr.startMonitoring(dc);
    } catch (RemoteException re) {
      Log.log(Level.FINEST, re);
      // There is only one retry: if the second call also throws RemoteException, that exception
      // reaches the caller.
      if (!retryLookup())
        throw new ConfigException(MessageKey.REPOSITORY_MONITOR_MGR_ERROR);
      monitoringMgr.startMonitoring(dc);
    }
  }

  public void startMonitoring(ResourceDomainDescriptor rdd, DataCollection dc)
    throws UnknownHostException, Exception {
    try {
      monitoringMgr.startMonitoring(rdd, dc);
    } catch (RemoteException re) {
      Log.log(Level.FINEST, re);
      if (!retryLookup())
        throw new ConfigException(MessageKey.REPOSITORY_MONITOR_MGR_ERROR);
      monitoringMgr.startMonitoring(rdd, dc);
    }
  }

  /**
   * A RemoteException is logged and the stub is refreshed, but the stop request is not sent again.
   */
  public void stopMonitoring(DataCollection dc) {
    try {
      monitoringMgr.stopMonitoring(dc);
    } catch (RemoteException re) {
      Log.log(Level.FINEST, re);
      retryLookup();
    }
  }

  public void restart(ResourceDomainDescriptor rdd) {
    try {
      monitoringMgr.restart(rdd);
    } catch (RemoteException re) {
      Log.log(Level.FINEST, re);
      retryLookup();
    }
  }
  
  /**
   * Undeploys first with isRedeploy set, so any undeploy failure propagates before deployment is
   * attempted. If the deploy then fails and the descriptor is left undeployed, that state is
   * stored and synced in the same sid before the exception is rethrown.
   */
  synchronized DeployResult redeploy(ResourceDomainDescriptor rdd, 
    Workload[] wklds, long sid)
                         throws IllegalArgumentException, UnknownHostException,
                                NodeException, Exception {
    doUndeploy(rdd, wklds, sid, true);
    DeployResult result=null;
    try {
      result = doDeploy(rdd, wklds, sid);
    } catch (Exception e) {
      if (!rdd.isDeployed()) {
        // deployment has been undone 
        // update RDD in the repository
        ConfigMediator.putDescriptor(rdd, sid);
        // sync within the same transaction
        ConfigMediator.syncOnError(sid);
      }
      throw e;
    }
    return result;
  }

  private DeployResult doDeploy(ResourceDomainDescriptor rdd, 
    Workload[] wklds, long sid)
                         throws IllegalArgumentException, UnknownHostException,
                                NodeException, Exception {
    DeployResult deployResult=null;
    int idx;
    Exception lastEx = null;
    String hosts[] = rdd.getAllHosts(); // Get hosts from compartment
    // A descriptor with no hosts cannot be deployed anywhere, so it is rejected before any node is
    // contacted.
    if (hosts.length == 0) {
      String msg = "The ResourceDomainDescriptor " + rdd.toString() +
                   " does not have compartments.";
      throw new IllegalArgumentException(msg);
    }

   // Rollback depends on this value: only a first-time deploy is reverted, and a descriptor that
   // was already deployed keeps its deployed flag after a failure.
   boolean wasDeployed = rdd.isDeployed();
   NodeMgr node=null;
   // A failed stub lookup, a NodeException or a RemoteException moves on to the next host. A
   // ValidationException propagates at once, and any other exception aborts the loop after an
   // undo. Success breaks with idx below hosts.length.
   for (idx = 0; idx < hosts.length; idx++) {
      try {
        node = nodes.getRemoteNode(hosts[idx]);
      } catch (Exception ex) {
        lastEx = ex;
        continue;
      }
      try {
        deployResult = node.deploy(rdd, wklds);
        rdd.markAsDeployed();
        // The node's returned descriptor is what gets stored, so it is marked deployed and its
        // containers are stripped of their policies first.
        ResourceDomainDescriptor remoteRDD=deployResult.getRDD();
        remoteRDD.markAsDeployed();
        ContainerDescriptor[] cds=remoteRDD.getContainerDescriptors();
        for(int i=0;i<cds.length;i++)
          cds[i].detachPolicy(cds[i].getPolicyDescriptors());
        // CM will replace rdd with remoteRDD
        // So copy here the resource assignment from intermediate RDD
        for(int i=0;i<cds.length;i++) {
          // Copies each container's size from the matching container in the local rdd; containers
          // with no match keep the size the node reported.
          ContainerDescriptor cd=rdd.getContainerDescriptor(cds[i]);
          if (cd!=null) {
            cds[i].updateSize(cd.getSize());
          }
        }
        // Update repository to keep in sync with changes in the Node's RDD
        ConfigMediator.putDescriptor(remoteRDD, sid);
      } catch (NodeException ne) {
        lastEx = ne;
        Log.log(Level.SEVERE, ne);
        continue;
      } catch (ValidationException ve) {
        // we don't need to undo the deployment in this case
        throw ve;
      } catch (RemoteException re) {
        lastEx = re;
        Log.log(Level.SEVERE, re);
        try {
          // Removing the cached stub means the next getRemoteNode call for this host will not
          // reuse the failed one; if the host name cannot be resolved, the failure is only logged.
          String address = InetAddress.getByName(hosts[idx]).getHostAddress();
          nodes.remove(address);
        } catch (UnknownHostException ex) {
          Log.log(Level.WARNING, ex);
        }
        continue;
      } catch (Exception ex) {
        lastEx = ex;
        if (!wasDeployed) {  // undo, remove from Node too
          rdd.markAsUndeployed();
          node.unDeploy(rdd, false);
        }
        // Forces the failure check below. For example, with 3 hosts and a generic failure at idx
        // 0, idx becomes 3 and lastEx is thrown.
        idx = hosts.length;
        break;  // do not try other Nodes
      }
      break;  // we are done
    }

    // idx equals hosts.length either when every host failed or when the loop was aborted. lastEx
    // is then the exception from the last attempt.
    if (idx == hosts.length) {
      // if there's a remote node exception rdd is in inconsistent state
      if (!wasDeployed)
        // undo Deployment in repository
        // RDD in Node is still intact
        rdd.markAsUndeployed();      
      throw lastEx;
    }
    return deployResult;
  }

  synchronized DeployResult deploy(ResourceDomainDescriptor rdd, 
    Workload[] wklds, long sid)
                         throws IllegalArgumentException, UnknownHostException,
                                NodeException, Exception {
    return doDeploy(rdd, wklds, sid);
  }

  private boolean doUndeploy(ResourceDomainDescriptor rdd, Workload[] wklds, 
    long sid, boolean isRedeploy)
                      throws UnknownHostException, NodeException, Exception {
    // Returns false, without contacting any node, when the descriptor is not deployed or has no
    // hosts; neither caller reads the result.
    if (!rdd.isDeployed())
      return false;
    int idx;
    Exception lastEx = null;
    String hosts[] = rdd.getAllHosts(); // Get hosts from compartment
    if (hosts.length == 0)
      return false;

    NodeMgr node=null;
    for (idx = 0; idx < hosts.length; idx++) {
      try {
        node = nodes.getRemoteNode(hosts[idx]);
      } catch (Exception ex) {
        lastEx = ex;
        continue;
      }
      try {
        // On success, the undeployed descriptor is written to the repository under sid before the
        // loop ends.
        node.unDeploy(rdd, isRedeploy);
        rdd.markAsUndeployed();
        ConfigMediator.putDescriptor(rdd, sid);
      } catch (NodeException ne) {
        lastEx = ne;
        Log.log(Level.SEVERE, ne);
        continue;
      } catch (RemoteException re) {
        lastEx = re;
        Log.log(Level.SEVERE, re);
        try {
          String address = InetAddress.getByName(hosts[idx]).getHostAddress();
          nodes.remove(address);
        } catch (UnknownHostException ex) {
          Log.log(Level.WARNING, ex);
        }
        continue;
      } catch (Exception ex) {
        // we do not expect other exceptions, still
        // rollback in the Repository
        lastEx = ex;
        // put rdd back to how it was
        rdd.markAsDeployed();
        // redeploy
        node.deploy(rdd, wklds);
        // Reached after the rdd was re-marked as deployed and redeployed on the same node; setting
        // idx this way makes the original exception be rethrown below.
        idx = hosts.length;
        break;  // do not try other Nodes
      }
      break; // we are done
    }
    if (idx == hosts.length)
      throw lastEx;
    return true;
  }

  synchronized void unDeploy(ResourceDomainDescriptor rdd, Workload[] wklds, 
    long sid)
             throws UnknownHostException, NodeException, Exception {
    doUndeploy(rdd, wklds, sid, false);
  }

  /**
   * Pairs a descriptor with the NodeMgr stub that serves it.
   */
  private class MonitoredRDD implements Serializable {
    private ResourceDomainDescriptor rdd;
    private NodeMgr node;

    public MonitoredRDD(ResourceDomainDescriptor rdd, NodeMgr node) {
      this.rdd = rdd;
      this.node = node;
    }

    public ResourceDomainDescriptor getResourceDomainDescriptor() {
      return rdd;
    }

    public NodeMgr getNode() {
      return node;
    }
  }

  /**
   * Pushes only to deployed descriptors. Each failure is logged at SEVERE and skipped, so one
   * unreachable domain does not stop the rest.
   */
  public synchronized void pushEventConfig(Properties props)
    throws ConfigException, RemoteException {
    ResourceDomainDescriptor rdds[] = ConfigMediator.listRDDs();
    for (int i = 0; i < rdds.length; i++)
      if (rdds[i].isDeployed())
        try {
          pushEventConfig(rdds[i], props);
        } catch (Exception ex) {
          Log.log(Level.SEVERE, ex);
        }
  }

  synchronized void pushEventConfig(ResourceDomainDescriptor rdd,
                                    Properties props)
                              throws UnknownHostException, Exception {
    int idx;
    Exception lastEx = null;
    String hosts[] = rdd.getAllHosts(); // Get hosts from compartment
    if (hosts.length == 0) {
      // A descriptor with no hosts is logged and skipped instead of raising an error.
      Log.info(MessageKey.REPOSITORY_PUSH_EVENTS_FAILED, new Object[] {rdd.toString()});
      return;
    }

    NodeMgr node = null;
    // Unlike deploy, this loop has no break, so every reachable host receives props and idx always
    // ends at hosts.length. Any failure is therefore rethrown: with hosts A and B, if A fails and
    // B succeeds, A's exception is still thrown.
    for (idx = 0; idx < hosts.length; idx++) {
      try {
        node = nodes.getRemoteNode(hosts[idx]);
      } catch (Exception ex) {
        lastEx = ex;
        continue;
      }
      try {
        node.pushEventConfig(props);
      } catch (Exception e) {
        lastEx = e;
        Log.log(Level.WARNING, e);
        continue;
      }
    }
    // rethrow the last exception if any call failed
    if (idx == hosts.length && lastEx!=null)
      throw lastEx;
  }

  public synchronized void pushLocalCache(ResourceDomainDescriptor rdd,
                                          Properties props)
                              throws UnknownHostException, Exception {
    int idx;
    Exception lastEx = null;
    String hosts[] = rdd.getAllHosts(); // Get hosts from compartment
    if (hosts.length == 0) {
      // A descriptor with no hosts is logged and skipped here as well.
      Log.info(MessageKey.REPOSITORY_PUSH_CACHE_FAILED, new Object[] {rdd.toString()});
      return;
    }

    NodeMgr node = null;
    // Stops at the first host that accepts the cache. If A fails and B succeeds, the loop breaks
    // at idx 1 and nothing is thrown.
    for (idx = 0; idx < hosts.length; idx++) {
      try {
        node = nodes.getRemoteNode(hosts[idx]);
      } catch (Exception ex) {
        lastEx = ex;
        continue;
      }
      try {
        node.pushLocalCache(props);
      } catch (Exception e) {
        lastEx = e;
        Log.log(Level.WARNING, e);
        continue;
      }
      // Leaves idx below hosts.length, which keeps the check after the loop from rethrowing an
      // earlier host's failure.
      break;
    }
    // rethrow the exception if all calls failed
    if (idx == hosts.length && lastEx!=null)
      throw lastEx;
  }
}
