package com.hp.gwlm.ui.advrep;

/**
 * Shared constants of the configuration reports.
 */
public final class Cmd {

    /** The line separator of the reports. */
    public static final String NL = System.getProperty("line.separator");

    private Cmd() {
    }
}
