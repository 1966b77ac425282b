package com.hp.gwlm.platform.ovms;

import com.hp.gwlm.platform.PlatformDRInf;
import com.hp.gwlm.platform.PlatformSession;
import com.hp.gwlm.platform.UnixDR;

/**
 * Public class PlatformDR
 */    
public class PlatformDR extends UnixDR implements PlatformDRInf {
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
    public static synchronized PlatformDR getInstance() {
        if (instance == null) {
            instance = new PlatformDR(null);
        }

        return instance;
    }
    /**
     * Retrieve a new instance of this class given the session
     *
     * @param platformSession Session to be used, null if unknown
     * @return object instance using the appropriate session
     */
    public static PlatformDR getInstance(PlatformSession platformSession) {
        if (platformSession == null)
            return getInstance();

        PlatformDR retval = new PlatformDR(platformSession);
        return retval;
    }

    /**
     * Constructor Declaration
     */
    private PlatformDR(PlatformSession platformSession) {
        super(platformSession);
    }
    private static PlatformDR instance;
}
/* vi:set ts=4 sw=4 nowrap: */
