package com.hp.gwlm.repository;

import com.hp.gwlm.common.CdUtils;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.DeployResult;
import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.UnmanageableHostsException;
import com.hp.gwlm.common.ValidationException;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.events.EventDispatcher;
import com.hp.gwlm.events.EventStore;
import com.hp.gwlm.events.GwlmEvent;
import com.hp.gwlm.node.NodeException;
import com.hp.gwlm.node.NodeMgrs;
import com.hp.gwlm.policy.ConditionalPD;
import com.hp.gwlm.policy.PDFactory;
import com.hp.gwlm.policy.PDTypes;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.PropertiesFile;
import com.hp.gwlm.util.Utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Stack;
import java.util.logging.Level;

/**
 * General Gateway Repository routines for storing, validating and
 * deploying policies, workloads and shared resource domains.
 */
public final class ConfigMediator {

    /** Granted Session Security Lock. */
    private static ConfigLock lock = new ConfigLock();

    /** The config adaptor, either DatabaseAdapter or SerializedAdapter. */
    private static ConfigAdapter config;

    /** Deployed Resource Domains to redeploy upon editor commit */
    private static List deploy = new ArrayList();

    /** A list of warnings generated for this session */
    private static LinkedHashSet sessionWarnings = new LinkedHashSet();

    /** Special session id value. */
    public static final long OVERRIDE_SESSION_ID = -1;

    /** a generic type string for policy cfg errors */
    private static final String LABEL_POLICY = "policy";

    /** a generic type string for workload cfg errors */
    private static final String LABEL_WORKLOAD = "workload";

    /** a generic type string for shared resource domain cfg errors */
    private static final String LABEL_SRD = "shared resource domain";

    static {
        if (Utils.isFileEnabled()) {
            config = new SerializedAdapter();
            Log.finest("Using serialized file config storage");
        } else {
            config = new DatabaseAdapter();
            Log.finest("Using database config storage");
        }
    }

    /**
     * Checks if the passed SID is valid. Throws IllegalArgumentException if
     * the sessionID is invalid.
     */
    private static void checkSID(long sid) {
        if (!lock.isValidSession(sid)) throw new IllegalArgumentException("Invalid SID");
    }

    /**
    * Checks to see that a legal name has been assigned to the object.
    *
    * @throws ConfigException if the name is not a legal identifier.
    */
    private static void checkName(String kind, String name) throws ConfigException {
        String reason = Utils.checkLegalIdentifier(name);
        if (reason != null)
            throw new ConfigException(MessageKey.REPOSITORY_ILLEGAL_NAME, new Object[] { kind, reason });
    }

    /**
     * Utility method that invokes the checkDuplicate method on the Workload
     * class against all workloads in the repository.
     *
     * @param wkld WorkloadDescriptor to compare with existing workloads for
     *             uniqueness..
     * @throws ConfigException Thrown in the case of a duplicate Workload
     *         being found.
     */
    private static void checkDuplicateWorkload(Workload wkld) throws ConfigException {
        // Check for duplicate entries
        Workload[] wklds = listWklds();
        for (int i = 0; i < wklds.length; i++) {
            if (wkld.isDuplicate(wklds[i])) {
                throw new ConfigException(
                        MessageKey.REPOSITORY_DUP_WKLD,
                        new Object[] { wkld.getName(), wklds[i].getName() });
            }
        }
    }

    /**
     * Pushes a resource domain into the deployment queue.  Will purge
     * existing rdd so just last instances is pushed
     *
     * @param rdd ResourceDomainDescriptor to queue.
     */
    private static void queueRedeploy(ResourceDomainDescriptor rdd) {

        if (deploy.contains(rdd)) deploy.remove(rdd);
        deploy.add(rdd);
    }

    /**
     * Redeploy queued rdds.
     */
    private static void doRedeploy(long sid) throws ConfigException, NodeException {
         ResourceDomainDescriptor update;
         GwlmException first = null;
         NodeMgrCollection nmc;
         DeployResult redeployResult;

        try {
             nmc = new NodeMgrCollection();
        } catch (RemoteException e) {
            Log.severe(MessageKey.REPOSITORY_ERROR, new Object[] { e });
            throw new NodeException(MessageKey.REPOSITORY_COMM_WITH_AGENTS, null, e);
        }
        // check agent versions against the version required by the WLM master
        for (Iterator iter = deploy.listIterator(); iter.hasNext();) {
            ResourceDomainDescriptor rdd = (ResourceDomainDescriptor) iter.next();
            update = getRDD(rdd.getID());
            try {
                validateVersion(update, getWklds(update));
            } catch (ValidationException e) {
                Log.info(MessageKey.REPOSITORY_ERROR, new Object[] { e });
                throw new NodeException((Throwable) e);
            } catch (Exception e) {
                Log.severe(MessageKey.REPOSITORY_ERROR, new Object[] { e });
                if (e instanceof RemoteException) {
                    throw new NodeException(MessageKey.REPOSITORY_COMM_WITH_AGENTS, null, e);
                } else {
                    throw new ConfigException(e);
                }
            }
        }

        for (Iterator iter = deploy.listIterator(); iter.hasNext()
        ;) {
            ResourceDomainDescriptor rdd = (ResourceDomainDescriptor) iter.next();
            try {
                // Latest version of rdd should be deployed, not the one queued!
                update = getRDD(rdd.getID());
                if (update.isDeployed()) {
                    Log.info(MessageKey.REPOSITORY_REDEPLOY, new Object[] { update.getName() });
                    redeployResult = nmc.redeploy(update, getWklds(update), sid);
		    // set info for local cache
		    nmc.pushLocalCache(rdd, setLocalCacheProps());
                    addWarnings(redeployResult.getWarnings());
                }
            } catch (NodeException e) {
                Log.severe(MessageKey.REPOSITORY_ERROR, new Object[] { e });
                if (first == null) first = e;
                continue;
            } catch (ValidationException e) {
                Log.info(MessageKey.REPOSITORY_ERROR, new Object[] { e });
                if (first == null) first = new NodeException((Throwable) e);
                continue;
            } catch (Exception e) {
                Log.severe(MessageKey.REPOSITORY_ERROR, new Object[] { e });
                if (first == null) {
                    if (e instanceof RemoteException) {
                        first = new NodeException(MessageKey.REPOSITORY_COMM_WITH_AGENTS, null, e);
                    } else {
                        first = new ConfigException(e);
                    }
                }
                continue;
            }
        }

        if (first != null) {
            if (first instanceof NodeException) throw (NodeException) first;
            assert first instanceof ConfigException;
            throw (ConfigException) first;
        }
    }

    /**
     * Redeploy resource domains that are deployed with this policy attached
     */
    private static void redeploy(PolicyDescriptor pd) throws ConfigException {
        Workload[] wklds = getWklds(pd);
        if (wklds != null) {
            for (int i = 0; i < wklds.length; i++) {
                if (isWorkloadDeployed(wklds[i])) {
                    ResourceDomainDescriptor[] rdds = getRDDs(wklds[i]);
                    for (int j = 0; j < rdds.length; j++) {
                        queueRedeploy(rdds[j]);
                    }
                }
            }
        }
    }

    /**
     * redeploy resource domain if it is deployed
     */
    private static void redeploy(ResourceDomainDescriptor rdd) throws ConfigException {
        if (rdd.isDeployed()) {
            queueRedeploy(rdd);
        }
    }

    /**
     * Redeploy resource domains attached to the workload descriptor if the
     * workload is deployed
     */
    private static void redeploy(Workload wkld) throws ConfigException {
        ResourceDomainDescriptor[] rdds = getRDDs(wkld);
        if (rdds != null) {
            for (int i = 0; i < rdds.length; i++) {
                if (rdds[i].isDeployed()) {
                    queueRedeploy(rdds[i]);
                }
            }
        }
    }

    /**
     * check workload if deployed. The workload is deployed if is a member
     * of deployed resource domains
     */
    public static boolean isWorkloadDeployed(Workload wkld) throws ConfigException {
        ResourceDomainDescriptor[] rdds = getRDDs(wkld);
        for (int i = 0; i < rdds.length; i++) {
            if (rdds[i].isDeployed()) return true;
        }
        return false;
    }

    /**
     * Places the passed ResourceDomain into the configuration.
     *
     * @param rdd Resource domain descriptor to put into the configuration.
     * @throws ConfigException on config errors.
     */
    static void putDescriptor(ResourceDomainDescriptor rdd, long sid)
            throws ConfigException {
        checkSID(sid);
        config.putDescriptor(rdd);
    }

    /**
     * This method searches sequentially for matches in the array of
     * Workload objects stored in the repository.
     *
     * @param rdd The ResourceDomainDescriptor to check for Workloads to return.
     * @return An array of WorkloadDescriptor objects that are known to be
     *         contained in this resource domain.
     */
    public static Workload[] getWklds(ResourceDomainDescriptor rdd) throws ConfigException {
        Stack rStack = new Stack();

        Workload[] wklds = config.readAllWklds();
        synchronized (config) {
            for (int i = 0; i < wklds.length; i++) {
                if (rdd.hasWorkload(wklds[i])) {
                    rStack.push(wklds[i]);
                }
            }
        }
        return cloneWorkloadCollection(rStack);
    }
    /**
     * This method searches sequentially for matches in the array of
     * Workload objects stored in the repository.
     *
     * @param pd The policy descriptor to check for Workloads to return.
     * @return An array of WorkloadDescriptor objects that are known to use
     *         the given policy
     */
    public static Workload[] getWklds(PolicyDescriptor pd) throws ConfigException {
        HashSet rSet = new HashSet();
        Workload[] wklds = config.readAllWklds();
        PolicyDescriptor[] pds = config.readAllPDs();
        synchronized (config) {
            for (int i = 0; i < wklds.length; i++) {
                if (null != wklds[i].getPolicyDescriptor(pd)) {
                    rSet.add(wklds[i]);
                }
            }
            // also go through any ConditionalPDs and check if this PD is contained in
            // any PDs
            for (int i = 0; i < pds.length; i++) {
                if (PDTypes.isConditional(pds[i])) {
                    ConditionalPD cpd = (ConditionalPD) pds[i];
                    if (cpd.contains(pd)) {

                        // now get wklds that contain that CPD
                        for (int j = 0; j < wklds.length; j++) {
                            if (null != wklds[j].getPolicyDescriptor(cpd)) {
                                rSet.add(wklds[j]);
                            }
                        }
                    }
                }
            }
        }
        return cloneWorkloadCollection(rSet);
    }

    /**
     * This method searches sequentially for matches in the array of
     * Workload objects stored in the repository.
     *
     * @param hostname the hostname name of the container
     * @return An array of WorkloadDescriptor objects that match hostname
     */
    public static Workload[] getWklds(String hostname)
            throws ConfigException {
        Stack rStack = new Stack();

        Workload[] wklds = config.readAllWklds();
        for (int i = 0; i < wklds.length; i++) {
            if (hostname.equals(wklds[i].getHostname())) {
                rStack.push(wklds[i]);
            }
        }
        return cloneWorkloadCollection(rStack);
    }

    /**
     * This method searches sequentially for matches in the array of
     * PolicyDescriptor objects stored in the repository.
     *
     * @param name The name of the PolicyDescriptor to return.
     * @return A PolicyDescriptor object, or null if no match is found.
     */
    public static PolicyDescriptor getPD(String name) throws ConfigException {
        PolicyDescriptor[] pdarray = config.readAllPDs();
        for (int i = 0; i < pdarray.length; i++) {
            if (name.equals(pdarray[i].getName())) {
                synchronized (config) {
                    return (PolicyDescriptor) pdarray[i].clone();
                }
            }
        }
        return null;
    }
    /**
     * This method searches sequentially for matches in the array of
     * PolicyDescriptor objects stored in the repository.
     *
     * @param id The ID of the PolicyDescriptor to return.
     * @returns A PolicyDescriptor object, or null if no match is found.
     */
    public static PolicyDescriptor getPD(long id) throws ConfigException {
        PolicyDescriptor[] pdarray = config.readAllPDs();
        for (int i = 0; i < pdarray.length; i++) {
            if (id == pdarray[i].getID()) {
                synchronized (config) {
                    return (PolicyDescriptor) pdarray[i].clone();
                }
            }
        }
        return null;
    }

    /**
     * This method searches sequentially for matches in the array of
     * ResourceDomainDescriptor objects stored in the repository.
     *
     * @param name The name of the ResourceDomainDescriptor to return.
     * @return A ResourceDomainDescriptor object, or null if no match is found.
     */
    public static ResourceDomainDescriptor getRDD(String name) throws ConfigException {
        ResourceDomainDescriptor[] rdarray = config.readAllRDDs();
        for (int i = 0; i < rdarray.length; i++) {
            if (name.equals(rdarray[i].getName())) {
                synchronized (config) {
                    return (ResourceDomainDescriptor) rdarray[i].clone();
                }
            }
        }
        return null;
    }

    /**
     * This method searches sequentially for matches in the array of
     * ResourceDomainDescriptors objects stored in the repository.
     *
     * @param id The ID of the ResourceDomainDescriptors to return.
     * @return A ResourceDomainDescriptors object, or null if no match is found.
     */
    public static ResourceDomainDescriptor getRDD(long id) throws ConfigException {
        ResourceDomainDescriptor[] rdarray = config.readAllRDDs();
        for (int i = 0; i < rdarray.length; i++) {
            if (id == rdarray[i].getID()) {
                synchronized (config) {
                    return (ResourceDomainDescriptor) rdarray[i].clone();
                }
            }
        }
        return null;
    }

    /**
     * This method searches sequentially for matches in the array of
     * ResourceDomainDescriptor objects stored in the repository.
     *
     * @param wkld The Workload to check for ResourceDomains to return.
     * @return An array of ResourceDomainDescriptor objects that are known to contain
     *         this workload.
     */
    public static ResourceDomainDescriptor[] getRDDs(Workload wkld) throws ConfigException {
        Stack matching = new Stack();

        ResourceDomainDescriptor[] rdds = config.readAllRDDs();
        for (int i = 0; i < rdds.length; i++) {
            if (rdds[i].hasWorkload(wkld)) {
                matching.push(rdds[i]);
            }
        }
        return cloneRDDCollection(matching);
    }

    /**
     * This method searches sequentially for matches in the array of
     * Workload objects stored in the repository.
     *
     * @param name The name of the WorkloadDescriptor to return.
     * @return A WorkloadDescriptor object, or null if no match is found.
     */
    public static Workload getWkld(String name) throws ConfigException {
        Workload[] wklds = config.readAllWklds();
        for (int i = 0; i < wklds.length; i++) {
            if (name.equals(wklds[i].getName())) {
                synchronized (config) {
                    return (Workload) wklds[i].clone();
                }
            }
        }
        return null;
    }

    /**
     * This method searches sequentially for matches in the array of
     * Workload objects stored in the repository.
     *
     * @param id The ID of the WorkloadDescriptor to return.
     * @return A WorkloadDescriptor object, or null if no match is found.
     */
    public static Workload getWkld(long id) throws ConfigException {
        Workload[] wklds = config.readAllWklds();
        for (int i = 0; i < wklds.length; i++) {
            if (id == wklds[i].getID()) {
                synchronized (config) {
                    return (Workload) wklds[i].clone();
                }
            }
        }
        return null;
    }

    /**
     * This method searches sequentially for matches in the
     * ContainerDescriptor objects of the deployed resource domains
     * returned by listRDDs().
     *
     * @param id The wlID to use for matching
     * @return A container descriptor object, or null if no match is found.
     */
    public static ContainerDescriptor getCDforWkld(long id) throws ConfigException {
        ResourceDomainDescriptor[] rds = listRDDs();
        for (int i = 0; i < rds.length; i++) {
            if (rds[i].isDeployed()) {
                ContainerDescriptor[] cds = rds[i].getContainerDescriptors();
                for (int j = 0; j < cds.length; j++) {
                    if (cds[j].getWkldID() == id) {
                        return cds[j];
                    }
                }
            }
        }
        return null;
    }

    /**
     * This method searches sequentially for a match in the array of
     * PolicyDescriptor objects that matches the attached wkld.
     *
     * @param id The ID of the WorkloadDescriptor.
     * @return A PolicyDescriptor object, or null if no match is found.
     */
    public static PolicyDescriptor[] getPDforWkld(long id) throws ConfigException {
        Workload[] wds = listWklds();
        for (int i = 0; i < wds.length; i++) {
            if (wds[i].getID() == id) {
                return wds[i].getPolicyDescriptors();
            }
        }
        return null;
    }

    // ---------------  Configuration Editing Management Methods ------------------
    /**
     * Requests a session SID token for editing the repository.  The editor session ends when:
     * <br>(1) removeEditSession() is called successfully and all commands sent to the repository
     * are validated and deployed.
     * <br>(2) discardEditSession() is called to terminate the session without the changes
     * being flushed to the repository.
     *
     * @param owner A string identifying the user that set the lock.
     * @return The SID actually granted.
     * @throws ConfigException Config or IO errors.
     */
    public static synchronized long createEditSession(String owner)
            throws ConfigException {
        // Grab a lock from the lockfile
        long sid = lock.lock(owner);

        // open a session for the file
        config.notifyCreateEditSession(sid);

        // prepare for session-based tracking
        sessionWarnings.clear();
        deploy.clear();
        return sid;
    }

    /**
     * Deploys all redeployable objects modified in the session, freezes
     * the current configuration for the session, and terminates the session
     * editing the repository for concurrent editing sessions.
     *
     * @param sid The SID returned from the beginSession call.
     * @return An array of strings containing any non-fatal warning message keys.
     * @throws ConfigException in the case of repository tampering detected.
     * @throws NodeException in the case of a deployment failure.
     */
    public static synchronized String[] removeEditSession(long sid)
            throws ConfigException, NodeException {
        return removeEditSession(sid, true);
    }
    /**
     * Deploys all redeployable objects modified in the session, freezes
     * the current configuration for the session, and terminates the session
     * editing the repository for concurrent editing sessions.
     *
     * @param sid The SID returned from the beginSession call.
     * @return An array of strings containing any non-fatal warning message keys.
     * @throws ConfigException in the case of repository tampering detected.
     * @throws NodeException in the case of a deployment failure.
     * @throws UnmanageableHostsException if that is the cause of the ConfigException raised
     * while closing the session
     */
    public static synchronized String[] recoverableRemoveEditSession(long sid)
            throws ConfigException, NodeException, UnmanageableHostsException {
        try {
            return removeEditSession(sid, true);
        } catch (ConfigException ce) {
            if ((null != ce.getCause()) && (ce.getCause() instanceof UnmanageableHostsException)) {
                throw (UnmanageableHostsException) ce.getCause();
            } else {
                throw ce;
            }
        }
    }
    
    /**
     * Terminates the session editing the repository, pushing the
     * deployment queue onto the nodes unless push has been set to false.
     *
     * @param sid The SID returned from the createEditSession call.
     * @param push A boolean indicating whether the deployment
     *   queue should be pushed onto the nodes.
     * @return An array of strings containing any non-fatal warning message keys.
     * @throws ConfigException in the case of config errors, or if there is
     *         a name collision with two or more workloads.
     * @throws NodeException in the case of a deployment failure.
     */
    public static synchronized String[] removeEditSession(long sid, boolean push)
            throws ConfigException, NodeException {

        checkSID(sid);

        // Check for duplicate entries
        Workload[] wklds = listWklds();
        for (int i = 0; i < wklds.length; i++)
            for (int j = 0; j < wklds.length; j++)
                if (wklds[j].isDuplicate(wklds[i])) {
                    config.notifyDiscardEditSession();
                    lock.unlock(sid);
                    throw new ConfigException(
                            MessageKey.REPOSITORY_DUP_WKLD,
                            new Object[] {
                                    wklds[j].getName(),
                                    wklds[i].getName() });
                }

        try {
            if (push && deploy.size() > 0) doRedeploy(sid);
            config.notifyRemoveEditSession();

        } catch (ConfigException ce) {
            config.notifyDiscardEditSession();
            throw ce;
        } catch (NodeException ne) {
            config.notifyDiscardEditSession();
            throw ne;
        } finally {
            lock.unlock(sid);
        }

        return (String[]) sessionWarnings.toArray(new String[sessionWarnings.size()]);
    }

    /**
     * Stores the current cache, if needed. */
    public static synchronized void syncOnError(long sid)
        throws ConfigException {
            checkSID(sid);

            config.storeCacheIfNeeded();
    }


    /**
     * Discards the changes of the session and terminates the editor session.
     *
     * @param sid The SID returned from the createEditSession call.
     * @throws ConfigException on config errors.
     */
    public static synchronized void discardEditSession(long sid)
            throws ConfigException
    {
        checkSID(sid);
        try {
            config.notifyDiscardEditSession();
        } finally {
            lock.unlock(sid);
        }
    }

    // --------------------   Configuration Commit Methods --------------------
    /**
     * Verifies that no attached workloads exist before removing it from the current cache. If the policy descriptor
     * is contained in a conditional policy, the remove fails.
     *
     * @throw ConfigException on file i/o or parsing errors, and if named
     *        policy is attached to a workload, or listed in a conditional policy.
     *        NameNotFoundException if the named policy was not found
     *        in the repository.
     */
    public static void remove(PolicyDescriptor pd, long sid)
            throws ConfigException {
        checkSID(sid);
        PolicyDescriptor pdInConfig = getPD(pd.getName());
        if (getWklds(pdInConfig).length > 0) {
            throw new ConfigException(MessageKey.REPOSITORY_ARG_POLICY2, new Object[] { pd.getName() });
        }

        // refuse removal while a conditional policy contains this policy
        if ((null != pdInConfig) && (!PDTypes.isConditional(pdInConfig))) {
            PolicyDescriptor[] pds = config.readAllPDs();
            for (int i = 0; i < pds.length; i++) {
                if (PDTypes.isConditional(pds[i])) {
                    ConditionalPD cpd = (ConditionalPD) pds[i];
                    if (cpd.contains(pd)) {
                        throw new ConfigException(MessageKey.REPOSITORY_ARG_POLICY3, new Object[] { pd.getName(), cpd.getName() });
                    }
                }
            }

        }
        if (pdInConfig != null) config.removeDescriptor(pd);
        else throw new NameNotFoundException(pd.getName());
    }

    /**
     * Verify that the named shared resource domain exists and is not deployed
     * before removing it form the current cache.
     *
     * @throw ConfigException on file i/o, parsing errors, and if the named
     *        shared resource domain is deployed.
     *        NameNotFoundException if the named shared resource domain was not found
     *        in the repository.
     */
    public static void remove(ResourceDomainDescriptor rdd, long sid)
            throws ConfigException {
        checkSID(sid);
        ResourceDomainDescriptor rddInConfig = getRDD(rdd.getName());
        if (rddInConfig != null && rddInConfig.isDeployed())
            throw new ConfigException(
                    MessageKey.REPOSITORY_ARG_SRD1,
                    new Object[] { rdd.getName() });
        if (rddInConfig != null) config.removeDescriptor(rdd) ;
        else throw new NameNotFoundException(rdd.getName());
    }

    /**
     * Verify that the named workload exists before removing
     * it from the current cache.
     *
     * @throw ConfigException on file i/o or parsing errors.
     *        NameNotFoundException if the named workload was not found
     *        in the repository.
     */
    public static void remove(Workload wkld, long sid) throws ConfigException {
        checkSID(sid);
        Workload wdInConfig = getWkld(wkld.getName());
        if (wdInConfig != null) config.removeDescriptor(wkld);
        else throw new NameNotFoundException(wkld.getName());
    }

    /**
     * Assigns a unique Container ID to all containers that
     * have negative IDs.
     *
     * @param rdd the ResourceDomainDescriptor holding the containers
     * @throws ConfigException if there are associated config/IO errors.
     */
    private static void uniquifyCDIDs(ResourceDomainDescriptor rdd)
            throws ConfigException, IllegalArgumentException {
        ContainerDescriptor[] cds = rdd.getContainerDescriptors();
        for (int i = 0; i < cds.length; i++) {
            if (cds[i].getID() < 0) {
                synchronized (config) {
                    rdd.detachContainer(cds[i]);
                    try {
                        cds[i].assignID(config.uniqueCDID());
                    } finally {
                        rdd.attachContainer(cds[i]);
                    }
                }
            }
        }
    }

    // ------------------------------------------------
    // public methods calling private setters from above
    // ------------------------------------------------

    /**
     * Updates or adds a PolicyDescriptor to the configuration cache.
     * An existing policy keeps its ID and is validated; a new one gets a
     * unique ID.  Deployed resource domains using the policy are queued
     * for redeployment.
     *
     * @param pd The policy descriptor to save.
     * @throws ConfigException in the case of config errors or an illegal name
     * @throws ValidationException if the policy fails to validate
     * @throws IllegalArgumentException if the SID is invalid
     */
    public static void saveCLI(PolicyDescriptor pd, long sid)
            throws ConfigException, NodeException, ValidationException {
        checkSID(sid);
        checkName(LABEL_POLICY, pd.getName());
        PolicyDescriptor pdInConfig = getPD(pd.getName());
        if (pdInConfig != null) {
            pd.assignID(pdInConfig.getID());
            validate(pd);
        } else {
            pd.assignID(config.uniquePDID());
        }

        config.putDescriptor(pd);
        redeploy(pd);
    }

    /** Updates or adds a Resource Domain to the configuration cache.
     * An existing resource domain keeps its ID and deployed state, is
     * validated and queued for redeployment if deployed.
     *
     * @param rdd the Resource Domain to save
     * @throws IllegalArgumentException if the SID is invalid
     */
    public static void saveCLI(ResourceDomainDescriptor rdd, long sid)
            throws ConfigException, NodeException, ValidationException {
        checkSID(sid);
        checkName(LABEL_SRD, rdd.getName());
        ResourceDomainDescriptor rddInConfig = getRDD(rdd.getName());
        if (rddInConfig == null) {
            // this is an add-new
            rdd.assignID(config.uniqueRDDID());
            uniquifyCDIDs(rdd);
        } else  {
            rdd.assignID(rddInConfig.getID());
            uniquifyCDIDs(rdd);
            if (rddInConfig.isDeployed()) {
                rdd.markAsDeployed();
            }

            validate(rdd);
            redeploy(rdd);

        }
        config.putDescriptor(rdd);
    }

    /**
     * Saves a Workload to the configuration cache.
     *
     * @param wkld the workload to save (either new, or replacing an existing one).
     * @return the saved workload.
     */
    public static Workload saveCLI(Workload wkld, long sid)
            throws ConfigException, NodeException, ValidationException {
        return saveVseCLI(wkld, sid, false);
    }

    /**
     * Saves a Workload to the configuration cache, queueing its deployed
     * resource domains for redeployment.
     *
     * @param wkld the workload to save (either new, or replacing an existing one).
     * @param skipVman do not copy the vman state of the stored workload
     * @return the saved workload.
     */
    public static Workload saveVseCLI(Workload wkld, long sid,
                                   boolean skipVman)
            throws ConfigException, NodeException, ValidationException {
        checkSID(sid);
        checkName(LABEL_WORKLOAD, wkld.getName());
        Workload wkldInConfig = getWkld(wkld.getName());
        boolean deployed = false;
        if (wkldInConfig == null) {
            // this is an add-new
            wkld.assignID(config.uniqueWkldID());
        } else {
            deployed = isWorkloadDeployed(wkldInConfig);

            if (!skipVman) {
                wkld.copyVmanState(wkldInConfig);
            }
            wkld.assignID(wkldInConfig.getID());
            // throws before the change is committed
            validate(wkld);
        }

        // Cross check file entries for duplicate workloads in other descriptors.
        checkDuplicateWorkload(wkld);

        config.putDescriptor(wkld);

        if (deployed)    redeploy(wkld);

        return wkld;
    }

    /**
     * Updates an existing PolicyDescriptor in the configuration cache,
     * collecting validation warnings for the session and queueing
     * redeployment of deployed resource domains that use it.
     *
     * @param pd A PolicyDescriptor to save.
     * @throws ConfigException in the case of config errors
     * @throws ValidationException if the policy fails to validate
     * @throws IllegalArgumentException if the SID is invalid
     */
    public static void save(PolicyDescriptor pd, long sid)
            throws ConfigException, NodeException, ValidationException {

        String[] warnings = validate(pd);
        addWarnings(warnings);
        checkSID(sid);
        checkName(LABEL_POLICY, pd.getName());
        PolicyDescriptor pdInConfig = getPD(pd.getName());
        if (pdInConfig != null) {
            config.putDescriptor(pd);
            redeploy(pd);
        } else {
            throw new NameNotFoundException(pd.getName());
        }
    }

    /** Updates an existing Resource Domain in the configuration cache,
     * queueing it for redeployment if deployed.
     *
     * @param rdd the Resource Domain to save
     * @throws IllegalArgumentException if the SID is invalid
     */
    public static void save(ResourceDomainDescriptor rdd, long sid)
            throws ConfigException, NodeException, ValidationException {
        validate(rdd);
        checkSID(sid);
        checkName(LABEL_SRD, rdd.getName());
        ResourceDomainDescriptor rddInConfig = getRDD(rdd.getName());
        if (rddInConfig != null) {
            uniquifyCDIDs(rdd);
            if (rddInConfig.isDeployed()) {
                rdd.markAsDeployed();
            }
            redeploy(rdd);
            config.putDescriptor(rdd);
        }
        else {
            throw new NameNotFoundException(rdd.getName());
        }
    }

    /**
     * Saves an existing, deployed resource domain without validating it
     * or queueing it for redeployment.
     *
     * Throws NameNotFoundException if the resource domain is not in the repository.
     */
    public static void saveNoRedeploy(ResourceDomainDescriptor rdd, long sid)
            throws ConfigException {
        checkSID(sid);
        checkName(LABEL_SRD, rdd.getName());
        ResourceDomainDescriptor rddInConfig = getRDD(rdd.getName());
        if (rddInConfig != null) {
            assert rdd.isDeployed();
            config.putDescriptor(rdd);
        }
        else {
            throw new NameNotFoundException(rdd.getName());
        }
    }

    /**
     * Updates an existing Workload in the configuration cache,
     * queueing redeployment of its deployed resource domains.
     * @param wkld the workload to save/update in the configuration cache.
     */
    public static void save(Workload wkld, long sid)
            throws ConfigException, NodeException, ValidationException {
        saveVse(wkld, sid, false);
    }

    /**
     * Updates an existing Workload in the configuration cache,
     * queueing redeployment of its deployed resource domains.
     * @param wkld the workload to save/update in the configuration cache.
     * @param skipVman do not copy the vman state of the stored workload
     */
    public static void saveVse(Workload wkld, long sid, boolean skipVman)
            throws ConfigException, NodeException, ValidationException {
        validate(wkld);
        checkSID(sid);
        checkName(LABEL_WORKLOAD, wkld.getName());
        // Cross check file entries for duplicate workloads in other
        // repository descriptors in save().
        checkDuplicateWorkload(wkld);
        Workload wkldInConfig = getWkld(wkld.getName());
        if (wkldInConfig != null) {
            boolean deployed = isWorkloadDeployed(wkldInConfig);
            if (!skipVman) {
                wkld.copyVmanState(wkldInConfig);
            }
            config.putDescriptor(wkld);

            if (deployed) redeploy(wkld);
        }
        else throw new NameNotFoundException(wkld.getName());
    }

    /**
     * Updates an existing Workload in the configuration cache without
     * validating it or queueing any redeployment.
     * @param wkld the workload to save
     */
    public static void saveOnly(Workload wkld, long sid)
            throws ConfigException {
        checkSID(sid);
        checkName(LABEL_WORKLOAD, wkld.getName());
        // Cross check file entries for duplicate workloads in other
        // repository descriptors in save().
        checkDuplicateWorkload(wkld);
        Workload wkldInConfig = getWkld(wkld.getName());
        if (wkldInConfig != null) {
            wkld.copyVmanState(wkldInConfig);
            config.putDescriptor(wkld);
        }
        else throw new NameNotFoundException(wkld.getName());
    }

    /**
     * Adds a PolicyDescriptor to the configuration cache,
     * without issuing run-time warnings, and deploying/redeploying the
     * cache.
     * Throws NameExistsException if a policy already exists with the
     * same name in the repository.
     */
    public static void saveAs(PolicyDescriptor pd, long sid)
            throws ConfigException {
        checkSID(sid);
        checkName(LABEL_POLICY, pd.getName());
        PolicyDescriptor pdInConfig = getPD(pd.getName());
        if (pdInConfig == null) {
            pd.assignID(config.uniquePDID());
            config.putDescriptor(pd);
        }
        else throw new NameExistsException(pd.getName());
    }

    /** Adds a Resource Domain to the configuration cache,
     * without issuing run-time warnings, and deploying/redeploying the
     * cache.
     *
     * @param rdd the Resource Domain to add
     * @throws ConfigException if a resource domain already exists with the
     * same name in the repository.
     */
    public static void saveAs(ResourceDomainDescriptor rdd, long sid)
            throws ConfigException {
        checkSID(sid);
        checkName(LABEL_SRD, rdd.getName());
        ResourceDomainDescriptor rddInConfig = getRDD(rdd.getName());
        if (rddInConfig == null) {
            rdd.assignID(config.uniqueRDDID());
            uniquifyCDIDs(rdd);
            config.putDescriptor(rdd);
        } else {
            throw new NameExistsException(rdd.getName());
        }
    }

    /**
     * Adds a Workload to the configuration cache,
     * without issuing run-time warnings, and deploying/redeploying the
     * cache.
     * Throws ConfigException if a workload already exists with the
     * same name in the repository.
     */
    public static void saveAs(Workload wkld, long sid)
            throws ConfigException {
        checkSID(sid);
        checkName(LABEL_WORKLOAD, wkld.getName());
        // Cross check file entries for duplicate workloads in other
        // descriptors.
        checkDuplicateWorkload(wkld);
        Workload wkldInConfig = getWkld(wkld.getName());
        if (wkldInConfig == null) {
            wkld.assignID(config.uniqueWkldID());
            config.putDescriptor(wkld);
        }
        else throw new NameExistsException(wkld.getName());
    }

    /**
     * This method attempts to assign the new name to the policy, and
     * throws an exception only if the name already exists.  If successful,
     * deployed resource domains using the policy are queued for redeployment.
     */
    public static void rename(PolicyDescriptor pd, String newName, long sid)
            throws ConfigException {
        checkSID(sid);
        checkName(LABEL_POLICY, newName);
        PolicyDescriptor pdInConfig = getPD(newName);
        if (pdInConfig == null) {
            pd.rename(newName);
            config.putDescriptor(pd);
            redeploy(pd);
        }
        else throw new NameExistsException(pdInConfig.getName());
    }

    /**
     * This method attempts to assign the new name to the shared resource domain, and
     * throws an exception only if the name is used by another one.  If successful,
     * the shared resource domain is queued for redeployment if deployed.
     */
    public static void rename(ResourceDomainDescriptor rdd, String newName, long sid)
            throws ConfigException {
        checkSID(sid);
        checkName(LABEL_SRD, newName);
        ResourceDomainDescriptor rddInConfig = getRDD(newName);
        if (rddInConfig == null) {
            rdd.rename(newName);
            config.putDescriptor(rdd);
            redeploy(rdd);
        }
        else if (rddInConfig.getID() != rdd.getID())
            throw new NameExistsException(rddInConfig.getName());
    }

    /**
     * This method attempts to assign the new name to the workload, and
     * throws an exception only if the name is used by another one.  If successful,
     * deployed resource domains of the workload are queued for redeployment.
     */
    public static void rename(Workload wkld, String newName, long sid)
            throws ConfigException {
        checkSID(sid);
        checkName(LABEL_WORKLOAD, newName);
        Workload wkldInConfig = getWkld(newName);
        if (wkldInConfig == null) {
            wkld.rename(newName);
            config.putDescriptor(wkld);
            redeploy(wkld);
        }
        else if (wkldInConfig.getID() != wkld.getID())
            throw new NameExistsException(wkldInConfig.getName());
    }

    /**
     * Attaches a policy to an existing workload, and saves it.
     * If the workload and policy are not mutually
     * consistent, throws a ValidationException.
     *
     * @param pd The policy to be attached.
     * @param wkld The workload to attach the policy to.
     * @throws ValidationException If the workload fails to validate.
     * @throws IllegalArgumentException If the SID is invalid.
     */

    public static void attach(PolicyDescriptor pd, Workload wkld, long sid)
            throws ConfigException, NodeException, ValidationException {

        checkSID(sid);
        Workload w = getWkld(wkld.getName());

        synchronized (config) {
            w.attachPolicy(pd);
        }
        save(w, sid);
    }

    /**
     * Detaches a policy from an existing workload, and saves it.
     * @param pd The policy to be deattached.
     * @param wkld The workload to deattach the policy from.
     * @return the saved workload.
     * @throws ValidationException If the workload fails to validate.
     * @throws IllegalArgumentException If the SID is invalid.
     */
    public static Workload detach(PolicyDescriptor pd, Workload wkld, long sid)
            throws ConfigException, NodeException, ValidationException {
        checkSID(sid);
        Workload w = getWkld(wkld.getName());
        synchronized (config) {
            w.detachPolicy(pd);
        }
        save(w, sid);
        return w;
    }

    /**
     * Send srd deployed event to the GWLM dispatcher;
     *
     * @param rdd deployed
     */
    private static void sendDeployedEvent(ResourceDomainDescriptor rdd, String owner)
        throws UnknownHostException {

        String hn = InetAddress.getLocalHost().getHostName();
        try {
            EventDispatcher dispatcher = new EventDispatcher(hn);
            dispatcher.send(new GwlmEvent("EV_SRD_DEPLOYED", MessageKey.EVENT_SRD_DEPLOYED,
            rdd.getName(), null, null, null,
            MessageKey.INFO_SRD_DEPLOYED, new Object[] { owner }));
        } catch (Exception e) {
            Log.log(Level.WARNING, e);
        }
    }

    /**
     * Deploys a resource domain : presently, uses the Node Manager path to deploy.
     *
     * @param rdd resource domain descriptor to deploy
     * @return the result of the deployment.
     * @exception throws a ValidationException if the resource domain and
     *   its workloads are not valid
     * @exception throws a ValidationException if agents do not match the
     *   version required
     * @exception com.hp.gwlm.NodeException if communications errors occur when
     *   deploying to nodes
     * @throws UnknownHostException if cannot get local hostname for event source
     */
    public static DeployResult deploy(ResourceDomainDescriptor rdd, Workload[] wklds, long sid)
            throws UnknownHostException, NodeException, ValidationException, Exception {

        checkSID(sid);

        // relink linked containers to the passed workloads and save those workloads
        ContainerDescriptor[] cds = rdd.getContainerDescriptors();
        for (int i = 0; i < cds.length; i++) {
            for (int j = 0; j < wklds.length; j++) {
                if (cds[i].isLinked(wklds[j])) {
                    cds[i].link(wklds[j]);
                    saveVse(wklds[j], sid, true);
                    break;   // at most there is only one in the set of workloads
                }
            }
        }

        validate(rdd, wklds);
        // check if agents match the version required by the wlm master
        // block deploy if not
        validateVersion(rdd, wklds);

        NodeMgrCollection nmc = new NodeMgrCollection();
        DeployResult deployResult = nmc.deploy(rdd, wklds, sid);
        addWarnings(deployResult.getWarnings());
	// set up events.config
	nmc.pushEventConfig(rdd, EventStore.getEnabledEvents());
	// set info for local cache
	nmc.pushLocalCache(rdd, setLocalCacheProps());
        // set srd deployed event
        sendDeployedEvent(rdd, lock.getCurrentOwner());

        return deployResult;
    }

    /**
    * Deploys the resource domain, ignoring deployment failures, and marks it
    * as deployed in the repository.
    */
    public static void forceDeploy(ResourceDomainDescriptor rdd, long sid) throws ConfigException {

        try {
            deploy(rdd, getWklds(rdd), sid);
            deploy.remove(rdd);
        } catch (Exception e) {
            return;
        } finally {
            ResourceDomainDescriptor update = getRDD(rdd.getID());
            if (!update.isDeployed()) {
                update.markAsDeployed();
                config.putDescriptor(update);
            }
        }
    }

    /**
     * Set the values for nodeagents local cache
     * from the values for the gwlm central demon
     *
     */
    private static Properties setLocalCacheProps()
    {
	PropertiesFile gwlmProps = null;
		// Used for pulling in the defaults
	Properties nodeProps = new Properties();
	
	gwlmProps = new PropertiesFile(Utils.getGwlmCMSProperties());

        String cacheSize = gwlmProps.getProperty("com.hp.gwlm.node.cachesize", "20");
        String aggSamples = gwlmProps.getProperty("com.hp.gwlm.node.samples", "5");
	
	nodeProps.setProperty("com.hp.gwlm.node.cachesize", cacheSize);
	nodeProps.setProperty("com.hp.gwlm.node.samples", aggSamples);

	return nodeProps;
    }
	
    // Check node manager version on a given RDD
    private static void validateVersion(ResourceDomainDescriptor rdd, Workload[] wklds)
		    throws ValidationException, Exception {
	// check deploy compatibility before the agent version check

        new ValidateDeployCompatibility(rdd, wklds);
        NodeMgrs nms = new NodeMgrs(rdd.getAllHosts());
        nms.checkAgentVersions(rdd.getName());
    }


    /**
     * Validates a resource domain with its workloads and adds any
     * warnings to the session warnings.
     *
     * @param rdd resource domain descriptor to validate
     * @return the validation warnings.
     * @exception throws a ValidationException if the resource domain and
     * its workloads are not valid
     */
    public static String[] validate(ResourceDomainDescriptor rdd, Workload[] wklds)
            throws ValidationException {
        String[] warnings = null;
        try {
            ValidateDeploy v = new ValidateDeploy(rdd, wklds);
            warnings = v.getWarnings();
        } catch (ValidationException ve) {
            // just add the warnings and re-throw exception
            warnings = ve.getWarnings();
            throw ve;
        } finally {
            addWarnings(warnings);
        }
        return warnings;
    }

    /**
     * Validate a PD by:
     * 1) getting warnings + errors from PDfactory
     * 2) getting the wkld(s) that contain the PD
     * 3) validating each wkld with the PD replaced
     *
     * Always returns a warnings array, but may throw a ValidationException
     * carrying all errors found.
     */
    static String[] validate(PolicyDescriptor pd)
            throws ConfigException, ValidationException {
        String[] warnings = new String[0];
        String[] errors = new String[0];
        Workload[] wkldArray = null;

        // first, check vs. PDfactory
        try {
            warnings = PDFactory.validate(pd, config.readAllPDs());
        } catch (ValidationException ve) {
            // keep warnings and errors, reported at the end
            warnings = ve.getWarnings();
            errors = ve.getErrors();
        }

        try {
            wkldArray = getWklds(pd);
        } catch (ConfigException ce) {
            throw new ValidationException(MessageKey.REPOSITORY_VALIDATE, null, ce);
        }

        for (int wi = 0; wi < wkldArray.length; wi++) {
            Workload wkldTmp = new Workload(wkldArray[wi].getName());
            wkldTmp.assignID(wkldArray[wi].getID());
            PolicyDescriptor[] pdArray = wkldArray[wi].getPolicyDescriptors();
            for (int pi = 0; pi < pdArray.length; pi++) {
                // find the changed pd
                if (pdArray[pi].getID() == pd.getID()) 
                    // replace with new pd
                    pdArray[pi] = pd;
            }
            wkldTmp.attachPolicy(pdArray); // at this point, tmpWkld has been altered
            String[] newWarnings = new String[0];
            try {
                newWarnings = validate(wkldTmp);
            } catch (ConfigException ie) {
                throw new ValidationException(MessageKey.REPOSITORY_VALIDATE, null, ie);
            } catch (ValidationException ve) {
               errors = concatArrays(errors, ve.getErrors());
               newWarnings = ve.getWarnings();
            }
            warnings = concatArrays(warnings, newWarnings);
        }
        if (errors.length > 0) throw new ValidationException(errors, warnings);
 
        return warnings;
    }

    /**
     * Validates a deployed RDD with its workloads.  Won't throw
     * an exception if the rdd is undeployed.
     *
     * @returns warnings
     */
    static String[] validate(ResourceDomainDescriptor rdd)
            throws ValidationException, ConfigException {
        if (!rdd.isDeployed()) return new String[0];
        Workload[] wkldArray = null;
        try {
            wkldArray = getWklds(rdd);
        } catch (ConfigException ce) {
            throw new ValidationException(MessageKey.REPOSITORY_VALIDATE, null, ce);
        }
        String[] errors = validate(rdd, wkldArray);
        return errors;
    }

    /**
     * Validate a Workload by running the resource domain validation against
     * every deployed rdd containing this workload, with the workload replaced
     * by the passed one.
     */
    static String[] validate(Workload wkld)
            throws ValidationException, ConfigException {
        String[] warnings = new String[0];
        String[] errors = new String[0];
        Workload[] wkldArray = null;
        ResourceDomainDescriptor[] rddArray = null;

        try {
            rddArray = getRDDs(wkld);
        } catch (ConfigException ce) {
            throw new ValidationException(MessageKey.REPOSITORY_VALIDATE, null, ce);
        }
        for (int i = 0; i < rddArray.length; i++) {
            if (rddArray[i].isDeployed()) {
                try {
                    wkldArray = getWklds(rddArray[i]);
                } catch (ConfigException ce) {
                    throw new ValidationException(MessageKey.REPOSITORY_VALIDATE, null, ce);
                }

                // replace current wkld in array with the new one
                for (int wi = 0; wi < wkldArray.length; wi++) 
                    if (wkldArray[wi].getID() == wkld.getID()) 
                        // replace
                        wkldArray[wi] = wkld;
                String[] newWarnings = new String[0];
                try {
                    newWarnings = validate(rddArray[i], wkldArray);
                } catch (ValidationException ve) {
                    errors = concatArrays(errors, ve.getErrors());
                    newWarnings = ve.getWarnings();
                }
                warnings = concatArrays(warnings, newWarnings);
            }
        }
        if (errors.length > 0) throw new ValidationException(errors, warnings);
        return warnings;
    }

    /** concatenates 2 arrays, expects base to be != null */
    static String[] concatArrays(String[] base, String[] addendum) {
        if ((addendum != null) && addendum.length > 0) { 
            String[] retval = new String[base.length + addendum.length];
            System.arraycopy(base, 0, retval, 0, base.length);
            System.arraycopy(addendum, 0, retval, base.length, addendum.length);
            return retval;
        }
        return base;
    }
    
    /**
     * Deploys a resource domain : presently, uses the Node Manager path to deploy.
     *
     * @param rdd resource domain descriptor to deploy
     * @return the result of the deployment.
     * @exception throws a ValidationException if the resource domain and
     *   its workloads are not valid
     * @exception com.hp.gwlm.NodeException if communications errors occur when
     *   deploying to nodes
     */
    public static DeployResult deploy(ResourceDomainDescriptor rdd, long sid)
            throws UnknownHostException, NodeException, ValidationException, Exception {
        validate(rdd);
        return deploy(rdd, getWklds(rdd), sid);
    }

    /**
     * Send rdd Undeploy event to the GWLM dispatcher;
     *
     * @param rdd undeployed
     */
    private static void sendUndeployEvent(ResourceDomainDescriptor rdd, String owner)
        throws UnknownHostException {

        String hn = InetAddress.getLocalHost().getHostName();
        try {
            EventDispatcher dispatcher = new EventDispatcher(hn);
            dispatcher.send(new GwlmEvent("EV_SRD_UNDEPLOYED", MessageKey.EVENT_SRD_UNDEPLOYED,
            rdd.getName(), null, null, null,
            MessageKey.INFO_SRD_UNDEPLOYED, new Object[] { owner }));
        } catch (Exception e) {
            Log.log(Level.WARNING, e);
        }
    }

    /**
     * Undeploys a Resource Domain.
     * @param rdd Resource domain descriptor.
     * @throws NodeException when failing to communicate with the node agent(s).
     */
    public static void undeploy(ResourceDomainDescriptor rdd, Workload[] wklds, long sid)
            throws UnknownHostException, NodeException, Exception {

        checkSID(sid);

        NodeMgrCollection nmc = new NodeMgrCollection();
        nmc.unDeploy(rdd, wklds, sid);
        // set rdd undeployed event
        sendUndeployEvent(rdd, lock.getCurrentOwner());
    }

    /**
     * Undeploys a Resource Domain.
     * @param rdd Resource domain descriptor.
     * @throws NodeException when failing to communicate with the node agent(s).
     */
    public static void undeploy(ResourceDomainDescriptor rdd, long sid)
            throws UnknownHostException, NodeException, Exception {
        undeploy(rdd, getWklds(rdd), sid);
    }

    /**
    * Undeploys the resource domain, ignoring undeployment failures, and marks it
    * as undeployed in the repository.
    */
    public static void forceUndeploy(ResourceDomainDescriptor rdd, long sid) throws ConfigException {

        try {
            undeploy(rdd, sid);
            deploy.remove(rdd);
        } catch (Exception e) {
            return;
        } finally {
            ResourceDomainDescriptor update = getRDD(rdd.getID());
            if (update.isDeployed()) {
                update.markAsUndeployed();
                config.putDescriptor(update);
            }
        }
    }

    /** Returns an array of all PolicyDescriptor descriptors currently stored in the repository.
     */
    public static PolicyDescriptor[] listPDs()
            throws ConfigException {
        PolicyDescriptor[] pds = config.readAllPDs();
        PolicyDescriptor[] clonedPds = new PolicyDescriptor[pds.length];
        synchronized (config) {
            for (int i = 0; i < pds.length; i++) {
                clonedPds[i] = (PolicyDescriptor) pds[i].clone();
            }
        }

        // for deterministic output
        Arrays.sort(clonedPds);
        return clonedPds;
    }

    /** Returns an array of all ResourceDomain descriptors currently stored in the repository.
     */
    public static ResourceDomainDescriptor[] listRDDs()
            throws ConfigException {
        ResourceDomainDescriptor[] rds = config.readAllRDDs();
        ResourceDomainDescriptor[] clonedRds = new ResourceDomainDescriptor[rds.length];
        synchronized (config) {
            for (int i = 0; i < rds.length; i++) {
                clonedRds[i] = (ResourceDomainDescriptor) rds[i].clone();
            }
        }

        // for deterministic output
        Arrays.sort(clonedRds);
        return clonedRds;
    }

    /** Returns an array of all Workload descriptors currently stored in the repository.
     */
    public static Workload[] listWklds()
            throws ConfigException {
        Workload[] wds = config.readAllWklds();
        Workload[] clonedWds = new Workload[wds.length];
        synchronized (config) {
            for (int i = 0; i < wds.length; i++) {
                clonedWds[i] = (Workload) wds[i].clone();
            }
        }

        // for deterministic output
        Arrays.sort(clonedWds);
        return clonedWds;
    }

    /** Returns an array of all Workload descriptors currently deployed.
     */
    public static Workload[] listActiveWklds()
            throws ConfigException {
        Stack pStack = new Stack();
        Workload[] wklds = config.readAllWklds();
        ResourceDomainDescriptor[] rdds = config.readAllRDDs();
        for (int i = 0; i < wklds.length; i++) {
            for (int j = 0; j < rdds.length; j++) {
                // active if it's in a resource domain that is "deployed"
                if (rdds[j].isDeployed()
                        && rdds[j].hasWorkload(wklds[i])) {
                    pStack.push(wklds[i]);
                    break;
                }
            }
        }
        Workload[] clonedWklds = cloneWorkloadCollection(pStack);
        // for deterministic output
        Arrays.sort(clonedWklds);
        return clonedWklds;
    }

    /**
     * Finds deployed rdds with the passed container.
     * can be used to match parent container's rdds
     * @param cd container whose rdd to find should be based on parent
     * @return array of resource domain descriptor or null when the
     *    container is null or the resource domains cannot be read.
     */
    public static ResourceDomainDescriptor[] findFamilyRDD(ContainerDescriptor cd) {
        ResourceDomainDescriptor[] rdds;
        try {
            rdds = listRDDs();
        }
        catch (Exception e) {
            return null;
        }
        return findFamilyRDD(rdds, cd);
    }

    /**
     * Finds the first deployed rdd that contains the passed node.
     * @param hostname node hostname
     * @return rdd containing passed in hostname, or null
     */
    public static ResourceDomainDescriptor findContainingRDD(String hostname) {
        ResourceDomainDescriptor rdds[];

        try {
            rdds = listRDDs();
        }
        catch (Exception e) {
            return null;
        }
        for (int i = 0; rdds != null && i < rdds.length; i++) {
            if (rdds[i].isDeployed()) {
                if (rdds[i].hasHost(hostname)) return rdds[i];
            }
        }
        return null;
    }

    /**
     * Supply a pre fetched set of resource domain descriptors to find
     * the deployed rdds holding a sibling of the container.
     * @return array of resource domain descriptor or null when the
     *   container or the rdds passed in are null.
     * @see #findFamilyRDD(ContainerDescriptor)
     */
    static ResourceDomainDescriptor[] findFamilyRDD(ResourceDomainDescriptor rdds[], ContainerDescriptor cd) {
        ArrayList rddList = new ArrayList();
        if (rdds == null || cd == null) return null;
        assert cd.getType() != null;
        assert cd.getParentId() != null;
        assert cd.getHostName() != null;
        for (int rddi = 0; rddi < rdds.length; rddi++) {
            ResourceDomainDescriptor rdd = rdds[rddi];
            // no point in grabbing undeployed ones
            if (rdd.isDeployed()) {
                ContainerDescriptor cds[] = rdd.getContainerDescriptors();
                assert cds != null;
                assert cds.length > 0;
                if (CdUtils.findNextSiblingIndex(cd, 0, cds) >= 0) {
                    rddList.add(rdd);
                }
            }
        }
        return ResourceDomainDescriptor.toArray(rddList);
    }

    /**
     * Links the container to its conjoined workload among all workloads
     * in the repository.
     */
    public static void linkWorkload(ContainerDescriptor cd)
            throws ConfigException {
        link(cd, listWklds());
    }

    public static void link(ContainerDescriptor cd, Workload[] allWklds) {
        if (!cd.isConjoinable()) return;
        int widx = 0;
        while (widx < allWklds.length) {
            if (!cd.isConjoined(allWklds[widx])) {
                widx++;
            } else {
                cd.link(allWklds[widx]);
                assert cd.isConjoined(allWklds[widx]);
                break;
            }
        }
    }

    // helper functions
    /**
     * For any non-null warnings array, add them to the sessionWarnings.
     */
    private static void addWarnings(String[] warnings) {
        if (null == warnings) return;
        for (int i = 0; i < warnings.length; i++)
            sessionWarnings.add(warnings[i]);
    }

    /**
     * The method clones a collection of workloads and returns an array.
     */
    private static Workload[] cloneWorkloadCollection(Collection c) {
        int i = 0;
        Workload[] wklds = new Workload[c.size()];
        synchronized (config) {
            for (Iterator iter = c.iterator(); iter.hasNext();) {
                Workload w = (Workload) iter.next();
                wklds[i] = (Workload) w.clone();
                i++;
            }
        }
        return wklds;
    }

    private static ResourceDomainDescriptor[] cloneRDDCollection(Collection c) {
        int i = 0;
        ResourceDomainDescriptor[] rdds = new ResourceDomainDescriptor[c.size()];
        synchronized (config) {
            for (Iterator iter = c.iterator(); iter.hasNext();) {
                ResourceDomainDescriptor rdd = (ResourceDomainDescriptor) iter.next();
                rdds[i] = (ResourceDomainDescriptor) rdd.clone();
                i++;
            }
        }
        return rdds;
    }
}
