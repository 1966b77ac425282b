/*
 * Caches workloads, policy descriptors and resource domain descriptors in memory, keyed by ID, and
 * syncs them with a storage back end reached through ConfigManager. A read refreshes the cache
 * when no read has happened yet, when the cache is empty, or when the store's last-update time is
 * later than the last load or store; a store that reports no update time never forces a refresh
 * once a read has happened. notifyCreateEditSession starts an edit session by resetting the ID
 * counters and refreshing the cache. notifyRemoveEditSession writes the whole cache back, and
 * notifyDiscardEditSession drops it. Every storage call goes through Retryer, which runs a Command
 * and, on a remote failure, runs it once more.
 */
package com.hp.gwlm.repository;

import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.storage.ConfigManager;
import com.hp.gwlm.storage.ConfigManagerFactory;
import com.hp.gwlm.storage.StorageException;
import com.hp.gwlm.storage.utils.ConfigTransport;
import com.hp.gwlm.util.Log;

import java.rmi.ConnectException;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Class for reading/writing data from a database storage.
 */
class DatabaseAdapter
        implements ConfigAdapter {

    /**
     * Constructor.
     */
    public DatabaseAdapter() {
        // Each map is keyed by the descriptor ID as a Long and holds CachedObject values; none of
        // them is null after construction.
        pds = new HashMap();
        rdds = new HashMap();
        wklds = new HashMap();

        retry = new Retryer();
    } // DatabaseAdapter

    /**
     * Lets this instance of a ConfigAdapter know that edits are about
     * to be made.
     */
    public synchronized void notifyCreateEditSession(long edit_session)
            throws ConfigException {
        // The session ID is only recorded here; both end-of-session methods set it back to -1.
        this.editSession = edit_session;

        // Setting the counters to -1 makes the next unique-ID call fetch a fresh base from storage
        // instead of continuing from a previous session's numbers.
        this.nextWkID = -1;
        this.nextPDID = -1;
        this.nextRDID = -1;
        this.nextCDID = -1;

        // Refreshing here lets edits start from the store's current contents rather than a stale
        // cache.
        updateCacheIfNeeded();
    } // notifyCreateEditSession

    /**
     * Lets this instance of a ConfigAdapter know that the edits are done
     * being made and changes should be stored.
     */
    public synchronized void notifyRemoveEditSession()
            throws ConfigException {
        try {
            // The whole cache is written back; the finally block still resets the counters and the
            // session if the store throws ConfigException.
            storeCacheIfNeeded();
        } finally {
            this.nextWkID = -1;
            this.nextPDID = -1;
            this.nextRDID = -1;
            this.nextCDID = -1;
            editSession = -1;
        }
    } // notifyRemoveEditSession

    /**
     * Lets this instance of a ConfigAdapter know that the edits are done
     * being made and changes should not be stored.
     */
    public synchronized void notifyDiscardEditSession()
            throws ConfigException {
        // Every entry is dropped, new or stored. A later read therefore finds lastRead set but the
        // cache empty and reloads from storage, unless storage reports no update time.
        pds.clear();
        rdds.clear();
        wklds.clear();

        this.nextWkID = -1;
        this.nextPDID = -1;
        this.nextRDID = -1;
        this.nextCDID = -1;
        editSession = -1;
    } // notifyDiscardEditSession

    /**
     * See {@link ConfigAdapter#uniqueWkldID()}.
     */
    public synchronized long uniqueWkldID() throws ConfigException {
        // Only the first call in a session asks storage for an ID; later calls count up locally.
        // For example, if storage returns 40, successive calls return 40, 41, 42 with no further
        // storage calls.
        if (this.nextWkID == -1) {
            retry.perform(new Command() {
                void command(ConfigManager config)
                        throws StorageException, RemoteException {
                    nextWkID = config.createUniqueWkldID();
                }
            });

            return this.nextWkID;
        } else {
            return ++this.nextWkID;
        }
    } // uniqueWkldID

    /**
     * See {@link ConfigAdapter#uniquePDID()}.
     */
    public synchronized long uniquePDID() throws ConfigException {
        // Uses the same scheme as uniqueWkldID: one storage call for the base ID, then local
        // increments until the session ends.
        if (nextPDID == -1) {
            retry.perform(new Command() {
                void command(ConfigManager config)
                        throws StorageException, RemoteException {
                    nextPDID = config.createUniquePDID();
                }
            });

            return this.nextPDID;
        } else {
            return ++this.nextPDID;
        }
    } // uniquePDID

    /**
     * See {@link ConfigAdapter#uniqueRDDID()}.
     */
    public synchronized long uniqueRDDID() throws ConfigException {
        // Uses the same fetch-once-then-increment scheme, with its own counter.
        if (this.nextRDID == -1) {
            retry.perform(new Command() {
                void command(ConfigManager config)
                        throws StorageException, RemoteException {
                    nextRDID = config.createUniqueRDDID();
                }
            });

            return this.nextRDID;
        } else {
            return ++this.nextRDID;
        }
    } // uniqueRDDID

    /**
     * See {@link ConfigAdapter#uniqueCDID()}.
     */
    public synchronized long uniqueCDID() throws ConfigException {
        // Uses the same fetch-once-then-increment scheme, with its own counter.
        if (this.nextCDID == -1) {
            retry.perform(new Command() {
                void command(ConfigManager config)
                        throws StorageException, RemoteException {
                    nextCDID = config.createUniqueCDID();
                }
            });

            return this.nextCDID;
        } else {
            return ++this.nextCDID;
        }
    } // uniqueCDID

    /**
     * See {@link ConfigAdapter#putDescriptor(Workload)}.
     */
    public synchronized void putDescriptor(Workload wkld)
            throws ConfigException {
        // Replacing an entry keeps its existing new flag. A descriptor first put during this
        // session therefore stays new, and survives clearCache, until storeCache marks it old. An
        // unseen ID enters as new.
        if (wklds.containsKey(new Long(wkld.getID()))) {
            wklds.put(new Long(wkld.getID()), new CachedObject(wkld,
                ((CachedObject)wklds.get(new Long(wkld.getID()))).isNew()));
        } else {
            wklds.put(new Long(wkld.getID()), new CachedObject(wkld, true));
        }
    } //putDescriptor

    /**
     * See {@link ConfigAdapter#putDescriptor(PolicyDescriptor)}.
     */
    public synchronized void putDescriptor(PolicyDescriptor pd)
            throws ConfigException {
        // Keeps the existing new flag on replacement, as for workloads.
        if (pds.containsKey(new Long(pd.getID()))) {
            pds.put(new Long(pd.getID()), new CachedObject(pd,
                ((CachedObject)pds.get(new Long(pd.getID()))).isNew()));
        } else {
            pds.put(new Long(pd.getID()), new CachedObject(pd, true));
        }
    } //putDescriptor

    /**
     * See {@link ConfigAdapter#putDescriptor(ResourceDomainDescriptor)}.
     */
    public synchronized void putDescriptor(ResourceDomainDescriptor rdd)
            throws ConfigException {
        // Keeps the existing new flag on replacement, as for workloads.
        if (rdds.containsKey(new Long(rdd.getID()))) {
            rdds.put(new Long(rdd.getID()), new CachedObject(rdd,
                ((CachedObject)rdds.get(new Long(rdd.getID()))).isNew()));
        } else {
            rdds.put(new Long(rdd.getID()), new CachedObject(rdd, true));
        }
    } //putDescriptor

    /**
     * See {@link ConfigAdapter#removeDescriptor(Workload)}.
     */
    public synchronized void removeDescriptor(final Workload wkld)
            throws ConfigException {
        // Storage removal runs first. If it throws ConfigException, the cached entry is left in
        // place.
        retry.perform(new Command() {
            void command(ConfigManager config)
                    throws StorageException, RemoteException {
            config.remove(wkld);
            }
        });
        wklds.remove(new Long(wkld.getID()));
    } //removeDescriptor

    /**
     * See {@link ConfigAdapter#removeDescriptor(PolicyDescriptor)}.
     */
    public synchronized void removeDescriptor(final PolicyDescriptor pd)
            throws ConfigException {
            retry.perform(new Command() {
            void command(ConfigManager config)
                    throws StorageException, RemoteException {
            config.remove(pd);
            }
        });
        pds.remove(new Long(pd.getID()));
    } //removeDescriptor

    /**
     * See {@link ConfigAdapter#removeDescriptor(ResourceDomainDescriptor)}.
     */
    public synchronized void removeDescriptor(final ResourceDomainDescriptor rdd)
            throws ConfigException {
        retry.perform(new Command() {
            void command(ConfigManager config)
                    throws StorageException, RemoteException {
            config.remove(rdd);
            }
        });
        rdds.remove(new Long(rdd.getID()));
    } //removeDescriptor

    /**
     * See {@link ConfigAdapter#readAllWklds()}.
     */
    public synchronized Workload[] readAllWklds()
            throws ConfigException {
        int i = 0;

        updateCacheIfNeeded();

        // The array is sized after the refresh and filled with the cached Workload instances
        // themselves, so changing a returned workload changes the cache.
        Workload[] wkldsCopy = new Workload[wklds.size()];

        for (Iterator iter = wklds.values().iterator(); iter.hasNext(); ) {
            CachedObject obj = (CachedObject)iter.next();
            Workload wkld = (Workload)obj.getObject();
            PolicyDescriptor[] p = wkld.getPolicyDescriptors();
            // Swaps each attached policy for the cached PolicyDescriptor with the same ID, so
            // callers see the cache's policy objects. This requires every attached policy ID to be
            // present in pds.
            for (int k = 0; k < p.length; k++) {
                assert pds.containsKey(new Long(p[k].getID()));
                obj = (CachedObject)pds.get(new Long(p[k].getID()));
                wkld.detachPolicy(p[k]);
                wkld.attachPolicy((PolicyDescriptor)obj.getObject());
            }
            wkldsCopy[i++] = wkld;
        }

        return wkldsCopy;
    } // readAllWklds

    /**
     * See {@link ConfigAdapter#readAllPDs()}.
     */
    public synchronized PolicyDescriptor[] readAllPDs()
            throws ConfigException {
        int i = 0;

        updateCacheIfNeeded();

        PolicyDescriptor[] pdsCopy = new PolicyDescriptor[pds.size()];

        for (Iterator iter = pds.values().iterator(); iter.hasNext(); ) {
            CachedObject obj = (CachedObject)iter.next();
            // Returns the cached instances themselves, in the map's iteration order.
            pdsCopy[i++] = (PolicyDescriptor)obj.getObject();
        }

        return pdsCopy;
    } // readAllPDs

    /**
     * See {@link ConfigAdapter#readAllRDDs()}.
     */
    public synchronized ResourceDomainDescriptor[] readAllRDDs()
            throws ConfigException {
        int i = 0;

        updateCacheIfNeeded();

        ResourceDomainDescriptor[] rddsCopy =
            new ResourceDomainDescriptor[rdds.size()];

        for (Iterator iter = rdds.values().iterator(); iter.hasNext(); ) {
            CachedObject obj = (CachedObject)iter.next();
            rddsCopy[i++] = (ResourceDomainDescriptor)obj.getObject();
        }

        return rddsCopy;
    } // readAllRDDs

    private synchronized void updateCacheIfNeeded()
            throws ConfigException {
        // clearCache must run before updateCache so that stored entries deleted elsewhere do not
        // linger, while new local entries are kept.
        if (cacheNeedsUpdate()) {
            clearCache();
            updateCache();
        }
    } // updateCacheIfNeeded

    public synchronized void storeCacheIfNeeded()
            throws ConfigException {
        // Writes the whole cache on every call.
        storeCache();
    } // storeCacheIfNeeded

    private boolean isEmpty() {
        return wklds.isEmpty() && rdds.isEmpty() && pds.isEmpty();
    } // isEmpty

    private boolean isBefore(Date date1, Date date2) {
        return date1.before(date2);
    } // isBefore

    private boolean cacheNeedsUpdate()
            throws ConfigException {
        // Asks storage for its last update time on every check, so each read costs one storage
        // round trip.
        retry.perform(new Command() {
            void command(ConfigManager config)
                throws StorageException, RemoteException {
                lastWrite = config.getLastUpdateTime();
            }
        });

        // For example, if lastRead is 10:00 and storage reports 10:05, the cache reloads. If
        // storage reports 09:50 and the cache holds entries, the cache is kept.
        if (lastRead != null) {
            if (lastWrite == null) {
                return false;
            } else if (isEmpty()){
                return true;
            } else if (isBefore(lastRead, lastWrite)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    } // cacheNeedsUpdate

    private void clearCache()
            throws ConfigException {
        // Only entries loaded from storage are removed, so unsaved additions survive the reload.
        for (Iterator iter = wklds.values().iterator(); iter.hasNext(); ) {
            if (!((CachedObject)iter.next()).isNew()) {
                iter.remove();
            }
        }

        for (Iterator iter = pds.values().iterator(); iter.hasNext(); ) {
            if (!((CachedObject)iter.next()).isNew()) {
                iter.remove();
            }
        }

        for (Iterator iter = rdds.values().iterator(); iter.hasNext(); ) {
            if (!((CachedObject)iter.next()).isNew()) {
                iter.remove();
            }
        }
    } // clearCache

    private void updateCache()
            throws ConfigException {
        Log.fine("Updating out-of-date cache.");

        retry.perform(new Command() {
            void command(ConfigManager config)
                    throws StorageException, RemoteException {

            // lastRead takes the date carried by the transport, so later checks compare two times
            // that both come from storage.
            ConfigTransport transport = config.getCurrentConfiguration();
            lastRead = new Date(transport.getDate());

            Workload[] wdArray = transport.getAllWorkloads();
            for (int i = 0; i < wdArray.length; i++) {
                CachedObject obj = new CachedObject(wdArray[i], false);
                // put overwrites any entry with the same ID, including a new local one, with the
                // stored copy flagged old.
                wklds.put(new Long(wdArray[i].getID()), obj);
            }

            PolicyDescriptor[] pdArray = transport.getAllPolicies();
            for (int i = 0; i < pdArray.length; i++) {
                CachedObject obj = new CachedObject(pdArray[i], false);
                pds.put(new Long(pdArray[i].getID()), obj);
            }

            ResourceDomainDescriptor[] rdArray =
                transport.getAllResourceDomains();
            for (int i = 0; i < rdArray.length; i++) {
                CachedObject obj = new CachedObject(rdArray[i], false);
                rdds.put(new Long(rdArray[i].getID()), obj);
            }
            }
        });
    } // updateCache

    private void storeCache()
            throws ConfigException {
        Log.fine("Storing the configuration.");

        retry.perform(new Command() {
            void command(ConfigManager config)
                    throws StorageException, RemoteException {

            ConfigTransport transport =
                new ConfigTransport();

            // Every cached entry is sent, not only new or changed ones, so the transport holds the
            // full configuration.
            for (Iterator iter = wklds.values().iterator(); iter.hasNext(); ) {
                CachedObject obj = (CachedObject)iter.next();
                if (obj.isNew()) {
                    // Marking entries old makes a later clearCache treat them as stored and drop
                    // them before reloading.
                    obj.markAsOld();
                }

                Workload wd = (Workload)obj.getObject();
                transport.addWorkload(wd);
            }

            for (Iterator iter = pds.values().iterator(); iter.hasNext(); ) {
                CachedObject obj = (CachedObject)iter.next();
                if (obj.isNew()) {
                    obj.markAsOld();
                }

                PolicyDescriptor pd = (PolicyDescriptor)obj.getObject();
                transport.addPolicy(pd);
            }

            for (Iterator iter = rdds.values().iterator(); iter.hasNext(); ) {
                CachedObject obj = (CachedObject)iter.next();
                if (obj.isNew()) {
                    obj.markAsOld();
                }

                ResourceDomainDescriptor rd =
                    (ResourceDomainDescriptor)obj.getObject();
                transport.addResourceDomain(rd);
                // Called on each resource domain after it has been added to the transport.
                rd.resetTransientValues();
            }

            // The date returned by the store becomes lastRead, so the cache counts as current as
            // of this write.
            lastRead = config.storeConfiguration(transport);
            }
        });
    } // storeCache

    /**
     * A cached descriptor, flagged as new until it has been stored.
     */
    private class CachedObject {
        /**
         * Wraps one descriptor. isNew is true for local additions until they are stored, and false
         * for entries loaded from storage.
         */
        CachedObject(Object obj, boolean isNew) {
            this.obj = obj;
            this.isNew = isNew;
        } // CachedObject

        Object getObject() {
            return obj;
        } // getObject

        boolean isNew() {
            return isNew;
        } // isNew

        void markAsOld() {
            isNew = false;
        } // markAsOld


        private Object obj = null;

        private boolean isNew = true;

    } // class CachedObject

    /**
     * Runs a command at most twice. A RemoteException, including a ConnectException, on the first
     * attempt triggers one retry. A StorageException is wrapped in ConfigException without
     * retrying, and any failure on the retry is wrapped as well.
     */
    private class Retryer {
        void perform(Retryable command)
                throws ConfigException {
        try {
            command.attempt();
        } catch (ConnectException ce) {
            retry(command);
        } catch (RemoteException ex) {
            retry(command);
        } catch (StorageException ex) {
            throw new ConfigException(ex);
        }
        } // perform

        private void retry(Retryable command)
                throws ConfigException {
            try {
                command.retry();
            } catch (StorageException ex) {
                throw new ConfigException(ex);
            } catch (RemoteException exx) {
                throw new ConfigException(exx);
            }
        } // retry
    } // class Retryer

    private interface Retryable {
        void attempt() throws StorageException, RemoteException;

        void retry() throws StorageException, RemoteException;
    } // interface Retryable

    /**
     * attempt gets its ConfigManager from ConfigManagerFactory.create() and retry from
     * create(true). The command body may run twice, so its effects must tolerate repetition; map
     * puts simply overwrite.
     */
    private abstract class Command
            implements Retryable {

        abstract void command(ConfigManager config)
                throws StorageException, RemoteException;

        public void attempt()
                throws StorageException, RemoteException {
            command(ConfigManagerFactory.create());
        } // attempt

        public void retry()
                throws StorageException, RemoteException {
            command(ConfigManagerFactory.create(true));
        } // retry
        
    } // class Command

    /**
     * The storage time at which the cache was last loaded or stored; it stays null until the first
     * load or store, which forces the first read to load.
     */
    private Date lastRead = null;

    /**
     * The storage last-update time fetched by the most recent cacheNeedsUpdate call; it may be
     * null.
     */
    private Date lastWrite = null;

    private long editSession = -1;

    /**
     * A value of -1 means no base ID has been fetched from storage in the current session.
     */
    private long nextWkID = -1;

    private long nextPDID = -1;

    private long nextRDID = -1;

    private long nextCDID = -1;

    private Map pds = null;

    private Map rdds = null;

    private Map wklds = null;

    private Retryer retry = null;

}
