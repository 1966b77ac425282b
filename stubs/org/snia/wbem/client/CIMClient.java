/*
 * Stand-in for the SNIA WBEM client library (org.snia.wbem.client.CIMClient),
 * which no package registry serves. Only the members gWLM calls.
 * No CIM server can be reached from here: this client behaves as one whose
 * server does not answer, so every request fails with a CIMException.
 */
package org.snia.wbem.client;

import org.snia.wbem.cim.CIMException;
import org.snia.wbem.cim.CIMInstance;
import org.snia.wbem.cim.CIMNameSpace;
import org.snia.wbem.cim.CIMObjectPath;

/**
 * A client of the CIM server that serves one namespace.
 */
public class CIMClient {

    private final CIMNameSpace nameSpace;

    private int timeout;

    private boolean closed;

    /**
     * Creates a client for a namespace.
     *
     * @param nameSpace the namespace (and host) to talk to
     * @throws CIMException when no namespace is given
     */
    public CIMClient(CIMNameSpace nameSpace) throws CIMException {
        if (nameSpace == null) {
            throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER, "no namespace");
        }
        this.nameSpace = nameSpace;
    }

    /**
     * Sets how long a request may wait for the server.
     *
     * @param millis the time-out in milliseconds, 0 for none
     * @throws CIMException when the client is closed or the time-out negative
     */
    public void setTimeout(int millis) throws CIMException {
        checkOpen();
        if (millis < 0) {
            throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER,
                    "negative timeout " + millis);
        }
        timeout = millis;
    }

    /**
     * Reads one instance from the server.
     *
     * @param path the path (class and keys) of the instance
     * @param localOnly only properties of the class itself
     * @param includeQualifiers include qualifiers
     * @param includeClassOrigin include class origins
     * @param propertyList the properties wanted, null for all
     * @return never: no CIM server answers here
     * @throws CIMException always: bad parameters, a closed client, or no server
     */
    public CIMInstance getInstance(CIMObjectPath path, boolean localOnly,
            boolean includeQualifiers, boolean includeClassOrigin,
            String[] propertyList) throws CIMException {
        checkOpen();
        if (path == null || path.getObjectName() == null) {
            throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER, "no object path");
        }
        throw new CIMException(CIMException.CIM_ERR_FAILED,
                "no CIM server answered for " + nameSpace + ":" + path
                + " (timeout " + timeout + " ms)");
    }

    /**
     * Closes the client; later requests fail.
     *
     * @throws CIMException when already closed
     */
    public void close() throws CIMException {
        checkOpen();
        closed = true;
    }

    private void checkOpen() throws CIMException {
        if (closed) {
            throw new CIMException(CIMException.CIM_ERR_FAILED, "client closed");
        }
    }
}
