/*
 * Acts as a one-row table when a statement has no FROM table: select-all adds one constant 0
 * column, and fetch moves the scan onto that row and then past it.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

/**
 * <tt>DfoDummy</tt> simulates a table scan of a table that contains 
 * only one row for SQL statements without a table 
 * in the <code>FROM</code> clause.
 */    
final class DfoDummy extends Dfo
{
	ExprList buildSelectAll(short offset, ExprList beg,
							DfoSubQuery snapshot) throws ULjException
	{
		ExprConstant exprConstant = new ExprConstant(offset, 
													 new Int32Value(0));
		ExprList retn = new ExprList(offset, exprConstant);
		// With no earlier item, the constant becomes the snapshot's whole select list; otherwise
		// it is linked after beg.
		if (beg == null)
			snapshot.setSelectList(retn);
		else
			beg.setRight(retn);
		return retn;
	}
	final byte complete(PrepStmtBase base) throws ULjException
	{
		return -2;
	}
	final void createPlan(StringBuffer sb)
	{
		sb.append("dummy");
	}
	final byte fetch(PrepStmtBase base, byte direction) throws ULjException
	{
		byte state = getState();
		// Any fetch from the row leaves it: forward goes past the end, any other direction goes
		// before the start. Only a forward fetch leaves the before state, and only a backward
		// fetch leaves the after state.
		switch (state) {
		case 0:
			state = direction == 1 ? (byte) 1 : (byte) -1;
			break;
		case -1:
			if (direction == 1)
				state = 0;
			break;
		case 1:
			if (direction == -1)
				state = 0;
			break;
		}
		setState(state);
		return state;
	}
	final byte prepare(PrepStmtBase base, byte direction) throws ULjException
	{
		_state = getPreparedState(direction);
		return _state;
	}
	final byte restart(PrepStmtBase base, byte direction) throws ULjException
	{
		return prepare(base, direction);
	}
}
