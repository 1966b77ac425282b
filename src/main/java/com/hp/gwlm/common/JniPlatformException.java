package com.hp.gwlm.common;

/** An exception thrown by the JNI when GWLM 
 * needs to know the Platform exception.*/
public class JniPlatformException extends PlatformException {

    /** @param msg unlocalized message text */
    public JniPlatformException(final String msg) {
        super(MessageKey.UNLOCALIZED_MSG, 
                new Object[]{msg});
    }
    
}
