/*
 * Supplies the tag and clause type for the argument-free SgNonPrimaryPackagePresent condition and
 * relies on the inherited XMLBaseNoArgCondition code for the rest. One shared instance is created
 * on the first getInstance call and reused afterwards.
 */
package com.hp.gwlm.repository.xml;

/**
 * Build SgNonPrimaryPackagePresent clauses from XML or creates XML Elements for 
 * SgNonPrimaryPackagePresent clauses
 */
class XMLSgNonPrimaryPackagePresentCondition extends XMLBaseNoArgCondition {
    static final String ELEMENT_NAME = "sgNonPrimaryPackagePresent";
    private static XMLConditionInf instance;
    private XMLSgNonPrimaryPackagePresentCondition() {
    }

    static XMLConditionInf getInstance() {
        if (instance == null) {
            instance = new XMLSgNonPrimaryPackagePresentCondition();
        }
        return instance;
    }

    String getTag() {
        return ELEMENT_NAME;
    }

    String getType() {
        return "SgNonPrimaryPackagePresent";
    }
}
