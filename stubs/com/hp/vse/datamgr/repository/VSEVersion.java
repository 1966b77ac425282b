/*
 * Stand-in for HP VSE management's plug-in interface
 * (com.hp.vse.datamgr.repository.VSEVersion), which no package registry serves.
 * Only the members the gWLM plug-in (com.hp.gwlm.vse) implements or calls.
 */
package com.hp.vse.datamgr.repository;

/**
 * The version of the plug-in's agent on a host.
 */
public interface VSEVersion {

    /**
     * Returns the version.
     *
     * @return the version text
     */
    String getVersion();
}
