/*
 * Collects the cluster member names recorded for one workload ID at one timestamp. Names are added
 * singly or from an array, read back as a new array, and compared as an unordered group together
 * with the ID and timestamp.
 */
package com.hp.gwlm.storage.utils;

import com.hp.gwlm.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A cacheable entity to encapsulate the Cluster Members installed on Workloads.
 */
public class DBWorkloadMember implements Cacheable {
    private long wkid;
    private long time;
    /**
     * Holds the member names in insertion order, starting at capacity 1.
     */
    private List cluster;

    public DBWorkloadMember(long wkid, long time) {
        this.wkid = wkid;
        this.time = time;
        cluster = new ArrayList(1);
    }

    public long getID() {
        return wkid;
    }

    public long getTimeStamp() {
        return time;
    }

    public void addClusterMember(String member) {
        cluster.add(member);
    }

    public void addClusterMember(String[] members) {
        for (int i = 0; i < members.length; i++) {
            addClusterMember(members[i]);
        }
    }

    public boolean equals(Object o) {
        if (o instanceof DBWorkloadMember) {
            DBWorkloadMember lhs = (DBWorkloadMember) o;
            if (wkid != lhs.wkid)
                return false;
            if (time != lhs.time)
                return false;
            if (cluster.size() != lhs.cluster.size()) {
                return false;
            }

            // Every name in the other list must appear here; with equal sizes, [x, y] equals [y,
            // x], and duplicates are not counted, so [x, x, y] equals [x, y, y].
            if (!cluster.containsAll(lhs.cluster)) {
                return false;
            }
        } else {
            return false;
        }

        // Reached only after ID, time, size and membership all matched.
        return true;
    }

    public int hashCode() {
        // Combines ID and time; ID 3 and time 10 give 121 before Utils.hashLong, and equal objects
        // share both, so the hash agrees with equals.
        return Utils.hashLong(wkid * 37L + time);
    }

    public String[] getClusterMembers() {
        return (String[]) cluster.toArray(new String[cluster.size()]);
    }

    public static DBWorkloadMember[] toArray(Collection c) {
        return (DBWorkloadMember[]) c.toArray(new DBWorkloadMember[c.size()]);
    }
}
