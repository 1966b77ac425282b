package com.hp.gwlm.repository.xml;

import com.hp.gwlm.common.ConditionClause;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Interface for building conditional clauses from XML and
 * vice-versa
 */

interface XMLConditionInf {
    /** Make a condition from an XML Element */
    ConditionClause makeCondition(Element ele) throws Exception;

    /** Make an element from a condition */
    Element makeElement(Document doc, ConditionClause clause);
}
