package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

/**
 * Index scan over the rows matching the beginning expression.
 * The scan ends as soon as the beginning expression no longer holds
 * for the current row.
 * 
 */
class DfoEquiScan extends DfoIndexScan
{
	DfoEquiScan(DfoTableScan child, 
				   short columnCount, 
				   boolean reverse, 
				   Expr begin)
	{
		super(child, columnCount, reverse, begin, null);
	}
	void createPlan(StringBuffer sb)
	{
		createPlan(sb, "equi-scan");
	}
	byte fetch(PrepStmtBase base, byte direction) throws ULjException
	{
		if (_first_time) {
			_first_time = false;
			start(base, direction);
		} else {
			// Steps the index unless the scan is at its end in this direction: from the current
			// row it moves past it, so a fetch back steps onto the row again.
			if (_state != getEndState(direction))
				super.fetch(base, direction);
		}
		if (_state == 0) {
			// The beginning expression also serves as the stopping test: the first row that fails
			// it ends the scan.
			boolean succeed = (1 == _beg_expr.evaluatePredicate(base));
			if (!succeed)
				_state = (direction == 1) ? 
				(byte) 1 : (byte) -1;
		}
		return _state;
	}
	final void generate(Preparer proc) throws ULjException
	{
		super.generate(proc);
		// Runs after the inherited generate, so a backward start positions using the same equality
		// bound.
		_end_expr = _beg_expr;
	}
}
