package com.hp.gwlm.conditions;

import com.hp.gwlm.common.ConditionClause;

/**
 * Serviceguard reduced cluster capacity (at least one node in the cluster is 
 * down or starting) condition.
 */
public class SgReducedClusterCapacityClause extends ConditionClause {
    
    /**
     * Returns the string representation of the SgReducedClusterCapacityClause
     * @return type The type of the Condition as "String"
     */
    public String getType() {
        return ConditionTypes.SG_REDUCED_CL_CAPACITY;
    }
    
    
    /** 
     * Returns the hashCode of the Clause.
     * <br><strong>Spec.</strong> java.lang.Object#equals(java.lang.Object)
     * @return hashCode A hashCode for the Clause
     */
    public int hashCode() {
        return 0;
    }
    
    
    /** 
     * Two SgReducedClusterCapacity clauses are always equal. This implementation 
     * returns true if the given object is type SgReducedClusterCapacityClause.
     * Otherwise it returns false.
     * <br><strong>Spec.</strong> java.lang.Object#equals(java.lang.Object)
     * @param obj The object to compare to
     * @return equal true if the given object is of the Clause, otherwise false 
     */
    public boolean equals(Object obj) {
        return obj instanceof SgReducedClusterCapacityClause;
    }
}
