/*
 * Wraps a workload, or just its ID, with a timestamp for caching and compression. equals checks
 * the ID, then whether each side has a workload, then the flags, timestamp and text fields, and
 * last the users, applications, cluster members and scripts, each compared without regard to order
 * through the private array helper. compress then reuses an earlier equal entry under this entry's
 * timestamp.
 */
package com.hp.gwlm.storage.utils;

import com.hp.gwlm.common.Workload;
import com.hp.gwlm.util.Utils;

import java.util.Arrays;
import java.util.Collection;

/**
 * This is a wrapper class for WorkloadDescriptors
 * A cacheable entity to store the IDs of the descriptors
 *
 */
public class DBWorkload implements Cacheable,Compressible
{
    private long wdid;
    private long time;
    /**
     * Null when built from a bare ID.
     */
    private Workload wd;

    /**
     * wd must be non-null, since its ID is read here.
     */
    public DBWorkload(long time, Workload wd) {
        this.wd = wd;
        this.time = time;
        this.wdid = wd.getID();
    }

    public DBWorkload(long time, long id) {
        this.time = time;
        this.wdid = id;
    }

    public Workload getDescriptor() {
        return wd;
    }

    public long getID() {
        return wdid;
    }

    public long getTimeStamp() {
        return time;
    }

    public boolean equals(Object obj) {
        if (obj instanceof DBWorkload) {
            DBWorkload lhsDB = this;
            DBWorkload rhsDB = (DBWorkload) obj;
            Workload lhsWD = lhsDB.getDescriptor();
            Workload rhsWD = rhsDB.getDescriptor();

            if (lhsDB.getID() != rhsDB.getID()) {
                return false;
            }
            if ((lhsWD == null && rhsWD != null) || (lhsWD != null && rhsWD == null)) {
                return false;
            }

            if (lhsWD != null && rhsWD != null) {
                // When every field matches, the empty branch falls through to the collection
                // checks below; any mismatch returns false.
                if (lhsWD.getFlags() == rhsWD.getFlags() &&
                        lhsWD.getTimeStamp() == rhsWD.getTimeStamp() &&
                        (Utils.nullSafeEquals(lhsWD.getName(),rhsWD.getName()))&&
                        (Utils.nullSafeEquals(lhsWD.getHostname(),rhsWD.getHostname()))&&
                        (Utils.nullSafeEquals(lhsWD.getDescription(),rhsWD.getDescription()))&&
                        (Utils.nullSafeEquals(lhsWD.getClusterName(),rhsWD.getClusterName()))&&
                        (Utils.nullSafeEquals(lhsWD.getPackageName(),rhsWD.getPackageName())) &&
                        (Utils.nullSafeEquals(lhsWD.getUUID(),rhsWD.getUUID()))) {

                } else {
                    return false;
                }

                //Match for Users
                if (!equals(lhsWD.getUsers(), rhsWD.getUsers())) {
                    return false;
                }

                //Match for Applications
                if (!equals(lhsWD.getApplications(), rhsWD.getApplications())) {
                    return false;
                }

                //Match for Cluster Members
                if (!equals(lhsWD.getClusterMembers(), rhsWD.getClusterMembers())) {
                    return false;
                }

                //Match for Scripts
                if (!equals(lhsWD.getScripts(), rhsWD.getScripts())) {
                    return false;
                }

            }
            // Also reached when both workloads are null, that is, two ID-only wrappers with equal
            // IDs.
            return true;
        }
        return false;
    }

    public int hashCode() {
        // Hashes only the ID, which equal wrappers always share.
        return Utils.hashLong(wdid);
    }

    public String toString() {
        if (wd != null) {
            return wd.toString();
        } else {
            return new StringBuffer().append("[").append("ID: ").append(wdid).append(", Timestamp: ").append(time).append("]").toString();
        }
    }

    /**
     * Shares the workload reference under the new timestamp.
     */
    public Compressible copy(long newTimestamp) {
        if (wd != null) {
            return new DBWorkload(newTimestamp, wd);
        } else {
            return new DBWorkload(newTimestamp, wdid);
        }
    }

    /**
     * Returns ref's copy stamped with this entry's time when the contents match, else this entry.
     */
    public Compressible compress(Compressible ref) {
        if ((ref != null) && ref.equals(this)) {
            return ref.copy(this.time);
        } else {
            return this;
        }
    }

    public static DBWorkload[] toArray(Collection c) {
        return (DBWorkload[]) c.toArray(new DBWorkload[c.size()]);
    }

    // Order-insensitive comparison; sorts both arrays in place
    private boolean equals(Object[] lhs, Object[] rhs) {
        // Elements must be mutually comparable or the sort throws ClassCastException; after
        // sorting, lengths and elements are compared position by position.
        Arrays.sort(lhs);
        Arrays.sort(rhs);
        return Arrays.equals(rhs, lhs);
    }
}
