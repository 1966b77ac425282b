/*
 * Stand-in for HP VSE management's plug-in interface
 * (com.hp.vse.datamgr.repository.VSELicense), which no package registry serves.
 * Only the members the gWLM plug-in (com.hp.gwlm.vse) implements or calls.
 */
package com.hp.vse.datamgr.repository;

import java.util.Date;

/**
 * The plug-in's license on a host.
 */
public interface VSELicense {

    /**
     * Tells whether the license is a trial.
     *
     * @return true for a trial
     */
    boolean isTrial();

    /**
     * Tells whether the license is valid.
     *
     * @return true when valid
     */
    boolean isValid();

    /**
     * Returns the licensed product's id.
     *
     * @return the product id
     */
    String getProductID();

    /**
     * Returns when a trial expires.
     *
     * @return the expiry date
     */
    Date getTrialExpiration();
}
