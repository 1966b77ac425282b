/*
 * File whose path comes from the current platform's gWLM application path for a name; validity
 * checks also go to the platform.
 */
package com.hp.gwlm.node;

import com.hp.gwlm.platform.Platform;

import java.io.File;

public class ApplFile extends File {


    public ApplFile (String name) {
        super (Platform.os().getGwlmAppPath(name));
    }

    public boolean isValidGwlmAppPath () {
        return Platform.os().isValidGwlmAppPath(getPath());
    }

    public static boolean isValidGwlmAppAltPath (String altPath) {
        return Platform.os().isValidGwlmAppAltPath(altPath);
    } 


}
