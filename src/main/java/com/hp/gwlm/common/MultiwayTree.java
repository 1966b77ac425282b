package com.hp.gwlm.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A multiway tree is an insertion ordered tree, such that the order of the
 * tree's nodes at each level is the same as the order in which they were
 * inserted.
 * <p>
 * If
 * <p>
 * <code>first.add(a); first.add(b); first.add(c);</code>
 * <p>
 * <code> V1=first.getChildren(); V2={a,b,c}; V3={c,b,a} </code>
 * <p>
 * then
 * <p>
 * <code>V1==V2 && V2!=V3</code>
 * <p>
 *
 */
public class MultiwayTree implements Serializable {
  private static final long serialVersionUID = 4456281175638277126L;
  /** An object stored in the node. Name implies user defined data, e.g. implicate policy description. */
  protected Object obj;

  /** The child subtrees of this node */
  protected List childlist = new ArrayList();

  /**
   * Construct a leaf of the tree
   * @param object The object to store in this leaf.
   */
  public MultiwayTree(Object object) {
    obj = object;
  }

  /**
   * Helper method to deep clone the tree under the subTreeRoot.
   * It loops through each child subtree, clones it and adds the clone.
   * Note that this is not a generic method like traverse. It is specific
   * to this MultiwayTree class implementation where adding a node means
   * clone it and add it to the tree under construction.
   */
  void copySubTrees(MultiwayTree rootCopy) {
    List childSnapshot;
    synchronized(this) {
      childSnapshot = new ArrayList( childlist.size() );
      childSnapshot.addAll( childlist );
    }

    Iterator i = childSnapshot.iterator();
    while (i.hasNext()) {
      MultiwayTree node = (MultiwayTree)i.next();
      rootCopy.childlist.add(node.clone());
    }
  }

  public Object clone() {
    MultiwayTree rootCopy = new MultiwayTree(obj);
    copySubTrees(rootCopy);
    return rootCopy;
  }

  public MultiwayTree[] getChildren() {
      
    MultiwayTree[] trees;
    synchronized(this) {
        trees = (MultiwayTree[])childlist.toArray(new MultiwayTree[ childlist.size() ]);
    }
    
    return trees;
  }

  public void add(MultiwayTree node) {
    synchronized(this) {
      childlist.add(node);
    }
  }

  public void remove(MultiwayTree node) {
    synchronized( this) {
      childlist.remove(node);
    }
  }

  public void addAllChildren( MultiwayTree node ) {
    synchronized( this ) {
      childlist.addAll( node.childlist );
    }
  }

  public void removeAllChildren( ) {
    synchronized( this ) {
      childlist.clear();
    }
  }

  /**
   * Return the arbitrary object that was passed in during construction.
   * Name implies user defined data, e.g. implicate policy description.
   */
  public Object getUserObject() {
    return obj;
  }

  public boolean traverseBreadthFirst(MultiwayTreeVisitor visitor) {
    return traverseBreadthFirst( visitor, this );
  }

  protected static boolean traverseBreadthFirst(MultiwayTreeVisitor visitor, MultiwayTree node) {
    // push all nodes in a queue, breadth-first
    LinkedList q = new LinkedList();
    if ( node == null )
      return true;
    q.addLast(node);
    while (!q.isEmpty()) {
      node = (MultiwayTree)q.removeFirst();
      if (!visitor.accept(node)) {
        // quick escape in case the visitor doesn't want to continue
        return false;
      }
      // add all of the now removed node's children
      Iterator i = node.childlist.iterator();
      while (i.hasNext()) {
        q.addLast(i.next());
      }
    }
    return true;
  }

  public boolean traverseDepthFirst(MultiwayTreeVisitor visitor) {
    return traverseDepthFirst( visitor, this );
  }

  protected static boolean traverseDepthFirst(MultiwayTreeVisitor visitor, MultiwayTree node) {
    if ( node == null )
      return true;
    if (!visitor.accept(node)) {
      // quick escape in case the visitor doesn't want to continue
      return false;
    }

    Iterator i = node.childlist.iterator();
    while (i.hasNext()) {
      MultiwayTree child = (MultiwayTree)i.next();
      if (!traverseDepthFirst(visitor, child)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Visitor class for getting user objects of each visited node.
   * Name implies user defined data, e.g. implicate policy description.
   */
  static class UserObjectsVisitor extends MultiwayTreeVisitor {
    private ArrayList userObjects = new ArrayList();

    public boolean accept(MultiwayTree node) {
      userObjects.add( node.getUserObject() );
      return true;
    }
    public Object[] getUserObjectsArray(Object[] a) {
        return userObjects.toArray(a);
    }
  }

  /**
   * Depth-first algorithm to visit all nodes of a set of trees and return their
   * user objects array.
   * Name implies user defined data, e.g. implicate policy description.
   *
   * @return user objects array for all trees
   */
  public static Object[] getUserObjectsArray(MultiwayTree[] trees, Object[] a) {
    UserObjectsVisitor visitor = new UserObjectsVisitor();
    for ( int i = 0; i < trees.length; i++ )
      traverseDepthFirst( visitor, trees[i] );
    return visitor.getUserObjectsArray(a);
  }

  /**
   * Depth-first algorithm to visit all nodes of a single tree and return their
   * user objects array.
   * Name implies user defined data, e.g. implicate policy description.
   *
   * @return user objects array for all tree branches.
   */
  public static Object[] getUserObjectsArray(MultiwayTree node, Object[] a) {
    MultiwayTree[] trees = { node };
    return getUserObjectsArray(trees, a);
  }
}
