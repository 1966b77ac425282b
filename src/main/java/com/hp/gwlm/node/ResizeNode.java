package com.hp.gwlm.node;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.CdUtils;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.ContainerTree;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.MultiMap;
import com.hp.gwlm.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 
 * Extension of ContainerTree node used specifically to handle a rearrangement of
 * resource domains.
 */
public class ResizeNode extends ContainerTree implements Runnable {
    // Has this node produced a false result?
    private boolean resizeResult = false;

    // Nodes waiting on me, and nodes that I am waiting on to complete
    private Set nodesDependingUponMe = new HashSet();
    /**
     * The links are kept two-way: if A is in B's nodesIDependUpon, B is in A's
     * nodesDependingUponMe. The add and remove methods below keep both sides in step.
     */
    private Set nodesIDependUpon = new HashSet();
    private ThreadPool myThdPool = null;

    private List myRdMgrs;
    private String theResource;
    // This flag is set when there is both an increase and a decrease in
    // a subtree rooted by this vpar within an npar.  We will treat it as
    // the node is decreasing first and then increasing.
    private boolean vparInNpar;
    private boolean increase;
    private boolean decrease;
    private boolean changing;
    private RDErrorHandler myErrorHandler;
    private ResizeNotifier myNotifier;
    // This map of resources is used to make the calls to reduce/increase size
    private Map myResizeMap = new HashMap(); // maps IDstring -> size

    // Private constructor does the basic part of initialization
    private ResizeNode(ContainerDescriptor cd,
            RDErrorHandler anErrorHandler,
            ThreadPool thdPool) {
        super(cd);
        myErrorHandler = anErrorHandler;
        myThdPool = thdPool;
    }

    /** 
    * Constructor for the root node
    * @param cd the container descriptor of the root
    * @param anErrorHandler
    * @param aNotifier
    * @param thdPool
    */
    ResizeNode(ContainerDescriptor cd,
            RDErrorHandler anErrorHandler,
            ResizeNotifier aNotifier,
            ThreadPool thdPool) {
        super(cd);
        myErrorHandler = anErrorHandler;
        myNotifier = aNotifier;
        myThdPool = thdPool;
    }

    // Add the given node to the list of nodes that I depend on.
    /* package */ void addBefore(ResizeNode rn) {
        if (rn != null) {
            boolean result;

            // Synchronized to prevent conflicting callbacks
            // atomicize the add + addAfter : wrt to collisions with remove.
            synchronized (nodesIDependUpon) {
                // The reverse link is added only when this set changed, so a repeated addBefore
                // does not touch rn again.
                result = this.nodesIDependUpon.add(rn);
            }

            // Note: There is a window of time during which rn may notify.
            if (result) {
                rn.addAfter(this);
            }
        }
    }

    // Add this node to the list of nodes who depend on me
    /* package */ void addAfter(ResizeNode rn) {
        if (rn != null) {
            // Synchronized to prevent conflicting callbacks
            synchronized (nodesDependingUponMe) {
                this.nodesDependingUponMe.add(rn);
            }
        }
    }

    // Remove a node from the list of nodes that depend on me.
    // Used to get out of deadlock
    /* package */ boolean removeAfter(ResizeNode rn) {
        boolean result = false;
        if (rn != null) {
            synchronized (nodesDependingUponMe) {
                result = this.nodesDependingUponMe.remove(rn);
            }
            if (result) {
                // removeAfter and removeBefore call each other. The chain stops because the second
                // remove finds the link already gone and returns false.
                rn.removeBefore(this);
            }
        }
        return result;
    }

    // Remove a node from the list of things that I am dependent on.
    // Used to get out of deadlock
    /* package */ boolean removeBefore(ResizeNode rn) {
        boolean result = false;

        if (rn != null) {
            synchronized (nodesIDependUpon) {
                result = this.nodesIDependUpon.remove(rn);
            }
            if (result) {
                rn.removeAfter(this);
            }
        }

        return result;
    }

    // Initialize my "success" indicator
    /* package */ void initResult() {
        resizeResult = true;
    }

    // Callback from the node that I depend on letting me know that it
    // has completed its work
    // 1. pull the node that is calling back off of the list of ones
    //    I depend upon and call back to that node to get its
    //    status (we arrived here via "before", so let's remove the link)
    // 2. if this node failed, then mark me at fail
    synchronized void dependentCompletion(ResizeNode rn, boolean result) {
        // Failure is sticky: a later true result never clears an earlier false.
        if (!result) {
            resizeResult = result;
        }
        // This drops the link first and then wakes waitForDependencies, which re-checks whether
        // any links remain. Being synchronized on this node makes notify() legal and pairs it with
        // that wait().
        removeBefore(rn);
        notify();
    }

    // If I am a leaf node, I won't send any more messages,
    // but if I have children, I need to get all their results first
    // before telling everyone else
    /* package */ void notifyDependents(boolean result) {
        synchronized (nodesDependingUponMe) {
            Iterator iter = nodesDependingUponMe.iterator();
            while (iter.hasNext()) {
                ResizeNode action = (ResizeNode) iter.next();
                // TODO Think about whether it is appropriate to remove these
                // so early.  It's helpful for our sanity but may not be
                // appropriate for Debugging.
                iter.remove();
                action.dependentCompletion(this, result);
            }
        }
    }

    /** returns whether children are still running 
     *  @return true if there remain child threads running, false if this node's
     *          thread execution is complete.
     */
    public boolean checkDependencies() {
        boolean dependencies = false;
        synchronized (nodesIDependUpon) {
            dependencies = !(nodesIDependUpon.isEmpty());
        }
        return dependencies;
    }

    /** Stall wrapper around checkDependencies
     *  @return the running result, a boolean indicating success or failure
     */
    /* package */ synchronized boolean waitForDependencies() {
        // The loop re-checks after each wakeup, because one wakeup may come from just one of
        // several children. An interrupt is ignored and waiting goes on.
        while (checkDependencies()) {
            try {
                wait();
            } catch (InterruptedException excp) {
                // here we go again...
            }
        }
        // This is the accumulated result: false if any completed dependency reported failure since
        // initResult.
        return resizeResult;
    }

    /** @return String representation of the unique ID of this cd */
    /* package */ String getCdIdStr() {
        return getCd().getUniqueIdString();
    }

    /* package */ void resizeLog(String msg) {
        Log.fine("Resize log data for node [" + getCdIdStr() + "]: " + msg);
    }

    /** A debugging method to print the whole subtree out with control on how
     *  the left margin is built up.
     *  @param indent the current level indent string
     *  @return String representation of the whole subtree of this node
     */
    public String toString(String indent) {
        ContainerDescriptor cd = getCd();
        String nl = System.getProperty("line.separator");
        String rslt = indent + cd.getUniqueIdString() + " / " + cd.toString()
                + nl;
        Set keys = myResizeMap.keySet();
        Iterator iter = keys.iterator();
        while (iter.hasNext()) {
            String idStr = (String) iter.next();
            BasicResource br = (BasicResource) myResizeMap.get(idStr);
            // Every value is read as a BasicResource, and only its "CPU" amount is printed,
            // whatever theResource is.
            rslt += idStr + " -> " + br.get("CPU") + nl;
        }
        iter = getChildNodeIterator();
        while (iter.hasNext()) {
            ResizeNode kid = (ResizeNode) iter.next();
            rslt += kid.toString(indent + "   ");
        }
        return rslt;
    }

    // Whether this subtree changes size
    /* package */ boolean isChanging() {
        return changing;
    }

    // convenience method to remind me what kind of node this is
    /* package */ boolean parallelOp() {
        // npar children are started together, while other children are resized one at a time.
        return getCd().getType().equals("npar");
    }

    // Add an entry into a map with IDstring as key and BasicResource volume as value
    // return the change in resource volume
    private double addCdToMap(ContainerDescriptor cd, Map theMap, boolean isRoot) {

        // A stopped container adds no entry to the map and counts as no change.
        if (cd.isStopped()) {
            return 0.0;
        }
        BasicResource szBR = cd.getSize();
        BasicResource entBR = null;
        // The root's target is its current size, so its delta is always 0. Other nodes target
        // their next entitlement: size 4 with entitlement 6 gives delta +2, and the map stores 6.
        if (isRoot) {
            entBR = szBR;
        } else {
            // get the entitlement
            entBR = cd.getNextEntitlement();
        }
        double ent = entBR.get(theResource);
        double delta = ent - (szBR.get(theResource));

        // create a new BasicResource with just our resource
        BasicResource newSzBR = szBR.create(theResource, ent);
        String idStr = cd.getUniqueIdString();
        theMap.put(idStr, newSzBR);

        return delta;
    }

    // This method adds the IDstring of the CDs of each of the children of parent passed in as
    // argument to this method.  Specifically, we want to send this complete set of CDs off to the
    // resource domain managers to get a complete volume change for resize
    private void addChildrenToMap(ContainerDescriptor parent,
            ContainerDescriptor[] managedCds,
            ContainerDescriptor[] ancestorCds,
            Map theMap) {
        ContainerDescriptor[] childCds = CdUtils.findChildren(parent,
                managedCds, ancestorCds);
        for (int i = 0; i < childCds.length; i++) {
            ContainerDescriptor cd = childCds[i];
            addCdToMap(cd, theMap, false);
            // This recursion covers the whole subtree under a non-partition child. The deltas are
            // ignored, because such children mark the node changing anyway.
            addChildrenToMap(cd, managedCds, ancestorCds, theMap);
        }
    }

    // Method which, given a parent, goes through and creates all the children for this
    // container descriptor.
    private boolean createChildren(String res,
            ContainerDescriptor parent, // has the values we are looking for
            ContainerDescriptor[] managedCds,
            ContainerDescriptor[] ancestorCds,
            MultiMap rdMgrsMap) {
        boolean isAnyChildChanging = false;

        // Create an array of all of the children of this parent
        ContainerDescriptor[] childCds = CdUtils.findChildren(parent,
                managedCds, ancestorCds);
        //now create resizeNodes for each child
        String prevType = null;
        int msgcount = 0;
        for (int i = 0; i < childCds.length; i++) {
            ContainerDescriptor cd = childCds[i];
            String type = cd.getType();
            if (prevType != null) {
                // Make sure we are dealing with multiple children of the same type
                // Right now this is a "fine" log message - don't want to limit performance
                if (!type.equals(prevType)) {
                    // The mixed-type message is logged at most once per parent.
                    if (msgcount++ == 0) {
                        resizeLog("Unexpected: siblings with multiple types: " + prevType + "/" + type);
                    }
                }
            }
            prevType = type;
            // npar and vpar children get their own ResizeNode. Any other type is folded into this
            // node's map, and this node's resource domain managers resize it.
            if (type.equals("npar") || type.equals("vpar")) {
                // create new resize node and add it to me.
                // and initialize (create children if necessary)
                ResizeNode obj = new ResizeNode(cd, myErrorHandler, myThdPool);
                obj.init(res, managedCds, ancestorCds, this, rdMgrsMap);
                add(obj);
                isAnyChildChanging |= obj.isChanging();
            } else {
                // we have a fss, hpVM pSet - Add me to the resize map
                addCdToMap(cd, myResizeMap, false);
                // Add all of my children to the resize map
                addChildrenToMap(cd, // parent CD
                        managedCds, ancestorCds, myResizeMap);
                // If myRdMgrs is not yet set, then set it
                // to the resource domains
                if ((myRdMgrs == null) || (myRdMgrs.size() == 0)) {
                    // A child's manager list is used only when this node's own list is null or
                    // empty. The first non-empty one wins.
                    myRdMgrs = (List) rdMgrsMap.get(cd.getUniqueIdString());
                }
                // A folded-in child marks the node changing whatever its delta.
                isAnyChildChanging = true;
            }
        }
        // We will know if two vpars/children exist so let's calculate that here
        vparInNpar = parent.getType().equals("npar")
                && prevType != null ? prevType.equals("vpar") : false;
        return isAnyChildChanging;
    }

    /** Set up this node and recursively add children to this tree.  Resource domain
     *  managers are assigned here as well in top-down order so that we ensure an
     *  npar has child resource domain managers (and their unique resource volume).
     *  @param res the resource string name
     *  @param managedCds the list of all remaining CDs located in the GNS tree
     *  @param rdMgrsMap the multimap of all RDMs mapped to container descriptors
     *  @return the changing state of subtree
     */
    /* package */ boolean init(String res, // Resource String name
            ContainerDescriptor[] managedCds, // The set of all CDs in the GNS tree
            ContainerDescriptor[] ancestorCds, // The (Resizable) subregion of set of CDs in the GNS tree
            ResizeNode parent, // This node's parent in the tree
            MultiMap rdMgrsMap // The multimap of all resource domain managers mapped to CDs
            ) {
        ContainerDescriptor cd = getCd();
        theResource = res;

        // Set my resource map right here - child nodes will add to
        // this map of requested resource volumes
        myRdMgrs = (List) rdMgrsMap.get(cd.getUniqueIdString());
        // Add my volume to the map of requested resource volumes
        double sizeDelta = addCdToMap(cd, myResizeMap, parent == null);
        // These flags reflect this node's own delta only. runResize overwrites them before any
        // resize runs.
        decrease = sizeDelta < 0.0;
        increase = sizeDelta > 0.0;
        changing = increase || decrease;

        // Add each of my children to the resource map
        changing |= createChildren(res, getCd(), managedCds, ancestorCds, rdMgrsMap);

        resizeLog("init: changing: " + isChanging()
                + " / " + sizeDelta);
        String type = cd.getType();
        // validate resource manager settings
        if (type.equals("npar")) {
            // These checks run only when assertions are enabled. Otherwise a mismatched manager
            // count goes unnoticed here.
            int childNodeCount = getChildNodes().length;
            if (childNodeCount == 0) {
                assert myRdMgrs.size() == 1;
            } else {
                assert myRdMgrs.size() == childNodeCount;
            }
        } else if (type.equals("vpar")) {
            assert myRdMgrs.size() == 1;
        } else if (type.equals("complex")) {
            // More than one entry means the root entry plus at least one folded-in child.
            if (myResizeMap.size() > 1) {
                assert myRdMgrs.size() == 1;
            } else {
                assert myRdMgrs.size() == 0;
            }
        }
        return isChanging();
    }

    /** Run resize on my children then on myself (add time needs to be traversing
     *  down the tree)
     */
    /* package */ boolean runResize(boolean down, boolean up) {
        boolean result = false;
        decrease = down;
        increase = up;
        String msg;
        if (increase == false) {
            msg = "DECREASE";
        } else {
            if (decrease == false) {
                msg = "INCREASE";
            } else { // both sides to be handled in parent
                msg = "BOTH";
            }
        }

        try {
            // The work runs later on a pool thread. A false return or an exception means run()
            // never started, and the caller must drop its dependency link.
            result = myThdPool.submit(this);

            if (result) {
                resizeLog("runResize: " + msg + " submitted");
            } else { // result == false
                resizeLog("runResize: " + msg + " submit to thread pool failed");
            }
        } catch (Exception e) {
            resizeLog("runResize: " + msg + " Exception: "
                    + e.getLocalizedMessage());
        }

        return result;
    }

    /** Method which acts as a "catch" for the run method
     *  @return Whether the resize occurred or not.
     */
    public boolean startResize() {
        boolean started = false;
        // Only the root starts a resize. A non-root node returns false and does nothing.
        if (isRoot()) {
            long time = System.currentTimeMillis();
            resizeLog("Starting a resize operation: " + time);
            myErrorHandler.openErrorBatch();
            myNotifier.reportStarted(time);
            // first get into the cycle with a single pass through here
            started = runResize(true, true);
        }
        return started;
    }

    /** The workhorse method - Thread pool runs this for an entire subtree - executes when
     *  there are no longer any dependencies.  Resizing is allowed for both growing
     *  and shrinking.  This method also wakes up the parent so that it knows when
     *  this subtree is finished.
     */
    public void run() {
        boolean notified = false;
        try {
            boolean result = resizeSubTree();
            // This is set before notifying, so a RuntimeException thrown while notifying or
            // reporting does not notify the dependents a second time.
            notified = true;
            notifyDependents(result);
            if (isRoot()) {
                // The root reports when the whole resize is complete.
                myErrorHandler.closeErrorBatch();
                myNotifier.reportFinished(System.currentTimeMillis());
            }
        } catch (RuntimeException e) {
            // avoid puking on a non-thread boundary
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw, true);
            e.printStackTrace(pw);
            Log.fine(sw.toString());
            // Only RuntimeException is caught, and dependents are still released with a failure so
            // their waits end.
            if (!notified) {
                // The subtree failed; still release waiting nodes.
                notifyDependents(false);
                if (isRoot()) {
                    myErrorHandler.closeErrorBatch();
                    myNotifier.reportFinished(System.currentTimeMillis());
                }
            }
        }
    }

    // Call increase/decrease size on the RDMs in the call
    public boolean resizeOperation(ResourceDomainMgr rdm,
                                          Map theMap) {
        boolean result = false;
        try {
            int complete = 0;
            // When both flags are set, decrease wins. resizeSubTree clears decrease before its
            // increase pass.
            if (decrease) {
                resizeLog("resizeOperation: decrease start");
                complete = rdm.reduceSize(theMap);
            } else if (increase) {
                resizeLog("resizeOperation: increase start");
                complete = rdm.increaseSize(theMap);
            }
            resizeLog("resizeOperation: completed - result: "
                    + complete);
            // Non-zero is success
            result = complete > 0;
        } catch(Exception e) {
            // Just handle the error, continue so we don't mask errors of concurrent
            // threads.  Note that this doesn't prevent the calling of the Observers.
            myErrorHandler.handleResizeException(e, rdm, MessageKey.SRD_COMM_ERROR);
        }
        return result;
    }

    /** Method that signals any RDMs that are present in the running of this node
     *  to reduce their volumes and to increase/decrease the next entitlement on
     *  the described containers.
     */
    private boolean resizeSelf() {
        resizeLog("resizeSelf: "
                + myRdMgrs.size());
        // A root whose map holds only its own entry has nothing to resize, so no manager is
        // called.
        if (isRoot() && (myResizeMap.size() <= 1)) {
            resizeLog("resizeSelf: empty root: " 
                    + myResizeMap.size());
            return true;
        }
        boolean result = false;
        // myRdMgrs must be non-null here, since its size is already read above.
        Iterator iter = myRdMgrs.iterator();
        while (iter.hasNext()) {
            // until we find one that works
            ResourceDomainMgr rdm = (ResourceDomainMgr) iter.next();
            result = resizeOperation(rdm, myResizeMap);
            // One success is sufficient, except when increasing a vpar within
            // an npar, where every RDM is tried
            if (result && (decrease || !vparInNpar)) {
                break;
            }
        }
        return result;
    }

    // Resize children - this means that for each child of this node we
    // call their respective run() method in a seperate thread after adding
    // a "before" to this node so that this node does not get resized
    // until after the child node has been resized.
    private boolean resizeChildren(boolean reduce) {
        // Reset the result to success; failing children will set it to false
        initResult();
        Iterator iter = this.getChildNodeIterator();
        while (iter.hasNext()) {
            // Add each child to our dependency list
            ResizeNode kid = (ResizeNode) iter.next();

            // The link is made before the child starts, so the child cannot finish and notify
            // before the link exists.
            addBefore(kid);

            // Start this child's run() method.
            if (kid.runResize(reduce, !reduce)) {
                // Children that are not npars are resized one at a time
                if (!(kid.parallelOp())) {
                    // Waiting here serializes non-npar children. npar children run concurrently
                    // and are awaited below.
                    waitForDependencies();
                }
            } else {
                // If the child was never submitted, its link is dropped so the wait cannot hang.
                // The skipped child does not count as a failure.
                removeBefore(kid);
            }
        }
        // Wait for my children to finish before seeing if we should resize
        return waitForDependencies();
    }

    // The internal method - Depending on whether we are increasing
    // do we (1) reduce from the tail up or
    // do we (2) increase from the head down
    private boolean resizeSubTree() {
        boolean result = true;

        // On a decrease, children shrink before this node so capacity is freed first. On an
        // increase, this node grows before its children.
        if (decrease) {
            // Decrease path, our sequence of actions:
            // 1. resize children (to make more available)
            // 2. resize itself (reduce its size)

            if (! resizeChildren(true)) {
                // record a child failure
                result = false;
            }
            resizeLog("resizeNode: reducing the node");
            if (!resizeSelf()) {
                // record a parent failure
                result = false;
            }

        }
        if (increase) {
            // Increase path, our sequence of actions:
            // 1. resize itself (increase size)
            // 2. resize children
            decrease = false;
            resizeLog("resizeNode: increasing the node");
            if (!resizeSelf()) {
                // record a parent failure
                result = false;
            }
            if (!resizeChildren(false)) {
                // record a child failure
                result = false;
            }
        }
        return result;
    }

    // Simple package wrappers
    //
    // Return the collection of nodes that "I am before"
    /* package */ Collection getAfter() {
        // These return the live sets, not copies, and reads of them are not locked.
        return nodesDependingUponMe;
    }

    // Return the collection of nodes that "I am after"
    /* package */ Collection getBefore() {
        return nodesIDependUpon;
    }

    // Return true if successful
    /* package */ boolean getResizeResult() {
        return resizeResult;
    }

    /* package */ RDErrorHandler getErrorHandler() {
        return myErrorHandler;
    }
    
    /* package */ ResizeNotifier getNotifier() {
        return myNotifier;
    }

    /* package */ boolean isIncreasing() {
        return increase;
    }

    /* package */ boolean isDecreasing() {
        return decrease;
    }

    /* package */ List getMgrs() {
        return myRdMgrs;
    }

    /* package */ Map getResizeMap() {
        return myResizeMap;
    }

    /** simple interface to allow delivery of start/finish times to client. */
    interface ResizeNotifier {
    	void reportStarted(long time);
        void reportFinished(long time);
    }

}
