/*
 * Iterates over an expression tree from a given root, with the first visit to each node skipped.
 */
package welredex.ultralitej.implementation;

final class ExprIterBottomUp extends ExprIter {
  
  ExprIterBottomUp(Expr expr){
    super(expr);
    skipFirstVisits();
  }
}
