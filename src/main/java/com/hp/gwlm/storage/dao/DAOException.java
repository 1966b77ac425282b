/*
 * Represents a storage-layer failure as a GwlmException; a plain text message goes in as the
 * single argument of STORAGE_EXCEPTION.
 */
package com.hp.gwlm.storage.dao;

import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;

public class DAOException extends GwlmException {
    public DAOException(String msg) {
        super(MessageKey.STORAGE_EXCEPTION, new Object[] { msg });
    }

    public DAOException(MessageKey key) {
        super(key, null);
    }

    public DAOException(MessageKey key, Object[] objs) {
        super(key, objs);
    }
}
