/*
 * Builds text-leaf elements on one document and reads trimmed text, numbers and per-resource
 * values back from DOM trees. Reading is layered: getChildrenByTagName, then getLeafValue,
 * getElementValues and getElementValue, then the Integer and Double parsers.
 * getElementBasicResource merges a cpu and a mem element into one BasicResource; BasicResources
 * applies this to the value tags of one parent, and getChildAttributeMap reads one attribute per
 * resource key through the static key-to-tag map.
 */
package com.hp.gwlm.repository;

import com.hp.gwlm.common.BasicResource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A collection of utilities for XML.
 * 
 */
public class XMLUtil {
    
    /**
     * Creates every leaf built here.
     */
    private Document doc;
    
    /**
     * A null cdata yields an empty element with no text child, which getElementValues later reads
     * back as null.
     */
    Element buildTextLeaf(String tag, String cdata) {
	Element ele = doc.createElement(tag);
	if (cdata != null) ele.appendChild(doc.createTextNode(cdata));
	return ele;
    }
    
    Element buildTextLeaf(String tag, int ival) {
	return buildTextLeaf(tag, Integer.toString(ival));
    }
    
    Element buildTextLeaf(String tag, double dval) {
	return buildTextLeaf(tag, Double.toString(dval));
    }
    
    /**
     * Collects direct element children only, in document order; text, comment and deeper nodes are
     * skipped.
     */
    public static Element[] getChildren(Element ele) {
	Vector eleVec = new Vector();

	for (Node child = ele.getFirstChild();
	     child != null; child = child.getNextSibling()) {
	    if (child.getNodeType() == Node.ELEMENT_NODE)
		eleVec.add((Element)child);
	}
	return (Element[])eleVec.toArray(new Element[eleVec.size()]);
    }
    
    /**
     * Same walk as getChildren, but keeps only children whose tag name matches exactly.
     */
    public Element[] getChildrenByTagName(Element ele, String tagName) {
	
	Vector eleVec = new Vector();

	for (Node child = ele.getFirstChild();
	     child != null; child = child.getNextSibling()) {
	    if (child.getNodeType() == Node.ELEMENT_NODE 
		&& ((Element)child).getTagName().equals(tagName))
		eleVec.add((Element)child);
	}
	return (Element[])eleVec.toArray(new Element[eleVec.size()]);
    }   
    
    /**
     * Expects exactly one child node, the text, and trims surrounding whitespace, so " 0.5 "
     * becomes "0.5".
     */
    public String getLeafValue(Element leaf) {
	assert leaf.getChildNodes().getLength() == 1;
        final String nodeVal = leaf.getFirstChild()
	    .getNodeValue().trim();
	return nodeVal;
    } 
    
    /**
     * Returns null for a null element. Otherwise it gives one entry per matching child in order,
     * with null for a child that has no content.
     */
    final String[] getElementValues(Element ele,
				    String name) {
	if (ele == null) {
	    return null;
	}
        Element[] children = getChildrenByTagName(ele, name);
        String[] values = new String[children.length];
	for(int i=0; i<children.length; i++){
	    if(children[i].hasChildNodes()){
		values[i] = getLeafValue(children[i]);
	    } else {
		values[i] = null;
	    }
	}
	return values;
    }

    /**
     * Returns null when the element or the tag is absent. A duplicate tag trips the assertion when
     * assertions are enabled; otherwise the first value is used.
     */
    final String getElementValue(Element ele,
				 String name) {
	if (ele == null) return null;
	String values[] = getElementValues(ele, name);
	if (null == values || values.length < 1) {
	    return null;
	} else {
            assert values.length == 1;
	    return values[0];
	}
    }
    
    /**
     * Text is already trimmed, so " 42 " parses to 42. Unparsable text trips the assertion when
     * assertions are enabled; otherwise it yields null, the same as a missing tag.
     */
    final Integer getElementIntegerValue(Element ele, String name) {
        String pcdata = getElementValue(ele, name);
        if (null == pcdata) return null;
        try {
            return Integer.valueOf(pcdata);
        } catch (NumberFormatException e) {
            assert false;
            return null;
        }
    }
    
    final Double getElementDoubleValue(Element ele, String name) {
        String pcdata = getElementValue(ele, name);
        if (null == pcdata) return null;
        try {
            return Double.valueOf(pcdata);
        } catch (NumberFormatException e) {
            assert false;
            return null;
        }
    }
    
    /**
     * Either element may be null, and a missing side becomes 0: cpu minimum 0.5 with no mem value
     * gives (0.5, 0). Null is returned only when both are missing, so callers can apply their own
     * defaults.
     */
    BasicResource getElementBasicResource(Element cpu,
					  Element mem,
					  String tag) {
        Double cpuVal = getElementDoubleValue(cpu, tag);
        Double memVal = getElementDoubleValue(mem, tag);
	if (cpuVal == null && memVal == null) return null;
	return new BasicResource(cpuVal == null ? 0 : cpuVal.doubleValue(),
                                 memVal == null ? 0 : memVal.doubleValue());
    }

    /**
     * Maps each resource key to its XML tag; with assertions enabled, its size is checked against
     * BasicResource.listTypes.
     */
    private static Map resourceToXmlTag = new HashMap();
    static {
        resourceToXmlTag.put("CPU", "cpu");
        resourceToXmlTag.put("Memory", "mem");
        // the requirement is that each basic resource has a key
        assert resourceToXmlTag.size() == BasicResource.listTypes().length;
    }
    class BasicResources {
        private BasicResource minimum;
        private BasicResource maximum;
        private BasicResource size;
        private BasicResource own;
        private BasicResource target;
        private BasicResource weight;
        private BasicResource convergenceRate;

        public BasicResource getMinimum() { return minimum; }
        public BasicResource getMaximum() { return maximum; }
        public BasicResource getSize() { return size; }
        public BasicResource getOwn() { return own; }
        public BasicResource getTarget() { return target; }
        public BasicResource getWeight() { return weight; }
        public BasicResource getConvergenceRate() { return convergenceRate; }
        
        BasicResources(Element ele) {
            // At most one cpu and one mem child are expected; an absent one is passed as null, and
            // getElementValue returns null for a null element.
            Element[] cpus = getChildrenByTagName(ele, "cpu");   
            Element[] mems = getChildrenByTagName(ele, "mem");   
	    assert cpus.length <= 1;
	    assert mems.length <= 1;
	    Element cpu = cpus.length == 1 ?
                          cpus[0] : null;
            Element mem = mems.length == 1 ?
                          mems[0] : null;
	    minimum = getElementBasicResource(cpu, mem, "minimum");
	    maximum = getElementBasicResource(cpu, mem, "maximum");
            size = getElementBasicResource(cpu, mem, "size");

            own = getElementBasicResource(cpu, mem, "own");
            target = getElementBasicResource(cpu, mem, "target");
            weight = getElementBasicResource(cpu, mem, "weight");
            convergenceRate = getElementBasicResource(cpu, mem, "convergenceRate");
        }
    }
    
    public XMLUtil(Document d) {
        doc = d;
    }
    
    /**
     * return a HashMap, which maps from resource key to an attribute value.
     */
    HashMap getChildAttributeMap(Element ele, String childEleName, String attrName) {
        if (ele == null) {
            return null;
        }
        HashMap values;
        values = new HashMap();
        // Every resource key gets an entry, which is null when the resource element or its
        // childEleName child is missing; only the first such child is read.
        for (Iterator i = resourceToXmlTag.keySet().iterator(); i.hasNext(); ) {
	    String reskey = (String)i.next();
            String tag = (String)resourceToXmlTag.get(reskey);
            Element[] eArray = getChildrenByTagName(ele, tag);
            assert eArray.length <= 1;
            Element e = eArray.length == 1 ?
                         eArray[0] : null;
            
            String childAttr = null;
            if (e != null) {
                Element[] children = getChildrenByTagName(e, childEleName);
                childAttr = children.length <= 0 ? null : 
                                  children[0].getAttribute(attrName);
            }
	    values.put(reskey, childAttr);
	}
        return values;
    }
}
