/*
 * Collapses the rows of its child into a single result row by evaluating its expression, grouping
 * and aggregate lists against each child row; DfoGroupBy extends it for multiple groups. The
 * create methods rewrite select and ORDER BY items into temp references to grouping or aggregate
 * expressions held here. prepare and restart set a first-time flag, so the next fetch resets the
 * aggregates and drains the child. Later fetches only move among the states before, on and after
 * that one row.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

/**
 * <tt>DfoGroupBySingle</tt> aggregates all rows of its child 
 * into a single group.
 */
class DfoGroupBySingle extends DfoDistinct
{
    protected ExprList _exprs;
    protected ExprList _grp_exprs;
    protected ExprList _agg_funs;
    protected boolean _first_time;
    DfoGroupBySingle(Dfo child, ExprList aggFuns)
    {
        super(child);
        _agg_funs = aggFuns;
    }
    void createGroupedFromOrderBy(ExprList orderBy)
    {
        // Each aggregate ORDER BY item is moved to the front of the aggregate list and replaced by
        // a temp reference, so ordering reads the value computed during grouping.
        while (orderBy != null) {
            if (orderBy.isAggregate()) {
                Expr agg = orderBy.getLeft();
                // The new list node is added to the aggregate functions so the aggregate is
                // evaluated for each row.
                ExprList aggList = new ExprList(agg);
                aggList.setAggregate();
                aggList.setRight(_agg_funs);
                _agg_funs = aggList;
                ExprTempRef ref = new ExprTempRef(agg);
                orderBy.setLeft(ref);
                ref.setNotAggregate();
                orderBy.setNotAggregate();
            }
            orderBy = orderBy.getRightList();
        }
    }
    void createGroupByFromSelect(ExprList list)
    {
        // Every select item is wrapped in a grouping expression and replaced by a temp reference
        // to it. Each wrapper goes in front, so items a, b give the grouping list b, a. An empty
        // list leaves _grp_exprs as it was.
        ExprList grpBys = null;
        while (list != null) {
            Expr expr = list.getLeft();
            ExprGroupBy grpBy = new ExprGroupBy(expr);
            ExprList eList = new ExprList(grpBy);
            if (grpBys == null)
                grpBys = eList;
            else { 
                eList.setRight(grpBys);
                grpBys = eList;
            }
            ExprTempRef ref = new ExprTempRef(grpBy);
            list.setLeft(ref);
            list.setNotAggregate();
            ref.setNotAggregate();
            // This is assigned in each pass, so after the loop it holds the head of the whole
            // list.
            _grp_exprs = eList;
            list = list.getRightList();
        }
    }
    protected void evaluate(PrepStmtBase base) throws ULjException
    {
        // The three lists are evaluated in this order against the current child row.
        Expr.evaluateExpression(base, _exprs);
        Expr.evaluateExpression(base, _grp_exprs);
        Expr.evaluateExpression(base, _agg_funs);
    }
    void findOuterReferences(JrArray refs, DfoSubQuery snapshot) throws ULjException
    {
        Expr.findOuterReferences(_exprs, refs, snapshot);
        Expr.findOuterReferences(_grp_exprs, refs, snapshot);
        Expr.findOuterReferences(_agg_funs, refs, snapshot);
    }
    final void generate(Preparer proc) throws ULjException
    {
        Preparer.generateExprTree(_exprs, proc);
        Preparer.generateExprTree(_grp_exprs, proc);
        Preparer.generateExprTree(_agg_funs, proc);
    }
    protected void initializeBeforeFetch() throws ULjException
    {
        ExprFunCall.initializeAggregateFunctions(_exprs);
        ExprFunCall.initializeAggregateFunctions(_grp_exprs);
        ExprFunCall.initializeAggregateFunctions(_agg_funs);
    }
    /**
     * The lists and the child are nulled and the state is set to on-a-row, so the nulled values
     * form the current row.
     */
    void makeRowNull(PrepStmtBase base) throws ULjException
    {
        makeListNull(_exprs);
        makeListNull(_grp_exprs);
        makeListNull(_agg_funs);
        _child.makeRowNull(base);
        _state = 0;
    }
    void optimizeToIndexDfos(PreparerQuery q)
    {
        q.optimizeToIndexDfoBoundDfo(this);
    }
    void removeSubQueryReferences(Preparer proc) throws ULjException
    {
        Expr.removeSubQueryReferencesFromList(proc, _exprs);
        Expr.removeSubQueryReferencesFromList(proc, _grp_exprs);
        Expr.removeSubQueryReferencesFromList(proc, _agg_funs);
    }
    final void setGroupByExprs(ExprList grpBys)
    { _grp_exprs = grpBys; }
    boolean traverseAll(TraverseAll t) throws ULjException
    {
        // Visiting stops at the first list for which the traverser returns true.
        return t.visitAll(_exprs) || t.visitAll(_grp_exprs) || t.visitAll(_agg_funs);
    }
    final void createPlan(StringBuffer sb)
    {
        createPlan(sb, "group-by");
    }
    byte fetch(PrepStmtBase base, byte direction) throws ULjException
    {
        // A child with no rows still yields the group row, because the loop breaks with state 0
        // whatever the child returned.
        if (_first_time) {
            _first_time = false;
            initializeBeforeFetch();
            // aggregate every child row; the single group row is then current
            do 	{
                if ((_state = _child.fetch(base, direction)) 
                    != 0) {
                    _state = 0;
                    break;
                }
                evaluate(base);
            } while (true);
        } else {
            // From before, only a forward fetch moves onto the row; from after, only a backward
            // fetch does. From the row, a fetch leaves it in its direction, and any other state
            // gives -3.
            switch (_state) {
            case -1:
                _state = (direction == 1) ? 
                    (byte) 0 : (byte) -1;
                break;
            case 1:
                _state = (direction == 1) ? 
                    (byte) 1 : (byte) 0;
                break;
            case 0:
                _state = (direction == 1) ? 
                    (byte) 1 : (byte) -1;
                break;
            default:
                _state = -3;
            }
        }
        return _state;
    }
    byte prepare(PrepStmtBase base, byte direction) throws ULjException
    {
        // The flag is set after the parent prepare, so the next fetch aggregates again.
        super.prepare(base, direction);
        _first_time = true;
        return _state;
    }
    byte restart(PrepStmtBase base, byte direction) throws ULjException
    {
        // The child is restarted, not prepared again for the direction, so the next first fetch
        // reaggregates fresh input in that direction.
        _first_time = true;
        return _state = _child.restart(base, direction);
    }
}
