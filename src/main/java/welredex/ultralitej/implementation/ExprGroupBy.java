package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

final class ExprGroupBy extends Expr {

  /**
   * The expression which appears in the GROUP BY clause; it is needed to match
   * the expressions later.
   */
  private Expr _expr;
  /**
   * This stores the result from the GROUP BY expression during execution. It
   * is compared with the expression's current value to determine if the
   * grouping has changed.
   */
  private JrValue _value;
  /**
   * The DfoGroupBySingle this expression is associated with.
   */
  private DfoGroupBySingle _group_by;
  private boolean _in_opt_index;

  ExprGroupBy(final Expr expr) {
    super(expr.getErrorOffset());
    _expr = expr;
    // The domain is taken from the grouping expression, and the node counts as an aggregate.
    _domain = expr._domain;
    _aggregate = true;
  }

  void findOuterReferences(final JrArray outer_refs_referenced, final DfoSubQuery subquery)
      throws ULjException {
    int count = outer_refs_referenced.count();
    findOuterReferences(_expr, outer_refs_referenced, subquery);
    // An outer group's saved value is what the subquery reads; its expression may be on the next
    // group's row already.
    if (outer_refs_referenced.count() > count)
      outer_refs_referenced.append(this);
  }

  /**
   * @return the expression which has been saved for this GROUP BY item.
   */
  final Expr getExpression() {
    return _expr;
  }

  Expr getReferencedExpression() {
    return _expr.getReferencedExpression();
  }

  /**
   * @return the DfoGroupBySingle that this expression is associated with
   */
  final DfoGroupBySingle getGroupByDfo() {
    return _group_by;
  }

  /**
   * Returns true while the current row stays in the saved group, meaning both values are null or
   * both are non-null and equal. A null on only one side ends the group.
   */
  final boolean keepReading() throws ULjException {

    boolean rc;
    if (_expr._is_null) {
      rc = _value.isNull();
    } else {
      rc = !_value.isNull();

      if (rc) {
        rc = 0 == _value.compareValueSameType(_expr.getValue());
      }

    }
    return rc;
  }

  final boolean inOptimizationIndex() {
    return _in_opt_index;
  }

  final void markInOptimizationIndex() {
    _in_opt_index = true;
  }

  final void setExpression(final Expr expr) {
    _expr = expr;
  }

  final void setGroupByDfo(final DfoGroupBySingle grp_by) {
    _group_by = grp_by;
  }

  /**
   * Save a copy of the value of the grouping expression for the latest input
   * row. This value will be compared against the expression's value to test
   * whether or not the groups have changed.
   * If the latest row is null then a null value is assigned.
   */
  final void setGroupingValue() throws ULjException {
    _is_null = _expr._is_null;
    if (_is_null)
    {
      // The saved value is held in this node's own value object, apart from the grouping
      // expression.
      _value.setNullInternal();
    } else {
      _value.setInternal(_expr.getValue());
    }
  }

  final Expr analyze(final Preparer preparer) {
    return this;
  }

  /**
   * Returns null, so callers must not rely on cloning this node.
   */
  final Expr cloneSelf(final JrConnection connection) {
    // ExprGroupBy objects are not cloned.
    return null;
  }

  final void evaluate(final PrepStmtBase statement) throws ULjException {
    _expr.evaluateExpression(statement);
  }

  @Override
  void generate(Preparer preparer) throws ULjException
  {
    // The grouping expression is generated before this node's own value.
    Preparer.generateExprTree(_expr, preparer);
    _value = generateValue();
  }

  @Override
  final JrValue getValue() {
    return _value;
  }

  /**
   * Return the expression which was used to create this expression.
   */
  Expr matchable() {
    // Matching sees through this node to the grouping expression.
    return _expr;
  }

  boolean matches(final Expr expr) {
    return _expr.matches(expr);
  }
  
}
