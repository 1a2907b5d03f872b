/*
 * Passes on only those child rows for which its predicate is true. The preparer checks and may
 * replace the predicate, the optimizer reads it through getOptimizationPredicate, and fetch
 * evaluates it again for each row it pulls from the child.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

/**
 * <tt>DfoFilter</tt> determines which rows are returned and 
 * which are filtered out of a result based on a search condition.
 * 
 */
final class DfoFilter extends DfoSingleChild
{
    private Expr _predicate;
    DfoFilter(ParseResult result)
    {
        _predicate = result.getExpr();
    }
    DfoFilter(Expr predicate)
    {
        _predicate = predicate;
    }
    final void checkSemanticsPredicate(Preparer proc, DfoSubQuery snapshot)
        throws ULjException
    {
        // The checked expression replaces the stored one, so later generation and evaluation work
        // on the rewritten tree.
        _predicate = proc.checkSemanticsConditional(snapshot, _predicate);
    }
    void findOuterReferences(JrArray list, DfoSubQuery snapshot) throws ULjException
    {
        Expr.findOuterReferences(_predicate, list, snapshot);
    }
    final void generate(Preparer proc) throws ULjException
    {
        Preparer.generateExprTree(_predicate, proc);
    }
    final Expr getOptimizationPredicate()
    {
        return _predicate;
    }
    final Expr getPredicate()
    { return _predicate;	}
    void optimizeToIndexDfos(PreparerQuery query)
    { 
        query.optimizeToIndexDfo(this);
    }
    void removeSubQueryReferences(Preparer proc) throws ULjException
    {
        Expr.removeSubQueryReferences(proc, _predicate);
    }
    final void setPredicate(Expr predicate)
    {
        _predicate = predicate;
    }
    final boolean traverseAll(TraverseAll traverser) throws ULjException
    {
        return traverser.visitAll(_predicate);
    }
    final void createPlan(StringBuffer sb)
    {
        createPlan(sb, "filter");
    }
    byte fetch(PrepStmtBase base, byte direction) throws ULjException
    {
        // Pulls child rows until one passes or the child leaves its rows. For example, child rows
        // whose predicate is false and then true return the second row with state 0, while a child
        // that reaches its end returns that end state unchanged.
        for (; ; ) {
            _state = _child.fetch(base, direction);
            if (_state != 0)
                break;
            _predicate.evaluateExpression(base);
            // Any row whose result is not true sends the loop on to the next child row.
            if (_predicate.isTrue())
                break;
        }
        return _state;
    }
    boolean hasDeletedRow()
    {	return _child.hasDeletedRow(); }
    void relocateForTempTable(DfoTempTableBase tempTable)
    {
        tempTable.relocateExpr(_predicate);
    }
}
