/*
 * Type-safe set of three license severity levels, built only through the private constructor; each
 * constant prints its short label through toString.
 */
package com.hp.gwlm.common;

import java.io.Serializable;

public class LicenseSeverity implements Serializable{
    public static final LicenseSeverity NORMAL    = new LicenseSeverity("OK"); 
    public static final LicenseSeverity WARNING   = new LicenseSeverity("Warn"); 
    public static final LicenseSeverity ERROR     = new LicenseSeverity("Error");
    
    private String name;
    
    public String toString() { return name; }
    
    private LicenseSeverity(String name) {
        this.name = name;
    }
}
