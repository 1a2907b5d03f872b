package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

final class ExprInput extends Expr {

  /**
   * The expression bound to this parameter. When expressions are compared the
   * _value is used.
   */
  private Expr _value;
  /**
   * The next parameter object.
   */
  private ExprInput _next;

  /**
   * Create an ExprInput object.
   */
  ExprInput(final ParseResult pr) {
    this(pr.getTokenOffset());
  }

  /**
   * 
   * @param offset String offset to be associated with any error messages
   * generated.
   */
  ExprInput(final short offset) {
    super(offset);
    // An unbound parameter reads as null.
    _is_null = true;
  }

  /**
   * This form of setType applies to a parameter without a constant in the SQL
   * statement. The domain is taken from the other expression, widened to a
   * string domain for some operators.
   */
  Expr deduceType(final Preparer preparer, Expr expr, final ExprOperator oper)
      throws ULjException {
    JrDomain domain = expr.getDomain();
    int size = 0;
    if (oper != null) {
      // Operator 13 gives a 256-character domain. Operator 16 doubles the other side's size up to
      // 256, so 100 gives 200 and 200 gives 256. Operators 28 to 33 widen a type 9 domain with
      // getVarcharSize(size + 1); otherwise the other side's domain is used as is.
      switch (oper.getOperator()) {
        case 13:
          size = 256;
          break;
        case 16:
          size = 2 * domain.getSize();
          if (size > 256) {
            size = 256;
          }
          break;
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
          if (domain.getType() == 9) {
            size = JrDomain.getVarcharSize(domain.getSize() + 1);
          }
          break;
        default:
          break;
      }
    }
    if (size > 0) {
      domain = Factory.createDomain(9, size);
    }
    return (deduceType(preparer, domain));
  }

  /**
   * Set the parameter's domain.
   * 
   * @param domain this parameter's domain becomes this one.
   */
  Expr deduceType(final Preparer preparer, final JrDomain domain) {
    _domain = domain;
    return this;
  }

  /**
   * It is possible that _value points to an ExprTempRef, so the referenced
   * expression is returned.
   */
  ExprConstant getConstantExpr() {

    Expr expr = _value;
    if (expr != null) {
      expr = expr.getReferencedExpression();
    }
    // The bound expression must resolve to an ExprConstant or be null, or the cast fails.
    return ((ExprConstant) expr);
  }

  void setExpr(final Expr expr) {
    _value = expr;
  }

  final Expr analyze(final Preparer preparer) {
    return this;
  }

  Expr cloneSelf(final JrConnection connection) {
    // References share this parameter, so one binding serves them all.
    return new ExprTempRef(this);
  }

  @Override
  void evaluate(final PrepStmtBase statement) throws ULjException {
    _value.evaluateExpression(statement);
    // Flags are copied from the bound expression after it is evaluated.
    propogateFlags(_value);
  }

  @Override
  void generate(final Preparer preparer) throws ULjException {
    _value.generate(preparer);
  }

  @Override
  Expr getReferencedExpression() {

    Expr expr = this;
    if (_value != null) {
      expr = _value.getReferencedExpression();
    }
    // An unbound parameter resolves to itself.
    return expr;
  }

  final JrValue getValue() throws ULjException {
    return _value.getValue();
  }

  boolean matches(final Expr expr) {
    // A parameter matches only itself.
    return this == expr.matchable();
  }
}
