package com.hp.gwlm.arbiter;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.ResourceRequest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/*
 * This class is designed to hold pertinent information about
 * a container tree node relevant to having them participate in
 * the water fill algorithm prescribed by the Global Arbiter.
 *
 * Each node in the container descriptor tree has a corresponding
 * instance of ArbiterInfo.  Those instances live on a completely
 * separate tree built in parallel to the descriptor
 * tree.  It also allows for the Arbiter to build an entirely
 * new tree and not have to worry which values really changed.
 *
 * This class also makes no assumptions about what is allocated
 * amongst these nodes.  To the arbiter, the resource allocated
 * to any one node is completely abstract.  All the arbiter knows
 * is that the resource has a minimum granularity and that each 
 * resource begins life as a 'double' and is converted to 
 * 'long's where a 'long' resource unit represents the arbitrary
 * units of granularity.  It also only deals with virtually allocated
 * resource here.  Resource really allocated to a node is never 
 * modified here.
 *
 * In addition to the values described above, the priority-ordered
 * request table is defined.  The constructor builds the request table
 * for the node.  Request priorities must not be equal.
 *
 * Once the request table is populated complete the following
 * sequence per resource type:
 *
 * 1. for each resource type call initForResourceAllocation() at the root
 * 2. while (not all resources are exhausted) { call allocateResource() }
 * 4. for each resource type back at the root call finishResourceAllocation()
 *    to commit the allocation for a single resource type.
 * 5. after all resource for all containers are finished the caller can
 *    retrieve the allocated resource (without commiting the allocation) by
 *    calling updateAllocationMap().
 *
 */
class ArbiterInfo implements ArbiterInfoMgr {

    // unique ID for this container or container parent
    private long myID = -1;
    private String parentID;
    private String nativeID;

    private String myType;        // type of the container.
    private String myHostName;    // name of the machine the container is on.

    /**
     * descriptor the ArbiterInfo node abstracts
     */
    private ContainerDescriptor myCd;

    // resources that make up this container
    private BasicResource mySize;

    // container minimum
    private BasicResource myMin;

    // container maximum
    private BasicResource myMax;
    private BasicResource myGranularity;
    private BasicResource myAllocation;

    /*
     * Map of valid requests for this ArbiterInfo.
     *      key = priority of given request, value = list of Request objects.
     */
    private RequestMap myRequests;


    // WeightRR request is considered as the Request with greatest priority

    /* During resource allocation: (initForResourceAllocation() called )
     *      currentResource, currentMinimum, currentMaximum, currentRequest,
     *      currentPriority, currentWeightRatio, currentAllocation,
     *      currentRequest,  currentRequestValid,
     *      currentWeight, currentGranularity are valid
     */
    private String currentResource;

    /**
     * request TreeMap or Request objects at a given priority.
     * Like all the other fields, this request table is per
     * resource type so this map contains only requests that
     * apply to the current resource type.
     */
    private TreeMap currentRequests;

    private long currentMinimum;
    private long currentMaximum;
    // Lower values mean a request is more deserving.
    private int currentPriority = Integer.MAX_VALUE;
    // Precalculated request: either <=-1 for bequest or >-1 for request
    private long currentRequest = 0L;
    private long currentAllocation;
    private double currentWeight = 0.0f;
    // Lower values mean a request is more deserving.
    private double currentWeightRatio = Double.MAX_VALUE;
    private double currentGranularity;
    private boolean currentRequestValid = false;

    // is leaf of container tree.
    private boolean leaf;

    void dbgLog(String msg) {
        ArbiterPriorities.dbgLog("ArbiterInfo", getNodeUniqueIdStr(), msg);
    }

    /**
     * Requires at least one policy descriptor. The result is the per-type maximum of all fixed
     * amounts.
     */
    static BasicResource getFixedRequest(ContainerDescriptor cd){
        PolicyDescriptor[] pds = cd.getPolicyDescriptors();
        BasicResource req  = pds[0].getFixed();
        for (int i=1; i<pds.length; i++) {
            req = req.max(pds[i].getFixed());
        }
        return  req;
    }

    // Returns the first active policy, or null if none is active.
    static ResourceRequest getActiveRR(ContainerDescriptor cd) {
        ResourceRequest[] rrs = cd.getPolicyDescriptors();
        for (int j=0;  (rrs != null) && (j<rrs.length); j++) {
            if (!rrs[j].isInactive()) return rrs[j];
        }
        return null;
    }

    /**
     * "UNK" is used when no descriptor is attached, as with the default constructor.
     */
    public String getNodeUniqueIdStr() {
        String nodeIdStr = "UNK";
        if (myCd != null) {
            nodeIdStr = myCd.getUniqueIdString();
        }
        return nodeIdStr;
    }

    public final long getNodeId() {
        return myID;
    }

    public final String getNodeNativeID() {
        return nativeID;
    }

    public final String getNodeParentID() {
        return parentID;
    }

    /**
     * return type of container
     *
     * @return container type
     */
    public final String getNodeType() {
        return myType;
    }

    public final String getNodeHostName() {
        return myHostName;
    }

    /**
     * Simply say if the given 'info' parent is the parentID for the
     * descriptor this info node is reprsenting.
     * Note: If the two nodes have different hostnames then they are
     * certainly not in the same container tree.
     *
     * @param info previously allocated ArbiterInfo tree node.
     * @return boolean true if the Arbiter Information held in this node
     * represents the decendent of the container held in 'info'.
     */
    public boolean isParentOf(ArbiterInfoMgr info) {
        if ((info != null) && (myCd != null)) {
            return myCd.isParentOf(info.getNodeParentID(), info.getNodeType(), info.getNodeHostName());
        }
        return false;
    }

    /**
     * Return the resource represented by this container.  This
     * resource is a live reference which means that changing any
     * of the resources in the returned reference changes the resources
     * in this container.
     */
    public final BasicResource getSize() {
        return mySize;
    }

    /**
     * return the granularity of the current resource type.
     */
    public final double getCurrentGranularity() {
        return myGranularity.get(currentResource);
    }

    /**
     * set the granularity of the current resource.
     *
     * @param granularity the granularty for the
     *                    current resource of this container.
     */
    public final void setCurrentGranularity(double granularity) {
        myGranularity = myGranularity.create(currentResource, granularity);
    }

    /**
     * Convert 'amount' of 'currentResrouce' to our
     * arbitrary rounded resource unit before resource
     * allocation begins.
     *
     * @param amount &gt;=0 of actual resource.
     * @return arbitrary resource unit representing amount.
     */
    public final long toChunks(double amount) {
        return BasicChunk.toChunks(amount, currentGranularity);
    }

    /**
     * return multiplier we have to apply to this node to get to
     * info's granularity for amounts sent down or received up
     * of the 'currentResource'.  You should only call this
     * for when 'info' is this node's parent.
     * <p/>
     * BEWARE: This method does not require the calling node to be
     * the parent of 'info' ... it let's you do some really
     * fractional unit remaping so don't abuse this method.
     *
     * @param info node we're querying the multiplier against.
     * @return expansion factor from this node to 'info' for this
     *         node's 'currentResource'.
     */
    public long getChunkMultiplier(ArbiterInfoMgr info) {
        // Expresses info's granularity in this node's chunks: a parent granularity of 1.0 over
        // this node's 0.25 gives 4. Returns 0 for null info. It relies on currentGranularity, so
        // call it only after initForResourceAllocation.
        long chunks = 0;
        if (info != null) {
            chunks = toChunks(info.getCurrentGranularity());
        }
        return chunks;
    }

    /**
     * return '*this' if it's more deserving of a resource than 'otherInfo' else
     * it return 'otherInfo if it is more deserving than 'this'. If this method
     * returns 'null' then we know neither node needs any more
     * of 'currentResource' within the given location.
     *
     * @param otherInfo ArbiterInfoMgr to see if our node is more deserving of
     *                  the resource we currently want slots for ... return 'null'
     *                  if neither node wants anything or 'this' (if 'this' wants it)
     */
    public ArbiterInfoMgr whichIsMoreDeserving(ArbiterInfoMgr otherInfo) {
        // Passing null makes the other node refresh its own request, which may pop its request
        // table, and reports whether it still wants anything. This has side effects on otherInfo.
        boolean otherRequestValid = (otherInfo != null) && (otherInfo.whichIsMoreDeserving(null) != null);
        if (!updateRequest()) {
            return (otherRequestValid) ? otherInfo : null;
        }

        if (!otherRequestValid) {
            return this;
        }

        // The other node is asked with this node's priority and ratio. Because isMoreDeservingThan
        // accepts an equal ratio, an exact tie goes to otherInfo.
        if (otherInfo.isMoreDeservingThan(currentPriority, currentWeightRatio)) {
            return otherInfo;
        }
        return this;
    }

    /**
     * This method returns true if '*this' wants more of its
     * 'currentResource' other than an child as represented by
     * the priority and weight-ratio passed in. Lower values
     * represent a higher deservedness.
     * <p/>
     * Note: While overriding this method to make recursion work for branch
     * weighing is possible, you will need to keep very close track of the
     * relationships between parent and child resource types contained in this
     * descriptor.  If the child's parent does not have enough of a resource
     * type to satif the child's request then the parent request has to
     * reflect the maximum amount of that resource type the parent can give to
     * the child. This means that the parent overall weight is not broken
     * out among the children byt the individual weights or request strings
     * of the childern.  If you, for some reason, want to ignore resource type
     * relationships then, rather than overriding this method we should just add
     * a "love resources equally (or not)" method which would cause
     * just a small branch of the implementation to change.
     *
     * @param priority of a request for which this method determines deservedness.
     * @param ratio    to compare
     * @return boolean true if '*this' request is at a hgher priority over the
     *         passed-in parameters if they were a request themselves. false
     *         other wise.
     */
    public boolean isMoreDeservingThan(int priority, double ratio) {
        // A lower priority value wins outright. At equal priority the lower weight ratio wins, and
        // an equal ratio also counts as more deserving. An invalid request never wins.
        return (currentRequestValid &&
                ((currentPriority < priority) ||
                        ((currentPriority == priority) &&
                                (currentWeightRatio <= ratio))));
    }

    /**
     * Set the resource of this ArbiterInfo node to "traverse"
     * for the remainder of the arbitration process.
     *
     * @param resource that the resource of the current arbitration is
     *                 teraversing the tree.
     */
    public void initForResourceAllocation(String resource) {
        currentResource = resource;
        currentRequestValid = false;
        // Must follow the assignment of currentResource, which getCurrentGranularity reads, and
        // must precede the chunk conversions below.
        currentGranularity = getCurrentGranularity();

        // convert common properties to our chunked representation
        currentMinimum = BasicChunk.toChunks(myMin.get(currentResource), currentGranularity);
        currentMaximum = BasicChunk.toChunks(myMax.get(currentResource), currentGranularity);

        currentAllocation = 0;
        currentRequest = 0;
        currentPriority = Integer.MAX_VALUE;

        // A node built by the default constructor has no allocation yet. Otherwise only this
        // resource type is zeroed, so results committed for earlier types are kept.
        if (myAllocation == null) {
            myAllocation = new BasicResource();
        } else {
            myAllocation = myAllocation.create(currentResource, 0.0);
        }

        // Clearing first forces updateCurrentRequestsMap to take a fresh copy of the full request
        // table for this resource.
        currentRequests = null;
        updateCurrentRequestsMap();
        currentWeight = 0;
        updateWeightRatio();

        // Primes the first valid request so the node can be compared before it receives anything.
        updateRequest();
    }

    /**
     * Copies the request map for the current resource if not done yet.
     *
     * @return false if this node has no requests, true otherwise.
     */
    public boolean updateCurrentRequestsMap() {
        if (currentRequests == null) {
            if (myRequests == null) {
                // this was an empty (so far) container
                return false;
            }
            // A TreeMap built from a SortedMap keeps its comparator, so the copy is ordered like
            // myRequests. The copy is shallow: popping keys here leaves myRequests intact for the
            // next resource type, but the Request lists are shared.
            currentRequests = new TreeMap(myRequests);
            currentRequestValid = false;
        }
        return true;
    }

    /**
     * When we're done with the current resource we can clean up
     * any changes a initForResourceAllocation() may have made to us.
     */
    public void finishResourceAllocation() {

        // Commits chunks back to real units, e.g. 6 chunks at granularity 0.5 store 3.0 for this
        // type. Must run before currentResource is cleared.
        myAllocation = myAllocation.create(currentResource, currentAllocation * currentGranularity);

        currentResource = null;
        currentAllocation = 0;
        currentRequests = null;
        currentRequestValid = false;
    }

    /**
     * Allocate 'amount' from our request table.  The request we
     * should allocate to is determined using:
     * 1. Request priority - Smallest (more important) deserves resourceFirst
     * 2. Request weightRatio (amount/weight) - Smallest deserves resourceFirst
     * i.e.  Smallest priority takes precedence followed by weight-ratios if
     * the priorities match.
     * Note: all units are in terms of the gran of 'currentResource' type.
     *
     * @param amount of 'currentResource' to allocate among requests making up
     *               this resource's request tree.
     * @return the amount actually allocated to us
     */
    public long allocateResource(long amount) {
        long used = 0;

        //  Leaf node: allocate against its own requests
        if ((myRequests != null) && leaf) {

            // allocate as many resources to this node as possible
            // subject to the request policy.
            if (updateRequest() && (amount > 0)) {

                // find amount unsatisfied request
                long unsatisfied = getUnsatisfiedRequest();
                // Partial grant: the request stays valid and only the weight ratio grows, so a
                // later round may go to another node whose ratio is now lower. The whole amount is
                // consumed.
                if (unsatisfied > amount) {
                    currentAllocation += amount;
                    updateWeightRatio();
                    return amount;
                }

                // The request is met, so only the shortfall is taken and the rest of 'amount' goes
                // back to the caller. unsatisfied is 0 when the current request is a bequest, and
                // then nothing is taken.
                if (unsatisfied > 0) {
                    currentAllocation += unsatisfied;
                    used = unsatisfied;
                }
                // Forces updateRequest to move on to the next priority instead of reusing the one
                // just satisfied.
                currentRequestValid = false;
                updateRequest();
            }
        } else {
            // It's an internal node that abstracts other ArbiterInfo nodes.
            // definitely consume the resources for now .. unallocated
            // excess resource is replenished during the next arbitration
            // round for this resource.
            currentAllocation += amount;
            return amount;
        }
        return used;
    }

    public void updateAllocationMap(HashMap allocationInBR) {
        // The node ID is boxed as the key. The value is a clone of the committed allocation, which
        // holds only resource types already finished.
        allocationInBR.put(new Long(myID), myAllocation.clone());
    }

    /**
     * discard any requests this ArbiterInfo has at or lower than 'priority'
     *
     * @param priority to delete requests at or beyond this priority.
     */
    public void discardRequest(int priority) {
        // Priority values are compared numerically, so the current request is dropped when its
        // value is at or below 'priority'. Only the current request is cleared; the rest of the
        // table is left for updateRequest to pop.
        if (currentPriority <= priority) {
            currentRequest = 0;
            currentRequestValid = false;
            dbgLog("Discarding priority: " + currentPriority +
                    " At priority: " + priority);
        }
    }

    /**
     * PRIVATE:
     * <p/>
     * if request is unsatisfied then the updatedRequest minimum request string.
     * bequest as a positive number.  BEWARE: An unsatisfied request may
     * be deferred. This means that it's priority isn't the greatest for
     * a given resource.  In this case, this node's updatedRequest would be
     * 0 for that priority.
     *
     * @return true if new updateRequest was found, false otherwise.
     */
    protected boolean updateRequest() {

        // we still have valid requests or bequests ?
        if (currentRequestValid && (isRequestUnsatisfied() || isBequestUnapplied())) {
            return true;
        }

        // set in loop below if we have a new request.
        currentRequestValid = false;

        // Priorities are popped off the per-resource copy in the order of the map's comparator, so
        // each priority is consulted at most once per resource round. A popped priority is gone
        // until initForResourceAllocation copies the table again.
        while ((currentRequests != null) && (!currentRequests.isEmpty())) {
            // remove next RR highest priority
            Integer key = (Integer) currentRequests.firstKey();
            List reqsAtThisPri = (List) currentRequests.remove(key);


            /* Find maxium request by using one of the following algorithm
             *  1. if any of request is -ve (bequest) we find biggest down
             *  2. if rr is +ve we find the biggest request up
             */
            // if request is < 0 it is bequest, else request up
            Request currReq = null;

            currentRequest = 0;
            // Among requests sharing a priority, the largest non-negative request wins. A bequest
            // (negative) is kept only while nothing non-negative has been seen, because any later
            // value of zero or more replaces a negative currentRequest. For example, values -3, 5,
            // 2 leave currentRequest at 5 with the weight of the 5 request, while -3, -5 leave -5.
            for (Iterator iter = reqsAtThisPri.iterator(); iter.hasNext();) {
                Request tmpReq = (Request) iter.next();
                long nextRequest = tmpReq.getRequest().get(currentResource);
                if (nextRequest >= 0) { // for requestup
                    if (currentRequest < nextRequest) {  // biggest up so far
                        currentRequest = nextRequest;
                        currentWeight = tmpReq.getWeight().get(currentResource);
                        currReq = tmpReq;
                    }
                } else { // for bequests
                    if (currentRequest > nextRequest) { // biggest down so far
                        currentRequest = nextRequest;
                        currentWeight = 0;
                        currReq = tmpReq;
                    }
                }
            }


            // requests revalid only if any of the two is true
            // 1. Request is unsatisfied
            // 2. Bequest can be applied
            currentPriority = key.intValue();
            // A priority is kept only if it still needs something: an unmet request below the
            // maximum, or a bequest that frees more than the minimum. With allocation 4, a request
            // of 4 here is skipped and the loop moves to the next priority.
            if (isRequestUnsatisfied() || isBequestUnapplied()) {
                updateWeightRatio();
                currentRequestValid = true;
                dbgLog("updateRequest: " + currReq);
                break;
            }

        }
        return currentRequestValid;
    }

    protected void updateWeightRatio() {
        // clamp the weight to the minimum determined by policy constant
        // typicaly we expect resource to have somethign greater than .1
        double w = currentWeight;
        if (w <= ArbiterPriorities.ARB_MIN_WEIGHT) {
            w = ArbiterPriorities.ARB_MIN_WEIGHT;
        }

        // The ratio is the real amount held per unit of weight. For example, 4 chunks at
        // granularity 0.25 is 1.0, and with weight 2 the ratio is 0.5. A weight at or below
        // ARB_MIN_WEIGHT is raised to it, so a zero weight divides by ARB_MIN_WEIGHT instead.
        currentWeightRatio = ((double) (currentAllocation * currentGranularity)) / w;
    }

    private boolean addRequest(ContainerDescriptor cd, ResourceRequest newRR, RequestMap rm, Set priorities) {

        if (!newRR.isInactive()) {

            // insure that all priorities are unique in request table.
            Integer priority = newRR.getPriority();
            // A duplicate is reported only through assert. With assertions disabled, the new
            // request still joins the same list, and updateRequest takes the largest at that
            // priority.
            if (priorities.contains(priority)) {
                List list = (List) rm.get(priority);
                Request r = (Request) list.get(0);
                String msg =
                        "Duplicate priority: " + r.getRRClassName() + "/" + newRR.getClass().getName() + ": " + priority;
                assert false : msg;
            }
            priorities.add(priority);

            rm.add(priority, new Request(cd, newRR));
            return true;
        }
        return false;
    }

    protected RequestMap buildRequestMap(ContainerDescriptor cd) {

        // The container minimum always goes in, and without an active policy it is the leaf's only
        // request. Insertion order does not matter, since the map orders by priority.
        RequestMap rm = new RequestMap(ArbiterPriorities.HIGHEST_PRIORITY);    // empty request map
        Set priorities = new HashSet();

        // Container Min
        addRequest(cd, new ContainerMinRR(cd), rm, priorities);

        // If none of policies is active
        if (getActiveRR(cd) == null) // null would be returned if none is active
            return rm;

        addRequest(cd, new PolicyFixedRR(cd), rm, priorities);
        addRequest(cd, new PolicyMinRR(cd), rm, priorities);
        addRequest(cd, new PolicyOwnRR(cd), rm, priorities);
        ResourceRequest[] rrs = cd.getPolicyDescriptors();
        // Each policy descriptor adds one borrow and one ticap borrow request, each with a
        // priority derived from that policy's own priority. Inactive ones are skipped by
        // addRequest.
        for (int j = 0; j < rrs.length; j++) {
            addRequest(cd, new PolicyTicapBorrowRR(rrs[j]), rm, priorities);

            addRequest(cd, new PolicyBorrowRR(rrs[j]), rm, priorities);

        }
        addRequest(cd, new PolicyOwnExcessRR(cd), rm, priorities);
        addRequest(cd, new PolicyMaxRR(cd), rm, priorities);
        addRequest(cd, new WeightRR(cd), rm, priorities);


        dbgLog("ARBITER RM: " + rm.toString());

        return rm;
    }

    /**
     * return a number > 0 if the we are not satisfying a request
     * and we still have room to grow.
     *
     * @return unsatisfied request amount
     */
    private long getUnsatisfiedRequest() {

        // do we have remaining requests
        if ((currentRequest > currentAllocation) && (currentMaximum > currentAllocation)) {

            // keep up to max but not one bit more
            if (currentMaximum > currentRequest) {
                // 'currentRequest > currentAllocation' here
                return currentRequest - currentAllocation;
            }
            // The maximum caps the request: with request 10, maximum 8 and allocation 5 the
            // shortfall is 3, not 5. A negative (bequest) request always yields 0 above.
            return currentMaximum - currentAllocation;
        }
        return 0;
    }

    private boolean isRequestUnsatisfied() {
        return getUnsatisfiedRequest() > 0;
    }

    /**
     * If we have an unsatisfied request at the given priority level
     * then return it a number > 0.  Otherwise return 0.
     *
     * @param priority to check against unsatisfied requests
     * @return expected unsatisfied on success, 0 otherwise.
     */
    public long getUnsatisfiedRequest(int priority) {

        // does the supplied priority match our current request priority.
        if (currentRequestValid && (currentPriority == priority)) {

            // return our request unsatisfied status.
            return getUnsatisfiedRequest();
        }
        return 0;
    }

    /**
     * return the current maximum possible allocation for this container
     *
     * @return long maximum allocation converted to rounded integer
     *         leaf units.
     */
    public final long getCurrentMaximum() {
        return currentMaximum;
    }

    ///////////////////////
    // perform bequest (Allocation becomes > desired max)
    public final long getCurrentAllocation() {
        return currentAllocation;
    }

    public final long getCurrentRequest() {
        return currentRequest;
    }

    /**
     * Discarding after subtracting keeps the same bequest from being returned twice. The discard
     * happens even when the bequest came out as 0.
     */
    public final long applyBequest(int priority) {
        long bequest = 0;
        bequest = getCurrentBequest(priority);
        if (bequest > 0) {
            currentAllocation -= bequest;
            dbgLog("Applying BEQUEST: " + bequest + " At priority: " + priority);
        }
        discardRequest(priority);
        return bequest;
    }

    public final long getCurrentBequest(int priority) {
        long bequest = 0;
        // Only a bequest whose priority value is no greater than 'priority' counts. The amount
        // given back is capped by the allocation and never dips into the minimum: request -6,
        // allocation 4 and minimum 1 give min(6, 4) - 1 = 3, leaving 1.
        if ((currentPriority <= priority) && (currentRequest < 0)) {
            // currentRequest is negative
            bequest = -currentRequest;
            if (bequest > currentAllocation) {
                bequest = currentAllocation;
            }

            if (bequest > currentMinimum) {
                bequest = bequest - currentMinimum;
            } else {
                bequest = 0;
            }
            dbgLog("Querying BEQUEST: " + bequest);
        }
        return bequest;
    }

    private long getCurrentBequest() {
        return getCurrentBequest(currentPriority);
    }

    private boolean isBequestUnapplied() {
        return getCurrentBequest(currentPriority) > 0;
    }

    /////////////////////////////////////////////////////////////////////////

    public final int getReqPriority() {
        return currentPriority;
    }

    public final double getReqWeightRatio() {
        return currentWeightRatio;
    }

    public String toString() {
        return getNodeUniqueIdStr();
    }

    public ArbiterInfo(boolean leafNode, ContainerDescriptor cd) {

        myCd = cd;

        myID = cd.getID();
        parentID = cd.getParentId();
        nativeID = cd.getNativeId();

        myType = cd.getType();
        myHostName = cd.getHostName();

        mySize = new BasicResource(cd.getSize());
        myMin = new BasicResource(cd.getMinimum());
        myMax = new BasicResource(cd.getMaximum());

        myGranularity = new BasicResource(cd.getGranularity());

        leaf = leafNode;

        // Non-leaf nodes only request their container minimum, at Integer.MIN_VALUE.
        if (leafNode) {
            // make request queue for the leaf item
            myRequests = buildRequestMap(cd);
        } else {
            // non-leaf: setup the non-leaf container mins.
            myRequests = new RequestMap(ArbiterPriorities.HIGHEST_PRIORITY);
            ResourceRequest tmpRR = new NonLeafContainerMinRR(cd);
            myRequests.add(tmpRR.getPriority(), new Request(cd, tmpRR));
        }
    }

    /**
     * Leaves myRequests and myAllocation null, so this node has no requests and allocateResource
     * absorbs whatever it is given.
     */
    public ArbiterInfo() {
        myID = 0;
        parentID = "";
        nativeID = "";
        myType = "none";
        myHostName = "none";
        mySize = new BasicResource();
        myMin = new BasicResource();
        myMax = new BasicResource();
        myGranularity = new BasicResource(1.0, 1.0);

        leaf = false;
    }

    /**
     * Turns the checked exception into an unchecked error while keeping the cause.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    // classes to cut down on runtime memory cost.
    protected class RequestMap extends TreeMap {

        RequestMap(Comparator c) {
            super(c);
        }
        /**
         * Requests sharing a priority are collected in one list under that key.
         */
        void add(Object key, Request value) {
            List list = (List) get(key);
            if (list == null) list = new ArrayList();
            list.add(value);
            put(key, list);
        }
    }

    /////////////////////////////////////////////////////////////////////
    // ResourceRequest definitions for Arbiter info Start.
    ////////////////////////////////////////////////////////////////////

    /*
         <PolicyMaxRR>
             <request> Maximum </request>
             <priority> Integer.MAX_VALUE - 1 </priority>
         </PolicyMaxRR>
     */
    private class PolicyMaxRR extends InfoRR {
        PolicyMaxRR(ContainerDescriptor cd) {
            super(Integer.MAX_VALUE - 1);
            PolicyDescriptor[] pds = cd.getPolicyDescriptors();
            request = pds[0].getMax();
            for (int i = 1; i < pds.length; i++) {
                request = request.max(pds[i].getMax());
            }
            weight = getPolicyWeight(cd);
        }
    }

    /*
         <PolicyOwnExcessRR>
             <request> Owned </request>
             <priority> Integer.MAX_VALUE - 2 </priority>
         </PolicyOwnExcessRR>
     */
    private class PolicyOwnExcessRR extends InfoRR {
        PolicyOwnExcessRR(ContainerDescriptor cd) {
            super(Integer.MAX_VALUE - 2);
            PolicyDescriptor[] pds = cd.getPolicyDescriptors();
            request = pds[0].getOwned();
            for (int i = 1; i < pds.length; i++) {
                request = request.max(pds[i].getOwned());
            }
            // The weight equals the owned amount, so the ratio is the allocation relative to what
            // is owned.
            weight = request;
        }
    }

    /*
        <PolicyTicapBorrowRR>
             <priority> base priority depends on the policy's ticap mode (2 or 3) </priority>
        </PolicyTicapBorrowRR>
     */
    private class PolicyTicapBorrowRR extends PolicyBorrowRR {
        PolicyTicapBorrowRR(ResourceRequest rr) {
            // The super constructor already calls setPriority with Integer.MAX_VALUE, and the call
            // below replaces that with a base picked by ticap mode. Other modes leave base 0, but
            // such requests report inactive and are never added.
            super(rr, Integer.MAX_VALUE);

            int bp = 0;
            switch (rr.getTicapMode()) {
                case 2:
                    bp = Integer.MIN_VALUE + 7;
                    break;
                case 3:
                    bp = -2147418102;
                    break;
                default:
                    break;
            }
            setPriority(bp);
        }

        /**
         * Only an active ticap in mode 2 or 3 makes this request usable. Everything else is
         * skipped by addRequest.
         */
        public boolean isInactive() {
            // Active only if policy ticap is active and the ticap mode is 2 or 3.
            return rr.isInactive() || !(rr.isTicapActive() &&
                    ((getTicapMode() == 2) ||
                            (getTicapMode() == 3)));
        }
    }

    // Default base priority: -2147450872
    private class PolicyBorrowRR extends InfoRR {
        protected ResourceRequest rr;

        PolicyBorrowRR(ResourceRequest rr, int basePriority) {
            super(0);
            this.rr = rr;
            // rr must be set first, because setPriority reads rr's priority.
            setPriority(basePriority);
        }

        void setPriority(int basePriority) {
            int p = rr.getPriority();
            p = ArbiterPriorities.convertPriority(p, basePriority);
            priority = new Integer(p);
        }

        PolicyBorrowRR(ResourceRequest rr) {
            this(rr, -2147450872);
        }

        public BasicResource getRequest() {
            return rr.getRequest();
        }

        public BasicResource getWeight() {
            return rr.getWeight();
        }

        public boolean isTicapActive() {
            return rr.isTicapActive();
        }

        public int getTicapMode() {
            return rr.getTicapMode();
        }

        public boolean isInactive() {
            return rr.isInactive();
        }
    }

    /*
         <PolicyOwnRR>
             <request> Minimum(Request, Owned) </request>
             <priority> Integer.MIN_VALUE + 5 </priority>
         </PolicyOwnRR>
     */
    private class PolicyOwnRR extends InfoRR {

        protected BasicResource owned = new BasicResource();

        PolicyOwnRR(ContainerDescriptor cd) {
            super(Integer.MIN_VALUE + 5);
            PolicyDescriptor[] pds = cd.getPolicyDescriptors();
            BasicResource owned = pds[0].getOwned();
            // we want all variance to play a part in the weight
            // and in the ratio so the promised request is included
            // in the weight ratio.  Thus 'promised', in this case
            // is actually our max requested.
            request = pds[0].getRequest();
            weight = pds[0].getWeight();
            for (int i = 1; i < pds.length; i++) {
                request = request.max(pds[i].getRequest());
                owned = owned.max(pds[i].getOwned());
                weight = weight.max(pds[i].getWeight());
            }
            // The request is the largest policy request but never more than the largest owned
            // amount, per type: requests 3 and 5 with owned 4 give 4. The weight is the largest
            // policy weight.
            request = request.min(owned);
        }
    }

    /*
         <PolicyMinRR>
             <request> Minimum </request>
             <priority> Integer.MIN_VALUE + 3 </priority>
         </PolicyMinRR>
     */
    private class PolicyMinRR extends InfoRR {
        PolicyMinRR(ContainerDescriptor cd) {
            super(Integer.MIN_VALUE + 3);
            PolicyDescriptor[] pds = cd.getPolicyDescriptors();
            request = pds[0].getMin();
            for (int i = 1; i < pds.length; i++) {
                request = request.max(pds[i].getMin());
            }
            weight = getPolicyWeight(cd);
        }
    }

    /*
         <PolicyFixedRR>
             <request> Fixed </request>
             <priority> Integer.MIN_VALUE + 2 </priority>
         </PolicyFixedRR>
     */
    private class PolicyFixedRR extends InfoRR {
        PolicyFixedRR(ContainerDescriptor cd) {
            super(Integer.MIN_VALUE + 2, getFixedRequest(cd));
        }
    }

    /*
         <NonLeafContainerMinRR>
             <request> Container.minimum </request>
             <priority> Integer.MIN_VALUE </priority>
         </NonLeafContainerMinRR>
     */
    private class NonLeafContainerMinRR extends InfoRR {
        NonLeafContainerMinRR(ContainerDescriptor cd) {
            super(Integer.MIN_VALUE, cd.getMinimum(), PolicyDescriptor.DEFAULT_WEIGHT);
        }
    }

    /*
         <ContainerMinRR>
             <request> Container.minimum </request>
             <priority> Integer.MIN_VALUE </priority>
         </ContainerMinRR>
     */
    private class ContainerMinRR extends InfoRR {
        ContainerMinRR(ContainerDescriptor cd) {
            super(Integer.MIN_VALUE, cd.getMinimum());
            // Replaces the weight set from the request with the policy weight.
            weight = getPolicyWeight(cd);
        }
    }

    /*
         <WeightRR>
             <request> Maximum </request>
             <priority> Integer.MAX_VALUE </priority>
         </WeightRR>
     */
    private class WeightRR extends InfoRR {
        WeightRR(ContainerDescriptor cd, int priority) {
            // Asks for the container maximum clipped to any fixed amount, weighted by the policy
            // weight.
            super(cd, priority, cd.getMaximum());
        }

        WeightRR(ContainerDescriptor cd) {
            this(cd, Integer.MAX_VALUE);
        }
    }

    /**
     * This is a descriptor that defines pertinent info about
     * a container necessary for the arbitration process such
     * as priority, request and weight.
     */
    private class InfoRR implements ResourceRequest {

        protected Integer priority;
        protected BasicResource request;
        protected BasicResource weight;

        InfoRR(int priority) {
            this.priority = new Integer(priority);
        }

        // we take this path if we don't need to worry about any fixed request
        // for the container.
        InfoRR(int priority, BasicResource req, BasicResource wt) {
            this(priority);
            request = req;
            weight = wt;
        }

        InfoRR(int priority, BasicResource req) {
            // The request doubles as the weight, so the ratio measures how much of the request is
            // filled.
            this(priority, req, req);
        }

        InfoRR(ContainerDescriptor cd, int priority, BasicResource req) {
            this(priority);
            request = clipToFixed(cd, req);
            weight = getPolicyWeight(cd);
        }

        /**
         * Takes the weight of the policy whose priority compares greatest, and on ties the
         * earliest wins. Falls back to DEFAULT_WEIGHT when there are no policies.
         */
        BasicResource getPolicyWeight(ContainerDescriptor cd) {
            BasicResource wt = PolicyDescriptor.DEFAULT_WEIGHT;
            ResourceRequest[] pds = cd.getPolicyDescriptors();
            if ((pds != null) && (pds.length > 0)) {
                wt = pds[0].getWeight();
                Integer tp = pds[0].getPriority();
                for (int i = 1; i < pds.length; i++) {
                    if (tp.compareTo(pds[i].getPriority()) < 0) {
                        wt = pds[i].getWeight();
                        tp = pds[i].getPriority();
                    }
                }
            }
            return wt;
        }

        BasicResource clipToFixed(ContainerDescriptor cd, BasicResource req) {
            // Clip the request to the fixed request where one is set
            BasicResource fixedReq = getFixedRequest(cd);
            String[] resTypes = BasicResource.listTypes();
            for (int i = 0; i < resTypes.length; i++) {
                String res = resTypes[i];
                double f = fixedReq.get(res);
                double r = req.get(res);
                // keep from requesting too much if the fixed wins.
                if ((f > 0) && (r > f)) {
                    req = req.create(res, f);
                }
            }
            return req;
        }

        public Integer getPriority() { return priority; }
        public BasicResource getRequest() { return request; }
        public boolean isInactive() { return false; }

        public boolean isTicapActive() {
            return false;
        }

        public BasicResource getWeight() { return weight; }
        public int getTicapMode() { return 0; }
    } // end InfoRR Class

    /////////////////////////////////////////////////////////////////////
    // ResourceRequest definitions for Arbiter info End.
    ////////////////////////////////////////////////////////////////////

    /**
     * Use getWeight() carefully as it actually returns a live reference.
     * This will save on clones in many cases.
     */
    protected final class Request {
        // The Reference of the the container that made this request.
        private ContainerDescriptor cd = null;
        private ResourceRequest rr = null;

        protected Request(ContainerDescriptor cdNew, ResourceRequest rrNew) {
            cd = cdNew;
            rr = rrNew;
        }

        protected BasicResource getWeight() {
            return rr.getWeight();
        }

        // Returns the minimum of the container maximum and the request,
        // in chunks of the container granularity.
        protected BasicChunk getRequest() {

            // Clip request to container maximum
            BasicResource req = rr.getRequest();
            // Clipped to the container maximum and converted with the descriptor's granularity.
            // Every listed type gets an entry in the returned chunk map.
            return BasicChunk.valueOf(cd.getMaximum().min(req), cd.getGranularity());
        }

        protected String getRRClassName() {
            return rr.getClass().getName();
        }

        public String toString() {
            String text = getRRClassName() + "/" +
                    rr.getRequest() + "/" +
                    getRequest() + "/" +
                    getWeight() + "\n";
            return text;
        }

    }

    // Local BasicResource-like class holding chunked amounts per resource type
    protected static final class BasicChunk extends HashMap {
        static long toChunks(double d, double g) {
            long l;
            // Zero maps to 0 even with a bad granularity. A non-positive granularity turns any
            // other amount into Long.MAX_VALUE chunks.
            if (d == 0.0) {
                l = 0L;
            } else if (g <= 0.0) {
                // This is an ill setup we might as well return all
                // bits because we probably won't run out of them before
                // the fund does.
                l = Long.MAX_VALUE;
            } else {
                // Rounds to the nearest chunk with halves going up: 0.7 at granularity 0.25 is 2.8
                // and gives 3, and 0.625 is 2.5 and also gives 3. Negative amounts, as used for
                // bequests, stay negative.
                l = (long) Math.round(d / g);
            }
            return l;
        }

        static BasicChunk valueOf(BasicResource br, BasicResource gran) {
            BasicChunk tmpC = new BasicChunk();
            String[] resType = BasicResource.listTypes();
            for (int i = 0; i < resType.length; i++) {
                double x = br.get(resType[i]);    // request
                double g = gran.get(resType[i]);  // granularity.
                tmpC.put(resType[i], toChunks(x, g));
            }
            return tmpC;
        }

        BasicChunk() {
            String[] resType = BasicResource.listTypes();
            long zero = 0L;
            for (int i = 0; i < resType.length; i++) {
                put(resType[i], zero);
            }
        }

        BasicChunk(BasicChunk srcBC) {
            String[] resType = BasicResource.listTypes();
            for (int i = 0; i < resType.length; i++) {
                put(resType[i], srcBC.get(resType[i]));
            }
        }

        /**
         * This overload boxes the long so that get can cast it back to Long.
         */
        void put(String key, long value) {
            super.put(key, new Long(value));
        }

        /**
         * Unboxes directly, so a key missing from the map throws NullPointerException. Both
         * constructors and valueOf put every listed type so that lookups by listed type find an
         * entry.
         */
        long get(String key) {
            return (Long) super.get(key);
        }
    }    // end BasicChunk
}
