/*
 * Wraps a policy descriptor, or just its ID, with a timestamp for caching and compression,
 * following the same pattern as the other descriptor wrappers. Its equals goes deeper: for
 * conditional policies it also compares the condition clauses and, through new wrappers, each
 * sub-policy, so nested conditional policies are compared recursively. compress relies on that
 * equality to reuse an earlier entry under this entry's timestamp.
 */
package com.hp.gwlm.storage.utils;

import com.hp.gwlm.common.ConditionClause;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.policy.ConditionalPD;
import com.hp.gwlm.util.Utils;

import java.util.Collection;

/**
 * This is a wrapper class for PolicyDescriptors
 * A cacheable entity to store the IDs of the descriptors
 *
 */
public class DBPolicy implements Cacheable,Compressible{
    private long pdid;
    private long time;
    /**
     * Null for wrappers built from a bare ID.
     */
    private PolicyDescriptor pd;
    /**
     * pd must be non-null; its ID becomes the wrapper ID.
     */
    public DBPolicy(long time, PolicyDescriptor pd) {
        this.pd = pd;
        this.time = time;
        this.pdid = pd.getID();
    }

    public DBPolicy(long time, long id) {
        this.time = time;
        this.pdid = id;
    }

    public PolicyDescriptor getDescriptor() {
        return pd;
    }

    public long getID() {
        return pdid;
    }

    public long getTimeStamp() {
        return time;
    }

    /**
     * Wrapper timestamps are ignored; the descriptor's own timestamp is one of the compared
     * fields.
     */
    public boolean equals(Object obj) {
        if (obj instanceof DBPolicy) {
            DBPolicy lhsDB = this;
            DBPolicy rhsDB = (DBPolicy) obj;

            PolicyDescriptor lhs = lhsDB.getDescriptor();
            PolicyDescriptor rhs = rhsDB.getDescriptor();

            if (lhsDB.getID() != rhsDB.getID()) {
                return false;
            }
            if ((lhs == null && rhs != null) || (lhs != null && rhs == null)) {
                return false;
            }

            if (lhs != null && rhs != null) {
                if (lhs.getID() == rhs.getID() &&
                        lhs.getTimeStamp() == rhs.getTimeStamp() &&
                        lhs.isTicapEnabled() == rhs.isTicapEnabled() &&
                        (Utils.nullSafeEquals(lhs.getName(),rhs.getName()))&&
                        (Utils.nullSafeEquals(lhs.getType(),rhs.getType()))&&
                        (Utils.nullSafeEquals(lhs.getDataInput(),rhs.getDataInput()))&&
                        (Utils.nullSafeEquals(lhs.getPriority(),rhs.getPriority()))&&
                        (Utils.nullSafeEquals(lhs.getInternalConvRate(),rhs.getInternalConvRate()))&&
                        (Utils.nullSafeEquals(lhs.getMin(),rhs.getMin()))&&
                        (Utils.nullSafeEquals(lhs.getMax(),rhs.getMax()))&&
                        (Utils.nullSafeEquals(lhs.getWeight(), rhs.getWeight()))&&
                        (Utils.nullSafeEquals(lhs.getTarget(), rhs.getTarget()))&&
                        (Utils.nullSafeEquals(lhs.getOwned(), rhs.getOwned()))&&
                        (Utils.nullSafeEquals(lhs.getDescription(), rhs.getDescription()))) {
                    // Both descriptors have equal types at this point, so when this one is
                    // "Conditional" both can be cast to ConditionalPD.
                    if(lhs.getType().equals("Conditional")) {
                        ConditionClause[] lhsCD = ((ConditionalPD)lhs).getConditions();
                        ConditionClause[] rhsCD = ((ConditionalPD)rhs).getConditions();
                        // Clauses must match pairwise in the same order, so [a, b] and [b, a] are
                        // unequal.
                        if(lhsCD.length!=rhsCD.length) {
                            return false;
                        }
                        for(int i=0;i<lhsCD.length;i++) {
                            if(! lhsCD[i].equals(rhsCD[i])) {
                                return false;
                            }
                        }
                        PolicyDescriptor[] lhsPD = ((ConditionalPD)lhs).getPolicies();
                        PolicyDescriptor[] rhsPD = ((ConditionalPD)rhs).getPolicies();
                        if(lhsPD.length!=rhsPD.length) {
                            return false;
                        }
                        for(int i=0;i<lhsPD.length;i++) {
                            // Each sub-policy is wrapped with time 0 only to reuse this equals;
                            // wrapper time plays no part, and a nested conditional sub-policy
                            // recurses through this method again.
                            DBPolicy lhsDBPD = new DBPolicy(0,lhsPD[i]);
                            DBPolicy rhsDBPD = new DBPolicy(0,rhsPD[i]);
                            if(lhsDBPD.equals(rhsDBPD)!=true) {
                                return false;
                            }
                        }
                    }
                } else {
                    // Any differing scalar or named field makes the descriptors unequal.
                    return false;
                }
            }

            // Reached when both descriptors are null, or when they matched along with any
            // conditional parts.
            return true;
        }
        return false;
    }

    public int hashCode() {
        // Hashes only the ID, which all equal wrappers share.
        return Utils.hashLong(pdid);
    }

    public String toString() {
        if (pd != null) {
            return pd.toString();
        } else {
            return new StringBuffer().append("[").append("ID: ").append(pdid).append(", Timestamp: ").append(time).append("]").toString();
        }
    }

    /**
     * Keeps the same descriptor reference under the new timestamp.
     */
    public Compressible copy(long newTimestamp) {
        if (pd != null) {
            return new DBPolicy(newTimestamp, pd);
        } else {
            return new DBPolicy(newTimestamp, pdid);
        }
    }

    /**
     * Returns a copy of ref stamped with this entry's time when ref has equal content; otherwise
     * returns this entry unchanged.
     */
    public Compressible compress(Compressible ref) {
        if ((ref != null) && ref.equals(this)) {
            return ref.copy(this.time);
        } else {
            return this;
        }
    }

    /**
     * Fails with ArrayStoreException if any element is not a DBPolicy.
     */
    public static DBPolicy[] toArray(Collection c) {
        return (DBPolicy[]) c.toArray(new DBPolicy[c.size()]);
    }
}
