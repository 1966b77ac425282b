package com.hp.gwlm.repository.xml;

/**
 * Builds Default clauses from XML or creates XML Elements for default
 * clauses
 */
class XMLDefaultCondition extends XMLBaseNoArgCondition {
    static final String ELEMENT_NAME = "default";
    private static XMLConditionInf instance;
    private XMLDefaultCondition() {
    }
    
    static XMLConditionInf getInstance() {
        if (instance == null) {
            instance = new XMLDefaultCondition();
        }
        return instance;
    }

    String getTag() {
        return ELEMENT_NAME;
    }

    String getType() {
        return "Default";
    }
}
