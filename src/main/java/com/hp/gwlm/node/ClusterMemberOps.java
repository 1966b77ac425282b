package com.hp.gwlm.node;

import com.hp.gwlm.common.ResourceDomainDescriptor;

import java.net.InetAddress;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;

/**
 *  The interface describing the ops between remote cluster members.
 */
public interface ClusterMemberOps extends Remote
{
  /**
   *  Called by the master to assemble the cluster.
   */
  ResourceDomainMgr
  assemble( long id, 
            ResourceDomainMgr master,
            ArrayList mgrs, ArrayList inets,
            int count, ArrayList newmgrs ) throws RemoteException, NodeException;
  /**
   *  Issue a teardown.
   */
  void
  doDestruct() throws RemoteException, NodeException;

  /**
   *  Asks a member to let a node rejoin the cluster; might fail.
   */
  void
  rejoin( ClusterMemberOps newmop, InetAddress newmem ) 
                                    throws RemoteException, NodeException;
  /**
   *  Issue a command
   */
  ClusterCmd
  apply( ClusterCmd cmd ) throws RemoteException, NodeException;

  /**
   * Issue a command that has no return value.
   */
  void
  applyOp( ClusterCmd cmd ) throws RemoteException, NodeException;

  /**
   *  Simple peer or master ping.
   */
  void
  ping() throws RemoteException;

  ResourceDomainDescriptor
  getRDD() throws RemoteException;

  ClusterMemberState
  getClusterMemberState() throws RemoteException;
}
