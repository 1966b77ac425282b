package com.hp.gwlm.platform;

import com.hp.gwlm.common.PlatformException;

/**
 * Interface to support complex operations.
 */
public interface PlatformComplexInf
{
    /**
     * This method discovers and returns the GWLM native ID for the complex
     * that this host is part of.
     *
     * @return complex native ID string
     * @exception PlatformException The native discovery operation failed.
     */
    String discoverNativeId() throws PlatformException;

    /**
     * This method discovers and returns the readable GWLM complex name for
     * the complex that this host is part of.
     *
     * @return complex readable name string
     * @exception PlatformException The native discovery operation failed.
     */
    String discoverName() throws PlatformException;
}
