package com.hp.gwlm.repository;

import com.hp.gwlm.common.MessageKey;

/**
 * Thrown when a name that needs to be unique already exists.
 */
public class NameExistsException extends ConfigException {

    /**
     *  Constructor.
     */
    public NameExistsException(String name) {
        super(MessageKey.REPOSITORY_NAME_EXISTS, new Object[] {name});
    } // NameExistsException


} // class NameExistsException
