package com.hp.gwlm.repository;

import com.hp.gwlm.common.MessageKey;

/**
 * Thrown to indicate that a lock cannot be held.
 */
public class ConfigLockException extends ConfigException {

    public ConfigLockException(MessageKey m_key) {
        super(m_key, null);
    }

    public ConfigLockException(MessageKey m_key, Object[] args) {
        super(m_key, args);
    }

}
