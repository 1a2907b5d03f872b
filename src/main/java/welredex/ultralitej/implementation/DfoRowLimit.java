/*
 * Passes on only the child's rows at positions _start_at through _limit, counting from 1 with
 * _offset. On the first fetch after prepare or restart, it walks the child forward to one edge of
 * the window. After that, each fetch moves one step and stops at either edge. At an edge, _offset
 * is clamped just outside the window, so a fetch the other way steps back inside.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

final class DfoRowLimit extends DfoSingleChild {

    private int _start_at;
    private int _limit;
    private int _offset;
    private boolean _first_time;

    DfoRowLimit(Dfo child, int start_offs, int limit_value) {
        super(child);
        _start_at = start_offs;
        // _limit is the last allowed position, inclusive. For example, start 3 and limit 5 give
        // _limit 7, and getLimit gives 7-3+1 = 5.
        _limit = start_offs + limit_value - 1;
    }

    int getLimit() throws ULjException {
        return _limit - _start_at + 1;
    }

    /**
     * Fetches forward until _offset reaches bound or the child stops giving rows. It returns -1
     * without fetching when _offset is already at or past the bound.
     */
    private byte moveToBound(PrepStmtBase prepStmt, int bound) throws ULjException {
        byte state = (byte)-1;
        while(_offset < bound) {
            ++_offset;
            state = _child.fetch(prepStmt,(byte)1);
            if(state != 0) {
                break;
            }
        }
        return state;
    }

    private byte moveAtStart(PrepStmtBase prepStmt, byte direction) throws ULjException {
        byte state;
        _offset = 0;

        // A backward scan first moves to the last allowed row, or past the child's last row. The
        // state and offset are set one past it, so that the next fetch steps back onto it.
        if(direction == -1) {
            state = moveToBound(prepStmt,_limit);
            if(state == 0) {
                state = 1;
                ++_offset;
            }
        } else {
            // For example, start 3 reads rows 1 to 3 and leaves _offset at 2 with state -1. The
            // forward step in fetch then raises _offset to 3, equal to _start_at, and reuses the
            // child's current row instead of fetching.
            state = moveToBound(prepStmt,_start_at);
            if(state == 0) {
                state = -1;
            }
            --_offset;
        }
        return state;
    }

    final void createPlan(StringBuffer sb) {
        createPlan(sb,"row-limit");
    }

    byte complete(PrepStmtBase prepStmt) throws ULjException {
        // Clears the position count before completing the child.
        _offset = 0;
        return super.complete(prepStmt);
    }

    byte fetch(PrepStmtBase prepStmt, byte direction) throws ULjException {

        byte state = _state;
        if(_first_time) {
            state = moveAtStart(prepStmt,direction);
            _first_time = false;
        }
        if(direction == 1) {
            // State 1 means the end is already reached, so no step is taken.
            if(state != 1) {
                ++_offset;
                if(_offset > _limit) {
                    state = 1;
                    // Clamped to _limit+1, so a backward fetch lands on _limit and reuses the
                    // child's current row.
                    _offset = _limit + 1;
                } else if(_offset == _start_at) {
                    state = _child.getState();
                } else {
                    state = _child.fetch(prepStmt,direction);
                }
            }
        } else {
            if(state != -1) {
                --_offset;
                if(_offset < _start_at) {
                    state = -1;
                    // The offset is clamped so that a later forward fetch steps back onto _start_at.
                    _offset = _start_at - 1;
                } else if(_offset == _limit) {
                    state = _child.getState();
                } else {
                    state = _child.fetch(prepStmt,direction);
                }
            }
        }
        _state = state;
        return state;
    }

    boolean hasDeletedRow(){
        return _child.hasDeletedRow();
    }

    byte prepare(PrepStmtBase prepStmt, byte direction) throws ULjException {

        // The next fetch must reposition from the child's start.
        _first_time = true;
        return _child.prepare(prepStmt,direction);
    }

    byte restart(PrepStmtBase prepStmt, byte direction) throws ULjException {
        _first_time = true;
        // moveAtStart counts the rows from the first one, so the child starts forwards.
        _child.restart(prepStmt,(byte)1);
        // The state reported is the prepared state for the requested direction, not the state of
        // the child's forward restart.
        _state = getPreparedState(direction);
        return _state;
    }
}
