package com.hp.gwlm.node;

import com.hp.gwlm.util.RemoteObserver;

import java.io.Serializable;

/**
 * RemoteEntry is an entry class used by the Cluster to track the downstream
 * RemoteObservers which update the ResourceDomainMgrs(remote observees).
 */
class RemoteEntry implements Serializable {
    private RemoteObserver rmo;
    private int count;

    RemoteEntry(RemoteObserver rmo) {
        assert (rmo != null);
        this.rmo = rmo;
        this.count = 0;
    }

    void transmitFailure() { count++; }
    void transmitSuccess() { count = 0; }
    // RemoteObservers are only removed as a result of sustained failure.
    boolean remove() { return count >= 6; }
    RemoteObserver getRmo() { return rmo; }

    public boolean equals(Object obj) {
        if (obj instanceof RemoteEntry &&
            ((RemoteEntry)obj).rmo.equals(rmo))
            return true;
        return false;
    }

    public int hashCode() {
        return rmo.hashCode();
    }
}
