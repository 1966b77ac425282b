package com.hp.gwlm.conditions;

import com.hp.gwlm.common.ConditionClause;

/**
 * List of supported condition types.
 */
public final class ConditionTypes {
    /** Default Condition is always met */
    public static final String DEFAULT = "Default";
    /** Serviceguard reduced cluster capacity (at least one node in the cluster 
     * is down or starting) */
    public static final String SG_REDUCED_CL_CAPACITY = "SgReducedClusterCapacity";
    /** Serviceguard package which is not the primary node is up */
    public static final String SG_NON_PRIMARY_PKG_PRESENT = "SgNonPrimaryPackagePresent";
    /** Serviceguard package is up (on this node) */
    public static final String SG_PKG_ACTIVE = "SgPkgActive";
    /** Dummy Condition which is never met - For testing only */
    public static final String OFF = "Off";
    /** Condition which is met if file with name ${GWLM_OPT}/conditions/${policyname}
     * exists */
    public static final String FILE = "File";

    /**
     * List of known Condition types 
     */
    private static String[] valid = { DEFAULT, SG_REDUCED_CL_CAPACITY,
                                      SG_NON_PRIMARY_PKG_PRESENT, SG_PKG_ACTIVE,
                                      OFF        
    };
    
    
    /**
     * Like all factory classes this is never instantiated.
     */
    private ConditionTypes() {
        
    }
    
    
    /**
     * Returns an array of supported condition types.
     * @return list - The array of supported condition types.
     */
    public static String[] listTypes() {
        return valid;
    }

    
    /**
     * Returns true if the given ConditionCause is a DefaultClause, otherwise 
     * false.
     * @param cc The ClauseCondition to check
     * @return result true if the given ClauseCondition is a DefaultClause
     */
    public static boolean isDefault(ConditionClause cc) {
        return DEFAULT.equals(cc.getType());
    }
    
    
    /**
     * Returns true if the given ConditionCause is a Serviceguard related 
     * clause, otherwise false.
     * @param cc The ClauseCondition to check
     * @return result true if the given ClauseCondition is a Serviceguard related 
     * clause.
     */
    public static boolean isSgCondition(ConditionClause cc) {
        String type = cc.getType();
        return SG_REDUCED_CL_CAPACITY.equals(type) || 
               SG_NON_PRIMARY_PKG_PRESENT.equals(type) ||
               SG_PKG_ACTIVE.equals(type);
    }
}
