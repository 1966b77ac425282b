package com.hp.gwlm.common;

/**
 *  It is thrown when a platform cannot find a command on the system.
 *
 */
public class NoSuchCommandPlatformException extends PlatformException {

    public NoSuchCommandPlatformException(String msg) {
        super(MessageKey.PLATFORM_COMMAND_NOT_FOUND, new Object[] { msg });
    }
}
