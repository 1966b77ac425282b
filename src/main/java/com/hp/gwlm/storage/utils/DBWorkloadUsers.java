/*
 * Collects the user names recorded for one workload ID at one timestamp. Names are added singly or
 * from an array and read back as a new array; two collections are equal when ID, timestamp and
 * size match and one contains every name of the other, in any order.
 */
package com.hp.gwlm.storage.utils;

import com.hp.gwlm.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A cacheable entity to encapsulate the Users Installed on Workloads.
 */
public class DBWorkloadUsers implements Cacheable {
    private long wkid;
    private long time;
    /**
     * Insertion-ordered names, starting at capacity 1.
     */
    private List users;

    public DBWorkloadUsers(long wkid, long time) {
        this.wkid = wkid;
        this.time = time;
        users = new ArrayList(1);
    }

    public long getID() {
        return wkid;
    }

    public long getTimeStamp() {
        return time;
    }

    public String[] getUsers() {
        return (String[]) users.toArray(new String[users.size()]);
    }

    public void addUser(String user) {
        users.add(user);
    }

    /**
     * The array parameter shadows the field; the loop reads the argument and addUser appends to
     * the field.
     */
    public void addUsers(String[] users) {
        for (int i = 0; i < users.length; i++) {
            addUser(users[i]);
        }
    }

    public boolean equals(Object o) {
        if (o instanceof DBWorkloadUsers) {
            DBWorkloadUsers lhs = (DBWorkloadUsers) o;
            if (wkid != lhs.wkid)
                return false;
            if (time != lhs.time)
                return false;
            if (users.size() != lhs.users.size()) {
                return false;
            }

            // String equality decides membership; duplicates are not counted, so [u, u, v] equals
            // [u, v, v].
            if (!users.containsAll(lhs.users)) {
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    public int hashCode() {
        // ID 1 and time 2 give 39 before Utils.hashLong; equal objects share both inputs.
        return Utils.hashLong(wkid * 37L + time);
    }

    public static DBWorkloadUsers[] toArray(Collection c) {
        return (DBWorkloadUsers[]) c.toArray(new DBWorkloadUsers[c.size()]);
    }
}
