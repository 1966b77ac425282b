package com.hp.gwlm.conditions;

import com.hp.gwlm.common.Condition;

/**
 * Condition which is never met / dummy condition used for test/debugging.
 */
public class OffCondition implements Condition {

    /** Package private constructor which is only called by ConditionFactory */
    OffCondition(OffClause cc) {
        // no-op
    }
    
    
    /** Package private no-argument constructor */
    OffCondition() {
        // no-op
    }
    
    
    /**
     * Off condition is never met. This implementation returns false
     * @return cond always false
     */
    public boolean isMet() {
        return false;
    }
}
