package com.hp.gwlm.repository.xml;

/**
 * Builds File clauses from XML or creates XML Elements for File
 * clauses
 */
class XMLFileCondition extends XMLBaseNoArgCondition {
    static final String ELEMENT_NAME = "file";
    private static XMLConditionInf instance;
    private XMLFileCondition() {
    }

    static XMLConditionInf getInstance() {
        if (instance == null) {
            instance = new XMLFileCondition();
        }
        return instance;
    }

    String getTag() {
        return ELEMENT_NAME;
    }

    String getType() {
        return "File";
    }
}
