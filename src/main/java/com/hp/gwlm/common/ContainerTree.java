package com.hp.gwlm.common;

import java.util.Iterator;

/** This class represents a tree structure consisting of a ContainerDescriptor within each node.
 * 
 */
public class ContainerTree extends MultiwayTree {
    
    private ContainerTree myParentNode;       //--- Parent node of this tree node.
    
    /** Returns the parent node of this tree node.
     */
    public ContainerTree getParentNode() {
        return myParentNode;
    }
    
    /** Returns an iterator over the children nodes of this tree node.
     */
    public Iterator getChildNodeIterator() {
        return childlist.iterator();
    }
    
    /** Returns all the children nodes of this tree node.
     */
    public ContainerTree[] getChildNodes() {
        int size = childlist.size();
        ContainerTree[] children = new ContainerTree[size];
        return (ContainerTree[])childlist.toArray(children);
    }
    
    /** Adds the specified child node to this tree node.
     * @param child the tree node.
     */
    public void add(ContainerTree child) {
        super.add(child);
        child.myParentNode = this;
    }

    /** Adds the specified childCd node (by adding a ContainerTree) to this tree node.
     * @param childCd the child ContainerDescriptor.
     */
    public void add(ContainerDescriptor childCd) {
        add(new ContainerTree(childCd));
    }

    /** Returns true if this tree node has no parent.
     */
    public boolean isRoot() {
        return (myParentNode == null);
    }

    /** Returns the ContainerDescriptor at this tree node.
     */
    public ContainerDescriptor getCd() {
        return (ContainerDescriptor)getUserObject();
    }
    
    /** Return a copy of the ContainerTree.
     */
    public Object clone() {
        ContainerTree rootCopy = new ContainerTree(getCd());
        copySubTrees(rootCopy);
        return rootCopy;
    }

    
    /** Creates a ContainerTree for the specified ContainerDescriptor.
     *
     * @param cd the ContainerDescriptor at this node.
     */
    public ContainerTree(ContainerDescriptor cd) {
        super(cd);
    }

    /** Returns a string representing the ContainerDescriptor that this tree is rooted at using the specified indent.
     */
    public String toString(String indent) {
        ContainerDescriptor cd = getCd();
        String rslt = indent + cd.getUniqueIdString() + " / " + cd.toString() + "\n";
        ContainerTree kids[] = getChildNodes();
        for (int i = 0; i < kids.length; i ++) {
            rslt += kids[i].toString(indent + "   ");
        }
        return rslt;
    }

    /** Returns a string representing the ContainerDescriptor that this tree is rooted at.
     */
    public String toString() {
        return toString("");
    }
}
