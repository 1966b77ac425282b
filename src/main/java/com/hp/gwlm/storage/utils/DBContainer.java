/*
 * Wraps a container descriptor, or just its ID, together with a timestamp so the entry can be
 * cached and compressed against an earlier one. A wrapper is built either from a full descriptor,
 * whose ID it copies, or from a bare ID with no descriptor. equals decides whether two entries
 * hold the same content, and compress uses it: when a reference entry matches, the reference is
 * copied under this entry's timestamp.
 */
package com.hp.gwlm.storage.utils;

import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.util.Utils;

import java.util.Collection;

/**
 * This is a wrapper class for ContainerDescriptors
 * A cacheable entity to store the IDs of descriptors
 *
 */
public class DBContainer implements Cacheable,Compressible{
    private long cdid;
    private long time;
    /**
     * Null when the wrapper is built from a bare ID; equals, toString and copy all branch on that.
     */
    private ContainerDescriptor cd;

    /**
     * cd must be non-null, since its ID is read here.
     */
    public DBContainer(long time, ContainerDescriptor cd) {
        this.cd = cd;
        this.time = time;
        this.cdid = cd.getID();
    }

    public DBContainer(long time, long id) {
        this.time = time;
        this.cdid = id;
    }

    public ContainerDescriptor getDescriptor() {
        return cd;
    }

    public long getID() {
        return cdid;
    }

    public long getTimeStamp() {
        return time;
    }

    /**
     * The wrapper's own time is not compared; only the ID, whether each side has a descriptor, and
     * the descriptor fields, including the descriptor's own timestamp. Two ID-only wrappers with
     * the same ID are equal whatever their times.
     */
    public boolean equals(Object obj) {
        if (obj instanceof DBContainer) {
            DBContainer lhsDB = this;
            DBContainer rhsDB = (DBContainer) obj;
            ContainerDescriptor lhsCD = lhsDB.getDescriptor();
            ContainerDescriptor rhsCD = rhsDB.getDescriptor();

            if (lhsDB.getID() != rhsDB.getID()) {
                return false;
            }
            if ((lhsCD == null && rhsCD != null) || (lhsCD != null && rhsCD == null)) {
                return false;
            }

            if (lhsCD != null && rhsCD != null) {
                if (lhsCD.getID() == rhsCD.getID() &&
                        lhsCD.isManaged() == rhsCD.isManaged() &&
                        lhsCD.getTimeStamp() == rhsCD.getTimeStamp() &&
                        lhsCD.isIcapSupported() == rhsCD.isIcapSupported() &&
                        lhsCD.isTicapSupported() == rhsCD.isTicapSupported() &&
                        (Utils.nullSafeEquals(lhsCD.getName(),rhsCD.getName()))&&
                        (Utils.nullSafeEquals(lhsCD.getType(),rhsCD.getType()))&&
                        (Utils.nullSafeEquals(lhsCD.getHostName(), rhsCD.getHostName()))&&
                        (Utils.nullSafeEquals(lhsCD.getNativeId(), rhsCD.getNativeId()))&&
                        (Utils.nullSafeEquals(lhsCD.getParentId(),rhsCD.getParentId()))&&
                        (Utils.nullSafeEquals(lhsCD.getSize(),rhsCD.getSize()))&&
                        (Utils.nullSafeEquals(lhsCD.getMinimum(),rhsCD.getMinimum()))&&
                        (Utils.nullSafeEquals(lhsCD.getMaximum(),rhsCD.getMaximum()))&&
                        (Utils.nullSafeEquals(lhsCD.getUtilization(),rhsCD.getUtilization()))&&
                        (Utils.nullSafeEquals(lhsCD.getEntitlement(),rhsCD.getEntitlement()))) {

                    return true;
                }
            } else {
                return true;
            }
        }

        return false;
    }

    public int hashCode() {
        // Hashes the ID only, which equal wrappers always share, so the hash agrees with equals.
        return Utils.hashLong(cdid);
    }

    public String toString() {
        if (cd != null) {
            return cd.toString();
        } else {
            // With no descriptor, ID 5 and time 100 give "[ID: 5, Timestamp: 100]".
            return new StringBuffer().append("[").append("ID: ").append(cdid).append(", Timestamp: ").append(time).append("]").toString();
        }
    }

    /**
     * The new wrapper shares the same descriptor reference; only the timestamp changes.
     */
    public Compressible copy(long newTimestamp) {
        if (cd != null) {
            return new DBContainer(newTimestamp, cd);
        } else {
            return new DBContainer(newTimestamp, cdid);
        }
    }

    /**
     * ref.equals(this) runs on ref's class, so a ref of another Compressible type never matches
     * and this entry is returned as is. Example: ref stamped 100 with equal content to this
     * stamped 200 gives a copy of ref stamped 200.
     */
    public Compressible compress(Compressible ref) {
        if ((ref != null) && ref.equals(this)) {
            return ref.copy(this.time);
        } else {
            return this;
        }
    }

    /**
     * Every element must be a DBContainer, or the array store fails with ArrayStoreException.
     */
    public static DBContainer[] toArray(Collection c) {
        return (DBContainer[]) c.toArray(new DBContainer[c.size()]);
    }
}
