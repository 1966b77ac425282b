package com.hp.gwlm.conditions;

import com.hp.gwlm.common.Condition;

/**
 * Creates Condition objects for a given class type by using the 
 * reflection API. Conditions objects are types (classes). The 
 * specific type is given as a string parameter. The classname for a 
 * given condition type "Bos" is BosCondition within the package 
 * com.hp.gwlm.conditions. A condition type must be accompagnied by a 
 * matched condition type clause.
 */
public final class ConditionFactory extends ReflectionFactory {

    /**
     * Create a Condition object of the given type with the given 
     * parameters by locating XyzCondition.
     * @param type The condition type - e.g. File, Off
     * @param params The parameters for the constructor
     * @return object The created Condition object
     * @throws Exception If the object cannot be created.
     */
    public static Condition create(String type, Object[] params) throws Exception {
        return (Condition)
            createOne("com.hp.gwlm.conditions.", "Condition", type, params);
    }
}
