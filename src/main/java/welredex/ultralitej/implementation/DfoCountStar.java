package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

/**
 * <tt>DfoCountStar</tt> represents the root node for the plan
 * of a statement containing aggregate function call on <tt>count(*)</tt>.
 * It evaluates the method <code>countRows</code> of 
 * <code>JrIndex</code> and puts the count into the value of the result expression.
 *
 */
final class DfoCountStar extends Dfo
{
    private JrIndex _index;
    private ExprConstant _result;
    private boolean _first_time;
    /**
     * @param offset in source String specifying the column at which the call occurs
     * @param index The main index used to support the query
     */
    DfoCountStar(short offset, JrIndex index) throws ULjException
    {
        super(offset);
        _index = index;
        // The count result uses a value of domain 2, which is set from the int returned by
        // countRows.
        JrValue val = Factory.createValue(
                                        Factory.createDomain(2));
        _result = new ExprConstant(_error_offset, val);
        _result.setNotNull();
        _result.markAsCountStarResult();
        _first_time = true;
    }
    /**
     * Provides direct access to the column that contains the 
     * row count of the aggregate
     */
    ExprConstant getResultExpr()
    {
        return _result;
    }
    final byte complete(PrepStmtBase base) throws ULjException
    {
        // There is no row cursor to complete, so this node always returns -4.
        return -4;
    }
    final void createPlan(StringBuffer sb)
    {
        sb.append("count(*)");
    }
    final byte fetch(PrepStmtBase base, byte direction) throws ULjException
    {
        byte state = _state;
        // The count is computed once, on the first fetch after prepare, and the single result
        // row becomes current whatever the direction.
        if (_first_time) {
            int count = _index.countRows();
            _result.getValue().set(count);
            state = 0;
            _first_time = false;
        } else {
            switch (state) {
            case 0:
                // Moving off the single row ends the scan in the fetch direction: -1 backward,
                // otherwise 1.
                state = getEndState(direction);
                break;
            case -1:
                // A forward fetch from before the start steps onto the single row again, without
                // recounting.
                if (direction == 1)
                    state = 0;
                break;
            case 1:
                if (direction == -1)
                    state = 0;
                break;
            default:
                // Any other state is reported as -3.
                state = -3;
            }
        }
        _state = state;
        return state;
    }
    final byte prepare(PrepStmtBase base, byte direction) throws ULjException
    {
        // Each execution counts the rows again.
        _first_time = true;
        return restart(base, direction);
    }
    final boolean referencesTable(ValidatorForTableRefs validator) {
        // Reference identity: only the exact table object of the index matches.
        return _index.getTable() == validator.getTable();
    }
    final byte restart(PrepStmtBase base, byte direction) throws ULjException
    {
        // Restart does not reset _first_time, so later passes reuse the count that is already
        // computed.
        _state = getPreparedState(direction);
        return _state;
    }
}
