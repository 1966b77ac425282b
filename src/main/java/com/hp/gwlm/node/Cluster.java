package com.hp.gwlm.node;

import com.hp.gwlm.common.GwlmCatMsg;
import com.hp.gwlm.util.Log;

import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

/*

   The Cluster module.

   No public interface - class scoped only!
   
*/
class  Cluster {

  /**
  *  The cluster ID. Bumped when the master is dropped.
  */
  private long                  id;

  /**
   *  Count of the nodes considered part of the cluster, used for the quorum.
   *  Reset to the member count during assembly.
   */
  private int                   count;

  /** 
   *  the current master.
   */
  private ResourceDomainMgr     master;

  /**
   *  The list of member nodes in some order per node.
   */
  private ArrayList             members;

  /**
   *  The mgrs remote reference for each resource domain.
   */
  private ArrayList             mgrs;

  /**
   *  The inet addresses per member.
   */
  private ArrayList             inets;

  /**
   *  Set on the master.
   */
  Cluster( long id,
           ResourceDomainMgr master, 
           ArrayList mgrs,
           ArrayList inets, 
           int count ) 
  {
    // The list passed as mgrs becomes the member list; the mgrs field stays null until assemble()
    // fills it, which dropMaster() relies on.
    this.id      = id;
    this.master  = master; 
    this.members = mgrs; 
    // inets runs parallel to members: the address at index i belongs to the member at index i, so
    // every removal must hit the same index in both.
    this.inets   = inets;
    // The quorum count is fixed here and is not changed by dropMaster() or dropNonResponsive();
    // only assemble() resets it.
    this.count   = count; // quorum
  }

  /**
   *  Called from a member.
   */
  boolean isMaster( ClusterMemberOps mem )
  {
    return ( master.equals(mem) );
  }

  ResourceDomainMgr master() {
    return master;
  }
  
  AbstractCollection
  getMemberInets() throws ConcurrentModificationException
  {
    // Returns a copy, so later adds and removes on the cluster do not show through to the caller.
    return (AbstractCollection)inets.clone(); // might get a concurrent mod...
  }

  /**
   *  Finds the member that is the master.
   */
  ClusterMemberOps
  masterOps( )
  {
    ClusterMemberOps      mops = null;
    Iterator it = members.iterator();

    while ( it.hasNext() ) {
      mops = (ClusterMemberOps)it.next();

      if ( isMaster( mops ) )
        return mops;
    }
    // With assertions disabled, a missing master gives null.
    assert ( false ); // Better have found the master...
    return null;
  }

  /**
   * Varies timeouts by position in the member list: the ith member
   * gets i + 1, where i is in [0, clusterSize - 1]; a node that is not
   * a member gets clusterSize + 1.
   */
  int
  backOff( ClusterMemberOps self )
  { 
    int i = 0;
    int s = 0;

    // For example, with 3 members the first gets 1 and the last 3, while a non-member gets 4, so
    // no two nodes share a value.
    if ( (i = members.indexOf(self)) >= 0)
      s = i + 1;
    else
      s = members.size() + 1; // _default_
   
    return s;
  }

  int
  backOff() { return 5; }

  long getID() { return id; }

  /**
   *  The backup master uses this to determine quorum.
   */
  boolean quorumPresent()
  {
    // Quorum needs more than two counted nodes, all still present. With a count of 3 and 3 members
    // this is true; after one is dropped it is false.
    return ( (count > 2) && (count == members.size()) );
  }

  /**
   *  If none, present ...
   */
  boolean quorumPresentIfMasterDown()
  {
    // In a two-node cluster the survivor may go on alone, since no majority is possible.
    return ( count == 2 );
  }

  /**
   *  Removes the old master and makes newMaster the master. This is a
   *  memory only operation. The count stays the same.
   */
  void dropMaster( ResourceDomainMgr newMaster )
  {
    // Must be looked up before the removal, and the same index applied to inets to keep the lists
    // in step.
    int index = members.indexOf(master);

    assert ( 0 <= index );
    assert ( ! master.equals(newMaster) );

    members.remove(index);
    assert (mgrs == null);
    inets.remove(index);
    master = newMaster;
    // The new ID marks the cluster as changed after the master is lost.
    id++;
  }

  /**
   *  Drops the members, other than the master, that don't pass a remote
   *  'ping'. Don't update the count.
   */
  private void dropNonResponsive()
  {
    int      removed = 0;
    Iterator it  = members.iterator(); 
    while ( it.hasNext() ) {
      ClusterMemberOps m = (ClusterMemberOps)it.next();
      try {
        if(! isMaster(m) )
          m.ping();
      } catch (Exception e) {
        ++removed;
        // Taken before it.remove(), since afterwards the member can no longer be found.
        int index = members.indexOf(m);
        assert ( index >= 0 );
        it.remove();
        // mgrs is null before assembly and may be shorter than members, hence the guard.
        if ( mgrs != null && index < mgrs.size() )
          mgrs.remove(index);
        inets.remove(index);
      }
    }
  }

  void
  add( ClusterMemberOps newMember, InetAddress inet, ClusterMemberOps self )
  {
    assert self.equals(master);

    // Dropping dead members first keeps them from being counted as members alongside the new node.
    dropNonResponsive();

    members.add(newMember);
    inets.add(inet);
  }

  /**
   *  This can be an exhaustive search. Assume we have a small number of nodes.
   */
  void doRejoin( ClusterMemberOps newMember, InetAddress inet )
                                     throws RemoteException, NodeException
  {
    Iterator i = members.iterator();

    Exception lasto = null;

    while( i.hasNext() ) {
      ClusterMemberOps obj = (ClusterMemberOps)i.next();

      if ( newMember.equals(obj) )
        continue;

      try {
        obj.rejoin( newMember, inet );
        // A later success clears an earlier failure, so only a run where every other member fails
        // ends in an exception. With no other members nothing is called and nothing is thrown.
        lasto = null;
      } catch(Exception e) {
        lasto = e;
        continue;
      }
      // One member accepting the rejoin is enough.
      break;
    }

    if ( lasto != null ) {
      if( lasto instanceof GwlmCatMsg )
        throw new NodeException( (GwlmCatMsg)lasto ); // wrap..
      else
        throw new NodeException( lasto ); // wrap..
    }

  }

  /**
   *  Called on the master ... by the master.
   *  self is this -- the master. a _mgrs own_ array of curr members.
   */
  ResourceDomainMgr [ ]
  assemble( ResourceDomainMgr self, ArrayList members )
                                   throws RemoteException, NodeException
  {
    assert ( master.equals(self) );
    // note the count from _members_ and not the count passed in thru the
    // constructor. It could be different.

    count = this.members.size();
    mgrs = new ArrayList(this.members.size());

    Iterator it = this.members.iterator();
    while ( it.hasNext() ) {
      ClusterMemberOps memb = (ClusterMemberOps)it.next(); 
      if( ! self.equals(memb) ) {
        // The parameter members shadows the field; this.members is the cluster's list.
        ResourceDomainMgr mgr = memb.assemble( getID(), 
                                               self, this.members, 
                                               inets, // give n
                                               count,
                                               members );
       this.mgrs.add(mgr);
      } 
      else
        this.mgrs.add( self );
    }

    return (ResourceDomainMgr[])mgrs.toArray( new ResourceDomainMgr [ mgrs.size() ] );
  }

  /**
   *  Looks up the address of a member; null if it is not a member.
   */
  InetAddress
  getIpAddr( ResourceDomainMgr mgrKey )
  {
    int index = members.indexOf(mgrKey);

    if( index >= 0 )
      return (InetAddress)inets.get(index);

    return null;
  }

  /**
   *  Machinery for applying state changing methods on all the nodes in the
   *  cluster. Calls the member on each remote node in order(assembly). If there
   *  is an undoCmd, a failure will cause the undo on the failed member and
   *  then on the earlier members, back to the first one.
   *
   *  Not applicable to a non-master node !
   */
  ClusterCmd
  forEach( ClusterCmd doCmd, ClusterCmd undoCmd, 
           ClusterMember localCM  )
                                    throws RemoteException, NodeException
  {
    int i = 0;

    assert( isMaster(localCM) );

    // An array snapshot keeps the loop unaffected if the member list changes during the remote
    // calls.
    ClusterMemberOps[] ops = 
                   (ClusterMemberOps [ ])members.toArray( 
                                       new ClusterMemberOps [ members.size() ] ); 
    try {
      for(i = 0; i < ops.length; ++i) {
        // A non-null result replaces the command for the next member, so commands can carry state
        // along the chain.
        ClusterCmd retCmd = (isMaster(ops[i])) ? localCM.apply(doCmd):ops[i].apply(doCmd);
        if (retCmd != null) {
          doCmd = retCmd;
        }
      }
      return doCmd; // OK!
    } catch(Exception e) {
      // i still points at the failed member, so the undo runs on it first and then back to index
      // 0.
      while( undoCmd != null && i >= 0 ) {
        try {
          ClusterCmd retCmd = (isMaster(ops[i])) ? localCM.apply(undoCmd):ops[i].apply(undoCmd);
          if (retCmd != null) {
            undoCmd = retCmd;
          }
        } catch(Exception ee) { 
        }
        --i;
      }
      if (e instanceof RemoteException) {
        throw (RemoteException)e;
      } else if (e instanceof NodeException) {
        throw (NodeException)e;
      } else {
        // Other exceptions are swallowed after the undo and reported only as a null result.
        return null;
      }
    }
  }

  /**
   * Applies a command on the non-master members of the cluster.
   *
   * @param doCmd - the command that needs to be applied 
   * @param undoCmd - The command to undo the above command 
   * 
   * @throws NodeException, RemoteException 
   */
  void
  forEachNonMaster( ClusterCmd doCmd, ClusterCmd undoCmd )
                                    throws RemoteException, NodeException
  {
    int i = 0;

    ClusterMemberOps[] ops =
                   (ClusterMemberOps [ ])members.toArray(
                                       new ClusterMemberOps [ members.size() ] );
    try {
        for(i = 0; i < ops.length; ++i) {
          if (!isMaster(ops[i])) {
            ops[i].applyOp(doCmd);
          }
        }
    } catch (Exception e) {
        /**
         * For an InterruptedIOException, the member whose call was
         * interrupted is not undone.
         */ 
        if (e.getCause() instanceof InterruptedIOException) {
          // The interrupted member is skipped in the undo; for other failures the failed member is
          // undone too.
          i--;
        }
        /**
         * Undo the changes on the members already updated,
         * going back to the first one.
         */ 
        while( undoCmd != null && i >= 0 ) {
          if(!isMaster(ops[i])) {
            try {
              ops[i].applyOp(undoCmd);
            } catch(Exception ee) {
            }
          }
          --i;
        }
        if (e instanceof RemoteException) {
          throw (RemoteException)e;
        } else if (e instanceof NodeException) {
          throw (NodeException)e;
        } else {
          throw new NodeException( e ); // wrap..
        }
    }
  }

  /**
   * Applies a command on the non-master members of the cluster.
   * If the operation fails on one node continue to execute
   * on other nodes.
   * Failures are only logged.
   *
   * @param doCmd - the command that needs to be applied 
   */
  void
  forEachNonMaster( ClusterCmd doCmd ) 
  {
    ClusterMemberOps[] ops =
                   (ClusterMemberOps [ ])members.toArray(
                                       new ClusterMemberOps [ members.size() ] );

    for(int i = 0; i < ops.length; ++i) {
      if(!isMaster(ops[i])) {
        try {
          ops[i].apply(doCmd);
        } catch (Exception e) {
           Log.fine( "Failure executing "+doCmd+", on "+
                                    getIpAddr((ResourceDomainMgr)ops[i]));
        }
      }
    }
  }

  /**
   * Applies a command on the non-master members of the cluster through
   * applyOp(). The commands should be idempotent.
   * If the operation fails on one node continue to execute
   * on other nodes.
   * Failures are only logged.
   *
   * @param doCmd - the command that needs to be applied 
   */
  void
  forEachNonMasterOp( ClusterCmd doCmd )
  {
    ClusterMemberOps[] ops =
                   (ClusterMemberOps [ ])members.toArray(
                                       new ClusterMemberOps [ members.size() ] );

    for(int i = 0; i < ops.length; ++i) {
      if(!isMaster(ops[i])) {
        try {
          ops[i].applyOp(doCmd);
        } catch (Exception e) {
           Log.fine( "Failure executing "+doCmd+", on "+
                                    getIpAddr((ResourceDomainMgr)ops[i]));
        }
      }
    }
  }

}
