/*
 * Stand-in for the SNIA WBEM client library (org.snia.wbem.cim.CIMObjectPath),
 * which no package registry serves. Only the members gWLM calls.
 */
package org.snia.wbem.cim;

import java.util.Vector;

/**
 * The path to a CIM object: the class name and the key properties that
 * pick one instance.
 */
public class CIMObjectPath {

    private final String objectName;

    private final Vector keys = new Vector();

    /**
     * Creates a path to objects of a CIM class.
     *
     * @param objectName the CIM class name
     */
    public CIMObjectPath(String objectName) {
        this.objectName = objectName;
    }

    /**
     * Adds a key property to the path.
     *
     * @param name the key name
     * @param value the key value
     */
    public void addKey(String name, CIMValue value) {
        keys.add(new CIMProperty(name, value));
    }

    /**
     * Returns the CIM class name.
     *
     * @return the class name
     */
    public String getObjectName() {
        return objectName;
    }

    /**
     * Returns the keys added, as {@link CIMProperty} objects.
     *
     * @return a copy of the keys
     */
    public Vector getKeys() {
        return new Vector(keys);
    }

    /**
     * Returns the path in CIM form, e.g. Class.Key1=v1,Key2=v2.
     *
     * @return the path as text
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(String.valueOf(objectName));
        for (int i = 0; i < keys.size(); i++) {
            sb.append(i == 0 ? '.' : ',').append(keys.get(i));
        }
        return sb.toString();
    }
}
