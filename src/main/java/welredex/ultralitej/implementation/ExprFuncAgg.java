package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

/**
 * This class is for expressions containing aggregate functions.
 */
final class ExprFuncAgg extends ExprFunc {
  /**
   * Save the aggregate type so that it can be used later to compute the
   * aggregate function's initial value.
   */
  private byte _func_type;
  /**
   * A DISTINCT aggregate's argument of the previous row.
   */
  private JrValue _value;
  /**
   * The query in which the aggregation takes place.
   */
  private DfoSubQuery _contained_by;
  /**
   * State information for DISTINCT aggregate functions.
   */
  private boolean _distinct_has_value;
  private boolean _distinct_null;

  ExprFuncAgg(final short no_args, final short exec_no, final short offset,
      final byte func_type, final DfoSubQuery contained_by) {
    super(no_args, exec_no, offset);

    _func_type = func_type;
    _contained_by = contained_by;
  }

  /**
   * Generate the actual value for the aggregate.
   */
  final void generateValue(final Preparer prep_stmt, final JrDomain domain) throws ULjException {
    // The result value is created in the domain supplied by the caller.
    _value = Factory.createValue(domain, prep_stmt.getDatabase());
  }

  /**
   * Rows reach a DISTINCT aggregate sorted on its argument within the group, so an argument equal
   * to the previous row's (both null, or both non-null and equal) repeats a value and is skipped.
   */
  final boolean isRepeatedValue(final Expr arg) throws ULjException {
    boolean repeated = _distinct_has_value && (arg._is_null ? _distinct_null
        : !_distinct_null && 0 == _value.compareValueSameType(arg.getValue()));
    _distinct_has_value = true;
    _distinct_null = arg._is_null;
    if (!_distinct_null)
      _value.setInternal(arg.getValue());
    return repeated;
  }

  final byte getAggregateType() {
    return _func_type;
  }

  DfoSubQuery getSubQuery() {
    return _contained_by;
  }

  final JrValue getValue() {
    return _value;
  }

  /**
   * Simply initialize the flags and update functions will take care of the
   * actual initial values. This method is expected to be invoked at the start
   * of each aggregation (subqueries may be aggregated more than once).
   */
  final void initializeDistinctFunctionValue() {
    _distinct_has_value = false;
    _distinct_null = false;
  }

  /**
   * An aggregate matches only the same aggregate of the same query, so an outer COUNT(*) is not
   * taken for a derived table's.
   */
  final boolean matches(final Expr expr) {
    Expr right = expr.matchable();
    return super.matches(expr) && right instanceof ExprFuncAgg
        && _contained_by == ((ExprFuncAgg) right)._contained_by;
  }

  @Override
  final Expr cloneSelf(final JrConnection connection) {
    // The clone shares the containing subquery and copies the DISTINCT state. It has no result
    // value until generateValue runs on it.
    ExprFuncAgg clone_expr = new ExprFuncAgg(_no_args, _exec_no, _error_offset, _func_type,
            _contained_by);
    clone_expr._distinct_has_value = _distinct_has_value;
    clone_expr._distinct_null = _distinct_null;

    return (clone_expr);
  }
}
