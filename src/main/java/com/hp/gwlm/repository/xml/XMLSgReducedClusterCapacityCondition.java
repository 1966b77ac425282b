/*
 * Supplies the tag and clause type for the argument-free SgReducedClusterCapacity condition and
 * relies on the inherited XMLBaseNoArgCondition code for the rest. One shared instance is created
 * on the first getInstance call and reused afterwards.
 */
package com.hp.gwlm.repository.xml;

/**
 * Build SgReducedClusterCapacity clauses from XML or creates XML Elements for 
 * SgReducedClusterCapacity clauses
 */
class XMLSgReducedClusterCapacityCondition extends XMLBaseNoArgCondition {
    static final String ELEMENT_NAME = "sgReducedClusterCapacity";
    private static XMLConditionInf instance;
    private XMLSgReducedClusterCapacityCondition() {
    }

    static XMLConditionInf getInstance() {
        if (instance == null) {
            instance = new XMLSgReducedClusterCapacityCondition();
        }
        return instance;
    }

    String getTag() {
        return ELEMENT_NAME;
    }

    String getType() {
        return "SgReducedClusterCapacity";
    }
}
