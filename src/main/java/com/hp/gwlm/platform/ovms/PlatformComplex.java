package com.hp.gwlm.platform.ovms;

import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.platform.AbstractPlatform;
import com.hp.gwlm.platform.ComplexId;
import com.hp.gwlm.platform.PlatformComplexInf;
import com.hp.gwlm.platform.PlatformSession;
import com.hp.gwlm.util.Log;

/**
 * Platform implementation of the complex object.
 */
public class PlatformComplex extends AbstractPlatform implements PlatformComplexInf {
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
    static synchronized PlatformComplex getInstance() {
        if (instance == null) {
            instance = new PlatformComplex(null);
        }

        return instance;
    }

    /**
     * Retrieve a new instance of this class given the session
     *
     * @param platformSession Session to be used, null if unknown
     * @return object instance using the appropriate session
     */
    public static PlatformComplex getInstance(PlatformSession platformSession) {
        if (platformSession == null)
            return getInstance();
        PlatformComplex retval = new PlatformComplex(platformSession);
        return retval;
    }


    /**
     * Constructor Declaration
     */
    private PlatformComplex(PlatformSession platformSession) {
        super(platformSession);
    }
    private static PlatformComplex instance;


    /**
     * Native version of discoverSerialNr.
     */
    private native String discoverSerialNr();
    /**
     * Native version of discoverNativeIdEnv.
     */
    private native String discoverNativeIdEnv();

    /**
     * Returns the complex ID taken from the environment or, if none is set,
     * computed from the complex name and the serial number.
     */
    public String discoverNativeId() throws PlatformException {
        String retval = discoverNativeIdEnv();
        if (retval == null) {
            String serialNumber = discoverSerialNr();
            String complexName = discoverName();
            ComplexId complexId = new ComplexId(complexName, serialNumber);
            retval = complexId.getNativeId();
        }

        Log.config("PlatformComplex native ID is '" + retval + "'");
        return retval;
    }

    /**
     * Returns the name of the current complex
     */
    public native String discoverName() throws PlatformException;

}
/* vi:set ts=4 sw=4 nowrap: */
