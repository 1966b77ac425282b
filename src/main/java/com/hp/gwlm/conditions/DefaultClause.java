package com.hp.gwlm.conditions;

import com.hp.gwlm.common.ConditionClause;

/**
 * Clause for the default condition, which is always met. 
 */
public class DefaultClause extends ConditionClause {

    /**
     * Returns the string representation of the DefaultClause
     * @return type The type of the Condition as "String"
     */
    public String getType() {
        return ConditionTypes.DEFAULT;
    }
    
    
    /** 
     * Returns a hashCode for the default clause.
     * <br><strong>Spec.</strong> java.lang.Object#equals(java.lang.Object)
     * @return hashCode A hashCode for the default clause
     */
    public int hashCode() {
        return 0;
    }
    
    
    /** 
     * Two default clauses are always equal. This implementation returns true if 
     * the given object is type DefaultClause, otherwise it returns false.
     * <br><strong>Spec.</strong> java.lang.Object#equals(java.lang.Object)
     * @param obj The object to compare to
     * @return equal true if the given object is a DefaultClause, otherwise 
     *               false 
     */
    public boolean equals(Object obj) {
        return obj instanceof DefaultClause;
    }
}
