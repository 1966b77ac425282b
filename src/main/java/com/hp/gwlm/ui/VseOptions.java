package com.hp.gwlm.ui;

/** This class contains all the constants for the Virtual Server Environment
 * integration.
 */
 
public class VseOptions {

    /**
     * URL where GWLM is hosted
     */
    static public final String URL_BASE = "/vse";

    /**
     * Key where VSE host returns its url for redirects.
     */
    static public final String RETURN_FIELD = "returnUrlField";
    
    /**
     * The VSE system name
     */
    static public final String SYSTEM_KEY = "system";
    
    /**
     * The VSE profile (workload) name
     */
    static public final String PROFILE_KEY = "workload";
    
}
