package welredex.ultralitej.implementation;

/**
 * Used to evaluate scalar function expressions.
 */
class ExprFunc extends Expr {

  /**
   * The number of arguments of the function.
   */
  protected short _no_args;
  /**
   * The enumeration defining the function
   */
  protected short _exec_no;

  ExprFunc(final short no_args, final short exec_no, final short offset) {
    super(offset);

    _no_args = no_args;
    _exec_no = exec_no;
  }

  short getExecutionNumber()
  {
    return _exec_no;
  }
  
  @Override
  final Expr analyze(final Preparer preparer) {
    return this;
  }

  /**
   * Copies only the argument count and the function number.
   */
  Expr cloneSelf(final JrConnection connection) {
    return new ExprFunc(_no_args, _exec_no, _error_offset);
  }

  @Override
  final void evaluate(final PrepStmtBase statement) {
  }

  /**
   * This node holds no value of its own.
   */
  JrValue getValue() {
    return null;
  }

  /**
   * Two functions match on argument count and function number; an aggregate also on its query.
   */
  boolean matches(final Expr expr) {
    boolean rc = false;
    Expr right = expr.matchable();

    if (right instanceof ExprFunc) {
      ExprFunc func = (ExprFunc) right;
      rc = _no_args == func._no_args && _exec_no == func._exec_no;
    }
    return (rc);
  }

}
