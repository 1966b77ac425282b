/*
 * Stand-in for HP VSE management's plug-in interface
 * (com.hp.vse.datamgr.repository.VSELicenseManager), which no package registry serves.
 * Only the members the gWLM plug-in (com.hp.gwlm.vse) implements or calls.
 */
package com.hp.vse.datamgr.repository;

/**
 * Reads the plug-in's version and license on hosts.
 */
public interface VSELicenseManager {

    /**
     * Returns the version of the agent on a host.
     *
     * @param hostname the host
     * @return the version
     * @throws VSERepositoryException when the host cannot be asked
     */
    VSEVersion getVersion(String hostname) throws VSERepositoryException;

    /**
     * Returns the license on a host.
     *
     * @param hostname the host
     * @return the license
     * @throws VSERepositoryException when the host cannot be asked
     */
    VSELicense getLicense(String hostname) throws VSERepositoryException;
}
