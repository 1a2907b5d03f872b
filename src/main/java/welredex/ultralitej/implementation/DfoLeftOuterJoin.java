/*
 * Runs a nested-loop left outer join. _is_matched records whether the current left row has yet
 * paired with a right row that passed the predicate. When the right side runs out without a match,
 * the right child is set to its null row and that left row is returned once with state 0. The next
 * call then moves to a new left row. Prepare clears the flag, so the first fetch starts with a
 * left row.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

final class DfoLeftOuterJoin extends DfoJoin {

    /**
     * Cleared at prepare and on each new left row, and set when a pair is returned.
     */
    private boolean _is_matched;

    DfoLeftOuterJoin(Dfo left_child, Dfo right_child, Expr predicate,
                     short error_offset) {
        super(left_child,right_child,predicate,error_offset);
    }

    boolean optimizeForGroupBy(PreparerQuery query,DfoSubQuery subquery){
	return false;
    }

    void optimizeToIndexDfos(PreparerQuery query) {
        query.optimizeToIndexDfo(this);
    }

    final void createPlan(StringBuffer sb) {
        createPlan(sb,"left-outer-join");
    }

    final byte fetch(PrepStmtBase prepStmt, byte direction) throws ULjException {

        byte state = _lhs.getState();
        // An unmatched left row was either never scanned or already returned with a null right
        // side, so either way the next left row is needed.
        boolean fetch_left = (state != 0 || !_is_matched) ? true : false;
	if (!fetch_left) {
	    fetch_left = prepStmt.joinLhsRowDeleteCheckingEnabled() && _lhs.hasDeletedRow() ? true : false;
	}

        while(true) {
            if(fetch_left) {
                fetch_left = false;
                state = _lhs.fetch(prepStmt,direction);
                if(state != 0) break; // got the end of left child
                state = _rhs.restart(prepStmt,direction);
                _is_matched = false;
            }
            state = _rhs.fetch(prepStmt,direction);
            if(state != 0) {
                // Right side used up: a left row that matched at least once is done, and one that
                // never matched is emitted once with nulls.
                if(_is_matched == true) {
                    fetch_left = true;      // fetch next left row
                    continue;               // go again
                } else {
                    _rhs.makeRowNull(prepStmt);
                    state = 0;
                    // The right child's state is forced to 0 so it reads as on a (null) row.
                    _rhs._state = state;
                    break;
                }
            }
            if(_predicate != null) {
                _predicate.evaluateExpression(prepStmt);
                // A failing pair moves straight on to the next right row for the same left row.
                if(_predicate.isTrue() == false) continue;
            }
            state = 0;
            _is_matched = true;
            break;
        }
        _state = state;
        return _state;
    }

    final byte prepare(PrepStmtBase prepStmt, byte direction) throws ULjException {
        _is_matched = false;
        return super.prepare(prepStmt,direction);
    }
}
