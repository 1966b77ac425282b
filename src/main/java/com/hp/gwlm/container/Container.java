package com.hp.gwlm.container;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.ContainerStoppedPlatformException;
import com.hp.gwlm.common.GwlmCatMsg;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.controller.Controller;
import com.hp.gwlm.controller.ControllerFactory;
import com.hp.gwlm.node.NodeException;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.StopableThread;
import com.hp.gwlm.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class is intented to give access to the container methods/info so they
 * can be used by the consumer of this library or by other classes of this
 * library (i.e. the ControllerFactory).
 */
public class Container extends AbstractContainer implements ContainerMgr {

    private TreeMap controllers;

    // synchronized on container instance
    private boolean sampleValid = false;

    private boolean initialSample = true;

    private Average age;

    private Average late;

    private static Clock thread;

    public Container(ContainerDescriptor cd, long newInterval, Workload w)
            throws NodeException {
        this(cd, newInterval, w, false);
    }

    public Container(ContainerDescriptor cd, long newInterval, Workload w,
                     boolean updateProxyData) throws NodeException {

        // Starts empty, so the mean covers only the samples actually seen. It is always fed before
        // mean() is read.
        age = new Average(10);
        // Pre-filled with five zeros, so a single late sample gives a mean of 0.2 rather than 1.0
        // and cannot trigger a resync by itself.
        late = new Average(5, 0);

        this.interval = newInterval;
        this.wkld = w;

        String msg = "";

        // work on private copies of the policies
        PolicyDescriptor[] pds = cd.getPolicyDescriptors();
        for (int i = 0; i < pds.length; i++) {
            pds[i] = (PolicyDescriptor) pds[i].clone();
        }
        cd.attachPolicy(pds);

        ContainerDescriptor[] descriptorArray = {cd};

        createControl(descriptorArray, updateProxyData);
        
        try {
            createControllers();
        } catch (Exception e) {
            NodeException ne = (e instanceof NodeException) ? (NodeException) e
                    : new NodeException(
                    MessageKey.CONTAINER_STARTUP_FAILURE,
                    new Object[]{descriptor.getType(),
                            descriptor.getHostName()}, e);
            Log.severe(ne);
            // Releases whatever createControl set up before the exception leaves the constructor.
            destruct();
            throw (ne);
        }

        try {
            control.resetUtilization(); // Clear initial utilization data
        } catch (PlatformException e) {
            Log.severe(MessageKey.CONTAINER_MGR_FAILED_INITIAL,
                    new Object[]{this.descriptor, e});
        }

        // Start update thread if necessary
        try {

            // The lock is the Container Class object itself. A racing lazy assignment still yields
            // the same object, so every container and the Clock share one monitor.
            synchronized (containerClass != null ? containerClass
                                                 : (containerClass = classForName(
                    "com.hp.gwlm.container.Container"))) {

                if (this.thread == null) {
                    this.thread = new Clock();
                    this.thread.start();
                }

                this.thread.add(this, interval);
            }
        } catch (Exception e) {
            Log.severe(MessageKey.CONTAINER_STARTUP_FAILURE,
                    new Object[]{descriptor.getType(),
                            descriptor.getHostName()}, e);
            // The constructor does not rethrow here. The object is returned already destructed.
            destruct();
        }

        logStartUp();
    }

    private void createControllers() throws NodeException {
        // register the controllers that the container needs to support his policies.
        // there must be a controller per policy
        controllers = new TreeMap();
        PolicyDescriptor[] pdTmpArray = descriptor.getPolicyDescriptors();
        for (int i = 0; i < pdTmpArray.length; i++) {
            try {
                // Keyed by policy ID. A duplicate ID replaces the earlier controller.
                controllers.put(new Long(pdTmpArray[i].getID()),
                        ControllerFactory.create(pdTmpArray[i], this));
            } catch (Exception e) {
                Log.severe(MessageKey.CONTAINER_CONTROLLER_FAILURE,
                        new Object[]{pdTmpArray[i]}, e);
                if (e != null && e instanceof GwlmCatMsg) {
                    throw new NodeException((GwlmCatMsg) e);
                }
                throw new NodeException(
                        MessageKey.CONTAINER_STARTUP_FAILURE,
                        new Object[]{descriptor.getType(),
                                descriptor.getHostName()}, e);
            }
        }
    }

    /**
     * Used by all classes that are using the same container and that need its
     * descriptor. If the update thread has not produced a valid sample yet,
     * an update is forced here. When samples are too often late or too old,
     * the reference time of the update thread is reset.
     */
    public final ContainerDescriptor getLastContainerDescriptor() {

        boolean updateRefTime = false;
        long now;

        // The instance lock is released before the class-wide lock is taken below. The Clock holds
        // the class lock and then takes each container's lock through updateDescriptor, so holding
        // this lock while waiting for the class lock could deadlock.
        synchronized (this) {

            now = System.currentTimeMillis();

            // Make sure we have at least one sample
            if (initialSample) {
                updateDescriptor(now);
                initialSample = false;
            }

            // Make sure the last sample was good
            if (!sampleValid) {
                Log.fine("Container sample not ready when requested.  Forcing an update.");
                updateDescriptor(now);
                late.add(1);
            } else {
                late.add(0);
            }

            // Age is measured from the timestamp of the last good sample, so failed updates make
            // it grow. A resync fires when 3 of the last 5 requests were late (mean > 0.5) or the
            // mean age exceeds interval/2 (integer division, e.g. 7500 ms for 15000).
            age.add(now - descriptor.getTimeStamp());

            // Reset the update time if too many samples have been late.
            if ((late.mean() > 0.5) || (age.mean() > interval / 2)) {
                Log.finer("Avg. sample age: " + age.mean() + "\tAvg. late pct.: " + late.mean());
                Log.info(MessageKey.CONTAINER_RESYNC);
                updateRefTime = true;
                age.reset();
                late.reset(0);
            }
        }

        // Reset the reference time if necessary
        synchronized (containerClass != null ? containerClass
                                             : (containerClass = classForName("com.hp.gwlm.container.Container"))) {
            if (updateRefTime && thread != null) {
                thread.updateRefTime(now);
            }
        }

        return descriptor;
    }

    private void sendClippedEvent(PolicyDescriptor pd, BasicResource req) {
        sendEvent("EV_CLIPPED_POLICY", MessageKey.EVENT_CLIPPED_POLICY,
                MessageKey.INFO_REQUEST_CLIPPED_BY_POLICY,
                new Object[]{
                        new Double(req.get("CPU")),
                        new Double(pd.getMax().get("CPU"))
                },
                MessageKey.SUGGESTION_REQUEST_CLIPPED_BY_POLICY,
                new Object[]{pd.getActiveName()});
    }

    /**
     * Grow container size if possible
     *
     * @param newSizes the resource sizes (cpu(s) and/or MB)
     * @return false if there is no control or no size for this container, otherwise true
     * @throws PlatformException
     */
    public synchronized boolean increaseSize(Map newSizes)
            throws PlatformException {

        if (control == null) {
            return false;
        }

        BasicResource mySize = getMySize(newSizes);
        if (mySize == null) {
            return false;
        }

        try {
            control.acquireResources(mySize);
            sendCpuAddedEvent(mySize);
        } catch (ContainerStoppedPlatformException e) {
            // nothing to do: the container has been stopped.
        }

        // Runs even when the container was found stopped, since the size may still have changed.
        control.resetUtilization(); // reset util since size changed
        // Forces the next getLastContainerDescriptor call to resample, and that call counts as
        // late.
        sampleValid = false;      // util is now invalid since size changed

        return true;
    }

    private void sendCpuRemovedEvent(BasicResource mySize) {
        // Verify that the number of CPUs taken actually changed.
        // note: mySize can have less dimensions than size
        double nCpus = (mySize.subtract(size)).get("CPU");
        // Compared against the last sampled size, which is not updated here. The event is sent
        // only for whole-CPU granularity.
        if (nCpus < 0 && getGranularity().get("CPU") >= 1) {
            sendEvent("EV_CPU_REMOVED", MessageKey.EVENT_CPU_REMOVED,
                    MessageKey.INFO_CPUS_REMOVED,
                    new Object[]{new Double(-nCpus)});
        }
    }

    private void sendCpuAddedEvent(BasicResource mySize) {
        // Verify that the number of CPUs given actually changed.
        // note: mySize can have less dimensions than size
        double nCpus = (mySize.subtract(size)).get("CPU");
        if (nCpus > 0 && getGranularity().get("CPU") >= 1) {
            sendEvent("EV_CPU_ADDED", MessageKey.EVENT_CPU_ADDED,
                    MessageKey.INFO_CPUS_ADDED,
                    new Object[]{new Double(nCpus)});
        }
    }

    private void sendPolicyClippedEvents(BasicResource mySize) {
        PolicyDescriptor[] clipped = descriptor.getClippedPolicies(mySize);
        // Issue info if any policies have requests that can't be met
        // by the container's new set of resources
        if (clipped.length > 0) {
            for (int i = 0; i < clipped.length; i++) {
                sendEvent("EV_CLIPPED_POLICY",
                        MessageKey.EVENT_CLIPPED_POLICY,
                        MessageKey.INFO_POLICY_REQUEST_CLIPPED,
                        new Object[]{
                                clipped[i].getName(),
                                new Double(clipped[i].getRequest().get("CPU")),
                                new Double(mySize.get("CPU"))
                        }
                );
            }
        }

    }

    /**
     * Reduce the container's allocated resources if possible
     *
     * @param newSizes the resource sizes (cpu(s) and/or MB)
     * @return false if there is no control or no size for this container, otherwise true
     */
    public synchronized boolean reduceSize(Map newSizes)
            throws PlatformException {

        if (control == null) {
            return false;
        }

        BasicResource mySize = getMySize(newSizes);
        if (mySize == null) {
            return false;
        }

        try {
            control.releaseResources(mySize);
            sendPolicyClippedEvents(mySize);
            sendCpuRemovedEvent(mySize);
        } catch (ContainerStoppedPlatformException e) {
            // nothing to do: the container has been stopped.
        }

        control.resetUtilization(); // reset util since size changed
        sampleValid = false;      // util is now invalid since size changed

        return true;
    }

    /**
     * Adds the process to this container.
     *
     * @param pid the process to adopt
     * @param nativeId the native id of the requester; nothing is adopted if it is this container's own
     * @return true if the process was handed to the control
     * @throws PlatformException
     */
    public synchronized boolean adopt(long pid, String nativeId) throws PlatformException {
        // Make sure we don't adopt ourself
        if (control != null && !nativeId.equals(descriptor.getNativeId())) {
            // nativeId must not be null whenever a control is present.
            control.adopt(pid);
            return true;
        }
        return false;
    }

    /**
     * @return true if this container is the default container
     */
    public synchronized boolean isDefault() {
        return (control != null ? control.isDefault() : false);
    }

    /**
     * Destructs the contained resource, if any; destruct is idempotent.
     */
    public final void destruct() {

        synchronized (containerClass != null ? containerClass
                                             : (containerClass = classForName("com.hp.gwlm.container.Container"))) {
            // remove returns true only when the last container leaves, and then the thread is
            // dropped so the next constructor starts a new Clock.
            if (thread != null && thread.remove(this)) {
                thread = null;
            }
        }

        // The container is unregistered from the Clock first, so no sampling pass can run on it
        // while control and controllers are torn down.
        synchronized (this) {

            try {
                if (control != null) {
                    control.destruct();
                }
            } catch (Exception e) {
                Log.severe(MessageKey.CONTAINER_SHUTDOWN_FAILURE,
                        new Object[]{descriptor.getName()}, e);
            }
            control = null;

            if (controllers != null) {
                // if not null iterate through controllers and call destruct.
                Iterator it = controllers.values().iterator();
                while (it.hasNext()) {
                    Controller c = (Controller) it.next();
                    c.destruct();
                }
                controllers = null;
            }
        }

        Log.fine(Utils.getMessageText(MessageKey.CONTAINER_SHUTDOWN,
                new Object[]{descriptor.getName()}));
    }

    /* refresh the descriptor with the container's current parameters for
     * use by a controller
     */
    protected synchronized void updateDescriptor(long now) {
        ResourceInfo ri;

        if (control != null && controllers != null) {

            try {
                ri = updateResourceInfo();
                size = ri.getSize();

                boolean stopped = ri.isStopped();
                // A stopped container reports zero utilization, and its controllers are not
                // consulted.
                if (stopped) {
                    utilization = new BasicResource();
                } else {
                    utilization = ri.getUtilization();
                }

                // Set before the policy loop. The catch below clears it if a PlatformException
                // interrupts the update.
                sampleValid = true;

                PolicyDescriptor[] pdTmpArray = descriptor.getPolicyDescriptors();
                TreeMap pdTree = new TreeMap();
                for (int i = 0; i < pdTmpArray.length; i++) {
                    Long key = new Long(pdTmpArray[i].getID());
                    PolicyDescriptor reqPD;
                    if (!stopped) {
                        // Every policy ID was given a controller in createControllers. The
                        // controllers != null check above skips the update once destruct has run.
                        Controller c = (Controller) controllers.get(key);
                        reqPD = c.computeRequest(pdTmpArray[i], now);
                        BasicResource preClipReq = c.getClipped(reqPD);
                        if (preClipReq != null) {
                            sendClippedEvent(reqPD, preClipReq);
                        }
                    } else {
                        /* replace the old policy with a new policy of zero request and limit */
                        BasicResource zero = new BasicResource();
                        reqPD = pdTmpArray[i].replicate(now, zero, zero);
                    }
                    pdTree.put(key, reqPD);
                }
                // The descriptor is replaced as a whole and timestamped with now, which is the
                // value age is measured against.
                descriptor = new ContainerDescriptor(descriptor, pdTree, now, size, utilization, stopped);
            } catch (PlatformException e) {
                sampleValid = false;
                Log.severe(MessageKey.CONTAINER_UPDATE_FAILED,
                        new Object[]{descriptor, e});
            }
        }
    }

    static boolean isSamplingThreadRunningForUnitTest() {
        synchronized (containerClass != null ? containerClass
                                             : (containerClass = classForName("com.hp.gwlm.container.Container"))) {
            return thread != null;
        }
    }

    static void restartSamplingThreadForUnitTest(long wait)
            throws InterruptedException {

        synchronized (containerClass != null ? containerClass
                                             : (containerClass = classForName("com.hp.gwlm.container.Container"))) {
            if (thread != null) {
                thread.shutdown(wait);
                thread = null;
            }
        }
    }

    static Class containerClass; /* lock shared by all containers and the sampling thread */

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            // Turns the checked exception into an Error so this can be called inside a
            // synchronized expression.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }

    /*** CLOCK ********************************************************************/

    class Clock extends StopableThread {

        private ArrayList containers = new ArrayList();

        private long interval;

        /**
         * Read by doRun outside the lock, both at start-up and after each pass.
         */
        private volatile long refTime;

        // the first container added sets the interval
        private void add(Container c, long interval) {
            this.containers.add(c);
            // Only the first container sets the interval. The assert checks the rest only when
            // assertions are enabled.
            if (containers.size() == 1) {
                this.interval = interval;
            }
            assert (interval == this.interval) : "All container intervals must match";
            c.descriptor.evaluateConditions();
        }

        // If there is no container left
        // then stop the thread
        private boolean remove(Container c) {
            containers.remove(c);
            if (containers.size() == 0) {
                try {
                    shutdown(interval);
                } catch (InterruptedException e) {
                }
            }
            return containers.size() == 0;
        }

        private void updateRefTime(long ref) {
            // The reference time only moves forward, so a stale now from a slower caller cannot
            // pull the grid back.
            if (ref > refTime) {
                refTime = ref;
            }
        }

        public final void doRun() throws InterruptedException {
            boolean alive = true;
            long delta = interval / 20;
            long drift;
            // Aligns the first pass to the refTime grid, offset by delta (interval/20, i.e. 5%) so
            // sampling happens just before each grid point. Example: interval 10000, delta 500,
            // refTime 0, now 23800 gives (23800+500)%10000 = 4300, so it sleeps 5700 and wakes at
            // 29500, which is 500 before 30000. A timeout of 0 means it is already on the grid
            // point and it starts at once.
            long timeout = (System.currentTimeMillis() - refTime + delta) % interval;
            if (timeout > 0) {
                if (!lockedSleep(interval - timeout)) {
                    return;
                }
            }
            while (alive) {
                synchronized (containerClass != null ? containerClass
                                                     : (containerClass = classForName("com.hp.gwlm.container.Container"))) {
                    // Holding the class lock for the whole pass keeps add and remove from changing
                    // the list during iteration. Conditions for all containers are evaluated
                    // before any descriptor is refreshed.
                    int size = containers.size();
                    for (int i = 0; i < size; i++) {
                        Container c = (Container) containers.get(i);
                        c.descriptor.evaluateConditions();
                    }
                    for (int i = 0; i < size; i++) {
                        Container c = (Container) containers.get(i);
                        c.updateDescriptor(System.currentTimeMillis());
                    }
                }
                drift = (System.currentTimeMillis() - refTime + delta) % interval;
                // A drift in [interval-delta, interval) means the pass ended only slightly early,
                // so a full interval is used instead of a very short sleep. Example with interval
                // 10000 and delta 500: a pass ending at 29900 gives drift 400 and a sleep of 9600,
                // waking at 39500. The interval must be non-zero or the % throws
                // ArithmeticException.
                if (drift > 0 && drift < interval - delta) {
                    // if the drift is bigger than a few percent,
                    // only wait for the remainder of the current interval
                    timeout = interval - drift;
                } else {
                    // otherwise just wait for the full interval
                    timeout = interval;
                }
                if (!lockedSleep(timeout)) {
                    return;
                }
            }
        }

        public final void onShutdown() {
            // Do nothing
        }
    }

    /*** (MOVING) AVERAGE CALCULATION **********************************************/

    static class Average {

        private int size;
        private int num;
        private double sum;
        private double[] value;
        private int next = 0;

        Average(int sz) {
            this.size = sz;
            value = new double[sz];
            this.reset();
        }

        Average(int sz, double init) {
            this(sz);
            this.reset(init);
        }

        void reset() {
            next = 0;
            num = 0;
            sum = 0;
        }

        /**
         * Leaves next where it is and marks the window full, so later adds overwrite slots in
         * rotation.
         */
        void reset(double init) {
            Arrays.fill(value, init);
            num = size;
            sum = size * init;
        }

        /**
         * The first size values fill the array in order. After that, next walks it circularly and
         * replaces the oldest value, keeping sum equal to the total of the stored values.
         */
        void add(double val) {
            if (num < size) {
                sum += value[num++] = val;
            } else {
                sum -= value[next];
                sum += value[next] = val;
                next = (next + 1) % size;
            }
        }

        double mean() {
            // With num 0 this is 0.0/0 = NaN, and comparisons with NaN are false, so an empty
            // average never triggers a resync.
            return sum / num;
        }
    }

}
