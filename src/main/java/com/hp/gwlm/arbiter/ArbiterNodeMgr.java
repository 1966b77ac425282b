/*
 * Sets the common contract for arbiter tree nodes, so callers can walk the tree, reach each node's
 * info and id, run resource allocation, and query or settle per-priority requests and bequests
 * without knowing whether a node is a leaf.
 */
package com.hp.gwlm.arbiter;

import com.hp.gwlm.common.BasicResource;

import java.util.HashMap;

interface ArbiterNodeMgr
{
    public boolean insertNode(ArbiterNodeMgr child);

    public boolean isParentContainerOf(ArbiterNodeMgr node);

    public ArbiterInfoMgr getNodeInfo();

    public long getNodeId();

    public Long getNodeIdObj();

    BasicResource getSize();

    public void initForResourceAllocation(String resModel);

    public void finishResourceAllocation();

    public long allocateResource(long chunks);

    void updateAllocationMap(HashMap result);

    public ArbiterNodeMgr whichIsMoreDeserving(ArbiterNodeMgr other);

    public long getUnsatisfiedRequests(int priority);

    /**
     * The leaf implementation returns itself or null, so callers must handle null.
     */
    public ArbiterNodeMgr getMostDeservingLeaf();

    public void clearMostDeservingChild();

    public ArbiterNodeMgr[] getChildNodes();

    public void discardRequests(int priority);

    public long applyBequests(int priority);

    public long getBequests(int priority);
} // end interface ArbiterNodeMgr
