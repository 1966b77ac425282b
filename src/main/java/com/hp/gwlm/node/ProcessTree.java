package com.hp.gwlm.node;

import com.hp.gwlm.common.MultiwayTree;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * ProcessTree is a MultiwayTree which provides process specific functionality.
 */
public class ProcessTree extends MultiwayTree {

    private final static ProcessTree[] EMPTY_PROCESS_TREE = new ProcessTree[0];

    private final static Process DUMMY_PROCESS = new Process(0, 0, 0, "dummy", "", "", 0);

    public ProcessTree(Object userObject) {
        super(userObject);
    }

    public ProcessTree(Process[] procs) {
        this(DUMMY_PROCESS);
        List orphans = new LinkedList();

        for (int i=0; i< procs.length; i++) {
            ProcessTree currentNode;

            if ( procs[i].getParentPid() == 0 ) {  // This is the root of the tree
                currentNode = this;
                obj = procs[i]; // Replace Dummy with first process
            } else {
                currentNode = new ProcessTree(procs[i]);

                ProcessTree parentNode = findParent(procs[i], this);
                if ( parentNode == null ) {
                    parentNode = findParent(procs[i], orphans);
                    if ( parentNode == null )
                        orphans.add(currentNode);
                    else
                        parentNode.add(currentNode);
                }
                else
                    parentNode.add(currentNode);
            }

            adopt(orphans, currentNode);
        }

        // Attach the orphans to ourselves.
        for ( Iterator iter = orphans.iterator(); iter.hasNext(); )
            this.add((ProcessTree) iter.next());

    }

    public ProcessTree[] getChildProcs() {
        ProcessTree[] trees = null;

        // The following synch is used for establishing memory boundary.
        // No access to the childlist should occur outside of sync blocks
        // for referencing instance members.
        synchronized (this) {
            trees = (ProcessTree[])childlist.toArray(
                                        new ProcessTree[childlist.size()]);
        }
        return trees;
    }

    public void traverseBreadthFirst(ProcessTreeVisitor visitor) {
        MultiwayTree.traverseBreadthFirst(visitor, this);
    }

    public void traverseDepthFirst(ProcessTreeVisitor visitor) {
        MultiwayTree.traverseDepthFirst(visitor, this);
    }

    //
    // Private methods and classes used by constructor
    //
    private class FindParentVisitor extends ProcessTreeVisitor {
        private ProcessTree foundNode;
        private Process proc;

        FindParentVisitor(Process process) {
            proc = process;
            foundNode = null;
        }

        ProcessTree getNode() {
            return foundNode;
        }

        public boolean accept(ProcessTree node) {
            Process nodeProc = (Process)node.getUserObject();
            if (nodeProc.getPid() == proc.getParentPid()) {
                foundNode = node;
                return false;
            }
            return true;
        }
    }

    private ProcessTree findParent(Process p, ProcessTree node) {
        FindParentVisitor fpv = new FindParentVisitor(p);
        this.traverseDepthFirst(fpv, node);
        return fpv.getNode();
    }

    private ProcessTree findParent(Process p, List orphans) {
        ProcessTree parentNode;
        for ( Iterator i = orphans.iterator(); i.hasNext(); ) {
            ProcessTree orphanNode = (ProcessTree) i.next();
            FindParentVisitor fpv = new FindParentVisitor(p);
            this.traverseDepthFirst(fpv, orphanNode);
            if ( (parentNode = fpv.getNode()) != null )
                return parentNode;
        }
        return null;
    }

    /*
     * Search the orphan list for any processes which have the specified
     * prospectiveParent as it parent.  If so, remove the orphan from the
     * orphan list and add it to the tree underneath the prospectiveParent.
     */
    private static void adopt(List orphans, ProcessTree node) {
        Process prospectiveParent = (Process)node.getUserObject();
        for ( ListIterator i = orphans.listIterator(); i.hasNext(); ) {
            ProcessTree orphanNode = (ProcessTree) i.next();
            Process orphan = (Process)orphanNode.getUserObject();
            if (orphan.getParentPid() == prospectiveParent.getPid()) {
                node.add(orphanNode);
                i.remove();
            }
        }
    }
}
