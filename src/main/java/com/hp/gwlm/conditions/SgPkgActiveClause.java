package com.hp.gwlm.conditions;

import com.hp.gwlm.common.ConditionClause;

/**
 * Serviceguard package status condition.
 * <br><strong>Note:</strong>
 * For an example a condition "SgPkgActive MyCustomerDB" may be used.
 */
public class SgPkgActiveClause extends ConditionClause {

    /** The name of the package for which the status is requested */
    private String pkg;
    
    
    /**
     * Package private Constructor
     */
    SgPkgActiveClause(String pkg) {
        super();
        this.pkg = pkg;
    }
    
    
    /**
     * Returns the string representation of the SgPkgActiveClause
     * @return type The type of the Condition as "String"
     */
    public String getType() {
        return ConditionTypes.SG_PKG_ACTIVE;
    }
    
    
    /**
     * Returns the package name of the condition.
     * @return pkg The name of the serviceguard package
     */
    public String getPackage() {
        return pkg;
    }


    /** 
     * Returns a hashCode for the serviceguard package. The package name is used 
     * for the hash code calculation.
     * <br><strong>Spec.</strong> java.lang.Object#equals(java.lang.Object)
     * @return hashCode A hashCode for the serviceguard clause
     */
    public int hashCode() {
        return pkg.hashCode();
    }
    
    
    /** 
     * Two serviceguard package active clauses are equal if they point to the same 
     * package. This implementation returns true if the given object is type 
     * SgPkgActiveClause and the given serviceguard package is the same as the 
     * package of the Clause. Otherwise it returns false.
     * <br><strong>Spec.</strong> java.lang.Object#equals(java.lang.Object)
     * @param obj The object to compare to
     * @return equal true if the given object is a SgPkgActiveClause for the 
     *               same package, otherwise false 
     */
    public boolean equals(Object obj) {
        if (obj instanceof SgPkgActiveClause) {
            SgPkgActiveClause clause = (SgPkgActiveClause) obj;
            if (pkg.equals(clause.getPackage())) {
                return true;
            }
            return false;            
        } else {
            return false;
        }
    }
}
