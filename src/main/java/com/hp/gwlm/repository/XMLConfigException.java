/*
 * Reports errors in the XML configuration, carrying a bundle key and message arguments the same
 * way GwlmException does.
 */
package com.hp.gwlm.repository;

import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.util.BundleKey;

public class XMLConfigException extends GwlmException {

    public XMLConfigException(BundleKey theBundleKey, Object[] theMsgArgs) {
        super(theBundleKey, theMsgArgs);
    }

    public XMLConfigException(BundleKey theBundleKey, Object[] theMsgArgs, Throwable exception) {
        super(theBundleKey, theMsgArgs, exception);
    }

    /**
     * Wraps the argument in an XMLConfigException.
     */
    public XMLConfigException(GwlmException gwlmException) {
        // The wrapped exception is kept as the cause, so its stack trace stays attached.
        super(gwlmException.getKey(), gwlmException.getArgs(), gwlmException);
    }
}
