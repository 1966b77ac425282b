package com.hp.gwlm.conditions;

import com.hp.gwlm.common.Condition;

/**
 * Condition / rule which is always met.
 */
public class DefaultCondition implements Condition {

    /** Package private constructor which is only called by the factory */
    DefaultCondition(DefaultClause cc) {
        // no-op
    }
    
    
    /** Package private no-argument constructor */
    DefaultCondition() {
        // no-op
    }
    
    
    /**
     * Default condition is always met.
     * @return cond always true
     */
    public boolean isMet() {
        return true;
    }
}
