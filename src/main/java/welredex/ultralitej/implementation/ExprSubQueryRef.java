package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

/**
 * column reference expression for queries as table expressions
 *
 * <pre>
 * &lt;column reference&gt;
 *	::= &lt;table name&gt;&lt;period&gt;&lt;column name&gt; |
 *          &lt;column name&gt;
 * </pre>
 */
class ExprSubQueryRef extends Expr {
    protected DfoSubQuery _subquery;
    private short _column_no;

    ExprSubQueryRef(
        final DfoSubQuery  subquery,
        final int column_no,
        final short errorOffset) {
        super(errorOffset);
        _subquery = subquery;
        // column_no is narrowed to short, so values above Short.MAX_VALUE wrap.
        _column_no = (short)column_no;
    }

    DfoSubQuery getSubQuery() {
	return _subquery;
    }

    int getColumnNumber() {
	return _column_no;
    }

    boolean matches(final Expr other) {
        boolean matches = false;
        Expr otherExpr = other.matchable();

        if (otherExpr != null &&
            otherExpr instanceof ExprSubQueryRef) {
            ExprSubQueryRef that = (ExprSubQueryRef)otherExpr;
            // Two references match only when they name the same subquery object, by identity not
            // equality, and the same column number.
            matches = this._subquery == that._subquery &&
                      this._column_no == that._column_no ;
        }
        return matches;
    }

    boolean traverseAll(final TraverseAll visitor)
    throws ULjException {
        return visitor.visitAll(_subquery);
    }

    /**
     * Check the expression against the semantics of SQL and the database.
     * Updates types of the expression.
     *
     * @param preparer
     * @exception ULjException thrown for SQL syntax errors
     */
    Expr analyze(final Preparer preparer)
    throws ULjException {
	// The subquery is checked before its select list is read below for this reference's domain.
	preparer.checkSemanticsSubquery(_subquery);

        // Ok.  Now we have consistent reference.
        // Get a logical domain via parse tree.

        // First, go to subquery's operand.
        Expr expr = _subquery.getSelect().getListOperand(_column_no+1);

        // get true domain
        _domain = expr.getDomain();
	return this;
    }

    Expr cloneSelf(final JrConnection con) throws ULjException {
	Expr expr = new ExprSubQueryRef(_subquery, _column_no, _error_offset);
	expr.cloneAssign(this);
	return expr;
    }

    void evaluate(
		  final PrepStmtBase p)
    throws ULjException {
    }

    /**
     * Returns the value of this subquery reference data expression.
     *
     * @return the value
     */
    JrValue getValue() {
	return null;
    }

    /**
     * Aggregate references are built inside the referenced subquery, then this node is matched
     * against GROUP BY as any other.
     */
    Expr makeReferenceForAggregate(final DfoSubQuery innerdfo) {
	_subquery.makeReferencesForAggregatesInSubQuery(innerdfo);
	return super.makeReferenceForAggregate(innerdfo);
    }

}
