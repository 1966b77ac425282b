package com.hp.gwlm.common;

import java.io.Serializable;
import java.util.Collection;

/**
 * A clause of a conditional policy: names the condition under which one of
 * its policies is active. The clause types are in com.hp.gwlm.conditions.
 */
public abstract class ConditionClause implements Serializable, Cloneable {

    private static final long serialVersionUID = -6329845502417638127L;

    /** @return the condition type, one of conditions.ConditionTypes. */
    public abstract String getType();

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // cannot happen: this class is Cloneable
            throw new IllegalStateException(e.getMessage());
        }
    }

    /** Copies the given list of ConditionClause into an array. */
    public static ConditionClause[] toArray(Collection list) {
        return (ConditionClause[]) list.toArray(new ConditionClause[list.size()]);
    }
}
