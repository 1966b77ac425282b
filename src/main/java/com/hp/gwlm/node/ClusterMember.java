/*
 * Runs one host's share of a resource domain that spans several hosts. One member is master: it
 * forwards commands such as destruct, observer changes, cache settings and warnings to the others,
 * and any non-master that receives such a call passes it to the master. Each non-master runs a
 * heartbeat watchdog that is reset by the master's sample requests. When the watchdog runs out,
 * the member keeps calling elections until a new master assembles the cluster. A member can also
 * rejoin, with its agent version checked first. The shared cluster and state fields are guarded by
 * this object's monitor; where both are needed, the resource domain's monitor is always taken
 * first.
 */
package com.hp.gwlm.node;

import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.GwlmCatMsg;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.ValidationException;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.events.EventDispatcher;
import com.hp.gwlm.events.GwlmEvent;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.PropertiesFile;
import com.hp.gwlm.util.RemoteObserver;
import com.hp.gwlm.util.Utils;
import com.hp.gwlm.util.WatchDog;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Wraps the local ResourceDomain in rdMgr and the shared Cluster view. Methods read cluster into a
 * local without locking, and then check it again under the monitor before changing anything.
 */
class ClusterMember extends GwlmAgentRemoteObject
        implements ResourceDomainMgr, ClusterMemberOps, LocalClusterOps {
    /**
     * The HA timeout is max(minimumTimeout, multiplier * interval). For example, a 15000 ms
     * interval gives 10 * 15000 = 150000 ms, which is above the 60000 ms floor, so the timeout is
     * 150000 ms.
     */
    static private int defaultHAmultiplier = 10;
    /**
     * Held in milliseconds; the static block replaces it with the configured number of seconds
     * times 1000.
     */
    static private long minimumTimeout = 60 * 1000;
    static private final String      MINIMUM_TIMEOUT     = "com.hp.gwlm.node.HA.minimumTimeout";
    static private final String      MINIMUM_TIMEOUT_VAL = "60";
    /**
     * When false, checkRejoinVersion skips the agent version comparison completely.
     */
    static private boolean           enableRejoinVersion = true;

    static private final String HA_FAST_BACKOFF_COUNT     = "com.hp.gwlm.node.HA.haFastBackoffCount";
    static private final String HA_FAST_BACKOFF_COUNT_VAL = "10";
    /**
     * In lostHeartBeat, failed elections with count up to this value sleep on the short per-member
     * backoff; later failures sleep on the interval-based backoff.
     */
    static private long         haFastBackoffCount        = 10;

    static private final String HA_ELECTION_TIMEOUT     = "com.hp.gwlm.node.HA.haElectionTimeout";
    static private final String HA_ELECTION_TIMEOUT_VAL = "10";
    /**
     * Milliseconds the election judge allows before it interrupts the electing thread.
     */
    static private long         haElectionTimeout       = 10 * 1000;


    static {
        // Runs once when the class loads. The two timeouts are configured in seconds and scaled by
        // 1000; the backoff count is a plain number with scale 1.
        PropertiesFile props = null;
        props = new PropertiesFile(Utils.getGwlmNodeProperties());
        minimumTimeout = getScaledProperty(props,
                                           MINIMUM_TIMEOUT,
                                           MINIMUM_TIMEOUT_VAL,
                                           1000,
                                           minimumTimeout);
        haElectionTimeout = getScaledProperty(props,
                                              HA_ELECTION_TIMEOUT,
                                              HA_ELECTION_TIMEOUT_VAL,
                                              1000,
                                              haElectionTimeout);
        haFastBackoffCount = getScaledProperty(props,
                                               HA_FAST_BACKOFF_COUNT,
                                               HA_FAST_BACKOFF_COUNT_VAL,
                                               1,
                                               haFastBackoffCount);
    }


    // A system property overrides the properties file; an unparsable value keeps defaultRet.
    static long getScaledProperty(PropertiesFile props, String propName, String defaultValue,
                                  long scale, long defaultRet) {
        // str is overwritten before each parse, so the warning reports the text that failed. For
        // example, "abc" for the minimum timeout logs a warning and returns the 60000 passed in. A
        // value of "90" with scale 1000 returns 90000.
        String str = "???";
        try {
            if (System.getProperty(propName) != null) {
                str = System.getProperty(propName);
                defaultRet = Long.valueOf(str).longValue();
                defaultRet *= scale;
            } else {
                str = props.getProperty(propName, defaultValue);
                defaultRet = Long.valueOf(str).longValue();
                defaultRet *= scale;
            }
        } catch (NumberFormatException nfe) {
            Log.warning(MessageKey.HA_MINIMUM_TIMEOUT_FORMAT,
                        new Object[] { propName, str });
        }
        return defaultRet;
    }


    /**
     * Null until a cluster is formed or assembled, and null again after destruct; non-null only
     * between those points.
     */
    private Cluster                   cluster;
    /**
     * Set to null by doDestruct. Its monitor is the outer lock in the nested-lock paths, so code
     * paths after destruct check it for null.
     */
    private ResourceDomain            rdMgr;
    /**
     * The cached domain description; getRDD refreshes it from the master or from the local domain.
     */
    private ResourceDomainDescriptor  descriptor;
    /**
     * Heartbeat timer; null whenever it is not running.
     */
    private WatchDog                  watchdog;
    private ClusterMemberState        state = new ClusterMemberState();


    /**
     * With a null caller, only the local domain is built and cluster stays null. Otherwise this
     * node asks every other host's NodeMgr to create a member, puts itself in the caller's slot,
     * and becomes master of the new Cluster.
     */
    ClusterMember(ResourceDomainDescriptor rdd, Workload[] wklds,
            NodeMgr caller, String cms)
        throws RemoteException, NodeException, ValidationException {
        // Falls back to a 15 second interval only when no descriptor is given.
        long interval = (rdd != null ? rdd.getInterval() : 15 * 1000);
        rdMgr = new ResourceDomain(rdd, wklds, interval, cms);
        descriptor = rdd;
        if (caller == null) {
            return;
        }
        NodeMgr mgrs[] = null;
        ArrayList inets  = null;
        try {
            // Resolves every host in the descriptor to a manager and an address. On failure the
            // local domain is destroyed before the exception leaves the constructor.
            NodeMgrs cMgrs = new NodeMgrs(rdd.getAllHosts());
            mgrs = cMgrs.getNodeMgrs();
            inets = cMgrs.getIPaddrs();
        }
        catch (Exception e) {
            rdMgr.destruct();
            Log.log(Level.SEVERE, e);
            // Catalogued messages are rewrapped keeping their message; any other failure is
            // reported as a deploy failure that names the domain.
            if (e != null && e instanceof GwlmCatMsg) {
                throw new NodeException((GwlmCatMsg)e);
            }
            throw new NodeException(
                    MessageKey.DEPLOY_FAILURE, new Object[] { rdd.getName() }, e);
        }
        // Parallel to mgrs: slot i holds the member on host i, and the caller's slot holds this.
        ClusterMemberOps[] members = new ClusterMemberOps[mgrs.length];
        int i = 0;
        try {
            for (i = 0; i < mgrs.length; i++) {
                if (! mgrs[i].equals(caller)) {
                    members[i] = mgrs[i].newClusterMember(rdd, wklds, false, cms);
                } else {
                    members[i] = this;
                }
            }
        }
        catch (Exception re) {
            // Undo the members created so far before rethrowing.
            ClusterCmd cmd = new DestructCmd();
            // Starts at the slot that failed, which may still be null, and walks down to 0. The
            // caller's slot is skipped because this member's domain is destroyed just below.
            for (;i >= 0; --i) {
                if (members[i] != null && ! mgrs[i].equals(caller)) {
                    try { members[i].applyOp(cmd); }
                    catch (Exception e) { Log.log(Level.FINE, e); }
                }
            }
            try { rdMgr.destruct(); }
            catch (Exception e) { Log.log(Level.FINE, e); }
            // The mapping for this descriptor is then cleared on every other host's manager.
            removeNodeMgrMappings(mgrs, caller);
            // Checked exceptions of the declared types are rethrown as they are; anything else is
            // wrapped in a NodeException.
            if (re instanceof RemoteException) {
                throw (RemoteException)re;
            }
            if (re instanceof NodeException) {
                throw (NodeException)re;
            }
            if (re instanceof ValidationException) {
                throw (ValidationException) re;
            }
            Log.log(Level.FINE, re);
            throw new NodeException(re);
        }
        // The original member count is the array length, one slot per host.
        cluster = new Cluster(rdd.getID(), this,
                              new ArrayList(Arrays.asList(members)),
                              inets, members.length);
    }

    /**
     * Test hook: it also drops the timeout floor to 1000 ms, so getHAtimeout then follows the
     * multiplier almost directly.
     */
    static void setMultiplierForUnitTest(int multiplier) {
        defaultHAmultiplier = multiplier;
        minimumTimeout = 1000;
    }

    static void disableVersionCheckForUnitTest() {
        enableRejoinVersion = false;
    }

    static int getMultipler() {
        return defaultHAmultiplier;
    }

    /**
     * Uses the current descriptor's interval, so the timeout follows any descriptor that getRDD
     * has refreshed.
     */
    long getHAtimeout() {
        return Math.max(minimumTimeout, defaultHAmultiplier * descriptor.getInterval());
    }

    /**
     * Builds a member with no cluster and no watchdog around a domain the caller already made.
     */
    ClusterMember(ResourceDomainDescriptor rdd, ResourceDomain rdMgr) throws RemoteException {
        descriptor = rdd;
        this.rdMgr = rdMgr;
    }

    /**
     * Locks in the same order as doDestruct, the domain first and then this. When rdMgr is already
     * null, this is locked twice, which Java allows. The state is reset before the destruct runs.
     */
    void cancel() throws RemoteException, NodeException {
        Object lock = rdMgr;
        if (lock == null) {
            lock = this;
        }
        synchronized (lock) {
            synchronized (this) {
                state = new ClusterMemberState();
                doDestruct();
            }
        }
    }

    /**
     * The timer is destroyed through a local copy without holding the monitor; only clearing the
     * field needs the lock.
     */
    void cancelWatchdog() {
        WatchDog tmp = watchdog;
        if (tmp != null) {
            tmp.destruct();
        }
        synchronized (this) {
            watchdog = null;
        }
    }
    /**
     * The first call creates the timer; later calls only reset it. The timer runs lostHeartBeat if
     * no reset comes within getHAtimeout.
     */
    private synchronized void startWatchdog() {
        if (watchdog == null) {
            watchdog = new WatchDog(new Runnable() {
                public void run() { lostHeartBeat(); }
            }, getHAtimeout());
        } else {
            watchdog.reset();
        }
    }
    synchronized boolean isWatchdogEnabled() {
        return (watchdog != null);
    }


    /**
     * Clears the descriptor mapping on every manager except the excluded one; a null except clears
     * all of them. A null array does nothing. Each failure is logged at fine and the loop goes on.
     */
    private void removeNodeMgrMappings(NodeMgr[] mgrs, NodeMgr except) {
        for (int i = 0;  mgrs != null && i < mgrs.length; ++i) {
            try {
                if (except == null || ! mgrs[i].equals(except)) {
                    mgrs[i].clearClusterMember(descriptor);
                }
            }
            catch (RemoteException re) {
                Log.fine("RMI error clearing mapping: " + re.toString());
            }
            catch (NodeException ne) {
                Log.fine("Node error clearing mapping: " + ne.toString());
            }
        }
    }


    /**
     * A non-master clears its own cluster reference and asks the master to tear down everything.
     * The master clears the field under the lock and checks for null again, so only one concurrent
     * destruct goes on past that point.
     */
    public void destruct() throws RemoteException, NodeException {
        Cluster lc = cluster;
        if (lc == null) {
            return;
        }
        if (! lc.isMaster(this)) {
            synchronized (this) {
                cluster = null;
            }
            (lc.master()).destruct();
            return;
        }
        synchronized (this) {
            if (cluster == null) {
                return;
            }
            lc = cluster;
            cluster = null;

            assert lc.isMaster(this);
        }

        NodeMgr[] mgrs = null;
        // Non-members receive DestructCmd before the local domain is destroyed, all under the
        // domain lock. doDestruct then sets rdMgr to null, although its monitor is still held
        // here.
        synchronized (rdMgr) {

            lc.forEachNonMasterOp(new DestructCmd());
            doDestruct();
        }
        try {
            // If this lookup fails, mgrs stays null and the mapping removal below does nothing.
            mgrs = (new NodeMgrs(descriptor.getAllHosts(), true)).getNodeMgrs();
        }
        catch (Exception e) {
            Log.severe(MessageKey.CLUSTER_MEMBER_CLEAR_MAP_FAILURE, new Object[] { e } );
        }
        removeNodeMgrMappings(mgrs, null);
    }


    /**
     * Without a cluster the answer is true. A non-master returns the master's answer. The master
     * asks its local domain, or answers true once the domain is gone.
     */
    public boolean predestruct(boolean isRedeploy) throws RemoteException {
        Cluster lc = cluster;
        if (lc == null) {
            return true;
        }
        if (! lc.isMaster(this)) {
            return lc.master().predestruct(isRedeploy);
        }
        assert lc.isMaster(this);
        synchronized (rdMgr) {
            return (rdMgr != null ? rdMgr.predestruct(isRedeploy) : true);
        }
    }


    /**
     * The master applies the command to its own domain and then sends a fresh command to each
     * non-master. The re-check of cluster under the lock skips both if a destruct ran in between.
     */
    public void addObserver(RemoteObserver rmo) throws RemoteException, NodeException {
        Cluster lc = cluster;
        if (lc == null) {
            return;
        }
        if (! lc.isMaster(this)) {
            lc.master().addObserver(rmo);
            return;
        }
        synchronized (this) {
            assert lc.isMaster(this);
            if (cluster != null) {
                apply(new AddObserverCmd(rmo));
                cluster.forEachNonMaster(new AddObserverCmd(rmo));
            }
        }
    }


    /**
     * Follows the same forwarding and re-check pattern as addObserver, with the delete command.
     */
    public void deleteObserver(RemoteObserver rmo) throws RemoteException, NodeException {
        Cluster lc = cluster;
        if (lc == null) {
            return;
        }
        if (! lc.isMaster(this)) {
            lc.master().deleteObserver(rmo);
            return;
        }
        synchronized (this) {
            assert lc.isMaster(this);
            if (cluster != null) {
                apply(new DeleteObserverCmd(rmo));
                cluster.forEachNonMaster(new DeleteObserverCmd(rmo));
            }
        }
    }


    /**
     * Unlike the observer methods, this sends one command through cluster.forEach, passing this
     * member, and holds both locks in the usual order.
     */
    public void setCacheProperties(Properties props)
            throws RemoteException, NodeException {
        Cluster lc = cluster;
        if (lc == null) {
            return;
        }
        if (! lc.isMaster(this)) {
            lc.master().setCacheProperties(props);
            return;
        }
        synchronized (rdMgr) {
            synchronized (this) {
                assert lc.isMaster(this);
                if (cluster != null) {
                    cluster.forEach(new SetCachePropertiesCmd(props), null, this);
                }
            }
        }
    }


    /**
     * Locks, checks and dispatches the same way as setCacheProperties, with a data cache flush
     * command.
     */
    public void flushLocalDataCache(String cms) throws RemoteException, NodeException {
        Cluster lc = cluster;
        if (lc == null) {
            return;
        }
        if (! lc.isMaster(this)) {
            lc.master().flushLocalDataCache(cms);
            return;
        }
        synchronized (rdMgr) {
            synchronized (this) {
                assert lc.isMaster(this);
                if (cluster != null) {
                    cluster.forEach(new FlushDataCacheCmd(cms), null, this);
                }
            }
        }
    }


    /**
     * An ID that does not match, or a missing cluster, throws InvalidClusterID carrying the
     * current ID, or -1 when there is no cluster.
     */
    public ContainerDescriptor[] nextSamples(long timestamp, long id) throws RemoteException {
        synchronized (this) {
            if (cluster == null || id != cluster.getID()) {
                throw new InvalidClusterID(cluster == null ? -1 : cluster.getID());
            }

            Log.finest("nextSamples() " + state.toString() + " ");
            // The checks apply only on non-masters. A master serves samples as long as the ID
            // matches.
            if (! cluster.isMaster(this)) {
                if (state.isMember()) {
                    // A sample request from the master counts as a heartbeat.
                    if (watchdog != null) {
                        watchdog.reset();
                    } else {
                        Log.finest("Watchdog timer was null");
                    }
                } else if (state.isMaster()) {
                    throw new InvalidClusterID(cluster.getID());
                } else if (state.isLostHB()) {
                    // A request arriving after the heartbeat was lost moves the member back to
                    // state code 2, the code assemble sets, and is served. Any other state returns
                    // null without sampling.
                    state.set(2);
                } else {
                    return null;
                }
            }
        }
        // Sampling runs outside the monitor, so a slow domain does not block heartbeat handling.
        return (rdMgr != null ? rdMgr.nextSamples(timestamp, id) : null);
    }


    /**
     * Once the domain is destroyed, this does nothing.
     */
    public void nextInterval(Collection proxyUpdateList) throws RemoteException {
        if (rdMgr != null) {
            rdMgr.nextInterval(proxyUpdateList);
        }
    }

    /**
     * Passed straight to the local domain, with no forwarding to the master.
     */
    public int increaseSize(Map sizes) throws RemoteException,NodeException {
        return rdMgr.increaseSize(sizes);
    }

    public int reduceSize(Map sizes) throws RemoteException,NodeException {
        return rdMgr.reduceSize(sizes);
    }


    /**
     * Called by a master to make this a non-master member. It replaces the cluster view, registers
     * the domain under the master's cluster ID, copies the observers, starts or resets the
     * watchdog and sets code 2. It returns this member to the master.
     */
    public ResourceDomainMgr assemble(long id, ResourceDomainMgr master,
            ArrayList members, ArrayList inets, int origCount, ArrayList observers)
        throws RemoteException {
        synchronized (this) {
            assert ! master.equals(this);

            cluster = new Cluster(id, master, members, inets, origCount);
            if (rdMgr != null) {
                rdMgr.addResourceDomains(null, this, id);
                rdMgr.setObservers(observers);
            }
            startWatchdog();
            state.set(2);
        }
        return this;
    }


    /**
     * The finally block clears rdMgr and cluster even if the domain's destruct throws, so later
     * calls see a member that is gone.
     */
    public void doDestruct() throws RemoteException, NodeException {
        // With no domain, only the watchdog, the cluster and the state need resetting.
        if (rdMgr == null) {
            cancelWatchdog();
            cluster = null;
            state   = new ClusterMemberState();
            return;
        }
        synchronized (rdMgr) {
            synchronized (this) {
                try {
                    cancelWatchdog();
                    rdMgr.destruct();
                } finally {
                    rdMgr   = null;
                    cluster = null;
                }
            }
        }
    }


    /**
     * Builds a cluster with one member on the local host, with original count 1.
     */
    void selfAsCluster(long id) throws Exception {
        assert cluster == null;
        ArrayList mems  = new ArrayList();
        ArrayList inets = new ArrayList();
        mems.add(this);
        inets.add(InetAddress.getLocalHost());
        cluster = new Cluster(id, this, mems, inets, 1);
    }

    /**
     * Every member is recorded with the local address. Index i - 1 shifts the others after this
     * member. With 2 others, the list has 3 members and the count is 3. The cluster is then
     * assembled with no observers and the state is set to code 8.
     */
    void selfAsMaster(long id, ClusterMemberOps[] others) throws Exception {
        assert cluster == null;
        ArrayList members = new ArrayList();
        ArrayList inets   = new ArrayList();
        InetAddress inet = InetAddress.getLocalHost();
        members.add(this);
        inets.add(inet);
        for (int i = 1; i < others.length + 1; i++) {
            members.add(others[i-1]);
            inets.add(inet);
        }
        cluster = new Cluster(id, this, members, inets, others.length + 1);
        cluster.assemble(this, new ArrayList());
        state.set(8);
    }


    /**
     * Precondition: this is the cluster's master. Observers come from the local domain, or an
     * empty list once it is gone. The managers returned by the cluster are registered in the
     * domain under the cluster ID before the state becomes code 8.
     */
    public void assemble() throws RemoteException, NodeException {
        assert cluster != null && cluster.isMaster(this);
        ArrayList list = (rdMgr != null ? rdMgr.getObservers() : new ArrayList());
        ResourceDomainMgr[] mgrs = cluster.assemble(this, list);
        if (rdMgr != null) {
            rdMgr.addResourceDomains(mgrs, this, cluster.getID());
        }
        synchronized (this) {
            state.set(8);
        }
    }


    /**
     * Visits the local domain. Unlike applyOp, the command's result is returned to the caller.
     */
    public ClusterCmd apply(ClusterCmd cmd) throws RemoteException, NodeException {
        return cmd.visit(rdMgr);
    }


    /**
     * Visits this member, not its domain. The constructor's rollback sends DestructCmd this way.
     */
    public void applyOp(ClusterCmd cmd) throws RemoteException, NodeException {
        cmd.visit(this);
    }


    /**
     * A non-master fetches the descriptor from the master and caches it. The master takes the
     * domain's copy when there is one. Without a cluster, the cached value is returned.
     */
    public ResourceDomainDescriptor getRDD() throws RemoteException {
        Cluster lc = cluster;
        if (lc == null) {
            return descriptor;
        }
        if (! lc.isMaster(this)) {
            ResourceDomainDescriptor tmp = lc.master().getRDD();
            return (descriptor = tmp);
        }
        synchronized (this) {
            assert lc.isMaster(this);
            if (rdMgr != null) {
                ResourceDomainDescriptor newRDD = rdMgr.getRDD();
                if (newRDD != null) {
                    descriptor = newRDD;
                }
            }
            return descriptor;
        }
    }


    /**
     * Stamps the current time on the state field itself before returning it.
     */
    public ClusterMemberState getClusterMemberState() throws RemoteException {
        state.setCurrentTime(System.currentTimeMillis());
        return state;
    }


    /**
     * The master runs one warnings command through forEach and reads the result from the command
     * that comes back. The result is null when forEach returns null, when there is no cluster, or
     * when the cluster was cleared in the meantime.
     */
    public List getWarnings(ResourceDomainDescriptor deployedRDD,
                            Workload[] wklds, String cms)
        throws RemoteException, NodeException {
        Cluster lc = cluster;
        if (lc == null) {
            return null;
        }
        if (! lc.isMaster(this)) {
            return lc.master().getWarnings(deployedRDD, wklds, cms);
        }
        synchronized (this) {
            assert lc.isMaster(this);
            if (cluster != null) {
                GetWarningsCmd doCmd = new GetWarningsCmd(deployedRDD, wklds, cms);
                doCmd = (GetWarningsCmd)cluster.forEach(doCmd,
                        null, this);
                return (doCmd != null ? doCmd.getWarnings() : null);
            }
        }
        return null;
    }


    /**
     * Passed straight to the local domain.
     */
    public void moveProcessesToWorkload(ArrayList       pids,
                                        String          wrkldName,
                                        boolean         recurse)
        throws  RemoteException, NodeException {
        rdMgr.moveProcessesToWorkload(pids, wrkldName, recurse);
    }


    // Only unexpected causes are logged; state and communication failures are routine here.
    private void log(Exception e) {
        // Only the cause is checked, so an exception with no cause is not logged either.
        Throwable t = e.getCause();
        if (t == null
            || t instanceof ClusterMemberState.InvalidState
            || t instanceof IOException
            || t instanceof ConnectException) {
            return;
        }
        Log.log(Level.SEVERE, e);
    }

    /**
     * Returns the host name of the master's recorded address, or "???" when any link in the chain
     * is missing.
     */
    private String getMasterString() {
        Cluster lc = cluster;
        if (lc != null) {
            ResourceDomainMgr master = lc.master();
            if (master != null) {
                InetAddress inet = lc.getIpAddr(master);
                if (inet != null) {
                    return inet.getHostName();
                }
            }
        }
        return "???";
    }
    /**
     * A failure while reading the addresses is ignored, and the result is "???".
     */
    private String getMembersString() {
        Cluster lc = cluster;
        AbstractCollection members = null;
        if (lc != null) {
            try {
                members = lc.getMemberInets();
            } catch (Exception e) {
            }
        }
        return (members == null ? "???" : members.toString());
    }

    /**
     * A failed dispatch is only logged at warning level, so election handling goes on.
     */
    private void sendLostHeartBeat() {
        Object[] args = new Object[] { getMasterString() };
        Log.info(MessageKey.HA_LOST_HEARTBEAT, args);
        try {
            EventDispatcher dispatcher = new EventDispatcher();
            dispatcher.send(new GwlmEvent("EV_SRD_COMM_ISSUE",
                                          MessageKey.EVENT_SRD_COMM_ISSUE,
                                          descriptor.getName(),
                                          null,
                                          MessageKey.LABEL_AGENT_EVENT_ORIGINATOR,
                                          InetAddress.getLocalHost().getHostName(),
                                          MessageKey.INFO_LOST_HEART_BEAT, args,
                                          MessageKey.SUGGESTION_LOST_HEART_BEAT,
                                          null));
        } catch (Exception dex) {
            Log.log(Level.WARNING, dex);
        }
    }

    /**
     * The message arguments are the current members, the new master and the master that was lost.
     */
    private void sendReformedAfterLostHeartBeat(String oldMaster) {
        Object[] args = new Object[] { getMembersString(), getMasterString(), oldMaster };
        Log.info(MessageKey.HA_REFORMED_PARTIAL, args);
        try {
            EventDispatcher dispatcher = new EventDispatcher();
            dispatcher.send(new GwlmEvent("EV_CLUSTER_REFORMED",
                                          MessageKey.EVENT_CLUSTER_REFORMED,
                                          descriptor.getName(),
                                          null,
                                          MessageKey.LABEL_AGENT_EVENT_ORIGINATOR,
                                          InetAddress.getLocalHost().getHostName(),
                                          MessageKey.INFO_REFORMED_AFTER_LOST_HB, args));
        } catch (Exception dex) {
            Log.log(Level.WARNING, dex);
        }
    }


    /**
     * Returns false at once unless the heartbeat is lost and a quorum is present. Otherwise it
     * moves to state code 4, calls an election and then a vote on the non-masters, each with
     * CancelElectionCmd passed as well. On success it drops the old master and assembles as
     * master.
     */
    private boolean doElection() {
        synchronized (this) {
            if (! state.isLostHB() || ! cluster.quorumPresent()) {
                return false;
            }
            try {
                state.set(4);
            }
            catch (ClusterMemberState.InvalidState se) {
                assert false;
                return false;
            }
        }
        // Interrupts the electing thread if the election takes too long.
        class ElectionJudge implements Runnable {
            private Thread electionThread;
            ElectionJudge(Thread thr) {
                electionThread = thr;
            }
            public void run() {
                electionThread.interrupt();
            }
        }
        // From here on, a remote call that hangs is broken off by the judge's interrupt after
        // haElectionTimeout.
        WatchDog judge = new WatchDog(new ElectionJudge(Thread.currentThread()),
                                      haElectionTimeout);
        try {
            cluster.forEachNonMaster(new CallElectionCmd(this), new CancelElectionCmd(this));
            cluster.forEachNonMaster(new VoteCmd(this), new CancelElectionCmd(this));

            judge.destruct();
            // The judge is stopped first and the interrupt flag cleared second, so an interrupt
            // that fired late does not break the later sleep in lostHeartBeat.
            Thread.interrupted();

            String oldMaster;
            synchronized (this) {
                oldMaster = getMasterString();
                // Removing the old master and assembling are done under one lock, so no sample
                // request sees a half-formed cluster.
                cluster.dropMaster(this);
                assemble();
            }
            sendReformedAfterLostHeartBeat(oldMaster);
            return true;
        }
        catch (Exception re) {
            judge.destruct();
            Thread.interrupted();
            log(re);
            synchronized (this) {
                // Only a member still in the election state is sent back to code 3; force is used
                // if a normal change is refused.
                if (state.isCallElection()) {
                    try {
                        state.set(3);
                    }
                    catch (ClusterMemberState.InvalidState se) {
                        state.force(3);
                    }
                }
            }
            return false;
        }
    }


    /**
     * Valid only after a lost heartbeat; moves the state to code 5.
     */
    final void startElection() throws RemoteException {
        if (! state.isLostHB()) {
            throw new ClusterMemberState.InvalidState(state.get(),
                5);
        }
        synchronized (this) {
            state.set(5);
        }
    }
    /**
     * Valid only while voting; returns the state to code 3.
     */
    final void cancelElection() throws RemoteException {
        if (! state.isVoting()) {
            throw new ClusterMemberState.InvalidState(state.get(),
                5);
        }
        synchronized (this) {
            state.set(3);
        }
    }
    /**
     * Valid only while voting; pings every non-master, and a failed ping fails the vote.
     */
    final void vote() throws RemoteException, NodeException {
        synchronized (this) {
            if (! state.isVoting()) {
                throw new ClusterMemberState.InvalidState(state.get(),
                    5);
            }
        }
        cluster.forEachNonMaster(new PingCmd(this), null );
    }


    /**
     * Has no body; the caller learns only whether the remote call completes.
     */
    public void ping() {
    }

    /**
     * Called by the watchdog. It is ignored for non-members. Otherwise it stops the timer, sets
     * code 3 and keeps calling elections until the state leaves the lost-heartbeat and voting
     * states, for example when another node's election assembles this one.
     */
    private void lostHeartBeat() {
        try {
            int count;

            if (state.isNonMember()) {
                return;
            }
            sendLostHeartBeat();
            cancelWatchdog();
            synchronized (this) {
                state.set(3);
                count = 0;
            }

            // Retry elections, backing off more slowly after the fast attempts are used up.
            do {
                if (! doElection()) {
                    // count is tested before it is incremented, so with the default of 10 the
                    // first 11 failures sleep cluster.backOff(this) * 200 ms. Later failures sleep
                    // cluster.backOff() times the domain interval.
                    long timeout = ((count++) > haFastBackoffCount)
                                     ? (cluster.backOff() * descriptor.getInterval())
                                     : (cluster.backOff(this) * 200);

                    Thread.sleep(timeout);
                }
            } while (state.isLostHB() || state.isVoting());

            Log.info(MessageKey.HA_RESUMING, new Object[] { getMasterString() });
        }
        catch (Exception e) {
            // An interrupted sleep or a failed state change ends the loop and arrives here.
            log(e);
        }
        synchronized (this) {
            // assemble may already have restarted the timer, so a new one is started only if it is
            // still missing.
            if (state.isMember() && watchdog == null) {
                startWatchdog();
            }
            if (watchdog == null && ! (state.isMaster() || state.isNonMember())) {
                Log.finest("Exiting lostHeartBeat with null watchdog, state: "
                        + state.toString());
            }
        }
    }

    /**
     * Precondition: the state is master or non-member. The state stays at code 1 while the cluster
     * handles the rejoin and becomes code 2 once it succeeds. On failure the reason is logged and
     * false is returned.
     */
    public boolean rejoinAsMember() {
        assert state.isMaster() || state.isNonMember();
        try {
            if (rdMgr != null) {
                rdMgr.addResourceDomains(null, this, cluster.getID());
            }
            cancelWatchdog();
            synchronized (this) {
                state.set(1);
            }
            cluster.doRejoin(this, InetAddress.getLocalHost());
            synchronized (this) {
                state.set(2);
            }
            return true;
        }
        catch (Exception re) {
            log(re);
        }
        return false;
    }


    /**
     * Returns null when no cluster is formed.
     */
    public InetAddress getIpAddr(ResourceDomainMgr mgrKey) {
        Cluster tmp = cluster;
        return (tmp == null) ? null : tmp.getIpAddr(mgrKey);
    }


    /**
     * Compares the joining host's agent version with this node's. A mismatch is logged as severe
     * with both versions listed. Every failure, including a failed lookup, leaves here as a
     * NodeException.
     */
    private void checkRejoinVersion(InetAddress inet) throws NodeException {
        if (enableRejoinVersion) {
            try {
                NodeMgrs nms = new NodeMgrs(new String[] { inet.getHostName() });
                Version ver = nms.getVersion(nms.getNodeMgrs()[0]);
                if (! NodeMgr.CURRENT_VERSION.equals(ver)) {
                    String vers = nms.versionsToString();
                    NodeException ne = new NodeException(MessageKey.VALIDATE_AGENT_VERSIONS_DIFF,
                                                         new Object[] { descriptor.getName(),
                                                                        vers } );
                    Log.severe(ne);
                    throw ne;
                }
            } catch (Exception e) {
                if (e instanceof GwlmCatMsg) {
                    throw new NodeException((GwlmCatMsg)e);
                } else {
                    throw new NodeException(e);
                }
            }
        }
    }


    /**
     * Compares addresses, not names, against every host in the descriptor. Hosts that cannot be
     * resolved are skipped, and an empty list gives false.
     */
    boolean isMember(InetAddress inet) {
        String[] hosts = descriptor.getAllHosts();
        for (int i = 0; i < hosts.length; ++i) {
            InetAddress memInet;
            try {
                memInet = InetAddress.getByName(hosts[i]);
            } catch (Exception e) {
                Log.fine("Unable to find host name for RDD member", e);
                continue;
            }
            if (inet.equals(memInet)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Refused when no cluster is formed, or when a quorum without the master is lacking and this
     * member is neither member nor master. The joining host's version is checked before anything
     * is forwarded.
     */
    public void rejoin(ClusterMemberOps newMember, InetAddress inet)
        throws RemoteException, NodeException {
        Cluster lc = cluster;
        if (lc == null) {
            Log.fine("Unable rejoin, cluster not formed");
            throw new RemoteException("Abort rejoin, cluster not formed");
        }
        synchronized (this) {
            if  (!lc.quorumPresentIfMasterDown()
                 && ! state.isMember() && ! state.isMaster()) {
                throw new RemoteException("Abort rejoin, ! member of cluster");
            }
        }
        assert ! this.equals(newMember);

        checkRejoinVersion(inet);

        if (! lc.isMaster(this)) {
            try {
                (lc.masterOps()).rejoin(newMember, inet);
            }
            catch (IOException ioe) {
                // The master is unreachable: take over as master if a quorum remains.
                synchronized (rdMgr) {
                    synchronized (this) {
                        // Only a member that has already lost the heartbeat takes over. It first
                        // assembles as master over the remaining members, then adds the newcomer
                        // and assembles again so that it is included.
                        if (cluster.quorumPresentIfMasterDown()) {
                            if (state.isLostHB()) {
                                state.force(1);
                                cluster.dropMaster(this);
                                assemble();
                                assert lc.isMaster(this);

                                cluster.add(newMember, inet, this);
                                assemble();
                                return;
                            }
                        }
                    }
                }
                // In any other case the I/O failure is passed on as a RemoteException.
                throw new RemoteException("rethrow", ioe);
            }
            catch (Exception e) {
                // Non-I/O failures are logged; only a NodeException is rethrown, and any other
                // exception ends the rejoin without error.
                Log.log(Level.INFO, e);
                if (e instanceof NodeException) {
                    throw (NodeException)e;
                }
            }
            return;
        }

        synchronized (rdMgr) {
            synchronized (this) {
                // A cluster master that has not reached the master state refuses the rejoin.
                if (! state.isMaster()) {
                    Log.fine("Abort rejoin, cluster not formed");
                    throw new RemoteException("Abort rejoin, cluster not formed");
                }
                assert lc.isMaster(this);

                // The joining address must resolve to one of the descriptor's hosts, or
                // InvalidClusterMemberException is thrown.
                if (! isMember(inet)) {
                    NodeException ne =
                        new InvalidClusterMemberException(MessageKey.HA_INVALID_CLUSTER_MEMBER,
                                                          new Object[] { inet.getHostName(),
                                                                         descriptor.getName() });
                    Log.severe(ne);
                    throw ne;
                }
                cluster.add(newMember, inet, this);
                assemble();
            }
        }
        Log.info(MessageKey.HA_REJOIN, new Object[] { inet.getHostName() });
    }

    /**
     * Returns the raw state code held by the shared state object.
     */
    final int getState() {
        return state.get();
    }
}
