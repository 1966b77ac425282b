package com.hp.gwlm.node;

/**
 * Callout issuing a hearbeat ping to all other nodes in the cluster.
 * Must ignore self.
 */
class PingCmd extends ClusterCmd  {
    private ClusterMemberOps caller;

    PingCmd (ClusterMemberOps c) {
        caller = c;
    }

    void visit(ClusterMember cm) {
        if (!caller.equals(cm))
            cm.ping();
    }
}
