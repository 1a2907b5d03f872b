/*
 * Base for two-child join operators. It holds a left and a right Dfo and an optional predicate
 * that subclasses apply to each row pair. Prepare, restart and complete go to both children, and
 * the results collapse to -3 when either child disagrees with the expected state. The plan text is
 * written as name(left,right). The traverseChild hooks let a tree iterator put its own object into
 * a child slot and get the old child back. _traversed_left records which slot was swapped last.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

abstract class DfoJoin extends Dfo {

    protected Dfo _lhs;
    protected Dfo _rhs;
    protected Expr _predicate;
    /**
     * True after the left slot is swapped, false after the right one. traverseChildReset uses it
     * to pick the slot to restore.
     */
    protected boolean _traversed_left;

    /**
     * The predicate may be null, and the subclasses' fetch then accepts every row pair.
     */
    DfoJoin(Dfo left_child, Dfo right_child, Expr predicate, short error_offset) {
        super(error_offset);
        _lhs = left_child;
        _rhs = right_child;
        _predicate = predicate;
    }

    final void createPlan(StringBuffer sb, String plan_name) {

        sb.append(plan_name);
        sb.append('(');
        _lhs.createPlan(sb);
        sb.append(',');
        _rhs.createPlan(sb);
        sb.append(')');
    }

    void findOuterReferences(JrArray oref,DfoSubQuery subquery) throws ULjException {
        Expr.findOuterReferences(_predicate, oref, subquery);
    }

    final void generate(Preparer preparer) throws ULjException {
        Preparer.generateExprTree(_predicate,preparer);
    }

    Expr getPredicate() {
        return _predicate;
    }

    boolean isTraversingLHS() {
	return _traversed_left;
    }

    void makeRowNull(PrepStmtBase prepStmt) throws ULjException {
        _lhs.makeRowNull(prepStmt);
        // State 0 lets the join report the all-null row as a current row.
        _rhs.makeRowNull(prepStmt);
        _state = 0;
    }

    final boolean traverseAll(TraverseAll visitor) throws ULjException {
        return visitor.visitAll(_predicate);
    }

    void removeSubQueryReferences(Preparer preparer) throws ULjException {
        Expr.removeSubQueryReferences(preparer,_predicate);
    }

    final Dfo semanticCheckUp(Preparer preparer) throws ULjException {

        // The checked predicate replaces the old one, so the later steps see the result of the
        // semantic check.
        if(_predicate != null) {
            _predicate = preparer.checkSemanticsPredicate(this,_predicate,true);
            _predicate.verifyConditional();
        }
        return this;
    }

    void setPredicate(Expr pred) {
       _predicate = pred;
    }

    final byte complete(PrepStmtBase prepStmt) throws ULjException {
        byte code = _lhs.complete(prepStmt);
        // The right child is completed only if the left one returns -4. The join returns -4 only
        // when both do. For example, left -4 and right 0 give -3, and left 0 gives -3 without
        // touching the right child.
        if (code == -4) {
            code = _rhs.complete(prepStmt);
            if (code != -4) {
                code = -3;
            }
        } else {
            code = -3;
        }
        _state = code;
        return code;
    }

    boolean hasDeletedRow(){
        return _lhs.hasDeletedRow() || _rhs.hasDeletedRow();
    }

    byte prepare(PrepStmtBase prepStmt, byte direction) throws ULjException {
        byte prepared = getPreparedState(direction);
        // The || short-circuits, so the right child is not prepared when the left one already
        // fails.
        if (_lhs.prepare(prepStmt, direction) != prepared ||
            _rhs.prepare(prepStmt, direction) != prepared) {
            prepared = -3;
        }
        _state = prepared;
        return prepared;
    }

    void relocateForTempTable(DfoTempTableBase tempTable) {
        tempTable.relocateExpr(_predicate);
    }

    final byte restart(PrepStmtBase prepStmt, byte direction) throws ULjException {
        byte prepared = getPreparedState(direction);
        // Same rule as prepare: the right child is skipped once the left fails, and any mismatch
        // gives -3.
        if (_lhs.restart(prepStmt, direction) != prepared ||
            _rhs.restart(prepStmt, direction) != prepared) {
            prepared = -3;
        }
        _state = prepared;
        return prepared;
    }

    /**
     * Swaps the given object into the left slot, or into the right slot when there is no left
     * child, and returns the child that was there. It returns null when both slots are empty.
     */
    public TreeIterable traverseChildFirst(TreeIterable child) {
	TreeIterable firstChild = null;
        if (_lhs != null) {
	    firstChild = _lhs;
		_lhs = (Dfo) child;
	    _traversed_left=true;
	}
        else if (_rhs != null) {
	    firstChild = _rhs;
	    _rhs = (Dfo) child;
	    _traversed_left=false;
        }
        return firstChild;
    }

    public TreeIterable traverseChildNext(TreeIterable child) {
	TreeIterable nextChild = null;
	// A second child exists only after the left was visited. The right is then swapped in the same
	// way, and null is returned if it is empty.
	if(_traversed_left){
	    nextChild = _rhs;
	    if(nextChild!=null){
		_rhs = (Dfo) child;
	    }
	    _traversed_left=false;
        }
        return nextChild;
    }

    public TreeIterable traverseChildReset(TreeIterable child){
	TreeIterable oldChild=null;
	// Restores whichever slot _traversed_left marks, putting the given object back and returning
	// what held that slot.
	if(_traversed_left){
	    oldChild = _lhs;
	    _lhs = (Dfo) child;
	}else{
	   oldChild = _rhs;
	   _rhs = (Dfo) child;
        }
	return oldChild;
    }
}
