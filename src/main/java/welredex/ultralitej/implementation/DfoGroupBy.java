/*
 * Returns one row per run of child rows that the grouping expressions accept. Each fetch starts a
 * group at the child's current row. It then keeps fetching while every grouping expression's
 * keepReading holds, so the child is left on the first row past the group, and the next fetch uses
 * that row as its start.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

final class DfoGroupBy extends DfoGroupBySingle
{
    private byte _direction;
    DfoGroupBy(Dfo child, ExprList exprs)
    {
        super(child, exprs);
    }
    protected void initializeBeforeFetch(PrepStmtBase base) throws ULjException
    {
        super.initializeBeforeFetch();
        for (ExprList exprs = _grp_exprs; exprs != null; 
             exprs = exprs.getRightList()) {
            ExprGroupBy expr = (ExprGroupBy)exprs.getLeft();
            expr.evaluate(base);
            expr.setGroupingValue();
        }
    }
    private boolean keepReading(PrepStmtBase base) throws ULjException
    {
        boolean retn = true;
        for (ExprList exprs = _grp_exprs; exprs != null; 
             exprs = exprs.getRightList()) {
            ExprGroupBy expr = (ExprGroupBy)exprs.getLeft();
            expr.evaluate(base);
            if (!(retn = expr.keepReading()))
                break;
        }
        if (retn)
            evaluate(base);
        return retn;
    }
    final byte fetch(PrepStmtBase base, byte direction) throws ULjException
    {
        byte grpByState;
        // After a change of direction while on a row, the child is first stepped once in the new
        // direction. If that step leaves the child's rows, that end state is returned.
        if (_state == 0 && direction != _direction) {
            _direction = direction;
            grpByState = _child.fetch(base, direction);
            if (grpByState != 0) {
                _state = grpByState;
                return grpByState;
            }
        }
        byte childState = _child.getState();
        _direction = direction;
        // A child already at its end in the requested direction ends the group-by too. At the
        // opposite end, the child is first stepped onto a row.
        if (childState == -1) {
            if (direction == -1) {
                _state = -1;
                return -1;
            }
            childState = _child.fetch(base, direction);
        } else if (childState == 1) {
            if (direction == 1) {
                _state = 1;
                return 1;
            }
            childState = _child.fetch(base, direction);
        }
        if (childState != 0) {
            grpByState = (direction == 1) ? 
                (byte) 1 : (byte) -1;
        } else {
            initializeBeforeFetch(base);
            // If the starting row fails the grouping check it was just initialized from, state -3
            // is returned.
            if (!keepReading(base)) 
                grpByState = -3;
            else {
                do {
                    childState = _child.fetch(base, direction);
                } while (childState == 0 && keepReading(base));
                grpByState = 0;
            }
        }
        _state = grpByState;
        return grpByState;
    }
}
