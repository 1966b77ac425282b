package com.hp.gwlm.arbiter;

import com.hp.gwlm.common.BasicResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

//Branch nodes mainly direct traffic to their children.
class ArbiterBranchNode extends ArbiterAbstractNode implements
        ArbiterNodeMgr
{
    
    //children nodes - usually branch and leaf nodes
    private ArrayList nodeList = null;
    
    ArrayList getNodeList() { return nodeList; }
    
    public ArbiterNodeMgr[] getChildNodes() 
    {
        int size = nodeList.size();
        ArbiterNodeMgr[] children = new ArbiterNodeMgr[size];
        
        return (ArbiterNodeMgr[]) nodeList.toArray(children);
    }
    
    // invariant for this node - chunks owned by any child
    protected long childChunkMultiplier = 0; //see info.getChunkMultiplier()
    private long currentMaximum = 0; //cached result from via info.getCurrentMaximum()

    // double value of childChunkMultiplier - to avoid conversion during
    // request computation
    private double childChunkMultiplierAsDouble = 0.0;
    
    // cached most suitable child node for resource allocation.
    protected ArbiterNodeMgr mostDeservingChild = null;
    // and its corresponding priority
    protected int mostDeservingPriority = Integer.MAX_VALUE;
    
    
    // Internal interface

    protected void addNode(ArbiterNodeMgr child)
    {
        nodeList.add(child);
    }
    
    public boolean insertNode(ArbiterNodeMgr node)
    {
        boolean added = false;
        boolean add = false;
        if (isParentContainerOf(node)) {
            add = true;
        }
        else {
            Iterator iter = nodeList.iterator();
            
            while (iter.hasNext() && !added) {
                
                ArbiterNodeMgr child =
                        (ArbiterNodeMgr) iter.next();
                
                added = child.insertNode(node);
            }
        }
        
        if (add) {
            addNode(node);
            added = true;
        }
        
        return added;
    }
    
    public BasicResource getSize()
    {
        BasicResource currentSize = new BasicResource();
        Iterator iter = nodeList.iterator();
        
        while (iter.hasNext()) {
            
            ArbiterNodeMgr child =
                    (ArbiterNodeMgr) iter.next();
            
            currentSize = currentSize.sum(child.getSize());
            
        }
        
        return currentSize;
    }
    
    public void initForResourceAllocation(String r)
    {
        info.initForResourceAllocation(r);
        mostDeservingChild = null;
        mostDeservingPriority = Integer.MIN_VALUE;
        
        childChunkMultiplier = 0;
        
        Iterator iter = nodeList.iterator();
        
        while (iter.hasNext()) {
            
            ArbiterNodeMgr child =
                    (ArbiterNodeMgr) iter.next();
            
            child.initForResourceAllocation(r);

            //ensure that the container granularity is at least as strict as the 
            //contained entity.
            double myGran = info.getCurrentGranularity();
            double childsGran = child.getNodeInfo().getCurrentGranularity();
            if (childsGran > myGran)
            {
                info.setCurrentGranularity(childsGran);
            }
            

            long chunks =
                    child.getNodeInfo()
                            .getChunkMultiplier(info);
            
            if (childChunkMultiplier == 0) {
                childChunkMultiplier = chunks;
                childChunkMultiplierAsDouble = childChunkMultiplier;
            } else {
                assert chunks == childChunkMultiplier;
            }
        }
        currentMaximum = info.getCurrentMaximum();
    }
    
    public void finishResourceAllocation() {
        Iterator iter = nodeList.iterator();
        
        while (iter.hasNext()) {
            
            ArbiterNodeMgr child =
                    (ArbiterNodeMgr) iter.next();
            
            child.finishResourceAllocation();
        }
        super.finishResourceAllocation();
    }
    
    //takes a request value, and ensures that is satisfied, where possible, within the 
    //node's available resources
    private long clipRequests(long requests)
    {
        // the margin of resource allowed to be allocated to the node
        long room = currentMaximum - info.getCurrentAllocation();
        
        // convert that into children units
        room *= childChunkMultiplier;

        // clip if necessary - can only do this if the current maximum is set... 
        if (room <= requests && currentMaximum != 0) {
            
            return room;
        }
        else { 
            return requests;
        }
    }

    //returns an unclipped value
    private long getMyUnsatisfiedRequests(int priority)
    {
        long currentRequests = 0;
        
        // expressed in node granularity
        Iterator iter = nodeList.iterator();
        while (iter.hasNext()) {
            
            ArbiterNodeMgr child =
                    (ArbiterNodeMgr) iter.next();
            
            currentRequests += child.getUnsatisfiedRequests(priority);
            
        }

        return currentRequests;
    }
    
    public long getUnsatisfiedRequests(int priority)
    {
        long currentRequests = clipRequests(getMyUnsatisfiedRequests(priority));
                
        // now we need to translate the requests chunks into those of the parent
        // if there are no chunks at the children, the parent will
        // get superfluous ones asked (not much to do about it - chunk
        // conversions are generally bad)
        
        double d = currentRequests / childChunkMultiplierAsDouble;
        currentRequests = (long)Math.ceil(d);
        
        
        if (priority == Integer.MIN_VALUE) {
            
            currentRequests =
                    Math.max(currentRequests, info
                            .getUnsatisfiedRequest(priority));
            
        }

        return currentRequests;
    }
    
    public void discardRequests(int priority) {
        
        Iterator iter = nodeList.iterator();
        
        while (iter.hasNext()) {
            
            ArbiterNodeMgr child =
                    (ArbiterNodeMgr) iter.next();
            
            child.discardRequests(priority);
        }
        
        if (mostDeservingChild != null
                && mostDeservingPriority <= priority) {
            mostDeservingChild = null;
        }
    }
    
    public long applyBequests(int priority) {
        
        long currentBequests = 0;
        
        Iterator iter = nodeList.iterator();
        
        while (iter.hasNext()) {
            
            ArbiterNodeMgr child =
                    (ArbiterNodeMgr) iter.next();
            
            currentBequests += child.applyBequests(priority);
        }
        //currentBequests won't be rounded up to the parent.
        
        dbgLog("Applying BEQUEST: " + currentBequests);

        return currentBequests;
    }
    
    public long getBequests(int priority) {
        long currentBequests = 0;
        
        Iterator iter = nodeList.iterator();
        
        while (iter.hasNext()) {
            
            ArbiterNodeMgr child =
                    (ArbiterNodeMgr) iter.next();
            
            currentBequests += child.getBequests(priority);
        }
        if (currentBequests > 0)
        {
            dbgLog("Querying BEQUESTs - from children: " + currentBequests);
        }
        
        // the outstanding bequest need to be rounded up to a chunk
        // convert that into my units 
        double d = currentBequests / childChunkMultiplierAsDouble;
        currentBequests = (long)Math.ceil(d);
        
        if (currentBequests > 0)
        {
            dbgLog("Querying BEQUESTs - chunks: " + currentBequests);
        }

        return currentBequests;
    }
    
    // returns the amount left over after serving the children's requests in bulk
    protected long allocateResourceInBulk(int priority, long childAmount)
    {
        long u = 0;
        
        // the most deserving has enough unfulfilled requests that we can efficiently serve (in bulk)
        long r = getMyUnsatisfiedRequests(priority);
        if (r > 0 && r == clipRequests(r) && childAmount >= r) {
            
            Iterator iter = nodeList.iterator();
            
            while (iter.hasNext()) {
                
                ArbiterNodeMgr child =
                        (ArbiterNodeMgr) iter.next();
                
                //may have changed as a result of priority...
                r = child.getUnsatisfiedRequests(priority);
                if (r > 0) {
                    u = child.allocateResource(r);
                    
                    //(invariant for granular algorithms - bulk granularity)
                    assert (u == r);
                    
                    childAmount -= u;
                    
                } //other kids are idle at this priority...
            } //out of children
        } //too few chunks to serve in bulk
        
        return childAmount;
    }

    // returns the amount left over after handing out single chunks
    protected long allocateResourceByGranule(int priority, long childAmount)
    {
        long u = 0;
        
        while (childAmount > 0) {
            ArbiterNodeMgr child = findMostDeservingChild();
            //If the pre-computed priority does not match, we have to give back
            //the unused resources.
            if (priority != mostDeservingPriority) {
                return childAmount;
            }

            if (child == null) {
                break;
            }
            
            u = child.allocateResource(1);
            assert (u != 0);
            
            assert 1 == u;
            
            childAmount -= 1;
            
            mostDeservingChild = null; //forces recomputation on the next pass

            //After this each call of findMostDeservingChild will update
            //the priority. 
        }
        
        return childAmount;
    }

    // Public interface that tries to distribute delegated resource among
    // all candidate children.
    // Note: The allocation on this node's info is only updated after
    // all children have been served.
    public long allocateResource(long amount)
    {
        long remainingAmount = amount * childChunkMultiplier;
        long childAmount;
        
        do {
            childAmount = remainingAmount;
            
            updateMostDeservingChild();

            remainingAmount = allocateResourceInBulk(
                mostDeservingPriority, childAmount);

            assert remainingAmount <= childAmount;
        } while (remainingAmount < childAmount);
        
        do {
            childAmount = remainingAmount;
            
            mostDeservingChild = null;

            remainingAmount = allocateResourceByGranule(
                mostDeservingPriority, childAmount);
        } while (remainingAmount < childAmount);

        // record the allocation on this node itself
        info.allocateResource(amount);
        return amount;
    }
    

    
    public ArbiterNodeMgr getMostDeservingLeaf(
            ArbiterNodeMgr node)
    {
        if (node != null) {
            ArbiterNodeMgr leaf =
                    node.getMostDeservingLeaf();
            
            assert leaf == null || leaf instanceof ArbiterLeafNode;
            
            return leaf;
        }
        return null;
    }
    
    public ArbiterNodeMgr getMostDeservingLeaf()
    {
        return getMostDeservingLeaf(findMostDeservingChild());
    }
    
    public ArbiterNodeMgr whichIsMoreDeserving(
            ArbiterNodeMgr node)
    {
        ArbiterNodeMgr myLeaf = getMostDeservingLeaf();
        
        if (myLeaf != null && myLeaf == myLeaf.whichIsMoreDeserving(node)) {
            return this;
        }
        
        if (node != null && node.getMostDeservingLeaf() != null) {
            return node;
        }

        return null;
    }
    
    boolean isNodeFull()
    {
        return (this.currentMaximum - info.getCurrentAllocation() <= 0);
    }
    
    //Forcing update of the deserving child. The difference with find is "find" 
    //may return a cached value.
    protected ArbiterNodeMgr updateMostDeservingChild()
    {
        mostDeservingChild = null;
        
        return findMostDeservingChild();
    }
    
    private ArbiterNodeMgr findMostDeservingChild()
    {
        if (isNodeFull()) {
            mostDeservingChild = null;
        }
        else if (mostDeservingChild == null) {
            
            Iterator iter = nodeList.iterator();
            
            while (iter.hasNext()) {
                
                ArbiterNodeMgr child =
                        (ArbiterNodeMgr) iter.next();
                
                mostDeservingChild =
                        child.whichIsMoreDeserving(mostDeservingChild);
            }
            ArbiterNodeMgr leaf = getMostDeservingLeaf(mostDeservingChild);
            if (leaf != null)
                mostDeservingPriority = leaf.getNodeInfo().getReqPriority();
            else {
                //no deserving leaf below the chosen child - no priority applies
                mostDeservingPriority = Integer.MAX_VALUE;
            }
        }
        return mostDeservingChild;
    }
    
    public void clearMostDeservingChild()
    {
        Iterator iter = nodeList.iterator();
        
        while (iter.hasNext()) {
            ArbiterNodeMgr child =
                    (ArbiterNodeMgr) iter.next();
            
            // Could be a leaf or a branch
            child.clearMostDeservingChild();
        }
        mostDeservingChild = null;
    }
    
    boolean nodeUpdatesAllocationMap()
    {
        return true;
    }
    
    public void updateAllocationMap(HashMap allocationInBR)
    {
        Iterator iter = nodeList.iterator();
        
        while (iter.hasNext()) {
            ArbiterNodeMgr child =
                    (ArbiterNodeMgr) iter.next();
            
            child.updateAllocationMap(allocationInBR);
        }
        
        if (this.nodeUpdatesAllocationMap())
            super.updateAllocationMap(allocationInBR);
    }

    // Constructor
    protected ArbiterBranchNode()
    {
        this(new ArbiterInfo());
    }
    
    // Constructor
    protected ArbiterBranchNode(ArbiterInfoMgr info)
    {
        this.info = info;
        nodeList = new ArrayList();
    }
    
}
