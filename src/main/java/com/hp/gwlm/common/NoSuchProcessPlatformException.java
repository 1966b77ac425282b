package com.hp.gwlm.common;

/**
 *  It is thrown when a platform cannot find a process on the system.
 *
 */
public class NoSuchProcessPlatformException extends PlatformException {

    public NoSuchProcessPlatformException(String msg) {
        super(MessageKey.UNLOCALIZED_MSG, new Object[] { msg });
    }

}
