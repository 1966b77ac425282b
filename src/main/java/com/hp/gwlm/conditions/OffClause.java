package com.hp.gwlm.conditions;

import com.hp.gwlm.common.ConditionClause;

/**
 * Condition which is never met / dummy condition used for test/debugging.
 */
public class OffClause extends ConditionClause {

    /**
     * Returns the string representation of the OffClause
     * @return type The type of the Condition as "String"
     */
    public String getType() {
        return ConditionTypes.OFF;
    }
    
    
    /** 
     * Returns a hashCode for the off clause.
     * <br><strong>Spec.</strong> java.lang.Object#equals(java.lang.Object)
     * @return hashCode A hashCode for the off clause
     */
    public int hashCode() {
        return 0;
    }
    
    
    /** 
     * Returns true if the other object is of the OffClause class. 
     * <br><strong>Spec.</strong> java.lang.Object#equals(java.lang.Object)
     * @param obj The object to compare to
     * @return equal true if the given object is a OffClause
     */
    public boolean equals(Object obj) {
        return obj instanceof OffClause;
    }
}
