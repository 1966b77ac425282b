package com.hp.gwlm.storage;

import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;

public class StorageException extends GwlmException {

    /**
     * Constructor.
     * @param e the exception to wrap as a StorageException
     */
    public StorageException(Exception e) {
        super(null, null, e);
    }
    
    /**
     * Constructor.
     * @param key the message key of the exception
     */
    public StorageException(MessageKey key) {
        super(key, null);
    }

    /**
     * Constructor.
     * @param key the message key of the exception
     * @param parms the message parameters
     */
    public StorageException(MessageKey key, Object[] parms) {
        super(key, parms);
    }

}
