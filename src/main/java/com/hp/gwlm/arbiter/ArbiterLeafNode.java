/*
 * Represents a leaf of the arbiter tree: it holds no children and forwards sizing, allocation,
 * unsatisfied-request and bequest calls to its node info object. Deserving comparisons resolve
 * through the info's own whichIsMoreDeserving, so a leaf counts as its own most deserving leaf
 * only when its info is judged deserving against nothing.
 */
package com.hp.gwlm.arbiter;

import com.hp.gwlm.common.BasicResource;

public class ArbiterLeafNode extends ArbiterAbstractNode implements ArbiterNodeMgr
{
    public boolean insertNode(ArbiterNodeMgr child)
    {
        // Leaves never accept children, so inserting below a leaf always fails.
        return false;
    }

    public final BasicResource getSize()
    {
        return info.getSize();
    }

    public final void initForResourceAllocation(String resModel)
    {
        info.initForResourceAllocation(resModel);
    }

    public final long allocateResource(long chunks)
    {
        return info.allocateResource(chunks);
    }


    public final long getUnsatisfiedRequests(int priority)
    {
        return getNodeInfo().getUnsatisfiedRequest(priority);
    }

    public void discardRequests(int priority)
    {
        getNodeInfo().discardRequest(priority);
    }

    public long applyBequests(int priority)
    {
        return getNodeInfo().applyBequest(priority);
    }

    public long getBequests(int priority)
    {
        return getNodeInfo().getCurrentBequest(priority);
    }

    public ArbiterNodeMgr getMostDeservingLeaf()
    {
        // Comparing against null asks whether this info is deserving on its own; a null result
        // means the leaf has no claim.
        if (getNodeInfo().whichIsMoreDeserving(null) != null) {
            return this;
        }
        return null;
    }

    /***
     * Two Leaves go in, one leaf goes out
     */

    public ArbiterNodeMgr whichIsMoreDeserving(ArbiterNodeMgr other) {

        ArbiterNodeMgr itsLeaf = null;
        ArbiterInfoMgr itsInfo = null;

        if (other != null) {
            // Reduces the other node, leaf or subtree, to one leaf so that two info objects are
            // compared.
            itsLeaf = other.getMostDeservingLeaf();
            if (itsLeaf != null) {
                itsInfo = itsLeaf.getNodeInfo();
            }
        }
 
        // Identity test: this leaf wins only when its own info is returned.
        if (info == info.whichIsMoreDeserving(itsInfo)) {
            return this;
        } else if (itsInfo != null) {
            // Returns other itself, not its most deserving leaf.
            return other;
        } else {
            return null;
        }
    }

    /***
     * Constructor
     */
    public ArbiterLeafNode(ArbiterInfoMgr anInfo)
    {
        info = anInfo;
    }
}// end class ArbiterLeafNode
