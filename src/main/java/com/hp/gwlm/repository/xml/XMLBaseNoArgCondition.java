package com.hp.gwlm.repository.xml;

import com.hp.gwlm.common.ConditionClause;
import com.hp.gwlm.conditions.ClauseFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base class for conditional clauses that take no arguments
 */
abstract class XMLBaseNoArgCondition implements XMLConditionInf {
    /**
     * Return name of XML tag for clause
     */
    abstract String getTag();
    
    /**
     * Return type of clause
     */
    abstract String getType();
    
    public ConditionClause makeCondition(Element ele) throws Exception {
        assert ele != null;
        assert getTag().equals(ele.getTagName())  : ele.getTagName();
        return ClauseFactory.create(getType(), null);
    }
    
    public Element makeElement(Document doc, ConditionClause clause) {
        assert clause != null;
        assert getType().equals(clause.getType()) : clause.getType();
        
        Element ele = doc.createElement(getTag());
        return ele;
    }
}
