/*
 * Stand-in for the SNIA WBEM client library (org.snia.wbem.client.CIMClient),
 * which no package registry serves. Only the members gWLM calls.
 * No CIM server or nPar firmware is here: the client answers the one instance
 * gWLM reads, HP_NParDynamicProfile.ProfileID=0 in root/cimv2/npar, computed
 * from this machine as a complex of one partition without iCAP (nothing
 * unlicensed, no temporary capacity, partition 0 with all of this machine's
 * processors intended and actually active). Any other request fails with a
 * CIMException, as from a server without that provider.
 */
package org.snia.wbem.client;

import java.util.Vector;

import org.snia.wbem.cim.CIMException;
import org.snia.wbem.cim.CIMInstance;
import org.snia.wbem.cim.CIMNameSpace;
import org.snia.wbem.cim.CIMObjectPath;
import org.snia.wbem.cim.CIMProperty;
import org.snia.wbem.cim.CIMValue;
import org.snia.wbem.cim.UnsignedInt8;

/**
 * A client of the CIM server that serves one namespace.
 */
public class CIMClient {

    /** The namespace of the nPar provider. */
    private static final String NPAR_NS = "root/cimv2/npar";

    /** The nPar profile: its class, and the size and format of its IcodData. */
    private static final String PROFILE_CLASS = "HP_NParDynamicProfile";
    private static final int ICOD_DATA_SIZE = 768;
    private static final int DATA_FORMAT_VERSION = 1;

    /** Offsets in IcodData of each partition's intended and actual active CPUs. */
    private static final int INTENDED_ACTIVE = 72;
    private static final int ACTUAL_ACTIVE = 88;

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
     * @return the nPar profile with ProfileID=0, holding IcodData
     * @throws CIMException on bad parameters, a closed client, or any other
     *         instance, which no provider here serves
     */
    public CIMInstance getInstance(CIMObjectPath path, boolean localOnly,
            boolean includeQualifiers, boolean includeClassOrigin,
            String[] propertyList) throws CIMException {
        checkOpen();
        if (path == null || path.getObjectName() == null) {
            throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER, "no object path");
        }
        if (!isNParProfile(path)) {
            throw new CIMException(CIMException.CIM_ERR_FAILED,
                    "no CIM server answered for " + nameSpace + ":" + path
                    + " (timeout " + timeout + " ms)");
        }
        Vector properties = new Vector();
        properties.add(new CIMProperty("IcodData", new CIMValue(icodData())));
        return new CIMInstance(PROFILE_CLASS, properties);
    }

    /**
     * Tells whether a path names the nPar profile 0 in the nPar namespace.
     *
     * @param path the path asked for
     * @return true for HP_NParDynamicProfile.ProfileID=0 in root/cimv2/npar
     */
    private boolean isNParProfile(CIMObjectPath path) {
        Vector keys = path.getKeys();
        if (!NPAR_NS.equals(nameSpace.getNameSpace())
                || !PROFILE_CLASS.equalsIgnoreCase(path.getObjectName())
                || keys.size() != 1) {
            return false;
        }
        CIMProperty key = (CIMProperty) keys.get(0);
        Object id = key.getValue() == null ? null : key.getValue().getValue();
        return "ProfileID".equalsIgnoreCase(key.getName())
                && id instanceof Number && ((Number) id).longValue() == 0;
    }

    /**
     * Lays out the IcodData of a complex of one partition without iCAP:
     * nothing unlicensed, no temporary capacity, no iCAP version, and
     * partition 0 with this machine's processors intended and actually active.
     *
     * @return the 768 bytes, as UnsignedInt8 objects
     */
    private static Vector icodData() {
        short cpus = (short) Math.min(Runtime.getRuntime().availableProcessors(), 255);
        Vector data = new Vector(ICOD_DATA_SIZE);
        for (int i = 0; i < ICOD_DATA_SIZE; i++) {
            short b = 0;
            if (i == 0) {
                b = DATA_FORMAT_VERSION;
            } else if (i == INTENDED_ACTIVE || i == ACTUAL_ACTIVE) {
                b = cpus;
            }
            data.add(new UnsignedInt8(b));
        }
        return data;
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
