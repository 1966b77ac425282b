/*
 * Stand-in for the SNIA WBEM client library (org.snia.wbem.cim.CIMException),
 * which no package registry serves. Only the members gWLM calls.
 */
package org.snia.wbem.cim;

/**
 * A failure reported by a CIM client or server, named by a CIM error id
 * such as <code>CIM_ERR_FAILED</code>, with an optional detail.
 */
public class CIMException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Generic failure. */
    public static final String CIM_ERR_FAILED = "CIM_ERR_FAILED";

    /** A parameter given to the client was not valid. */
    public static final String CIM_ERR_INVALID_PARAMETER = "CIM_ERR_INVALID_PARAMETER";

    private final String id;

    private final Object detail;

    /**
     * Creates an exception with an error id and no detail.
     *
     * @param id the CIM error id
     */
    public CIMException(String id) {
        this(id, null);
    }

    /**
     * Creates an exception with an error id and a detail.
     *
     * @param id the CIM error id
     * @param detail what went wrong, or null
     */
    public CIMException(String id, Object detail) {
        super(detail == null ? id : id + ": " + detail);
        this.id = id;
        this.detail = detail;
    }

    /**
     * Returns the CIM error id.
     *
     * @return the error id
     */
    public String getID() {
        return id;
    }

    /**
     * Returns the detail given at creation.
     *
     * @return the detail, or null
     */
    public Object getDetail() {
        return detail;
    }
}
