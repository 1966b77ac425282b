/*
 * Checks the node agent's license file, held under the gwlm etc directory, through a single shared
 * instance, whose check hands the path to the platform license call and wraps the status and
 * expiry it reports.
 */
package com.hp.gwlm.node;

import com.hp.gwlm.common.LicenseResult;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.platform.Platform;
import com.hp.gwlm.util.Utils;

import java.io.File;

/**
 * Class NodeLicense, support class for all node manager license operations
 *
 */
class NodeLicense {
    
    /**
     * The path is fixed once, when the class loads.
     */
    private final static String LICENSE_FILE = 
        new StringBuffer().
        append(Utils.getGwlmEtc()).
        append(File.separator).
        append("gwlmagent.license").
        toString();
    
    private static NodeLicense instance = new NodeLicense();
    
    static NodeLicense getInstance(){
        return instance;
    }

    /**
     * Check the license
     * @return LicenseResult
     * @throws PlatformException
     */
    LicenseResult check() throws PlatformException{
        
        // One-element arrays act as out-parameters that checkLicense fills in.
        int status[] = new int[1];
        int expire[] = new int[1];
        
        Platform.ltu().checkLicense(LICENSE_FILE, status, expire);
        // If checkLicense throws PlatformException, no result is built.
        return(new LicenseResult(status[0], expire[0]));
    }

}
