package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

/**
 * Conditional expression for the IF and CASE forms. Only the condition is exposed as a child
 * through the traverse methods.
 */
final class ExprIf extends ExprOperator {

  /**
   * The THEN or ELSE result of the conditional expression.
   */
  private Expr _true;
  private Expr _false;
  /**
   * The boolean condition of the conditional expression.
   */
  private Expr _condition;
  /**
   * A group of ExprIf objects created for the CASE x WHEN y WHEN z... format
   * refer to the same top level ExprIf. This is a pointer to that ExprIf.
   */
  private ExprIf _top_expr;
  /**
   * The comparison expression for a CASE x WHEN y ... format
   */
  private Expr _when_expr;
  /**
   * Set for every WHEN built for CASE, so an unknown condition takes the ELSE branch instead of
   * giving null.
   */
  private boolean _false_when_unknown;

  /**
   * Constructor
   * 
   * @param offset in SQL statement string - for error messages
   * @param condition boolean expression for the if
   * @param true_part THEN expression for the if
   * @param false_part else parameter for the if, may be null
   */
  ExprIf(final short offset, final ParseResult condition, final ParseResult true_part,
      final ParseResult false_part) {
    this(offset, condition.getExpr(), true_part.getExpr(),
            (false_part == null ? null : false_part.getExpr()));
  }

  /**
   * Constructor
   * 
   * @param offset in SQL statement string - for error messages
   * @param condition boolean expression for the if
   * @param true_part THEN expression for the if
   * @param false_part else parameter for the if
   */
  ExprIf(final short offset, final Expr condition, final Expr true_part, final Expr false_part) {
    super(offset, (short) 35);

    _condition = condition;
    _true = true_part;
    _false = false_part;
  }

  /**
   * Create an ExprIf node, leaving the values of its data members to be set in
   * the caller.
   */
  ExprIf(final short error_offset) {
    super(error_offset, (short) 35);
  }

  final Expr analyze(final Preparer preparer) throws ULjException {
    // A later WHEN of CASE X WHEN Y builds its X = Y comparison here from the first WHEN's
    // condition, which must still be an ExprBinaryOperator. X is referenced, not moved.
    if (_top_expr != null) {
      // CASE X WHEN Y
      Expr left = ((ExprBinaryOperator) _top_expr._condition).getLeft().createReference();
      _condition = new ExprBinaryOperator(_error_offset, (short) 32, left, _when_expr);

      preparer.checkSemanticsExprTree(_condition);
      // Cleared so that the comparison is built only once.
      _top_expr = null;
      _when_expr = null;
    } else {
      _condition = preparer.checkForColumnReference(_condition);
      _condition.verifyConditional();
    }

    _true = preparer.checkSemanticsExprTree(_true);
    _true.verifyNotConditional();

    JrDomain true_domain = _true.getDomain();
    short datatype;

    JrDomain domain;
    // With no ELSE the result takes the THEN domain, and flags are copied only from a typed
    // branch.
    if (_false == null) {
      domain = true_domain;
      if (domain != JrDomain.NULL) {
        propogateFlags(_true);
      }
    } else {
      _false = preparer.checkSemanticsExprTree(_false);
      _false.verifyNotConditional();

      JrDomain false_domain = _false.getDomain();

      // If both branches are NULL, the result stays typeless until setNullConstantDomain. If only
      // one is NULL or an untyped parameter, it takes the other's domain; an untyped parameter
      // beside another or beside NULL has none to take, as in ? + ?.
      if (true_domain == JrDomain.NULL || true_domain == null) {
        if (false_domain == JrDomain.NULL) {
          _domain = JrDomain.NULL;
          return this;
        }
        if (false_domain == null)
          JrException.throwException(-156, _false);
        true_domain = false_domain;
        _true.setDomain(true_domain);
      } else if (false_domain == JrDomain.NULL || false_domain == null) {
        false_domain = true_domain;
        _false.setDomain(false_domain);
      }

      domain = getCompareDomain(preparer, true_domain, false_domain);
      datatype = domain.getType();

      /*
       * Adjust datatype settings as necessary.
       */
      switch (datatype) {
        case 9:
        case 11:
          /*
           * Select a domain based on the longer string.
           */
          int true_size = getStringDomainSize(true_domain, preparer);
          int false_size = getStringDomainSize(false_domain, preparer);

          // Character and binary results take the larger branch size, so sizes 10 and 25 give 25.
          int size = true_size >= false_size ? true_size : false_size;
          domain = JrDomain.makeDomain(datatype, size);
          break;

        case 3:
          // Numeric results combine the numeric domains of both branches.
          domain = combineNumericDomains(_true.getNumericDomain(preparer),
              _false.getNumericDomain(preparer));
          break;

        case 1:
        case 2:
        case 4:
        case 5:
        case 6:
        case 10:
        case 12:
        case 13:
        case 14:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 29:
          break;

        // Any type not listed leaves the result domain null.
        default:
          domain = null;
          break;
      }
    }

    _domain = domain;

    return this;
  }

  final Expr cloneSelf(final JrConnection connection) throws ULjException {
    Expr true_clone = cloneExpr(connection, _true);
    Expr false_clone = cloneExpr(connection, _false);
    Expr condition_clone = cloneExpr(connection, _condition);

    ExprIf new_expr = new ExprIf(_error_offset, condition_clone, true_clone, false_clone);
    // Flags, the domain and CASE's taking ELSE on an unknown condition are copied from this node.
    new_expr.propogateFlags(this);
    new_expr.copyDomain(this);
    new_expr._false_when_unknown = _false_when_unknown;

    return (new_expr);
  }

  /**
   * Create an ExprIf node for the first (X = Y THEN Z) part of a
   * CASE X WHEN Y THEN Z... ELSE... END expression.
   */
  static final ExprIf createCase(final short offset, final ParseResult case_expr,
      final ParseResult when, final ParseResult result) {
    // create an expression for the "CASE X WHEN Y" portion of the statement
    ExprBinaryOperator condition = new ExprBinaryOperator(offset, (short) 32, case_expr
        .getExpr(), when.getExpr());

    // The first WHEN keeps X = Y as its own condition, and later WHENs from createWhen take X from
    // it.
    ExprIf when_expr = new ExprIf(offset, condition, result.getExpr(), null);
    when_expr._false_when_unknown = true;

    return when_expr;
  }

  /**
   * Create a further WHEN part of a CASE X WHEN Y ... expression. The
   * comparison with X is built from the top level expression during analysis.
   */
  static ExprIf createWhen(final short offset, final ExprIf top_expr, final ParseResult condition,
      final ParseResult then_part) {
    // The condition stays unset until analyze builds it from top_expr.
    ExprIf when_expr = new ExprIf(offset);
    when_expr._false_when_unknown = true;
    when_expr._top_expr = top_expr;
    when_expr._when_expr = condition.getExpr();
    when_expr._true = then_part.getExpr();

    return when_expr;
  }

  /**
   * Create a WHEN part of a CASE WHEN condition ... expression.
   */
  static ExprIf createWhenNoExpr(final short offset, final ParseResult condition,
      final ParseResult then_part) {
    ExprIf when_expr = new ExprIf(offset, condition.getExpr(), then_part.getExpr(), null);
    when_expr._false_when_unknown = true;

    return (when_expr);
  }

  void deduceAggregation() {
    deduceAggregation(_true, _false);
  }

  @Override
  void evaluate(final PrepStmtBase statement) throws ULjException {

    boolean is_null = true;
    Expr expr = null;

    // An unknown condition gives null unless _false_when_unknown is set, and a missing branch also
    // gives null.
    if (_condition._is_null) {
      if (!_false_when_unknown) {
        is_null = true;
      } else {
        expr = _false;
      }
    } else if (_condition._is_true) {
      expr = _true;
    } else {
      expr = _false;
    }

    if (expr == null) {
      is_null = true;
    } else {
      expr.evaluateExpression(statement);

      if (expr.isNull()) {
        is_null = true;
      } else {
        is_null = false;
        // The chosen branch's value is copied into this node's value.
        _value.set(expr.getValue());
      }
    }

    if (is_null) {
      _is_null = true;
      _value.setNull();
    } else {
      _is_null = false;
    }

  }

  void findOuterReferences(final JrArray outer_refs_referenced, final DfoSubQuery subquery)
      throws ULjException {
    findOuterReferences(_true, outer_refs_referenced, subquery);
    findOuterReferences(_false, outer_refs_referenced, subquery);
  }

  /**
   * The value saved into _value after evaluation may be from either the THEN
   * or ELSE part, so both are generated here.
   */
  final void generate(final Preparer prep_stmt) throws ULjException {
    Preparer.generateExprTree(_true, prep_stmt);
    Preparer.generateExprTree(_false, prep_stmt);
    super.generate(prep_stmt);
  }

  final Expr getFalseExpr() {
    return _false;
  }

  final Expr getTrueExpr() {
    return _true;
  }

  final Expr makeReferenceForAggregate(final DfoSubQuery contained_by) {
    _true = Expr.makeReferencesForAggregateExpr(contained_by, _true);
    _false = Expr.makeReferencesForAggregateExpr(contained_by, _false);
    return contained_by.makeReferenceForAggregate(this);
  }

  final boolean matches(final Expr expr) {
    boolean rc = false;
    if (expr != null) {
      Expr right = expr.matchable();
      if (right instanceof ExprIf) {
        ExprIf if_expr = (ExprIf) right;
        // The condition and both branches must match, and a missing ELSE matches only a missing
        // ELSE.
        rc = _condition.matches(if_expr._condition)
            && (_true == null ? _false == null : _true.matches(if_expr._true))
            && (_false == null ? if_expr._false == null : _false.matches(if_expr._false));
      }
    }
    return rc;
  }

  /**
   * This completes the type determination for NULL at the root of an
   * expression. Since NULL can take any type it cannot get its type while the
   * expression tree is being analyzed. At this point in the semantic analysis
   * phase its type can be finalized.
   */
  final void setNullConstantDomain(final Preparer preparer, final JrDomain domain)
      throws ULjException {

    // Both branches get the domain, so a NULL in either one receives a typed value.
    _true.setNullConstantDomain(preparer, domain);

    if (_false != null) {
      _false.setNullConstantDomain(preparer, domain);
    }

    _domain = domain;
    propogateFlags(_true);
  }

  final void setFalseExpr(final Expr expr) {
    _false = expr;
  }

  final void setTrueExpr(final Expr expr) {
    _true = expr;
  }

  Expr substituteGroupBy(final ExprIter expr_iter, final ExprList groupby_list)
      throws ULjException {
    Expr expr = substituteGroupBy(expr_iter, groupby_list, this);

    // The branches are substituted one by one only when this node was not itself replaced by a
    // GROUP BY item.
    if (expr == this) {
      _true = _true.substituteGroupBy(groupby_list);

      if (_false != null) {
        _false = _false.substituteGroupBy(groupby_list);
      }
    }

    return (expr);
  }

  boolean traverseAll(final TraverseAll func) throws ULjException {
    // The condition is not visited here. It is the child reached through the traverse methods.
    return func.visitAll(_true) || func.visitAll(_false) || func.visitAll(_top_expr)
            || func.visitAll(_when_expr);
  }

  @Override
  public final TreeIterable traverseChildFirst(final TreeIterable child) {
    // Swaps in the given node as the condition and returns the previous one.
    Expr old_cond = _condition;
    _condition = (Expr) child;
    return old_cond;
  }

  @Override
  public final TreeIterable traverseChildReset(final TreeIterable child) {
    Expr old_cond = _condition;
    _condition = (Expr) child;
    return old_cond;
  }
	
}
