package com.hp.gwlm.node;

import java.rmi.RemoteException;

/**
 * This command is used to remotely execute cancelElection()
 * on the other members in the cluster
 *
 */
class CancelElectionCmd extends ClusterCmd {

    private ClusterMemberOps caller;
    
    CancelElectionCmd(ClusterMemberOps caller) {
        this.caller = caller;
    }
    
    void visit(ClusterMember member) throws RemoteException {
        if (!caller.equals(member)) {
            try {
                member.cancelElection();
            } catch (ClusterMemberState.InvalidState se) {
                // ignored
            }
        }
    }
}
