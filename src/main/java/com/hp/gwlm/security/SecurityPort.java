package com.hp.gwlm.security;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PropertyException;
import com.hp.gwlm.util.PropertiesFile;

/**
 * The port of an RMI registry used by {@link Security}. Subclasses read
 * it from their own properties file.
 */
public abstract class SecurityPort {

    /** Highest valid TCP port. */
    private static final int MAX_PORT = 65535;

    /**
     * Returns the port.
     * @return the port number
     * @throws PropertyException if the configured port is not valid
     */
    public abstract int get() throws PropertyException;

    /**
     * Reads a port from a system property of the given name or, when that is
     * not set, from the properties file.
     * @param propsFile the properties file
     * @param propName the name of the property
     * @param dflt the port to use when the property is absent or empty
     * @return the port number
     * @throws PropertyException if the value is not a port number
     */
    protected static int getPortInternal(String propsFile, String propName,
                                         int dflt) throws PropertyException {
        String value = System.getProperty(propName);
        if (value == null) {
            value = new PropertiesFile(propsFile).getProperty(propName);
        }
        if (value == null || value.trim().length() == 0) {
            return dflt;
        }
        int port = -1;
        try {
            port = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            // reported below
        }
        if (port < 1 || port > MAX_PORT) {
            throw new PropertyException(MessageKey.INVALID_PROP_PORT,
                    new Object[] { propName, value, propsFile });
        }
        return port;
    }
}
