/*
 * Runs a nested-loop inner join. Each left row restarts the right child, and the right rows are
 * scanned until one passes the predicate, or until any right row is found when there is no
 * predicate. Each call to fetch resumes from the pair returned last time. It moves to a new left
 * row only when the left child is off a row or that left row was deleted.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

final class DfoInnerJoin extends DfoJoin {

    DfoInnerJoin(Dfo left_child, Dfo right_child, Expr predicate,
                 short error_offset) {
        super(left_child,right_child,predicate,error_offset);
    }

    final boolean findDistinctTableScan(Dfo de) {
        return _lhs.findDistinctTableScan(de) || _rhs.findDistinctTableScan(de);
    }

    void optimizeToIndexDfos(PreparerQuery query) {
        query.optimizeToIndexDfo(this);
    }

    final void createPlan(StringBuffer sb) {
        createPlan(sb,"inner-join");
    }

    final byte fetch(PrepStmtBase prepStmt, byte direction) throws ULjException {
        byte state = getPreparedState(direction);
        // Any nonzero left state means the left child is not on a row, so a left row must be read
        // before the right side is scanned.
        boolean fetch_left = _lhs.getState() != 0 ? true : false;
        if (!fetch_left) {
	    // With delete checking on, a deleted left row is also abandoned, so the right side is not
	    // scanned against it again.
	    fetch_left = prepStmt.joinLhsRowDeleteCheckingEnabled() && _lhs.hasDeletedRow() ? true : false;
        }
        while(true) {
            if(fetch_left) {
                fetch_left = false;
                state = _lhs.fetch(prepStmt,direction);
                // The end state of the left child becomes the join's state.
                if(state != 0) break; // got the end of left child
                state = _rhs.restart(prepStmt,direction);
                // If the right child cannot be restarted into the prepared state, that state is
                // returned as the join's state.
                if(state != getPreparedState(direction)) {
                    break;
                }
            }
            state = _rhs.fetch(prepStmt,direction);
            if(state != 0) {
                // The right side is used up for this left row.
                fetch_left = true;      // fetch next left row
                continue;               // go again
            } else {
                if(_predicate == null) {
                    break;
                }
                _predicate.evaluateExpression(prepStmt);
                if(_predicate.isTrue() == true) {
                    break;
                }
            }
        }
        _state = state;
        return _state;
    }

    Expr getOptimizationPredicate() {
        return _predicate;
    }
}
