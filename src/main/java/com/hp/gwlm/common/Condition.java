package com.hp.gwlm.common;

/**
 * This interface defines a condition that can be tested.
 *
 */
public interface Condition {

    /**
     * @return true if the condition is met
     */
    public boolean isMet();
}
