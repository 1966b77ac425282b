/*
 * Maps a string key to the platform object for that key by calling its getInstance with the
 * session. "Os" and "Srp" both yield the same object. "Hpvm" chooses between a synchronized and a
 * plain variant using an on/off property. Any other key returns null.
 */
package com.hp.gwlm.platform.hpux;

import com.hp.gwlm.platform.PlatformSession;
import com.hp.gwlm.util.Log;

/**
 * Factory to create instances of HPUX platform classes.
 */
public class HpuxFactory {

    /**
     * The key must be non-null because key.equals is called on it, and every comparison is
     * case-sensitive, so "os" matches nothing and yields null.
     */
    public static Object create(String key, PlatformSession s) 
    {
        if (key.equals("Product")) {
            return PlatformProduct.getInstance(s);
        }
        if (key.equals("LTU")) {
            return PlatformLTU.getInstance(s);
        }
        if (key.equals("Fss")) {
            return PlatformFss.getInstance(s);
        }
        if (key.equals("Pset")) {
            return PlatformPset.getInstance(s);
        }
        if (key.equals("Os") || key.equals("Srp")) {
            return PlatformOs.getInstance(s);
        }
        if (key.equals("DR")) {
            return PlatformDR.getInstance(s);            
        }
        if (key.equals("Mrg")) {
            return PlatformMrg.getInstance(s);
        }
        if (key.equals("Complex")) {
            return PlatformComplex.getInstance(s);
        }
        if (key.equals("Npar")) {
            return PlatformNpar.getInstance(s);
        }
        if (key.equals("Vpar")) {
            return PlatformVpar.getInstance(s);                
        }
        if (key.equals("Hpvmhost")) {
            return PlatformHpvmhost.getInstance(s);
        }
        if (key.equals("Hpvm")) {
            // A new property object is built on each Hpvm request, not cached in the factory;
            // false selects the plain variant and logs that choice at fine level.
            HpvmSyncJniProperty jniProp = new HpvmSyncJniProperty();
            boolean enableSync = jniProp.getValue();
            if (enableSync) {
                return PlatformHpvmSync.getInstance(s);
            }
            else {
                Log.fine("PlatformHpvm is not synchronized");
                return PlatformHpvm.getInstance(s);
            }
        }
        
        return null;
    }
}
