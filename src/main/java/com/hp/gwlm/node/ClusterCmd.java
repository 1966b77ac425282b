package com.hp.gwlm.node;

import java.io.Serializable;
import java.rmi.RemoteException;

/**
 *   A command applied to cluster members; subclasses override the visits they support.
 */
abstract class ClusterCmd implements Serializable {
   ClusterCmd visit( ResourceDomain resdomain )
                                      throws RemoteException, NodeException
   {
      throw new UnsupportedOperationException("Not Supported"); 
   }
   void visit( ClusterMember mem )
                             throws RemoteException, NodeException
   {
      throw new UnsupportedOperationException("Not Supported"); 
   }
}
