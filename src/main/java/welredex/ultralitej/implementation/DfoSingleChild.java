/*
 * Base for operators with one child Dfo. Plan text, prepare, restart, complete and fetch go
 * straight to the child, and the child's state is copied into _state. Subclasses override these to
 * add their own logic. The traverseChild hooks let a tree iterator put its own object into the
 * child slot and get the old child back.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

abstract class DfoSingleChild extends Dfo {

    protected Dfo _child;

    /**
     * Leaves _child null, and traverseChildFirst then reports no children.
     */
    DfoSingleChild() {
    }

    DfoSingleChild(Dfo child) {
        // The error offset is taken from the child.
        this(child,child.getErrorOffset());
    }

    DfoSingleChild(Dfo child, short error_offset) {
        super(error_offset);
        _child = child;
    }

    final void createPlan(StringBuffer sb,String plan_name) {
	sb.append(plan_name);
        sb.append('(');
        _child.createPlan(sb);
        sb.append(')');
    }

    final boolean findDistinctTableScan(Dfo de) {
        return _child.findDistinctTableScan(de);
    }

    final Dfo getChild() {
        return _child;
    }

    void makeRowNull(PrepStmtBase prepStmt) throws ULjException {
        _child.makeRowNull(prepStmt);
        // State 0 reports the all-null row as a current row.
        _state = 0;
    }

    final void setChild(Dfo child) {
        _child = child;
    }

    byte complete(PrepStmtBase prepStmt) throws ULjException {
        _state = _child.complete(prepStmt);
        return _state;
    }

    byte fetch(PrepStmtBase prepStmt,byte direction) throws ULjException {
        _state = _child.fetch(prepStmt,direction);
        return _state;
    }

    byte prepare(PrepStmtBase prepStmt,byte direction) throws ULjException {
        _state = _child.prepare(prepStmt,direction);
        return _state;
    }

    byte restart(PrepStmtBase prepStmt, byte direction) throws ULjException {
        _state = _child.restart(prepStmt,direction);
        return _state;
    }

    /**
     * Swaps in the given object only when a child exists, and returns the old child, or null when
     * there is none.
     */
    public final TreeIterable traverseChildFirst(TreeIterable child) {
	TreeIterable firstChild=_child;
        if (firstChild != null) {
	    _child = (Dfo) child;
	}
	return firstChild;
    }

    public final TreeIterable traverseChildReset(TreeIterable child){
	TreeIterable oldChild=_child;
	// Unlike traverseChildFirst, this swaps the slot even when it is empty.
	_child = (Dfo) child;
	return oldChild;
    }

}
