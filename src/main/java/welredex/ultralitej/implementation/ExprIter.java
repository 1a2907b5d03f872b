package welredex.ultralitej.implementation;

/**
 * Every node, parent and root is cast to Expr, so the tree must hold only Expr nodes.
 */
class ExprIter extends TreeIterator {

  ExprIter(final Expr root) {
    super(root);
  }

  /**
   * Return the parent node of the _current node. The purpose is to allow the
   * current node to be replaced.
   * if the current node is the root, then null is returned.
   * @return the parent node of the _current node.
   */
  Expr getParent() {
    return (Expr) _parent;
  }

  /**
   * Return the root of the iteration. This would usually be the root expression
   * passed to the constructor.
   * @return the root 
   */
  Expr getRoot() {
    return (Expr) _root;
  }

  /**
   * Return the next expression.
   * @return expression of the next node
   */
  Expr next() {
    return (Expr) super.nextObject();
  }
}
