/*
 * Holds, for one policy ID and timestamp, an ordered list of condition clauses paired one-to-one
 * with policy descriptors. add appends to both lists together, so index i of each list belongs to
 * the same pair and size reports the shared length. Unlike the descriptor wrappers, its equals
 * also requires equal timestamps, and it compares the policies through DBPolicy equality.
 */
package com.hp.gwlm.storage.utils;

import com.hp.gwlm.common.ConditionClause;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DBPolicyConditions implements Cacheable
{
    private long pdid;
    private long time;
    /**
     * Kept the same length as policyList, since add is the only method that changes either list.
     */
    private List clauseList;
    private List policyList;
    
    /**
     * ID and time stay 0 with this constructor.
     */
    public DBPolicyConditions() {
        this.clauseList = new ArrayList();
        this.policyList = new ArrayList();
    }
    
    public DBPolicyConditions(final long pdid, final long time) {
        this();
        this.pdid = pdid;
        this.time = time;
    }
    
    public long getID() {
        return this.pdid;
    }
    
    public long getTimeStamp() {
        return this.time;
    }
    
    /**
     * Appends both values at the same index to keep each clause paired with its policy.
     */
    public void add(final ConditionClause clause, final PolicyDescriptor policy) {
        this.clauseList.add(clause);
        this.policyList.add(policy);
    }
    
    public ConditionClause[] getConditions() {
        return ConditionClause.toArray(this.clauseList);
    }
    
    public PolicyDescriptor[] getDescriptors() {
        return PolicyDescriptor.toArray(this.policyList);
    }
    
    public int size() {
        // Checked only when assertions are enabled.
        assert this.clauseList.size() == this.policyList.size();
        return this.clauseList.size();
    }
    
    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof DBPolicyConditions) {
            final DBPolicyConditions lhs = this;
            final DBPolicyConditions rhs = (DBPolicyConditions)obj;
            // Both ID and timestamp must match, so the same conditions recorded at times 100 and
            // 200 are unequal.
            if (lhs.getID() != rhs.getID() || lhs.getTimeStamp() != rhs.getTimeStamp()) {
                return false;
            }
            final ConditionClause[] lhsCD = lhs.getConditions();
            final ConditionClause[] rhsCD = rhs.getConditions();
            if (lhsCD.length != rhsCD.length) {
                return false;
            }
            for (int i = 0; i < lhsCD.length; ++i) {
                // Clauses are compared in order by their own equals.
                if (!lhsCD[i].equals(rhsCD[i])) {
                    return false;
                }
            }
            final PolicyDescriptor[] lhsPD = lhs.getDescriptors();
            final PolicyDescriptor[] rhsPD = rhs.getDescriptors();
            if (lhsPD.length != rhsPD.length) {
                return false;
            }
            for (int i = 0; i < lhsPD.length; ++i) {
                // Wrapping with time 0 reuses DBPolicy's descriptor comparison; each descriptor
                // must be non-null because the wrapper reads its ID.
                final DBPolicy lhsDBPD = new DBPolicy(0L, lhsPD[i]);
                final DBPolicy rhsDBPD = new DBPolicy(0L, rhsPD[i]);
                if (!lhsDBPD.equals(rhsDBPD)) {
                    return false;
                }
            }
            return true;
        }
        else {
            return false;
        }
    }
    
    @Override
    public int hashCode() {
        // Hashes only the ID, which equal objects always share.
        return Utils.hashLong(this.pdid);
    }
    
    @Override
    public String toString() {
        return new StringBuffer().append("[").append(this.pdid).append(",").append(this.time).append("]").toString();
    }
    
    public static DBPolicyConditions[] toArray(final Collection c) {
        return (DBPolicyConditions[]) c.toArray(new DBPolicyConditions[c.size()]);
    }
}
