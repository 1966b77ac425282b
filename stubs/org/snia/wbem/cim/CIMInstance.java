/*
 * Stand-in for the SNIA WBEM client library (org.snia.wbem.cim.CIMInstance),
 * which no package registry serves. Only the members gWLM calls.
 */
package org.snia.wbem.cim;

import java.util.Vector;

/**
 * An instance of a CIM class: its class name and its properties.
 */
public class CIMInstance {

    private final String className;

    private final Vector properties;

    /**
     * Creates an instance.
     *
     * @param className the CIM class name
     * @param properties the {@link CIMProperty} objects it holds
     */
    public CIMInstance(String className, Vector properties) {
        this.className = className;
        this.properties = properties == null ? new Vector() : new Vector(properties);
    }

    /**
     * Returns the CIM class name.
     *
     * @return the class name
     */
    public String getClassName() {
        return className;
    }

    /**
     * Finds a property by name (CIM names ignore case).
     *
     * @param name the property name
     * @return the property, or null when the instance has none of that name
     */
    public CIMProperty getProperty(String name) {
        for (int i = 0; i < properties.size(); i++) {
            CIMProperty p = (CIMProperty) properties.get(i);
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }
}
