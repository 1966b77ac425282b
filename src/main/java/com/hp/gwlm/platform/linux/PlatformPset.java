package com.hp.gwlm.platform.linux;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.platform.AbstractPlatform;
import com.hp.gwlm.platform.PlatformPsetInf;
import com.hp.gwlm.platform.PlatformSession;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

/**
 * Linux pset (processor set) partition management. Psets are kept in memory and persisted to
 * a configuration file; CPU 0 always belongs to the default pset.
 */
public class PlatformPset extends AbstractPlatform implements PlatformPsetInf {
    /** The local PlatformPset singleton instance */
    private static PlatformPset instance = null;

    private static int numProcessors;

    /**
     * Owning pset id for each CPU index, sized numProcessors.
     */
    private static int[] psetOfCpu;

    private static final int DEFAULT_PSET = 0;

    /**
     * Psets keyed by Integer id, so iteration is in ascending id order.
     */
    private static TreeMap psets;

    private static TreeSet kernelThreads;

    private static boolean supported = false;

    // the configuration file containing pset specific information
    private static File psetConfig = new File(Utils.getGwlmEtc() + "/conf/psetconfig.xml");

    private static String unsupportedReason = null;

    static {
        boolean loaded = false;
        try {
            System.loadLibrary("gwlmos");

            supported = true;
        } catch (UnsatisfiedLinkError e) {
            supported = false;
            unsupportedReason = "unable to load gwlmos library";
        }
        if (supported == true) {
            psets = new TreeMap();
            kernelThreads = new TreeSet();
            // The set is shared with Pset and filled by discoverKernelThreads below.
            Pset.setKernelThreads(kernelThreads);
            try {
                numProcessors = LinuxUtil.computeNumProcs();
                // Pset CPU masks are handled as a single long (see updateTaskLists), so more than
                // 64 CPUs cannot be represented.
                if (numProcessors > 64) {
                    throw new PlatformException(
                            MessageKey.UNSUPPORTED_NUM_CPUS,
                            new Object[] { Integer.toString(64) });
                }
                discoverKernelThreads();
                psetOfCpu = new int[numProcessors];
                // A configuration written before the last boot is ignored and the all-in-default
                // layout is rebuilt. Boot time is in seconds, so lastModified() is divided from
                // milliseconds to compare.
                if (LinuxUtil.getBootTime() < psetConfig.lastModified() / 1000) {
                    loaded = loadConfig();
                    if (!loaded) {
                        Log.warning(MessageKey.LINUX_CONFIG_ERROR);
                    }
                }
                if (!loaded) {
                    initEmpty();
                }
            } catch (PlatformException e) {
                // Any failure while probing leaves psets unsupported; the reason is reported by
                // later calls that need a pset.
                supported = false;
                unsupportedReason = e.toString();
            }
        }
    }

    /**
     * Returns the local singleton instance of PlatformPset.
     * 
     * @return the local PlatformPset instance
     */
    synchronized static PlatformPset getInstance() {
        // Lazily created, shared local instance. Session instances from getInstance(s) are not
        // cached, and all instances share the static pset state.
        if (instance == null) {
            instance = new PlatformPset(null);
        }
        return instance;
    }

    /**
     * Returns the local instance if no session is given, otherwise a new PlatformPset for the
     * specified session.
     * 
     * @param s
     *            an instance of PlatformSession. If <code>null</code> the local instance is
     *            returned.
     * @return an instance of PlatformPset
     */
    public static PlatformPset getInstance(PlatformSession s) {
        if (s == null)
            return getInstance();
        return new PlatformPset(s);
    }

    /**
     * Creates a PlatformPset for the given session.
     * 
     * @param s
     *            an instance of PlatformSession
     */
    private PlatformPset(PlatformSession s) {
        super(s);
    }

    /**
     * Loads psets from the file. Every failure leaves the map empty and returns false so the
     * caller rebuilds the default layout. The default pset 0 must exist, hold at least one CPU and
     * contain CPU 0.
     */
    private static boolean loadConfig() {
        boolean completeDef = true;
        XMLDecoder decoder;
        try {
            decoder = new XMLDecoder(psetConfig);
        } catch (ParserConfigurationException e) {
            psets.clear();
            return false;
        } catch (IOException e) {
            psets.clear();
            return false;
        } catch (SAXException e) {
            psets.clear();
            return false;
        }
        Pset[] readPsets = decoder.readConfig(true);
        if (readPsets == null || readPsets.length == 0) {
            return false;
        }
        for (int i = 0; i < readPsets.length; i++) {
            psets.put(new Integer(readPsets[i].getId()), readPsets[i]);
        }
        Pset dp;
        try {
            dp = findPset(0);
        } catch (PlatformException e) {
            psets.clear();
            return false;
        }
        if (dp != null && dp.getCpuCount() < 1) {
            completeDef = false;
        }
        if (dp != null && !dp.contains(0)) {
            completeDef = false;
        }
        if (!completeDef) {
            psets.clear();
            return false;
        }
        // Rebuilds the CPU-to-pset table from the loaded psets; CPUs named by no pset keep owner
        // 0.
        for (int i = 0; i < readPsets.length; i++) {
            if (readPsets[i].getCpuCount() > 0) {
                BitSet cpus = readPsets[i].getCpusAllowed();
                for (int j = 0; j < cpus.length(); j++) {
                    if (cpus.get(j) == true) {
                        psetOfCpu[j] = readPsets[i].getId();
                    }
                }
                // Only psets that have CPUs have their tasks synced.
                readPsets[i].syncTasks();
            }
        }
        return true;
    }

    /**
     * Tasks with an empty maps file are recorded as kernel threads. A task that exits during the
     * scan is skipped.
     */
    private static void discoverKernelThreads() throws PlatformException {
        Task[] taskList = Task.getTasks();
        for (int i = 0; i < taskList.length; i++) {
            try {
                if (Task.hasEmptyMapsFile(taskList[i].getId())) {
                    kernelThreads.add(new Long(taskList[i].getId()));
                }
            } catch (LostTaskException e) {
                continue;
            }
        }
    }

    /**
     * Destroys a Pset.
     * 
     * @param psetid
     *            the id of the Pset to destroy
     * @throws PlatformException
     */
    public void destruct(long psetid) throws PlatformException {
        destroyPset((int) psetid);
    }

    /**
     * Puts every CPU into the default pset and writes the file, so it is newer than the boot time
     * on the next start.
     */
    private static void initEmpty() {
        psets.clear();
        Pset dp = new Pset(DEFAULT_PSET);

        for (int i = 0; i < numProcessors; i++) {
            dp.addCpu(i);
            psetOfCpu[i] = 0;
        }

        psets.put(new Integer(DEFAULT_PSET), dp);
        syncConfig();
    }

    protected static int createPset() throws PlatformException {
        if (supported == false) {
            throw new PlatformException(MessageKey.PSETS_NOT_SUPPORTED,
                    new Object[] { unsupportedReason });
        }

        int id = -1; // id of the new psets

        Pset[] tempPsets = getPsets();
        // Picks the lowest unused id. getPsets() is in ascending id order, so the first position
        // whose id differs is a gap; e.g. ids 0,1,3 give 2, and ids 0,1,2 give 3.
        for (id = 0; id < tempPsets.length; id++) {
            if (tempPsets[id].getId() != id)
                break;
        }
        Pset newPset = new Pset(id);

        psets.put(new Integer(id), newPset); // add pset to TreeMap

        syncConfig(); // sync configuration file

        return id;
    }

    private static Pset findPset(int id) throws PlatformException {
        if (supported == false) {
            throw new PlatformException(MessageKey.PSETS_NOT_SUPPORTED,
                    new Object[] { unsupportedReason });
        }

        int curPsetIndex = -1;

        // Negative ids are rejected before lookup.
        if (id < 0) // fail if invalid psetid is argument
            throw new PlatformException(MessageKey.INVALID_PSET_ID,
                    new Object[] { Integer.toString(id) });

        Pset p = (Pset) psets.get(new Integer(id));
        if (p != null)
            return p;

        throw new PlatformException(MessageKey.PSET_NONEXISTENT,
                new Object[] { Integer.toString(id) });
    }

    protected static int destroyPset(int id) throws PlatformException {
        int retval = 0;

        Pset curPset = findPset(id); // get pset
        Pset dflt = findPset(0); // get the default pset

        // get the cpu set of the current pset and add it to the default pset
        BitSet cpusAllowed = curPset.getCpusAllowed();
        // Must run before the default pset's CPUs change: it matches each task's current mask
        // against the psets' current masks, and a widened default mask would no longer match tasks
        // still carrying the old one.
        updateTaskLists();
        dflt.addCpus(cpusAllowed);

        // bind all tasks formerly in the current pset to the default pset
        Task[] orphans = curPset.getTasks();

        // CPUs of the destroyed pset are recorded as owned by the default pset again.
        for (int i = cpusAllowed.nextSetBit(0); i >= 0; i = cpusAllowed
                .nextSetBit(i + 1))
            psetOfCpu[i] = 0;

        // Tasks of the destroyed pset move to the default pset.
        dflt.adopt(orphans);

        // remove the current pset
        psets.remove(new Integer(curPset.getId()));

        // save new configuration file to disk
        syncConfig(); // persist configuration

        return id;
    }

    protected static int assignCpus(int newPsetId, BitSet cpus)
            throws PlatformException {
        // check the number of requested cpus: 1 <= count < numProcessors
        if ((cpus == null) || (cpus.cardinality() < 1)
                || (cpus.cardinality() >= numProcessors)) {
            throw new PlatformException(MessageKey.INVALID_NUM_CPUS, null);
        }

        Pset newPset = findPset(newPsetId); // check if pset id exists

        // all requested cpus must currently belong to the same pset
        int oldPsetId = -1;
        Pset oldPset = null;
        // All requested CPUs must share one owner; the first set bit determines which.
        oldPsetId = psetOfCpu[cpus.nextSetBit(0)];

        for (int i = cpus.nextSetBit(0); i >= 0; i = cpus.nextSetBit(i + 1)) {
            if (oldPsetId != psetOfCpu[i]) // error multiple pset's detected
                throw new PlatformException(MessageKey.INVALID_CPU_SET, null);
        }

        oldPset = findPset(oldPsetId);

        // No change and no file write when the CPUs already belong to the target.
        if (oldPsetId == newPsetId) { // cpus are already in the target pset
            return oldPsetId;
        }

        // the default pset must keep at least one cpu
        if (oldPsetId == 0 && oldPset.getCpuCount() <= cpus.cardinality()) {
            throw new PlatformException(MessageKey.LAST_CPU_MSG, null);
        }

        updateTaskLists();

        // remove from oldPset, add to newPset
        oldPset.removeCpus(cpus);
        newPset.addCpus(cpus);

        for (int i = cpus.nextSetBit(0); i >= 0; i = cpus.nextSetBit(i + 1)) {
            psetOfCpu[i] = newPsetId;
        }

        syncConfig(); // persist configuration

        // Returns the previous owner of the CPUs, which moveCpus checks.
        return oldPsetId;
    }

    /**
     * Adds a process/thread to a Pset.
     * 
     * @param psetId
     *            the Pset to add to
     * @param idType
     *            the type of the id
     * @param taskId
     *            the task to add
     */
    protected synchronized static int psetBind(int psetId, String idType,
            long taskId) throws PlatformException {
        int retval = -1;

        Pset ps = findPset(psetId);

        // Binding into a pset with no CPUs is refused.
        if (ps.getCpuCount() == 0)
            throw new PlatformException(MessageKey.EMPTY_PSET_BIND, null);

        Pset oldPset = taskAssignedTo(taskId);
        // A task already in a pset is first released, with the default pset's mask, before binding
        // to the new one.
        if (oldPset != null) {
            Pset defaultPset = findPset(0);
            oldPset.unBind(taskId, defaultPset.getCpusAllowedMask());
        }

        // A non-zero result is a failure code and is reported in the exception; the file is
        // written only on success.
        retval = ps.bind(taskId);

        if (retval == 0) {
            syncConfig();
        } else {
            throw new PlatformException(MessageKey.PSET_BIND_FAILED, new Object[] {
                    Long.toString(taskId), Integer.toString(psetId),
                    Integer.toString(retval) });
        }

        return retval;
    }

    public synchronized long create(long size) throws PlatformException {
        // Size must be at least 1 and leave the default pset at least one CPU.
        if (size > computeSize(0) - 1 || size < 1) {
            throw new PlatformException(MessageKey.INSUFFICIENT_CPUS, null);
        }
        long newId = createPset();

        BitSet cpus = new BitSet();

        // Starts at CPU 1 so CPU 0 is never taken from the default pset.
        for (int i = 1; size > 0 && i < psetOfCpu.length; i++) {
            if (psetOfCpu[i] == 0) {
                cpus.set(i);
                size--;
            }
        }
        // Not enough free CPUs: the pset created above is destroyed again before failing.
        if (size > 0) {
            destroyPset((int) newId);
            throw new PlatformException(MessageKey.INSUFFICIENT_CPUS, null);
        }

        assignCpus((int) newId, cpus);
        return newId;
    }

    public synchronized boolean exists(long psetId) {
        try {
            findPset((int) psetId);
            return true;
        } catch (PlatformException e) {
            return false;
        }
    }

    public boolean isSupported() {
        return supported;
    }

    /**
     * Calculates the utilization of this Pset.
     * 
     * @param psetId
     *            the id of the Pset to calculate
     * @param useful
     *            the useful CPU consumed array output
     * @param total
     *            the total CPU utilized array output
     * @throws PlatformException
     */
    public void computeUtilization(long psetId, long[] useful, long[] total)
            throws PlatformException {
        // Both output arrays hold one slot per CPU.
        if (useful == null || useful.length != numProcessors) {
            throw new IllegalArgumentException("useful array incorrect size.");
        }
        if (total == null || total.length != numProcessors) {
            throw new IllegalArgumentException("total array incorrect size.");
        }

        Pset curPset = findPset((int) psetId);
        curPset.getUsage(useful, total);

    }

    public int getUtilizationSize() {
        return numProcessors;
    }

    /**
     * Calculates the size of this Pset.
     * 
     * @param psetId
     *            the id of the Pset to be calculated
     * @return size the size of the Pset
     */
    public synchronized long computeSize(long psetId) throws PlatformException {
        Pset curPset = findPset((int) psetId);
        return curPset.getCpuCount();
    }

    /**
     * Moves CPUs from the default Pset into this Pset.
     * 
     * @param psetid
     *            the id of the Pset that acquires the CPUs
     * @param ncpu
     *            the number of CPUs to acquire
     */
    public synchronized void acquireCpu(long psetid, long ncpu)
            throws PlatformException {
        moveCpus(DEFAULT_PSET, (int) psetid, (int) ncpu);
    }

    /**
     * Moves CPUs from this Pset back to the default Pset.
     * 
     * @param psetid
     *            the id of the Pset to release from
     * @param ncpu
     *            the number of CPUs to release
     */
    public synchronized void releaseCpu(long psetid, long ncpu)
            throws PlatformException {
        moveCpus((int) psetid, DEFAULT_PSET, (int) ncpu);
    }

    private static void moveCpus(int srcId, int dstId, int ncpu)
            throws PlatformException {
        if (srcId == dstId)
            return;
        Pset src = findPset(srcId);
        BitSet srcCpus = src.getCpusAllowed();
        BitSet xferCpus = new BitSet(srcCpus.length());
        // When the source is the default pset, the scan starts at CPU 1 so CPU 0 stays there. E.g.
        // default CPUs {0,2,5} with ncpu 2 picks {2,5}. Nothing is moved if fewer than ncpu are
        // found.
        for (int i = srcCpus.nextSetBit(srcId == DEFAULT_PSET ? 1 : 0); ncpu > 0
                && i >= 0; ncpu--, i = srcCpus.nextSetBit(i + 1))
            xferCpus.set(i);
        if (ncpu > 0)
            throw new PlatformException(MessageKey.INSUFFICIENT_CPUS, null);
        int oldId = assignCpus(dstId, xferCpus);
        // Every picked CPU came from src, so assignCpus must report src as their previous owner.
        assert (oldId == srcId);
    }

    /**
     * Write failures are only logged; the in-memory psets stay as they are.
     */
    protected static void syncConfig() {
        XMLEncoder write = null;
        try {

            write = new XMLEncoder(psetConfig);
            write.writeConfig(getPsets());
        } catch (IOException e) {
            Log.severe(MessageKey.PLATFORMPSET_XML_ENCODING_EXCEPION, new Object[] {e});
        } catch (ParserConfigurationException e) {
            Log.severe(MessageKey.PLATFORMPSET_XML_ENCODING_EXCEPION, new Object[] {e});
        } catch (SAXException e) {
            Log.severe(MessageKey.PLATFORMPSET_XML_ENCODING_EXCEPION, new Object[] {e});
        } catch (TransformerException e) {
            Log.severe(MessageKey.PLATFORMPSET_XML_ENCODING_EXCEPION, new Object[] {e});
        }
    }

    protected static Pset[] getPsets() {
        Set temp = psets.entrySet();
        Map.Entry[] temp2 = (Map.Entry[]) temp.toArray(new Map.Entry[0]);
        Pset[] temp3 = new Pset[temp2.length];
        for (int i = 0; i < temp2.length; i++) {
            temp3[i] = (Pset) temp2[i].getValue();
        }
        return temp3;
    }

    /**
     * Discovers the first Pset in the list.
     * 
     * @return psetid the id of the Pset
     */
    public synchronized long discoverFirst() throws PlatformException {
        // -2 means no pset is available, including when psets are unsupported.
        if (!supported)
            return -2L;

        if (psets == null) {
            throw new AssertionError("psets not correctly initialized");
        }
        Set temp = psets.entrySet();
        Iterator psetIterator = temp.iterator();
        if (psetIterator.hasNext()) {
            Map.Entry temp2 = (Map.Entry) psetIterator.next();
            Pset first = (Pset) temp2.getValue();
            return first.getId();
        }
        return -2L;
    }

    /**
     * Discovers the next Pset in the list.
     * 
     * @param pset
     *            the id of the current Pset
     * @return nextid the id of the next Pset
     */
    public synchronized long discoverNext(long pset) throws PlatformException {
        long current = 0;
        if (!supported)
            return -2L;

        if (psets == null) {
            throw new AssertionError("psets not correctly initialized");
        }
        Set temp = psets.entrySet();
        Iterator psetIterator = temp.iterator();

        // Walks ids in ascending order until one exceeds pset; e.g. with ids 0,2,5, pset 2 gives 5
        // and pset 5 gives -2.
        while (psetIterator.hasNext() && current <= pset) {
            Map.Entry temp2 = (Map.Entry) psetIterator.next();
            Pset next = (Pset) temp2.getValue();
            current = next.getId();
        }
        if (current > pset)
            return current;
        else
            return -2;
    }

    /**
     * Discovers the CPU's of a Pset.
     * 
     * @param pset
     *            the id of the Pset
     * @param min
     *            the minimum number of CPU's allowed
     * @param max
     *            the maximum number of CPU's allowed
     * @param current
     *            the current count of CPU's
     * @throws PlatformException
     */
    public synchronized void discoverCpu(long pset, long[] min, long[] max,
            long[] current) throws PlatformException {
        if (min == null || min.length < 1 || max == null || max.length < 1
                || current == null || current.length < 1)
            throw new IllegalArgumentException("parameter array wrong size.");

        Pset ps = findPset((int) pset);
        min[0] = 1;
        // Every other pset must keep at least one CPU; e.g. 8 CPUs and 3 psets give a maximum of
        // 6.
        max[0] = numProcessors - (psets.size() - 1);
        current[0] = ps.getCpuCount();
    }

    public void adopt(long psetid, long taskId) throws PlatformException {
        psetBind((int) psetid, "Task", taskId);
    }

    protected static void updateTaskLists() throws PlatformException {
        // find the orphans and un-updated Tasks

        Hashtable ht = new Hashtable();// associate cpu mask w/ psetid
        Pset[] tempPsets = getPsets();
        for (int i = 0; i < tempPsets.length; i++) {
            ht.put(new Long(tempPsets[i].getCpusAllowedMask()), new Long(
                    tempPsets[i].getId()));
        }

        Task[] allTasks = Task.getTasks();

        ArrayList orphans = new ArrayList();
        Long psetId;
        for (int i = 0; i < allTasks.length; i++) {
            try {

                Long mask = new Long(allTasks[i].getMask());
                Pset assigned = taskAssignedTo(allTasks[i]);

                if (assigned == null) {
                    // find the pset whose cpu mask matches the task's mask
                    psetId = (Long) ht.get(mask);

                    if (psetId != null) {
                        // bind the task to that pset
                        Pset temp = findPset(psetId.intValue());
                        temp.bind(allTasks[i].getId());
                    } else { // don't modify task, just add to orphans
                        // Tasks matching no pset mask are left untouched here and handed to the
                        // default pset below.
                        orphans.add(allTasks[i]);
                    }
                }

            } catch (PlatformException pe) {
            }
        }

        // get the array of orphans tasks
        Task[] orphanTasks = (Task[]) orphans.toArray(new Task[orphans.size()]);

        // add the orphans to the default pset
        Pset dp = findPset(DEFAULT_PSET);
        dp.adopt(orphanTasks);
    }

    protected static Pset taskAssignedTo(long taskId) {
        Pset[] tempPsets = getPsets();
        for (int i = 0; i < tempPsets.length; i++) {
            if (tempPsets[i].containsTask(taskId)) {
                return tempPsets[i];
            }
        }
        return null;
    }

    protected static Pset taskAssignedTo(Task t) {
        Pset[] tempPsets = getPsets();
        for (int i = 0; i < tempPsets.length; i++) {
            try {
                if (tempPsets[i].containsTask(t)) {
                    return tempPsets[i];
                }
            } catch (PlatformException e) {
                // An error while checking any pset is reported as unassigned, which lets
                // updateTaskLists rebind the task.
                return null;
            }
        }
        return null;
    }
}
