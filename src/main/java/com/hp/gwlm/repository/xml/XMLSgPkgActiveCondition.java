/*
 * Converts SgPkgActive clauses to and from sgPkgActive elements, carrying only the package name in
 * the package attribute. makeCondition reads that attribute and asks ClauseFactory for an
 * SgPkgActive clause. makeElement writes the attribute back from SgPkgActiveClause.getPackage, so
 * the two methods round-trip. getInstance lazily creates one shared instance.
 */
package com.hp.gwlm.repository.xml;

import com.hp.gwlm.common.ConditionClause;
import com.hp.gwlm.conditions.ClauseFactory;
import com.hp.gwlm.conditions.SgPkgActiveClause;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds SgPkgActive conditions from XML or creates XML Elements 
 * for SgPkgActive clauses
 * */

class XMLSgPkgActiveCondition implements XMLConditionInf {
    static final String ELEMENT_NAME = "sgPkgActive";
    private static XMLConditionInf instance;
    private XMLSgPkgActiveCondition() {
    }

    static XMLConditionInf getInstance() {
        if (instance == null) {
            instance = new XMLSgPkgActiveCondition();
        }
        return instance;
    }

    public ConditionClause makeCondition(Element ele) throws Exception {
        assert ele != null;
        assert ELEMENT_NAME.equals(ele.getTagName()) : ele.getTagName();
        
        // An absent package attribute yields an empty string under DOM rules, and that string is
        // passed on unchanged.
        String packageName = ele.getAttribute("package");
        return ClauseFactory.create("SgPkgActive", new Object[] {packageName});
    }

    public Element makeElement(Document doc, ConditionClause clause) {
        assert clause != null;
        assert clause instanceof SgPkgActiveClause;
        
        SgPkgActiveClause pkgClause = (SgPkgActiveClause)clause;
        Element ele = doc.createElement(ELEMENT_NAME);
        ele.setAttribute("package", pkgClause.getPackage());
        return ele;
    }
}
