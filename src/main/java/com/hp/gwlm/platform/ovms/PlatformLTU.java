package com.hp.gwlm.platform.ovms;

import com.hp.gwlm.platform.PlatformLTUInf;
import com.hp.gwlm.platform.PlatformSession;
import com.hp.gwlm.platform.UnixLTU;

/**
 * Public class PlatformLTU
 */    
public final class PlatformLTU extends UnixLTU implements PlatformLTUInf {
    static {
        // System.loadLibrary will map to libgwlmos.so/dll
        System.loadLibrary("gwlmos");
    }

    /**
     * Retrieve a new instance of this class. Since this is a <code>Singleton</code>
     * class the <code>synchronized</code> modifier ensures that two
     * different threads cannot concurrently call this method and both receive
     * a value of <code>null</code>.
     */
    public static synchronized PlatformLTU getInstance() {
        if (instance == null) {
            instance = new PlatformLTU(null);
        }

        return instance;
    }

    /**
     * Retrieve a new instance of this class given the session
     *
     * @param platformSession Session to be used, null if unknown
     * @return object instance using the appropriate session
     */
    public static PlatformLTU getInstance(PlatformSession platformSession) {
        if (platformSession == null)
            return getInstance();

        PlatformLTU retval = new PlatformLTU(platformSession);
        return retval;
    }

    /**
     * Constructor Declaration
     */
    private PlatformLTU(PlatformSession platformSession) {
        super(platformSession);
    }
    private static PlatformLTU instance;
}
/* vi:set ts=4 sw=4 nowrap: */
