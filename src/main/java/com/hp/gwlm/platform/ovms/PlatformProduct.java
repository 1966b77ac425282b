package com.hp.gwlm.platform.ovms;

import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.platform.AbstractPlatform;
import com.hp.gwlm.platform.PlatformProductInf;
import com.hp.gwlm.platform.PlatformSession;

/**
 * Product information for this platform; no product data is available.
 */
public final class PlatformProduct
        extends AbstractPlatform
        implements PlatformProductInf {
    private static PlatformProduct instance = null;

    public static synchronized PlatformProduct getInstance() {
        if (instance == null) {
            instance = new PlatformProduct(null);
        }
        return instance;
    }

    public static PlatformProduct getInstance(PlatformSession session) {
        if (session == null) {
            return getInstance();
        } else {
            return new PlatformProduct(session);
        }
    }

    private PlatformProduct(PlatformSession session) {
        super(session);
    }

    /**
     * Get product name
     *
     */
    public String productName() throws PlatformException {
        String name = null;
        return name;
    }

    /**
     * Get product bundle name
     *
     */
    public String productBundle() throws PlatformException {
        String bundle = null;
        return bundle;
    }

    /**
     * Get product version
     *
     */
    public String productVersion() throws PlatformException {
        String version = null;
        return version;
    }

    /**
     * Get license name
     *
     */
    public String licenseName() throws PlatformException {
        String name = null;
        return name;
    }

    /**
     * Get license bundle name
     *
     */
    public String licenseBundle() throws PlatformException {
        String bundle = null;
        return bundle;
    }

    /**
     * Get license version
     *
     */
    public String licenseVersion() throws PlatformException {
        String version = null;
        return version;
    }
    /** isRunning
     *
     *  return true if environment died but wlm condemned environment process
     *    is still running.
     */
    public boolean isRunning() {
        boolean isRunning = false;
        return isRunning;
    }
}
