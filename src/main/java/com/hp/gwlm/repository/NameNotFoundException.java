package com.hp.gwlm.repository;

import com.hp.gwlm.common.MessageKey;

/**
 *  Thrown when a name that is being looked up, does not exist.
 */
public class NameNotFoundException extends ConfigException {


    public NameNotFoundException(String name) {
        super(MessageKey.REPOSITORY_NAME_NOT_FOUND, new Object[] {name});
    } // NameNotFoundException

} // class NameNotFoundException
