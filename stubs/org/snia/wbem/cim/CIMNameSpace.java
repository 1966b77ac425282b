/*
 * Stand-in for the SNIA WBEM client library (org.snia.wbem.cim.CIMNameSpace),
 * which no package registry serves. Only the members gWLM calls.
 */
package org.snia.wbem.cim;

/**
 * A CIM namespace on a host (default: root/cimv2 on localhost).
 */
public class CIMNameSpace {

    private String host = "localhost";

    private String nameSpace = "root/cimv2";

    /**
     * Creates the default namespace, root/cimv2 on localhost.
     */
    public CIMNameSpace() {
    }

    /**
     * Sets the namespace name, e.g. root/cimv2/npar.
     *
     * @param nameSpace the namespace; leading and trailing slashes are dropped
     */
    public void setNameSpace(String nameSpace) {
        String ns = nameSpace == null ? "" : nameSpace.trim();
        while (ns.startsWith("/")) {
            ns = ns.substring(1);
        }
        while (ns.endsWith("/")) {
            ns = ns.substring(0, ns.length() - 1);
        }
        this.nameSpace = ns;
    }

    /**
     * Returns the namespace name.
     *
     * @return the namespace
     */
    public String getNameSpace() {
        return nameSpace;
    }

    /**
     * Returns the host serving the namespace.
     *
     * @return the host name
     */
    public String getHost() {
        return host;
    }

    /**
     * Returns host/namespace.
     *
     * @return the namespace as text
     */
    public String toString() {
        return host + "/" + nameSpace;
    }
}
