package com.hp.gwlm.node;

import java.rmi.RemoteException;

/**
 * Command for voting for leadership.
 * 
 */
class VoteCmd extends ClusterCmd {
    private ClusterMemberOps caller;

    /**
     * Creates a command to ask ClusterMembers to vote for a leader.
     * 
     * @param caller
     *            the ClusterMember initiating the vote.
     */
    VoteCmd(ClusterMemberOps caller) {
        this.caller = caller;
    }

    /**
     * Asks a ClusterMember to vote.
     * 
     * @param member
     *            the ClusterMember being asked to vote.
     * @exception RemoteException
     *                if a communications failure with the ClusterMember occurs.
     */
    void visit(ClusterMember member) throws RemoteException, NodeException {
        if (!caller.equals(member)) {
            member.vote();
        }
    }
}
