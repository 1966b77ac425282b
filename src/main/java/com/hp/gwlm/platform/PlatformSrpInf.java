package com.hp.gwlm.platform;

import com.hp.gwlm.common.PlatformException;

/**
 * This interface acts as the shim between Java and the native SRP API calls.
 */
public interface PlatformSrpInf
{
    /**
     * Returns a boolean value indicating whether SRP is supported on this host or not.
     */
    boolean isSrpSupported();

    /**
     * Initializes SRP access for the given users, groups and processes.
     */
    void init(String[] userAccess, long[] groupIds, String[] procAccess)
		throws PlatformException;
    
    /**
     * Removes SRP access.
     */
    void remove()
		throws PlatformException;
}
