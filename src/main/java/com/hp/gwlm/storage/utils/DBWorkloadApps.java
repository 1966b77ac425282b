/*
 * Collects the applications recorded for one workload ID at one timestamp, added one at a time or
 * from an array. Two collections are equal when ID, timestamp and size match and one contains
 * every application of the other, so order does not matter.
 */
package com.hp.gwlm.storage.utils;

import com.hp.gwlm.common.Application;
import com.hp.gwlm.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A cacheable entity to encapsulate the Application Installed on Workloads.
 */
public class DBWorkloadApps implements Cacheable
{
    private long wkid;
    private long time;
    /**
     * Starts with capacity 1 and grows as applications are added.
     */
    private List apps;

    public DBWorkloadApps(long wkid, long time) {
        this.wkid = wkid;
        this.time = time;
        apps = new ArrayList(1);
    }

    public long getID() {
        return wkid;
    }

    public long getTimeStamp() {
        return time;
    }

    public Application[] getApps() {
        // Returns a new array on each call; the application objects themselves are shared.
        return (Application[]) apps.toArray(new Application[apps.size()]);
    }

    public void addApp(Application app) {
        apps.add(app);
    }

    public void addApps(Application[] apps) {
        for (int i = 0; i < apps.length; i++) {
            addApp(apps[i]);
        }
    }

    public boolean equals(Object o) {
        if (o instanceof DBWorkloadApps) {
            DBWorkloadApps lhs = (DBWorkloadApps) o;
            if (wkid != lhs.wkid)
                return false;
            if (time != lhs.time)
                return false;
            if (apps.size() != lhs.apps.size()) {
                return false;
            }

            // Membership uses the applications' equals. Duplicates are not counted: [a, a, b] and
            // [a, b, b] have equal size and each holds the other's members, so they compare equal.
            if (!apps.containsAll(lhs.apps)) {
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    public int hashCode() {
        // Mixes ID and time; ID 2 and time 5 give 79 before Utils.hashLong, and equal objects
        // share both inputs.
        return Utils.hashLong(wkid * 37L + time);
    }

    public static DBWorkloadApps[] toArray(Collection c) {
        return (DBWorkloadApps[]) c.toArray(new DBWorkloadApps[c.size()]);
    }
}
