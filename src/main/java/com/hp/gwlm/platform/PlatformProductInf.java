package com.hp.gwlm.platform;

import com.hp.gwlm.common.PlatformException;

/**
 * This interface acts as the shim between Java and the native Product API calls.
 */
public interface PlatformProductInf
{
    /**
     * Discovers the name of the product running.
     */
    String productName() throws PlatformException;

    /**
     * Discovers the bundle name for the product running.
     */
    String productBundle() throws PlatformException;

    /**
     * Discovers the version of the product running.
     */
    String productVersion() throws PlatformException;

    /**
     * Discovers the name of the license file in use by the product.
     */
    String licenseName() throws PlatformException;

    /**
     * Discovers the bundle name of the license file in use by the product.
     */
    String licenseBundle() throws PlatformException;

    /**
     * Discovers the version of the bundle of the license file in use
     * by the product.
     */
     String licenseVersion() throws PlatformException;

    /**
     * Discovers if the product is running in the current container.
     */
     boolean isRunning();
}
