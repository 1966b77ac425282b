/*
 * Stand-in for the SNIA WBEM client library (org.snia.wbem.cim.CIMValue),
 * which no package registry serves. Only the members gWLM calls.
 */
package org.snia.wbem.cim;

/**
 * A CIM value: a Java object (a Number, String, or a Vector for arrays).
 */
public class CIMValue {

    private final Object value;

    /**
     * Creates a value.
     *
     * @param value the object held, may be null
     */
    public CIMValue(Object value) {
        this.value = value;
    }

    /**
     * Returns the object held.
     *
     * @return the value, may be null
     */
    public Object getValue() {
        return value;
    }

    /**
     * Returns the value as text.
     *
     * @return the value's string form, or "null"
     */
    public String toString() {
        return String.valueOf(value);
    }
}
