package com.hp.gwlm.arbiter;

import com.hp.gwlm.common.BasicResource;

import java.util.HashMap;
import java.util.Iterator;

public class ArbiterRootNode extends ArbiterBranchNode implements
        ArbiterNodeMgr {

    public boolean isParentContainerOf(ArbiterNodeMgr thisNode) {
        return false;
    }

    /***
     * ParentNodes can use insertNode() to insert containers in other
     * containers. So we are actually transferring nodes from this frame to the
     * child frame. No reason to insert, we never unwrap roots.
     */
    public boolean insertNode(ArbiterNodeMgr child) {
        boolean thisNodeIsDone = false;

        if (this == child) {
            return thisNodeIsDone;
        }

        Iterator oldPeerList = getNodeList().iterator();
        ArbiterNodeMgr oldPeer = null;

        while (oldPeerList.hasNext()) {
            oldPeer = (ArbiterNodeMgr) oldPeerList.next();
            if (child.isParentContainerOf(oldPeer)) {
                // move the existing peer underneath the new node
                oldPeerList.remove();
                child.insertNode(oldPeer);
            }
        }

        if (child.getNodeInfo().getNodeParentID() != null) {
            thisNodeIsDone = super.insertNode(child);
        }

        if (!thisNodeIsDone) {
            // No parent took the node, so keep it directly under the root.
            addNode(child);
        }

        // Roots are not made to insert or unwrap. Thus, everything has been
        // done or should be done.
        thisNodeIsDone = true;
        return thisNodeIsDone;
    }

    public BasicResource allocateResources(String[] resModels,
                                           BasicResource desiredSize, HashMap allocationInBR) {

        BasicResource currentSize = getSize();

        for (int i = 0; i < resModels.length; i++) {

            String resModel = resModels[i];

            double desiredResourceAllocation = 0.0;

            if (desiredSize != null) {
                desiredResourceAllocation = desiredSize.get(resModel);
            }

            if (desiredResourceAllocation == 0.0) {
                desiredResourceAllocation = currentSize.get(resModel);
            }

            initForResourceAllocation(resModel);

            // allocate resource
            allocateResource(info.toChunks(desiredResourceAllocation));

            finishResourceAllocation();
        }

        updateAllocationMap(allocationInBR);

        return currentSize;
    }

    // There's no-one above the root, so it is never full.
    boolean isNodeFull() {
        return false;
    }

    // The root does not update the allocation map through this path.
    boolean nodeUpdatesAllocationMap() {
        return false;
    }

    long checkForBequest(boolean discardUnsatisfied) {

        long bequest = 0;
        boolean discard = discardUnsatisfied;
        if (getBequests(this.mostDeservingPriority) > 0) {
            bequest = applyBequests(mostDeservingPriority);
            dbgLog("checkForBequest: " + bequest);
            discard = true;
        }
        if (discard) {
            discardRequests(mostDeservingPriority);
        }
        return bequest;
    }

    /***
     * Core routine. Distributes the given amount among the children and
     * returns the amount passed in.
     */
    public long allocateResource(long amount) {
        long remaining = amount * childChunkMultiplier;
        long childAmount;
        // Allocate in bulk and handle "top" and "best" bequests
        do {
            childAmount = remaining;
            updateMostDeservingChild();
            // Check for a top bequest and re-try the most deserving
            // priority level with it
            if (getBequests(mostDeservingPriority) > 0) {
                long bequest = applyBequests(mostDeservingPriority);
                dbgLog("BEQUEST [in bulk]: " + bequest);
                childAmount += bequest;
                updateMostDeservingChild();
            }
            remaining = allocateResourceInBulk(mostDeservingPriority,
                    childAmount);
            assert (remaining <= childAmount);
        } while (remaining < childAmount);
        // Bulk allocation made no more progress. Now allocate granule by
        // granule, checking for bequests along the way.
        do {
            childAmount = remaining;
            int priority = mostDeservingPriority;
            mostDeservingChild = null;
            remaining = allocateResourceByGranule(priority, childAmount);
            if (remaining == 0) {
                // Everything is allocated - see if again have bequest
                while (remaining == 0) {
                    remaining += checkForBequest(true);
                    if (updateMostDeservingChild() == null) {
                        if (remaining > 0)
                            dbgLog("Unallocated: " + remaining);
                        return amount;
                    }
                }
                continue;
            }
            // Did not allocate everything. See if have more deserving
            // child or bequest
            if (priority != mostDeservingPriority) {
                remaining += checkForBequest(false);
                continue;
            } else if (remaining >= childAmount) {
                // we were not able to allocate anything anywhere
                if (remaining > 0)
                    dbgLog("Unallocated[2]: " + remaining);
                info.allocateResource(amount); // account for the lost
                                               // resources
                return amount;
            }
        } while (true);
    }

    /***
     * Constructor
     */
    public ArbiterRootNode() {
    }

}// end class ArbiterRootNode
