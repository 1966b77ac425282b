/*
 * Stand-in for HP VSE management's plug-in interface
 * (com.hp.vse.datamgr.repository.VSERepositoryManager), which no package registry serves.
 * Only the members the gWLM plug-in (com.hp.gwlm.vse) implements or calls.
 */
package com.hp.vse.datamgr.repository;

import java.util.Date;

/**
 * The repository of workloads, policies and SRDs a plug-in serves to VSE
 * management.
 */
public interface VSERepositoryManager {

    /**
     * @return the database URL
     * @throws VSERepositoryException when not configured
     */
    String getDBURL() throws VSERepositoryException;

    /**
     * @return the database user
     * @throws VSERepositoryException when not configured
     */
    String getDBUsername() throws VSERepositoryException;

    /**
     * @return the database password
     * @throws VSERepositoryException when not configured
     */
    String getDBPassword() throws VSERepositoryException;

    /**
     * @return the JDBC driver class
     * @throws VSERepositoryException when not configured
     */
    String getDBDriver() throws VSERepositoryException;

    /**
     * @return when the repository last changed
     * @throws VSERepositoryException on failure
     */
    Date getLastUpdateTime() throws VSERepositoryException;

    /**
     * Stores a workload.
     *
     * @param wkld the workload
     * @return its id
     * @throws VSERepositoryException when it cannot be stored
     */
    long storeWorkload(VSEWorkload wkld) throws VSERepositoryException;

    /**
     * Stores workloads in one edit.
     *
     * @param wklds the workloads
     * @throws VSERepositoryException when they cannot be stored
     */
    void storeWorkload(VSEWorkload[] wklds) throws VSERepositoryException;

    /**
     * Deletes a workload.
     *
     * @param wkld the workload
     * @throws VSERepositoryException when it cannot be deleted
     */
    void deleteWorkload(VSEWorkload wkld) throws VSERepositoryException;

    /** @return the warnings of the last store or delete */
    String[] getValidationWarnings();

    /**
     * @param id a workload id
     * @return true when deployed
     * @throws VSERepositoryException on failure
     */
    boolean isWorkloadDeployed(long id) throws VSERepositoryException;

    /**
     * @param id a workload id
     * @return the workload or null
     * @throws VSERepositoryException on failure
     */
    VSEWorkload findWorkloadByID(long id) throws VSERepositoryException;

    /**
     * @param hostname a host
     * @return its workloads
     * @throws VSERepositoryException on failure
     */
    VSEWorkload[] findWorkloadByHost(String hostname) throws VSERepositoryException;

    /**
     * @return all workloads
     * @throws VSERepositoryException on failure
     */
    VSEWorkload[] findAllWorkloads() throws VSERepositoryException;

    /**
     * @param id a workload id
     * @return its policies
     * @throws VSERepositoryException on failure
     */
    VSEPolicy[] findPoliciesForWkld(long id) throws VSERepositoryException;

    /**
     * @param id a workload id
     * @return ids of its SRDs
     * @throws VSERepositoryException on failure
     */
    String[] findSRDIDForWkld(long id) throws VSERepositoryException;

    /**
     * @param id a workload id
     * @return states of its SRDs
     * @throws VSERepositoryException on failure
     */
    String[] findSRDStateForWkld(long id) throws VSERepositoryException;

    /**
     * @param id a workload id
     * @return its compartment type
     * @throws VSERepositoryException on failure
     */
    String findCompTypeForWkld(long id) throws VSERepositoryException;

    /**
     * @param id a workload id
     * @return its compartment's native id
     * @throws VSERepositoryException on failure
     */
    String findCompNativeIDForWkld(long id) throws VSERepositoryException;

    /**
     * @param id a workload id
     * @return its host
     * @throws VSERepositoryException on failure
     */
    String findHostnameForWkld(long id) throws VSERepositoryException;

    /** @param action work to run later, in order, on the repository's own thread */
    void queueAction(Runnable action);
}
