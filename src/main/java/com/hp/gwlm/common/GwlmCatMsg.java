package com.hp.gwlm.common;

import com.hp.gwlm.util.BundleKey;

/** GWLM Extensible Message Interface */

public interface GwlmCatMsg {

    /**
     * Gets the message key.
     * @return the message key
     */
    public BundleKey getKey();

    /**
     * Gets the message parameters.
     * @return the message parameters
     */
    public Object[] getArgs();
    
}
