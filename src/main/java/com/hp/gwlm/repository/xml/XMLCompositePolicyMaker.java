/*
 * Converts a conditional policy descriptor to and from a compositePolicyDefinition XML element.
 * makeElement walks the ConditionalPD with an in-order visitor and writes one conditionItem per
 * step. Each item pairs a condition element, built by the maker XMLConditionFactory picks for the
 * clause, with a policyReference that names the policy only. makePolicy reverses this: it rebuilds
 * each condition through the same factory and resolves each policy name against the already
 * decoded descriptors in pdVec. It then hands the name, the type and the order-sorted arrays to
 * PDFactory.
 */
package com.hp.gwlm.repository.xml;

import com.hp.gwlm.common.ConditionClause;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.policy.ConditionalPD;
import com.hp.gwlm.policy.InOrderVisitor;
import com.hp.gwlm.policy.PDFactory;
import com.hp.gwlm.repository.XMLConfigException;
import com.hp.gwlm.repository.XMLDecoder;
import com.hp.gwlm.repository.XMLUtil;

import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Makes a composite policy
 */
public class XMLCompositePolicyMaker {
    static final String ELEMENT_NAME = "compositePolicyDefinition";
    
    /**
     * Requires a ConditionalPD; the timestamp is stored as a decimal string in the time attribute.
     */
    public static Element makeElement(Document doc, PolicyDescriptor pd) {
        assert pd instanceof ConditionalPD;
        Element ele = doc.createElement(ELEMENT_NAME);
        ele.setAttribute("name", pd.getName());
        ele.setAttribute("type", pd.getType());
        ele.setAttribute("time", Long.toString(pd.getTimeStamp()));
        
        final Element listEle = doc.createElement("conditionList");
        ele.appendChild(listEle);
        
        ConditionalPD cpd = (ConditionalPD)pd;
        cpd.visit(new InOrderVisitor() {
            // Called once per clause with its order number, which is saved so makePolicy can
            // restore the sequence; the referenced policy's own definition is not written here.
            public void accept(PolicyDescriptor pd, ConditionClause cc, int order) {
                Element itemEle = doc.createElement("conditionItem");
                itemEle.setAttribute("order", String.valueOf(order));
                XMLConditionInf xmlCondMaker = XMLConditionFactory.getInstance(cc);
                Element ccEle = xmlCondMaker.makeElement(doc, cc);
                
                Element pdEle = doc.createElement("policyReference");
                pdEle.setAttribute("name", pd.getName()); 
                
                itemEle.appendChild(ccEle);
                itemEle.appendChild(pdEle);
                
                listEle.appendChild(itemEle);
            }
        });
        return ele;
    }
    
    /**
     * pdVec must already hold every policy that a policyReference names, since names are resolved
     * only through it.
     */
    public static PolicyDescriptor makePolicy(Element ele, Vector pdVec) throws XMLConfigException, Exception {  
        assert ELEMENT_NAME.equals(ele.getTagName());
        
        String name = ele.getAttribute("name");
        String type = ele.getAttribute("type");
        
        assert "Conditional".equals(type);
        
        XMLUtil xu = new XMLUtil(ele.getOwnerDocument());
        
        Element[] listEles = xu.getChildrenByTagName(ele, "conditionList");
        if (listEles.length == 1) {
            // Both maps are keyed by the parsed order, so items may appear in any document order:
            // orders 2 then 1 give arrays [pd1, pd2] and [cc1, cc2]. A repeated order replaces the
            // earlier item in both maps, which keeps the two arrays aligned.
            SortedMap pdMap = new TreeMap();
            SortedMap ccMap = new TreeMap();
            
            Element[] itemEles = xu.getChildrenByTagName(listEles[0], "conditionItem");
            
            for (int i = 0; i < itemEles.length; i++) {
                String attr = itemEles[i].getAttribute("order");
                Integer order = null;
                try {
                    order = Integer.valueOf(attr);
                } catch (NumberFormatException ex) {
                    // A non-integer order, including the empty string a missing attribute yields,
                    // fails the whole parse.
                    throw new XMLConfigException(MessageKey.XM_NUM_REQD, new Object[] {"order", ELEMENT_NAME, name, attr});
                }
                
                ConditionClause cc = null;
                PolicyDescriptor pd = null;
                
                Element[] eles = XMLUtil.getChildren(itemEles[i]);
                assert eles.length == 2;
                
                for (int j = 0; j < eles.length; j++) {
                    String eleName = eles[j].getTagName();
                    
                    if ("policyReference".equals(eleName)) {
                        assert pd == null;
                        
                        String pdName = eles[j].getAttribute("name");
                        pd = XMLDecoder.lookupPD(pdVec, pdName);
                    } else {
                        assert cc == null;
                        XMLConditionInf xmlCondMaker = XMLConditionFactory.getInstance(eles[j]);
                        cc = xmlCondMaker.makeCondition(eles[j]);
                    }
                }
                assert cc != null && pd != null;
                pdMap.put(order, pd);
                ccMap.put(order, cc);
            }
            

            PolicyDescriptor[] pds = new PolicyDescriptor[pdMap.size()];
            pds = (PolicyDescriptor[])pdMap.values().toArray(pds);
            ConditionClause[] ccs = new ConditionClause[ccMap.size()];
            ccs = (ConditionClause[])ccMap.values().toArray(ccs);
            Object[] o = {name, type, pds, ccs};
            
            return PDFactory.create(o);
        }
        
        // Reached only when there is not exactly one conditionList; with assertions disabled, null
        // is returned.
        assert listEles.length == 1 : "Only one list per " + ele.getTagName();

        return null;
    }
}
