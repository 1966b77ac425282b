/*
 * Maps an interface name to the object that implements it on OpenVMS. Most names return the result
 * of the matching class's getInstance(session). Mrg, Hpvmhost, Hpvm and Srp instead return an
 * UnsupportedProxy for the platform interface class, which is loaded by name on first use and
 * cached in a static field. Unknown names return null.
 */
package com.hp.gwlm.platform.ovms;

import com.hp.gwlm.platform.PlatformSession;
import com.hp.gwlm.platform.UnsupportedProxy;

/**
 * OpenVMSFactory returns different Platform interface for OpenVMS 
 */
public class OpenVMSFactory {

    /**
     * Names are matched case-sensitively, and iface must be non-null because equals is called on
     * it.
     */
    public static Object create(String iface, PlatformSession session) {
        if (iface.equals("Product")) {
            return PlatformProduct.getInstance(session);
        } else if (iface.equals("LTU")) {
            return PlatformLTU.getInstance(session);
        } else if (iface.equals("Fss")) {
            return PlatformFss.getInstance(session);
        } else if (iface.equals("Pset")) {
            return PlatformPset.getInstance(session);
        } else if (iface.equals("Os")) {
            return PlatformOs.getInstance(session);
        } else if (iface.equals("DR")) {
            return PlatformDR.getInstance(session);
        } else if (iface.equals("Mrg")) {
            // The conditional both tests and fills the cache, so the class is loaded only while
            // the field is null. Concurrent first calls may each load it and get the same Class.
            return UnsupportedProxy.create(iface, mrgInfClass == null ?
                  (mrgInfClass =
                   loadClass("com.hp.gwlm.platform.PlatformMrgInf")) : mrgInfClass);
        } else if (iface.equals("Complex")) {
            return PlatformComplex.getInstance(session);
        } else if (iface.equals("Npar")) {
            return PlatformNpar.getInstance(session);
        } else if (iface.equals("Vpar")) {
            return PlatformVpar.getInstance(session);
        } else if (iface.equals("Hpvmhost")) {
            return UnsupportedProxy.create(iface, hpvmhostInfClass == null ?
                  (hpvmhostInfClass =
                   loadClass("com.hp.gwlm.platform.PlatformHpvmhostInf")) : hpvmhostInfClass);
        } else if (iface.equals("Hpvm")) {
            return UnsupportedProxy.create(iface, hpvmInfClass == null ?
                  (hpvmInfClass =
                   loadClass("com.hp.gwlm.platform.PlatformHpvmInf")) : hpvmInfClass);
        } else if (iface.equals("Srp")) {
            return UnsupportedProxy.create(iface, srpInfClass == null ?
                  (srpInfClass =
                   loadClass("com.hp.gwlm.platform.PlatformSrpInf")) : srpInfClass);
        } else {
             return null;
        }
    }

    /**
     * Cache fields shared by all callers; each stays null until its interface is first requested.
     */
    static Class mrgInfClass;
    static Class hpvmhostInfClass;
    static Class hpvmInfClass;
    static Class srpInfClass;

    // Loads the named class; a missing class is rethrown as NoClassDefFoundError.
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException x) {
            // Rethrowing as an Error spares callers a checked exception, and keeping the
            // ClassNotFoundException as the cause preserves its message in the stack trace.
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(x);
        }
    }
}
