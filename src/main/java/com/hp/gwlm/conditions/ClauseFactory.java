package com.hp.gwlm.conditions;

import com.hp.gwlm.common.ConditionClause;

/**
 * Creates ConditionClause objects for a given class type by using the 
 * reflection API. ConditionClause objects are types (classes). The 
 * specific type is given as a string parameter. The classname for a 
 * given condition type "Bos" is BosClause within the package 
 * com.hp.gwlm.conditions.
 */
public final class ClauseFactory extends ReflectionFactory {

    /**
     * Create a ConditionClause object of the given type with the given 
     * parameters by locating XyzClause.
     * @param type The condition type - e.g. File, Off
     * @param params The parameters for the constructor
     * @return object The created ConditionClause object
     * @throws Exception If the object cannot be created.
     */
    public static ConditionClause create(String type, Object[] params) throws Exception {
        return (ConditionClause)
            createOne("com.hp.gwlm.conditions.", "Clause", type, params);
    }
}
