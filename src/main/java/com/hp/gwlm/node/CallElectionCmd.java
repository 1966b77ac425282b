/*
 * Triggers an election on each visited cluster member, except a member that equals the caller
 * issuing the command.
 */
package com.hp.gwlm.node;

import java.rmi.RemoteException;

class CallElectionCmd extends ClusterCmd {

    private ClusterMemberOps caller;
    
    CallElectionCmd(ClusterMemberOps caller) {
        this.caller = caller;
    }
    
    void visit(ClusterMember member) throws RemoteException {
        // The caller is skipped, so only other members receive startElection.
        if (!caller.equals(member)) {
            member.startElection();
        }
    }
}
