/*
 * Stand-in for HP VSE management's plug-in interface
 * (com.hp.vse.datamgr.repository.VSEWorkloadBuilder), which no package registry serves.
 * Only the members the gWLM plug-in (com.hp.gwlm.vse) implements or calls.
 */
package com.hp.vse.datamgr.repository;

/**
 * Builds a new workload step by step; each setter returns the builder.
 */
public interface VSEWorkloadBuilder {

    /**
     * @param name the workload name
     * @return this builder
     */
    VSEWorkloadBuilder setName(String name);

    /**
     * @param desc the description
     * @return this builder
     */
    VSEWorkloadBuilder setDescription(String desc);

    /**
     * @param host the host the workload runs on
     * @return this builder
     */
    VSEWorkloadBuilder setHostname(String host);

    /**
     * @param cluster the Serviceguard cluster
     * @return this builder
     */
    VSEWorkloadBuilder setClusterName(String cluster);

    /**
     * @param packages the Serviceguard package
     * @return this builder
     */
    VSEWorkloadBuilder setPackageName(String packages);

    /**
     * @param user a user whose processes belong to the workload
     * @return this builder
     */
    VSEWorkloadBuilder addUser(String user);

    /**
     * @param member a cluster member host
     * @return this builder
     */
    VSEWorkloadBuilder addClusterMember(String member);

    /**
     * Adds an application by path.
     *
     * @param path the executable path
     * @return this builder
     * @throws VSERepositoryException when the path is not valid
     */
    VSEWorkloadBuilder addApplication(String path) throws VSERepositoryException;

    /**
     * Adds an application by path and alternate names.
     *
     * @param path the executable path
     * @param alts the alternate names
     * @return this builder
     * @throws VSERepositoryException when the path or names are not valid
     */
    VSEWorkloadBuilder addApplication(String path, String[] alts) throws VSERepositoryException;

    /**
     * @param applicationMap the application map script
     * @return this builder
     */
    VSEWorkloadBuilder addApplicationMap(String applicationMap);

    /**
     * @param userScript a process map script
     * @return this builder
     */
    VSEWorkloadBuilder addProcMapScript(String userScript);

    /**
     * Creates the workload built so far (not yet stored).
     *
     * @return the workload
     * @throws VSERepositoryException when the workload is not valid
     */
    VSEWorkload create() throws VSERepositoryException;
}
