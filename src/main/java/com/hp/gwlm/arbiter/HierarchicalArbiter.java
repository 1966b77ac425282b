package com.hp.gwlm.arbiter;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Encapsulates the algorithms about the capacity allocation of N containers
 * found within a resource pool.
 **/

public class HierarchicalArbiter {

    /* the arbiter root node */
    private ArbiterRootNode arbiterRootNode = null;

    private final static int ALLOCATION_HISTORY_SIZE = 2;

    private Map allocationHistory = new HashMap();

    /**
     * Allocate resources to the argument container
     * descriptors. Server-containers and proxies are allowed to
     * aggregate information from its dependent leaves prior to
     * arbitration. Excess resources freed up in this manner would be
     * considered for disbursal onwards.
     * 
     * @param managedCds
     *            description for all containers managed in this arena
     * @param ancestorCds
     *            description for the ancestor containers
     * @param proxyCds
     *            description for proxies
     * @param sizeHint
     *            resource capacity to allocate
     * @return A Map containing container ID, BasicResource pairs
     *         indicating the allocation of resources to each container.
     * 
     */

    public Map allocateResources(ContainerDescriptor[] managedCds,
            ContainerDescriptor[] ancestorCds, ContainerDescriptor[] proxyCds,
            BasicResource sizeHint) {

        // First create a tree containing the regular containers,
        // the proxies and the nodes
        int i;
        arbiterRootNode = new ArbiterRootNode();
        ArbiterNodeMgr node = null;
        ArbiterInfo info = null;
        for (i = 0; i < managedCds.length; i++) {
            ContainerDescriptor cd = managedCds[i];
            if (!cd.isStopped()) {
                info = new ArbiterInfo(true, cd);
                node = new ArbiterLeafNode(info);
                arbiterRootNode.insertNode(node);
            }
        }
        if (ancestorCds != null) {
            for (i = 0; i < ancestorCds.length; i++) {
                info = new ArbiterInfo(false, ancestorCds[i]);
                node = new ArbiterBranchNode(info);
                arbiterRootNode.insertNode(node);
            }
        }
        if (proxyCds != null) {
            for (i = 0; i < proxyCds.length; i++) {
                info = new ArbiterInfo(true, proxyCds[i]);
                node = new ArbiterBranchNode(info);
                arbiterRootNode.insertNode(node);
            }
        }

        // Now that we have the tree constructed
        // we can now proceed to arbitrate the pool
        HashMap allocationInBR = new HashMap();
        arbiterRootNode.allocateResources(BasicResource.listTypes(),
                sizeHint, allocationInBR);
        setAllocations(managedCds, ancestorCds, proxyCds, allocationInBR);
        return allocationInBR;
    }

    /**
     * Given a cd and the newly allocated BasicResource, update its list of
     * past <cd.id,allocation> tuples as acumulated over the
     * ALLOCATION_HISTORY_SIZE prior arbiterations. This history can be used by
     * graceful-preemption logic to compare the supplied entitlements w/ what
     * was used by the entity for which the size is being supplied.
     **/
    private BasicResource updateAllocationHistory(ContainerDescriptor cd,
            BasicResource newAlloc) {
        Long key = new Long(cd.getID());

        LinkedList list = (LinkedList) allocationHistory.get(key);
        if (list == null) {
            list = new LinkedList();
            list.addFirst(cd.getSize());
        }
        BasicResource prevAlloc = (BasicResource) list.getLast();
        list.addLast(newAlloc);
        if (list.size() >= ALLOCATION_HISTORY_SIZE) {
            list.removeFirst();
        }
        allocationHistory.put(key, list);
        return prevAlloc;
    }

    BasicResource setAllocations(ContainerDescriptor[] cds, Map allocationBR) {
        int i;
        BasicResource brSum = new BasicResource();

        for (i = 0; i < cds.length; i++) {
            Long id = new Long(cds[i].getID());
            BasicResource br = (BasicResource) allocationBR.get(id);
            if (br == null) {
                br = new BasicResource(0.0);
            }
            brSum = brSum.sum(br);
            // record new size and maintain prior resources allocated
            cds[i].updateEntitlement(updateAllocationHistory(cds[i], br));
            // maintaining entitlements
            cds[i].updateEntitlement(br);
        }

        return brSum;
    }

    private void setAllocations(ContainerDescriptor[] cds,
            ContainerDescriptor[] ancestors, ContainerDescriptor[] proxyCds,
            Map allocationBR) {

        BasicResource brSum;
        brSum = setAllocations(cds, allocationBR);

        // now set the size for its ancestors
        if (ancestors != null) {
            setAllocations(ancestors, allocationBR);
        }

        if (proxyCds != null) {
            setAllocations(proxyCds, allocationBR);
        }

        Log.finest("Post-arbitration arbitration domain size: " + brSum);
    }
}
