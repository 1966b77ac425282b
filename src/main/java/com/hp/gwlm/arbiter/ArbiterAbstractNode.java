/*
 * Shared base for arbiter tree nodes: identity, parent checks, allocation finishing and map
 * updates are forwarded to the node's ArbiterInfoMgr in info, while subclasses supply allocation
 * and comparison.
 */
package com.hp.gwlm.arbiter;

import java.util.HashMap;

// common class that leaf and branch nodes share
abstract class ArbiterAbstractNode implements ArbiterNodeMgr {

    protected ArbiterInfoMgr info;
    
    void dbgLog(String msg) {
        // "UNK" stands in when info is unset, so logging still works before the node is
        // initialized.
        String nodeIdStr = "UNK";
        
        if (info != null) {
            nodeIdStr = info.getNodeUniqueIdStr();
        }
        
        ArbiterPriorities.dbgLog(getClass().getName(), nodeIdStr, msg);
    }
    
    public ArbiterInfoMgr getNodeInfo() {
        return info;
    }
    
    public long getNodeId() {
        // Requires info to be set; unlike dbgLog there is no null check here.
        return this.getNodeInfo().getNodeId();
    }
    
    public Long getNodeIdObj() {
        return new Long(this.getNodeId());
    }
    
    public boolean isParentContainerOf(ArbiterNodeMgr node) {
        if (info != null) {
            // Without info the node is never reported as a parent container.
            return info.isParentOf(node.getNodeInfo());
        }
        
        return false;
    }
    
    public abstract void initForResourceAllocation(String r);
    
    public void finishResourceAllocation() {
        info.finishResourceAllocation();
    }
    
    public abstract long allocateResource(long amount);
    
    public abstract ArbiterNodeMgr whichIsMoreDeserving(ArbiterNodeMgr node);
    
    public void updateAllocationMap(HashMap allocationInBR)
    {
        this.getNodeInfo().updateAllocationMap(allocationInBR);
    }
    
    // no-op for leaf nodes
    public void clearMostDeservingChild()
    {
    }
    
    // Leaf nodes don't have child nodes
    public ArbiterNodeMgr[] getChildNodes() {
        // Callers must check for null before iterating the result.
        return null; 
    }

}
