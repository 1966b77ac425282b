package com.hp.gwlm.common;

/**
 * The visitor class for traversing a MultiwayTree.
 *
 */
public abstract class MultiwayTreeVisitor {
  /**
   * This is a basic implementation of the Visitor design pattern
   * (See "Design Patterns")
   * @param node The node currently being visited.
   * @return whether the traversal should continue, the meaning is determined
   * by the traverse method.
   */
  public abstract boolean accept(MultiwayTree node);
}
