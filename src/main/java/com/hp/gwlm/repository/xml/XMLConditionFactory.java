package com.hp.gwlm.repository.xml;

import com.hp.gwlm.common.ConditionClause;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Factory for making XMLConditionInf objects
 */
class XMLConditionFactory {
    
    /** Maps XML tags to condition types */
    private static Map tagMap = new HashMap();
    static {
        tagMap.put("default", "Default");
        tagMap.put("sgReducedClusterCapacity", "SgReducedClusterCapacity");
        tagMap.put("sgNonPrimaryPackagePresent", "SgNonPrimaryPackagePresent");
        tagMap.put("sgPkgActive", "SgPkgActive");
        tagMap.put("file", "File");
    }
    
    private XMLConditionFactory() {
        // Inhibit instantiation
    }
    
    private static String tag2type(String tag) {
        return (String)tagMap.get(tag);
    }
    

    private static String type2class(String condType) {
        // XML Classes are in same package as this class
        Package pkg = XMLConditionInf.class.getPackage();
        String pkgPrefix = (pkg == null) ? "" : pkg.getName() + ".";
        return pkgPrefix + "XML" + condType + "Condition";
    }
    

    private static XMLConditionInf getInstance(String className) {
        try {
            Class c = Class.forName(className);
            Method m = c.getDeclaredMethod("getInstance");
            XMLConditionInf cond = (XMLConditionInf)m.invoke(null, null);
            return cond;
        } catch (Exception ex) {
            throw new IllegalArgumentException(className);
        }
    }
    
    /** Return instance for the type of the given clause */
    static XMLConditionInf getInstance(ConditionClause clause) {
        return getInstance(type2class(clause.getType()));
    }
    
    /** Return instance of XMLConditionInf for an XML element */
    static XMLConditionInf getInstance(Element ele) {
        return getInstance(type2class(tag2type(ele.getTagName())));
    }
}
