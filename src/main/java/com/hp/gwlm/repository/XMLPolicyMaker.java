/*
 * Converts policy descriptors to and from "policyDefinition" DOM elements, picking a builder by
 * the policy's type string. Writing goes through buildPolicyElement: a per-type
 * PolicyElementBuilder sets the shared name, type, ticapByPolicy and time attributes, then appends
 * a "cpu" child and, except for fixed policies, a "priority" leaf. Reading goes through
 * buildPolicyDescriptor: a PolicyDescriptorBuilder parses attributes and resource values in its
 * constructor, and buildPD passes them to PDFactory, filling gaps with defaults taken from a
 * temporary descriptor. "Conditional" policies go to XMLCompositePolicyMaker in both directions.
 * All builders are inner classes that share the document and XMLUtil set by the constructor.
 */
package com.hp.gwlm.repository;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.policy.PDFactory;
import com.hp.gwlm.repository.xml.XMLCompositePolicyMaker;
import com.hp.gwlm.util.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A class to convert PolicyDescriptor into XML elements and vice versa.
 * @see PolicyDescriptor
 *
 */
class XMLPolicyMaker {
    
    /**
     * Document that creates every element built here; xmlUtil wraps the same document.
     */
    private Document doc;
    private XMLUtil xmlUtil;
    
    /**
     * The type match is exact and case-sensitive. The four simple types get a builder whose
     * buildElement produces the element, while "Conditional" returns straight from the composite
     * maker, which is given this document.
     */
    Element buildPolicyElement(PolicyDescriptor pd) {
        String pdType = pd.getType();
        PolicyElementBuilder builder = null;
        
        if (pdType.equals("Custom"))
            builder = new CustomPolicyElementBuilder(pd);
        else if (pdType.equals("Fixed"))
            builder = new FixedPolicyElementBuilder(pd);
        else if (pdType.equals("OwnBorrow"))
            builder = new OwnBorrowPolicyElementBuilder(pd);
        else if (pdType.equals("Utilization"))
            builder = new UtilizationPolicyElementBuilder(pd);
        else if (pdType.equals("Conditional"))
            return XMLCompositePolicyMaker.makeElement(doc, pd);
        
        return builder.buildElement();            
    }

    /**
     * Dispatches on the element's raw "type" attribute using the same five case-sensitive names;
     * pdVec is only passed through to the composite maker for "Conditional". Each builder
     * constructor parses and validates the element, so XMLConfigException can be thrown before
     * buildPD runs.
     */
    PolicyDescriptor buildPolicyDescriptor(Element ele, Vector pdVec)
        throws XMLConfigException, Exception {
        
        String pdType = ele.getAttribute("type");
        PolicyDescriptorBuilder builder = null;
        if (pdType.equals("Custom"))
            builder = new CustomPolicyDescriptorBuilder(ele);
        else if (pdType.equals("Fixed"))
            builder = new FixedPolicyDescriptorBuilder(ele);
        else if (pdType.equals("OwnBorrow"))
            builder = new OwnBorrowPolicyDescriptorBuilder(ele);
        else if (pdType.equals("Utilization"))
            builder = new UtilizationPolicyDescriptorBuilder(ele);
        else if (pdType.equals("Conditional"))
            return XMLCompositePolicyMaker.makePolicy(ele, pdVec); 
        
        return builder.buildPD();                
    }
    
    /**
     * XMLUtil is bound to the same document so that the leaves it builds can be appended to
     * elements created here.
     */
    XMLPolicyMaker(Document d) {
        doc = d;
	    xmlUtil = new XMLUtil(doc);
    }
    
    /**
     * Base for the writers; each subclass constructor stores pd before buildElement runs, because
     * createElement reads it.
     */
    private abstract class PolicyElementBuilder {
        protected PolicyDescriptor pd;

        /**
         * The timestamp is written as a decimal long and ticapByPolicy as the literal "true" or
         * "false", which matches the exact "true" test in PolicyDescriptorBuilder.init.
         */
        protected Element createElement() {
            Element ele = doc.createElement("policyDefinition");
            ele.setAttribute("name", pd.getName());
            ele.setAttribute("type", pd.getType());
	        ele.setAttribute("ticapByPolicy", pd.isTicapEnabled() ? "true" : "false");
            ele.setAttribute("time", Long.toString(pd.getTimeStamp()));
            return ele;
        }
        
        abstract Element buildElement();
    }
    
    private class CustomPolicyElementBuilder extends PolicyElementBuilder {
        /**
         * Writes only the values stored under resrcKey. buildElement calls it with "CPU", so the
         * element gets a "cpu" child and never a "mem" child. The metric child takes its response
         * attribute from the proportionality map and its name from the data input;
         * CustomPolicyDescriptorBuilder reads both back per resource.
         */
        private Element buildPolicyBasicResourceElement(String resrcTag, String resrcKey) {
            Element root = doc.createElement(resrcTag); 
            Element leaf = xmlUtil.buildTextLeaf("minimum", pd.getMin().get(resrcKey));
            root.appendChild(leaf);
            leaf = xmlUtil.buildTextLeaf("maximum", pd.getMax().get(resrcKey));
            root.appendChild(leaf);
    
            leaf = xmlUtil.buildTextLeaf("own", pd.getOwned().get(resrcKey));
            root.appendChild(leaf);
            leaf = xmlUtil.buildTextLeaf("target", pd.getTarget().get(resrcKey));
            root.appendChild(leaf);
            leaf = xmlUtil.buildTextLeaf("weight", pd.getWeight().get(resrcKey));
            root.appendChild(leaf);
            leaf = xmlUtil.buildTextLeaf("convergenceRate", pd.getConvRate().get(resrcKey));
            root.appendChild(leaf);
            leaf = doc.createElement("metric");
	    leaf.setAttribute("response", (String)pd.getProportionality().get(resrcKey));
            leaf.setAttribute("name", pd.getDataInput());
            root.appendChild(leaf);
            return root;
        }
        
        /**
         * Child order is the cpu block first, then priority, after the attributes set by
         * createElement.
         */
        Element buildElement() {
            Element root = createElement();
            Element leaf = buildPolicyBasicResourceElement("cpu", "CPU");
            root.appendChild(leaf);
            leaf = xmlUtil.buildTextLeaf("priority", pd.getPriority().intValue());
            root.appendChild(leaf);
            return root;
        }

        CustomPolicyElementBuilder(PolicyDescriptor p) {
            pd = p;
            assert pd != null;
            assert pd.getType().equals("Custom");
        }
    }
    
    private class FixedPolicyElementBuilder extends PolicyElementBuilder {
        /**
         * The descriptor's target value is written under the "own" tag because
         * FixedPolicyDescriptorBuilder rebuilds a fixed policy from the "own" value.
         */
        private Element buildPolicyBasicResourceElement(String resrcTag, String resrcKey) {
            Element root = doc.createElement(resrcTag); 
            Element leaf = xmlUtil.buildTextLeaf("own", pd.getTarget().get(resrcKey));
            root.appendChild(leaf);
            return root;
        }
        
        Element buildElement() {
            Element root = createElement();
            Element leaf = buildPolicyBasicResourceElement("cpu", "CPU");
            root.appendChild(leaf);
            // Must run after createElement, which always sets this attribute. The fixed reader
            // never applies a ticap flag, and no priority leaf is written.
            root.removeAttribute("ticapByPolicy"); // fixed type policy has no ticapByPolicy
            return root;
        }

        FixedPolicyElementBuilder(PolicyDescriptor p) {
            pd = p;
            assert pd != null;
            assert pd.getType().equals("Fixed");
        }
    }
    
    private class OwnBorrowPolicyElementBuilder extends PolicyElementBuilder {
        /**
         * Same leaves as the custom writer except for the metric child.
         */
        private Element buildPolicyBasicResourceElement(String resrcTag, String resrcKey) {
            Element root = doc.createElement(resrcTag); 
            Element leaf = xmlUtil.buildTextLeaf("minimum", pd.getMin().get(resrcKey));
            root.appendChild(leaf);
            leaf = xmlUtil.buildTextLeaf("maximum", pd.getMax().get(resrcKey));
            root.appendChild(leaf);
    
            leaf = xmlUtil.buildTextLeaf("own", pd.getOwned().get(resrcKey));
            root.appendChild(leaf);
            leaf = xmlUtil.buildTextLeaf("target", pd.getTarget().get(resrcKey));
            root.appendChild(leaf);
            leaf = xmlUtil.buildTextLeaf("weight", pd.getWeight().get(resrcKey));
            root.appendChild(leaf);
            leaf = xmlUtil.buildTextLeaf("convergenceRate", pd.getConvRate().get(resrcKey));
            root.appendChild(leaf);
            return root;
        }
        
        Element buildElement() {
            Element root = createElement();
            Element leaf = buildPolicyBasicResourceElement("cpu", "CPU");
            root.appendChild(leaf);
            leaf = xmlUtil.buildTextLeaf("priority", pd.getPriority().intValue());
            root.appendChild(leaf);
            return root;
        }

        OwnBorrowPolicyElementBuilder(PolicyDescriptor p) {
            pd = p;
            assert pd != null;
            assert pd.getType().equals("OwnBorrow");
        }
    }
    
    private class UtilizationPolicyElementBuilder extends PolicyElementBuilder {
        /**
         * No "own" leaf is written; UtilizationPolicyDescriptorBuilder never reads own.
         */
        private Element buildPolicyBasicResourceElement(String resrcTag, String resrcKey) {
            Element root = doc.createElement(resrcTag); 
            Element leaf = xmlUtil.buildTextLeaf("minimum", pd.getMin().get(resrcKey));
            root.appendChild(leaf);
            leaf = xmlUtil.buildTextLeaf("maximum", pd.getMax().get(resrcKey));
            root.appendChild(leaf);
    
            leaf = xmlUtil.buildTextLeaf("target", pd.getTarget().get(resrcKey));
            root.appendChild(leaf);
            leaf = xmlUtil.buildTextLeaf("weight", pd.getWeight().get(resrcKey));
            root.appendChild(leaf);
            leaf = xmlUtil.buildTextLeaf("convergenceRate", pd.getConvRate().get(resrcKey));
            root.appendChild(leaf);
            return root;
        }
        
        Element buildElement() {
            Element root = createElement();
            Element leaf = buildPolicyBasicResourceElement("cpu", "CPU");
            root.appendChild(leaf);
            leaf = xmlUtil.buildTextLeaf("priority", pd.getPriority().intValue());
            root.appendChild(leaf);
            return root;
        }

        UtilizationPolicyElementBuilder(PolicyDescriptor p) {
            pd = p;
            assert pd != null;
            assert pd.getType().equals("Utilization");
        }
    }
    
    /**
     * Parse state that init fills in; each subclass constructor calls init first so these fields
     * are set before buildPD.
     */
    private abstract class PolicyDescriptorBuilder {
        protected String name;              // Name of the policy instance.
        protected String type;              // Type of the policy instance. 
        protected long timeStamp;           // time stamp
        protected XMLUtil.BasicResources resrc;
        protected Integer priority; 
        protected boolean ticapByPolicy;  

        /**
         * Only type is trimmed. The name is checked as it stands by checkLegalIdentifier, and a
         * non-null reason aborts with an XMLConfigException that names "policy".
         */
        void init(Element ele) throws XMLConfigException {
            name = ele.getAttribute("name");
            type = ele.getAttribute("type");
            if (name != null && type != null) {    
                type = type.trim();
                final String reason = Utils.checkLegalIdentifier(name);
                if (reason != null) {
                    throw new XMLConfigException(MessageKey.XM_ILLEGAL_NAME,
                                                 new Object[] { "policy", reason });
                }
            }
            // Only the exact lowercase "true" enables the flag; "TRUE", "yes" or a missing
            // attribute all give false.
            String ticapValue = ele.getAttribute("ticapByPolicy");     
            if (ticapValue != null && ticapValue.equals("true"))             
                ticapByPolicy = true;                   
            else
                ticapByPolicy = false;              
            
	        // BasicResources is an inner class of XMLUtil, so it is created through the xmlUtil
	        // instance. Any value missing for both cpu and mem stays null here, and priority stays
	        // null when there is no "priority" child.
	        resrc = xmlUtil.new BasicResources(ele);
            priority = xmlUtil.getElementIntegerValue(ele, "priority");
        }
        
        abstract PolicyDescriptor buildPD() throws Exception;
    }
    
    private class CustomPolicyDescriptorBuilder extends PolicyDescriptorBuilder {
        private HashMap metricName;
        private HashMap metricResponse;

        PolicyDescriptor buildPD() throws Exception {
        	// create temporary PD so I can get default values for those missing in XML
	        BasicResource newTarget = resrc.getTarget();
            // The temporary descriptor is built only from the name, type, target and metric maps,
            // and serves to supply defaults for values the XML leaves out.
            Object[] o = { name, type, newTarget, metricName, metricResponse };
	        PolicyDescriptor pd = PDFactory.create(o);
            // now create the real PD.
            o = new Object[] { name,
			       type,
			       null == priority ? pd.getPriority() : priority,
			       (null == resrc.getMinimum()) ? 
				   pd.getMin() : resrc.getMinimum(),
			       (null == resrc.getOwn()) ? 
				   (null == resrc.getMinimum()) ? 
					   pd.getMin() : resrc.getMinimum() : resrc.getOwn(),  
			       (null == resrc.getMaximum()) ? 
				   pd.getMax() : resrc.getMaximum(),
			       (null == resrc.getWeight()) ? 
				   pd.getWeight() : resrc.getWeight(),
			       newTarget,
			       (null == resrc.getConvergenceRate()) ? 
				   pd.getConvRate() : resrc.getConvergenceRate(),
			       metricName,
			       metricResponse };
	        // Own falls back first to the XML minimum and then to the default minimum. For
	        // example, minimum 0.5 with no own gives own 0.5. Target is never defaulted and is
	        // passed as read, possibly null.
	        pd = PDFactory.create(o);
	        pd.setTicapEnabled(ticapByPolicy);
            return pd;            
        }

        /**
         * Both maps are keyed by resource key ("CPU", "Memory"). Each value comes from the first
         * metric child of that resource's element and is null where the element or child is
         * absent.
         */
        CustomPolicyDescriptorBuilder(Element ele) throws XMLConfigException {
            super.init(ele);
            String childEleName = "metric";
            metricName = xmlUtil.getChildAttributeMap(ele, childEleName, "name");
            metricResponse = xmlUtil.getChildAttributeMap(ele, childEleName, "response");
            // Checks every non-null metric name; the first illegal one aborts with an
            // XMLConfigException that names "metric".
            Iterator iter = metricName.values().iterator();
            while (iter.hasNext()) {
                final String name = (String)iter.next();
                if (name != null) {    
                    final String reason = Utils.checkLegalIdentifier(name);
                    if (reason != null) {
                        throw new XMLConfigException(MessageKey.XM_ILLEGAL_NAME,
                                                     new Object[] { "metric", reason });
                    }
                }
            }
            assert type.equals("Custom");
        }
    } 
    
    private class FixedPolicyDescriptorBuilder extends PolicyDescriptorBuilder {
    	PolicyDescriptor buildPD() throws Exception {
            // Only name, type and own are passed, so the priority, ticapByPolicy and other values
            // parsed by init are not used.
            Object[] o = { name, type, resrc.getOwn() };
            PolicyDescriptor pd = PDFactory.create(o);
            return pd;
        }
        
        FixedPolicyDescriptorBuilder(Element ele) throws XMLConfigException {
            super.init(ele);
            assert type.equals("Fixed");
        }
    }
    
    private class OwnBorrowPolicyDescriptorBuilder extends PolicyDescriptorBuilder {
        PolicyDescriptor buildPD() throws Exception {
            BasicResource minimum = resrc.getMinimum();
            BasicResource own = resrc.getOwn();
            BasicResource maximum = resrc.getMaximum();
            BasicResource weight = resrc.getWeight();
            BasicResource target = resrc.getTarget();
            BasicResource convergenceRate = resrc.getConvergenceRate();
            // The temporary descriptor receives minimum, own and maximum as read, possibly null,
            // and is used only for defaults.
            Object[] o = { name, type, minimum, own, maximum };
            PolicyDescriptor pd = PDFactory.create(o);
            if (priority == null) priority = pd.getPriority();
            // A missing weight copies own rather than a factory default. For example, own 2 with
            // no weight gives weight 2.
            if (null == weight) weight = own;
            if (null == target) target = pd.getTarget();
            if (null == convergenceRate) convergenceRate = pd.getConvRate();
            // Minimum, own and maximum are passed on without defaults; only priority, weight,
            // target and convergence rate are filled in.
            o = new Object[] { name, type, priority, minimum, own, maximum, weight, target, convergenceRate };
            pd = PDFactory.create(o);
	        pd.setTicapEnabled(ticapByPolicy);
            
    	    return pd;
        }
        
        OwnBorrowPolicyDescriptorBuilder(Element ele) throws XMLConfigException {
            super.init(ele);
            assert type.equals("OwnBorrow");
        }
    }
    
    private class UtilizationPolicyDescriptorBuilder extends PolicyDescriptorBuilder {
        PolicyDescriptor buildPD() throws Exception {
            // create temporary PD so I can get default values for those missing in XML
            Object[] o = { name, type };
            // The temporary descriptor is made from name and type alone, so every default comes
            // from the factory.
            PolicyDescriptor pd = PDFactory.create(o);
            // now create the real PD.
            o = new Object[] { name,
			       type,
			       null == priority ? pd.getPriority() : priority,
			       (null == resrc.getMinimum()) ? 
				   pd.getMin() : resrc.getMinimum(),
			       (null == resrc.getMaximum()) ? 
				   pd.getMax() : resrc.getMaximum(),
			       (null == resrc.getWeight()) ? 
				   pd.getWeight() : resrc.getWeight(),
			       (null == resrc.getTarget()) ? 
				   pd.getTarget() : resrc.getTarget(),
			       (null == resrc.getConvergenceRate()) ? 
				   pd.getConvRate() : resrc.getConvergenceRate() };
            
	        // Each missing value has been replaced by the temporary descriptor's value; own and
	        // size from the XML are ignored.
	        pd = PDFactory.create(o);
	        pd.setTicapEnabled(ticapByPolicy);
            return pd;
        }
        
        UtilizationPolicyDescriptorBuilder(Element ele) throws XMLConfigException {
            super.init(ele);
            assert type.equals("Utilization");
        }
    }
}
