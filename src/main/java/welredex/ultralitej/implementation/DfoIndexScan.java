package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

/**
 * <tt>DfoIndexScan</tt> performs an index (range) scan on a single table,
 * bounded by optional beginning and end expressions, in forward or
 * reverse order.
 * 
 */
class DfoIndexScan extends DfoTableScan
{
	protected short _no_columns;
	protected boolean _reverse_order;
	protected Expr _beg_expr;
	protected Expr _end_expr;
	protected JrValue _null_retn;
	protected boolean _beg_strict_inequality;
	protected boolean _end_strict_inequality;
	protected JrValue _values[];
	protected boolean _first_time;
	protected boolean _skipping_nulls;
	
	DfoIndexScan(DfoTableScan child,
					short columnCount,
					boolean reverse,
					Expr begin, Expr end)
	{
		super(child);
		_no_columns = columnCount;
		_reverse_order = reverse;
		_beg_expr = begin;
		_end_expr = end;
	}
	protected void checkFetch(PrepStmtBase base, byte direction) throws ULjException
	{
		// Forward movement is bounded by the end expression and backward movement by the beginning
		// expression.
		Expr constraint = (direction == 1) ? 
							_end_expr : _beg_expr;
		if (constraint != null) {
			// Anything other than 1, including unknown from a null comparison, ends the scan.
			if (1 != constraint.evaluatePredicate(base))
				_state = (direction == 1) ? 
					(byte) 1 : (byte) -1;
		}
	}
	void findOuterReferences(JrArray list, DfoSubQuery snapshot) throws ULjException
	{
		Expr.findOuterReferences(_beg_expr, list, snapshot);
		Expr.findOuterReferences(_end_expr, list, snapshot);		
	}
	private JrValue getBoundingValue(PrepStmtBase base, Expr expr, int index) throws ULjException
	{
		JrValue value;
		Expr conjunct = expr.getConjunct(index);
		// A unary conjunct gives no comparison value and is bounded by the configured null-return
		// value.
		if (conjunct instanceof ExprUnaryOperator)
			value = _null_retn;
		else {
			// Binary conjuncts are assumed to hold the column on the left and the bound value on
			// the right.
			ExprBinaryOperator binOp = (ExprBinaryOperator)conjunct;
			Expr valExpr = binOp.getRight();
			valExpr.evaluateExpression(base);
			value = valExpr.getValue();
		}
		return value;
	}
	void generate(Preparer proc) throws ULjException
	{
		super.generate(proc);
		Preparer.generateExprTree(_beg_expr, proc);
		Preparer.generateExprTree(_end_expr, proc);
	}
	/**
	 * Returns the direction for the underlying row access, inverted when
	 * the index is traversed in reverse order.
	 * 
	 * @param direction direction in SQL statement
	 * @return Direction to traverse the index (in code) row.
	 */
	protected byte getProcessingDirection(byte direction)
	{
		if (_reverse_order)
			direction = (byte)(direction * -1);
		return direction;
	}
	/**
	 * Whether or not the user asked for these values in (reverse) order
	 * 
	 * @return <tt>true</tt> if the result is in reversed (i.e., descending) order
	 */
	final boolean isReversed()
	{
		return _reverse_order;
	}
	boolean traverseAll(TraverseAll traverser) throws ULjException
	{
		return traverser.visitAll(_beg_expr) || traverser.visitAll(_end_expr);
	}
	void removeSubQueryReferences(Preparer proc) throws ULjException
	{
		Expr.removeSubQueryReferences(proc, _beg_expr);
		Expr.removeSubQueryReferences(proc, _end_expr);	
	}
	final void setNullReturnValue(JrValue nullRetn)
	{
		_null_retn = nullRetn;
		// Setting a null-return value also turns null skipping on; passing null turns it off.
		_skipping_nulls = nullRetn != null;
	}
	final void setReverse(boolean reverse)
	{
	    _reverse_order = reverse;
	}
	/**
	 * Set the variable internally to indicate that NULL values for bounding 
	 * expressions should be skipped (i.e., ignored). 
	 */
	final void setSkippingNulls()
	{
		_skipping_nulls = true;
	}
	void setStrictBeginningExpression(Expr expr)
	{
		_beg_expr = expr;
		_beg_strict_inequality = true;
	}
	void setStrictEndExpression(Expr expr)
	{
		_end_expr = expr;
		_end_strict_inequality = true;
	}
	/**
	 * Set the <tt>boolean</tt> value that indicates if the initial position 
	 * of the RowAccess or the end position of the RowAccess is strict. 
	 * 
	 * @param begin <tt>true</tt> if inequality in beginning position
	 * @param end <tt>true</tt> if inequality in end position
	 */
	final void setStrictness(boolean begin, boolean end)
	{
		_beg_strict_inequality = begin;
		_end_strict_inequality = end;
	}
	/**
	 * Position the index to the first possible value in the direction 
	 * traversal. The bounding expression values are passed into the 
	 * row access as an array of JrValues.
	 * 
	 * @param direction
	 * @throws ULjException
	 */
	protected void start(PrepStmtBase base, byte direction) throws ULjException
	{
		JrValue val;
		int i = 0;
		boolean isNull = false;
		Expr expr;
		boolean strict;
		boolean skipNulls = _skipping_nulls;
		if (direction == 1) {
			expr = _beg_expr;
			strict = _beg_strict_inequality;
		} else {
			expr = _end_expr;
			strict = _end_strict_inequality;
		}
		if (expr != null) {
			while (i < _no_columns) {
				val = getBoundingValue(base, expr, i);
				// A null bound value stops the start with no positioning and no state change; it
				// is counted as null only when skipping is off.
				if ((!skipNulls) && (isNull = val.isNull()))
					break;
				// Collects up to _no_columns values; with a null expression i stays 0 and the scan
				// starts unbounded.
				_values[i++] = val;
			}
		}
		if (!isNull) {
			if (i == 0)
				_state = super.fetch(base, direction);
			else {
				_table_use.positionInternal(_values, direction);
				_state = _table_use.getUserState();
				// A strict bound starts on equal keys, so rows are stepped over until the strict
				// predicate holds.
				if (strict) {
					while (_state == 0 && 
							   (1 != expr.evaluatePredicate(base)))
						_state = super.fetch(base, direction);
				}
			}
		}
	}
	void createPlan(StringBuffer sb)
	{
		createPlan(sb, "index-scan");
	}
	byte fetch(PrepStmtBase base, byte direction) throws ULjException
	{
		if (_first_time) {
			_first_time = false;
			start(base, direction);
		} else
			super.fetch(base, direction);
		if (_state == 0)
			checkFetch(base, direction);
		return _state;
	}
	byte prepare(PrepStmtBase base, byte direction) throws ULjException
	{
		// Lower layers are prepared with the direction inverted for reverse scans; the bound array
		// is recreated with one slot for each bounded column.
		super.prepare(base, getProcessingDirection(direction));
		_first_time = true;
		_values = new JrValue[_no_columns];
		return _state;
	}
	byte restart(PrepStmtBase base, byte direction) throws ULjException
	{
		// Forces the next fetch to position again from the bounds, which may have new outer
		// values.
		_first_time = true;
		return super.restart(base, direction);
	}
}
