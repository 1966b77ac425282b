package com.hp.gwlm.common;

/**
 * Thrown to indicate the container has been stopped.
 * 
 */
public class ContainerStoppedPlatformException extends PlatformException {

    private String containerNativeId;

    /**
     * Creates a new ContainerStoppedPlatformException.
     * @param nativeId the native ID of the container that has been stopped.
     */
    public ContainerStoppedPlatformException(String nativeId) {
        super(MessageKey.CONTAINER_STOPPED,new Object[] {nativeId});
        containerNativeId = nativeId;
    }
}
