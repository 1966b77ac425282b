/*
 * Stand-in for HP VSE management's plug-in interface
 * (com.hp.vse.datamgr.repository.VSEWorkload), which no package registry serves.
 * Only the members the gWLM plug-in (com.hp.gwlm.vse) implements or calls.
 */
package com.hp.vse.datamgr.repository;

/**
 * A workload as shown and edited by VSE management.
 */
public interface VSEWorkload {

    /** @return the workload id, -1 while not stored */
    long getID();

    /**
     * @return the workload's unique id
     * @throws VSERepositoryException when it cannot be found
     */
    String getUUID() throws VSERepositoryException;

    /** @param uuid the workload's unique id */
    void setUUID(String uuid);

    /** @return the workload name */
    String getName();

    /** @param name the new name */
    void setName(String name);

    /**
     * @return the host the workload runs on
     * @throws VSERepositoryException when it cannot be found
     */
    String getHostname() throws VSERepositoryException;

    /** @param hostname the host the workload runs on */
    void setHostname(String hostname);

    /** @return the description */
    String getDescription();

    /** @param desc the description */
    void setDescription(String desc);

    /** @return the Serviceguard cluster name */
    String getClusterName();

    /** @return the Serviceguard package name */
    String getPackageName();

    /**
     * Sets the Serviceguard cluster and package.
     *
     * @param cluster the cluster
     * @param packages the package
     * @throws VSERepositoryException when not valid
     */
    void setClusterPackage(String cluster, String packages) throws VSERepositoryException;

    /** Removes the Serviceguard cluster and package. */
    void clearClusterPackage();

    /** @return true when the workload has a Serviceguard package */
    boolean hasSGPackage();

    /** @return the cluster member hosts */
    String[] getClusterMembers();

    /**
     * @param hostnames the cluster member hosts
     * @throws VSERepositoryException when not valid
     */
    void setClusterMembers(String[] hostnames) throws VSERepositoryException;

    /**
     * Removes the cluster members.
     *
     * @throws VSERepositoryException when not allowed
     */
    void clearClusterMembers() throws VSERepositoryException;

    /**
     * @return true when the workload is in a deployed SRD
     * @throws VSERepositoryException when it cannot be found out
     */
    boolean isDeployed() throws VSERepositoryException;

    /**
     * @return true when gWLM manages the workload
     * @throws VSERepositoryException when it cannot be found out
     */
    boolean isManagedByGwlm() throws VSERepositoryException;

    /** @return true for a whole-OS workload */
    boolean isWholeOS();

    /** @return true for a virtual machine guest workload */
    boolean isVMGuest();

    /** @return true for another kind of workload */
    boolean isOther();

    /** @param value whether the workload is a whole OS */
    void setIsWholeOS(boolean value);

    /** @param value whether the workload is a virtual machine guest */
    void setIsVMGuest(boolean value);

    /** @param value whether the workload is of another kind */
    void setIsOther(boolean value);

    /** @param user a user to add */
    void addUser(String user);

    /** @param user a user to remove */
    void removeUser(String user);

    /**
     * @param path the executable path
     * @param alt its alternate names
     * @throws VSERepositoryException when not valid
     */
    void addApplication(String path, String[] alt) throws VSERepositoryException;

    /**
     * @param path the executable path
     * @param alt its alternate names
     * @throws VSERepositoryException when not valid
     */
    void removeApplication(String path, String[] alt) throws VSERepositoryException;

    /** @return the users */
    String[] listUsers();

    /** @return the application paths */
    String[] listApplications();

    /**
     * @param path an application path
     * @return its alternate names
     */
    String[] listAppAltNames(String path);

    /** @param userProcMapScripts the process map scripts */
    void setProcMapScripts(String[] userProcMapScripts);

    /** @return the process map scripts */
    String[] getProcMapScripts();

    /** @param applicationMap the application map script */
    void setApplicationMap(String applicationMap);

    /** @return the application map script */
    String getApplicationMap();

    /**
     * @return the workload's policies
     * @throws VSERepositoryException when they cannot be read
     */
    VSEPolicy[] listPolicies() throws VSERepositoryException;

    /**
     * @return the compartment type
     * @throws VSERepositoryException when it cannot be read
     */
    String getCompartmentType() throws VSERepositoryException;

    /**
     * @return the compartment's native id
     * @throws VSERepositoryException when it cannot be read
     */
    String getCompartmentNativeID() throws VSERepositoryException;

    /** @return URLs of the pages of the workload's SRDs */
    String[] getSRDPageURL();

    /** @return URL of the page of the workload's main SRD */
    String getPrimarySRDPageURL();

    /** @return URL of the workload's report page */
    String getReportPageURL();

    /** @return URL of the workload's delete page */
    String getDeletePageURL();

    /** @return URL of the workload's edit page */
    String getEditPageURL();

    /** @return URL of the workload's property page */
    String getPropertyPageURL();
}
