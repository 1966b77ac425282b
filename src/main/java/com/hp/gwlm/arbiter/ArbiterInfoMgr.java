package com.hp.gwlm.arbiter;

import com.hp.gwlm.common.BasicResource;

import java.util.HashMap;

/**
 * This interface is to hold information about
 * a container that is pertinent to having them participate
 * in the arbitor.
 * <p/>
 * Each node in the container descriptor tree has a corresponding
 * instance of ArbiterInfo.  Those instances live on a completely
 * separate tree built in parallel to the descriptor
 * tree.  It also allows for the Arbiter to build an entirely
 * new tree and not have to worry which values really changed.
 * <p/>
 * This interface mgr also makes no assumptions about what is allocated
 * amongst it's nodes.  To the arbiter, the resource allocated
 * to any one node is completely abstract.  All the arbiter knows
 * is that the resource has a minimum granularity and that each
 * resource begins life as a 'double' and is converted to
 * 'long's where a 'long' resource unit represents the arbitrary
 * units of granularity.  It also only deals with virtually allocated
 * resource here.  Resource really allocated to a node is never
 * modified here.
 * <p/>
 * In addition to the values described above, the priority-ordered
 * request table is defined.  Request priorities must not be equal.
 * <p/>
 * Once the request table is populated complete the following
 * sequence per resource type:
 * <p/>
 * 1. for each resource type call initForResourceAllocation() at the root
 * 2. while (not all resources are exhausted) { call allocateResource() }
 * 4. for each resource type back at the root call finishResourceAllocation()
 * to commit the allocation for a single resource type.
 * 5. after all resource for all containers are finished the caller can
 * retrieve the allocated resource (without commiting the allocation) by
 * calling updateAllocationMap().
 */
interface ArbiterInfoMgr {

    /**
     * get ArbiterInfo node unique ID as string.
     *
     * @return its unique identifier
     */
    public String getNodeUniqueIdStr();

    /**
     * ID of ArbiterInfo node is same as that of the descriptor it abstracts.
     *
     * @return its unique identifier
     */
    public long getNodeId();

    /**
     * return the native ID of this node's container
     */
    public String getNodeNativeID();

    /**
     * return ID of this node's container's parent
     */
    public String getNodeParentID();

    /**
     * return type of container
     *
     * @return container type
     */
    public String getNodeType();

    /**
     * return host name where container of this arbiter node instance runs
     */
    public String getNodeHostName();

    /**
     * Simply say if the given 'info' parent is the parentID for the
     * descriptor this info node is reprsenting.
     * Note: If the two nodes have different hostnames then they are
     * certainly not in the same container tree.
     *
     * @param info previously allocated ArbiterInfo tree node.
     * @return boolean true if the Arbiter Information held in this node
     *         represents the decendent of the container held in 'info'.
     */
    public boolean isParentOf(ArbiterInfoMgr info);

    /**
     * Return the resource represented by this container.
     *
     * @return resource represented by this resource allocation node
     */
    public BasicResource getSize();

    /**
     * return the current maximum possible allocation for this container
     *
     * @return long maximum allocation converted to rounded integer
     *         leaf units.
     */
    public long getCurrentMaximum();

    /**
     * return the granularity of the current resource type.
     *
     * @return granularity of current resource under allocation
     */
    public double getCurrentGranularity();

    /**
     * set the granularity of the current resource.
     *
     * @param granularity the granularity for the
     *                    current resource of this node in ArbiterInfoMgr tree.
     */
    public void setCurrentGranularity(double granularity);

    /**
     * Convert 'amount' of 'currentResrouce' to our
     * arbitrary rounded resource unit before resource
     * allocation begins.
     *
     * @param amount &gt;=0 of actual resource.
     * @return arbitrary resource unit representing amount.
     */
    public long toChunks(double amount);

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
    public long getChunkMultiplier(ArbiterInfoMgr info);

    /**
     * Set the resource of this ArbiterInfo node to "traverse"
     * for the remainder of the arbitration process.
     *
     * @param resource that the resource of the current arbitration is
     *                 teraversing the tree.
     */
    public void initForResourceAllocation(String resource);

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
    public long allocateResource(long amount);

    /**
     * When we're done with the current resource we can clean up
     * any changes a initForResourceAllocation() may have made to us.
     */
    public void finishResourceAllocation();

    /**
     * Put this node's allocation, keyed by its node ID, into the given map.
     *
     * @param allocationInBR map of resource allocated in arbiter
     */
    public void updateAllocationMap(HashMap allocationInBR);

    /**
     * return '*this' if it's more deserving of a resource than 'otherInfo' else
     * it return 'otherInfo if it is more deserving than 'this'. If this method
     * returns 'null' then we know neither node needs any more
     * of 'currentResource' within the given location.
     */
    public ArbiterInfoMgr whichIsMoreDeserving(ArbiterInfoMgr otherInfo);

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
    public boolean isMoreDeservingThan(int priority, double ratio);

    /**
     * If we have an unsatisfied request at the given priority level
     * then return it a number > 0.  Otherwise return 0.
     *
     * @param priority to check against unsatisfied requests
     * @return expected unsatisfied on success, 0 otherwise.
     */
    public long getUnsatisfiedRequest(int priority);

    /**
     * return what has currently been allocated to this node relative
     * the arbitor's initializing value for the current resource via
     * initForResourceAllocation().
     *
     * @return long of allocated 'currentResource units'.
     */
    public long getCurrentAllocation();

    /**
     * return the currently generated request for the currently resource.
     * This is set up via calls to updateRequest().
     *
     * @return long of allocated 'currentResource units'.
     */
    public long getCurrentRequest();

    /**
     * Return priority of the current request.
     *
     * @return int priority of the current request.
     */
    public int getReqPriority();

    /**
     * Return the weight ratio of the current request.
     *
     * @return double weightRatio at getReqPriority().
     */
    public double getReqWeightRatio();

    /**
     * discard any requests this ArbiterInfo has at or lower than 'priority'
     *
     * @param priority to delete requests at or beyond this priority.
     */
    public void discardRequest(int priority);

    /**
     * Performs bequest by reducing currentAllocation by amount indicated,
     * Discards any request (by setting the request to 0) at given
     * priority or lower
     * Should call it for every resource being managed
     *
     * @param priority indicates until which priority level bequest needs
     *                 to be applied
     */
    public long applyBequest(int priority);

    /**
     * return an amount that represents the amount this node wants to give
     * to its parent.
     *
     * @param priority indicates until which priority level bequest can
     *                 be retrieved
     */
    public long getCurrentBequest(int priority);
}
