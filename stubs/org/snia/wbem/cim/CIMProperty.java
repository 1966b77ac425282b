/*
 * Stand-in for the SNIA WBEM client library (org.snia.wbem.cim.CIMProperty),
 * which no package registry serves. Only the members gWLM calls.
 */
package org.snia.wbem.cim;

/**
 * A named CIM property (or key) with its value.
 */
public class CIMProperty {

    private final String name;

    private final CIMValue value;

    /**
     * Creates a property.
     *
     * @param name the property name
     * @param value its value, may be null
     */
    public CIMProperty(String name, CIMValue value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Returns the property name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the property value.
     *
     * @return the value, may be null
     */
    public CIMValue getValue() {
        return value;
    }

    /**
     * Returns name=value.
     *
     * @return the property as text
     */
    public String toString() {
        return name + "=" + value;
    }
}
