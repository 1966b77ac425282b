package com.hp.gwlm.conditions;

import com.hp.gwlm.common.ConditionClause;

/**
 * Condition which is met if the given file exists. 
 * The condition is met when a file with the same name as the policy is located  
 * in ${GWLM_OPT}/conditions/.
 */
public class FileClause extends ConditionClause {

    /**
     * Returns the string representation of the FileClause.
     * @return type The type of the Condition as "String"
     */
    public String getType() {
        return ConditionTypes.FILE;
    }
    
    
    /** 
     * Returns a hashCode for the file clause.
     * <br><strong>Spec.</strong> java.lang.Object#equals(java.lang.Object)
     * @return hashCode A hashCode for the file clause
     */
    public int hashCode() {
        return 0;
    }
    
    
    /** 
     * Returns true if the other object is of the type FileClause. 
     * <br><strong>Spec.</strong> java.lang.Object#equals(java.lang.Object)
     * @param obj The object to compare to
     * @return equal true if the given object is a FileClause
     */
    public boolean equals(Object obj) {
        return obj instanceof FileClause;
    }
}
