package com.hp.gwlm.security;

import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.util.BundleKey;

/**
 * Thrown when the security of the RMI communication is not correctly
 * configured, or when the port to use cannot be determined.
 */
public class SecurityException extends GwlmException {

    private static final long serialVersionUID = 5143960815632140721L;

    /**
     * Constructor.
     * @param key identifies the detail message of this exception.
     * @param args the parameters for the message.
     */
    public SecurityException(BundleKey key, Object[] args) {
        super(key, args);
    }

    /**
     * Constructor.
     * @param key identifies the detail message of this exception.
     * @param args the parameters for the message.
     * @param cause the exception that caused this one.
     */
    public SecurityException(BundleKey key, Object[] args, Throwable cause) {
        super(key, args, cause);
    }
}
