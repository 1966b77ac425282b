/*
 * Stand-in for HP VSE management's plug-in interface
 * (com.hp.vse.datamgr.repository.VSEPolicy), which no package registry serves.
 * Only the members the gWLM plug-in (com.hp.gwlm.vse) implements or calls.
 */
package com.hp.vse.datamgr.repository;

/**
 * A policy as shown by VSE management.
 */
public interface VSEPolicy {

    /** @return the policy id */
    long getID();

    /** @return the policy name */
    String getName();

    /** @return the policy description */
    String getDescription();

    /** @return URLs of the pages of the SRDs the policy is used in */
    String[] getSRDPageURL();

    /** @return URL of the page of the SRD the policy is mainly used in */
    String getPrimarySRDPageURL();

    /** @return URL of the policy's report page */
    String getReportPageURL();

    /** @return URL of the policy's edit page */
    String getEditPageURL();

    /** @return URL of the policy's delete page */
    String getDeletePageURL();

    /** @return URL of the policy's property page */
    String getPropertyPageURL();
}
