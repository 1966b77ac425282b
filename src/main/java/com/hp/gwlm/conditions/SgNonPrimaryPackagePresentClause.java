package com.hp.gwlm.conditions;

import com.hp.gwlm.common.ConditionClause;

/**
 * Serviceguard package non primary node condition.
 * <br><strong>Note:</strong>
 * This condition is met if a serviceguard package is present on the current node 
 * where the serviceguard package is not the primary node for this package.
 * <br>For example a condition "SgNonPrimaryPackagePresent" may be used to 
 * prevent applications from starting on the same server a database is 
 * currently running.
 */
public class SgNonPrimaryPackagePresentClause extends ConditionClause {
    
    /**
     * Returns the string representation of the SgNonPrimaryPackagePresentClause
     * @return type The type of the Condition as "String"
     */
    public String getType() {
        return ConditionTypes.SG_NON_PRIMARY_PKG_PRESENT;
    }
}
