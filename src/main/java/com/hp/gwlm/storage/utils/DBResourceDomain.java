/*
 * Wraps a resource domain descriptor, or just its ID, with a timestamp so entries can be cached
 * and compressed. Built from a descriptor it takes that descriptor's ID; built from an ID it
 * carries no descriptor. equals decides whether two entries hold the same domain state, and
 * compress uses it to reuse an earlier matching entry stamped with this entry's time.
 */
package com.hp.gwlm.storage.utils;

import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.util.Utils;

import java.util.Collection;

/**
 * This is a wrapper class for ResourceDomainDescriptors
 * A cacheable entity to store the IDs of the descriptors
 *
 */
public class DBResourceDomain implements Cacheable,Compressible
{
    private long rdid;
    private long time;
    /**
     * Null when built from a bare ID.
     */
    private ResourceDomainDescriptor rdd;


    /**
     * rdd must be non-null, since its ID is read here.
     */
    public DBResourceDomain(long time,ResourceDomainDescriptor rdd)
    {
        this.rdd = rdd;
        this.time = time;
        this.rdid = rdd.getID();
    }

    public DBResourceDomain(long time,long id) {
        this.time = time;
        this.rdid = id;
    }

    public ResourceDomainDescriptor getDescriptor() {
        return rdd;
    }

    public long getID() {
        return rdid;
    }

    public long getTimeStamp() {
        return time;
    }

    /**
     * Wrapper times are not compared, and the descriptor ID is not compared separately; it enters
     * only through the wrapper IDs checked first.
     */
    public boolean equals(Object obj)
    {
        boolean flag;
        if(obj instanceof DBResourceDomain)
        {
            DBResourceDomain lhsDB = this;
            DBResourceDomain rhsDB = (DBResourceDomain) obj;
            ResourceDomainDescriptor lhsRD = lhsDB.getDescriptor();
            ResourceDomainDescriptor rhsRD = rhsDB.getDescriptor();

            if(lhsDB.getID() != rhsDB.getID()) {
                return false;
            }
            if ((lhsRD == null && rhsRD != null) || (lhsRD != null && rhsRD == null)) {
                return false;
            }

            // Both null means two ID-only wrappers with the same ID, which count as equal.
            if (lhsRD != null && rhsRD != null) {
                if (lhsRD.isDeployed() == rhsRD.isDeployed() &&
                        lhsRD.getInterval() == rhsRD.getInterval() &&
                        lhsRD.getTimeStamp() == rhsRD.getTimeStamp() &&
                        (Utils.nullSafeEquals(lhsRD.getName(),rhsRD.getName()))&&
                        (Utils.nullSafeEquals(lhsRD.getMode(),rhsRD.getMode()))&&
                        (Utils.nullSafeEquals(lhsRD.getDescription(),rhsRD.getDescription()))&&
                        (Utils.nullSafeEquals(lhsRD.getTicapMode(), rhsRD.getTicapMode()))) {

                    return true;
                }
            } else {
                return true;
            }

            // Reached when both descriptors exist but one of the compared fields differs.
            flag = false;
        } else
        {
            flag = false;
        }
        return flag;
    }

    public int hashCode() {
        // ID-only hash, which agrees with equals because equal entries share the ID.
        return Utils.hashLong(rdid);
    }

    public String toString() {
        if (rdd != null) {
            return rdd.toString();
        } else {
            return new StringBuffer().append("[").append("ID: ").append(rdid).append(", Timestamp: ").append(time).append("]").toString();
        }
    }

    /**
     * The copy shares the descriptor reference under the new timestamp.
     */
    public Compressible copy(long newTimestamp) {
        if (rdd != null) {
            return new DBResourceDomain(newTimestamp, rdd);
        } else {
            return new DBResourceDomain(newTimestamp, rdid);
        }
    }

    /**
     * A ref of another type never matches, so this entry is returned unchanged.
     */
    public Compressible compress(Compressible ref) {
        if ((ref != null) && ref.equals(this)) {
            return ref.copy(this.time);
        } else {
            return this;
        }
    }

    public static DBResourceDomain[] toArray(Collection c) {
        return (DBResourceDomain[]) c.toArray(new DBResourceDomain[c.size()]);
    }
}
