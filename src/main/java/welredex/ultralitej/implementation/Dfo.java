package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

/**
 *  The base flow operator.  For every node in the parse tree that represents a flow operation
 *  (e.g., A combination of row accesses and joins), there exists a DFO instance. DFO instances
 *  form a tree that reflects the query structure.
 */
abstract class Dfo implements TreeIterable
{
    /**
     * Column offset in the source text, reported with errors raised for this node.
     */
    protected short _error_offset;
    // -1: before the first row, 0: on a row, 1: after the last row
    protected byte	_state;
    Dfo()
    {
        // Every node starts as a candidate reorder root; getRoots clears the flag on parents that
        // must not be reordered across.
        _optimize_root = true;
    }
    Dfo(short offset)
    { 
        _error_offset = offset;
        _optimize_root = true;
    }
    public TreeIterable traverseChildFirst(TreeIterable current) { return null; }
    public TreeIterable traverseChildNext(TreeIterable current) { return null; }
    public TreeIterable traverseChildReset(TreeIterable current) { return null; }
    ExprList buildSelectAll(short offset, ExprList list, DfoSubQuery snapshot) throws ULjException
    {
        return list;
    }
    boolean findDistinctTableScan(Dfo current) { return false;}
    abstract byte complete(PrepStmtBase stmt) throws ULjException;
    /**
     * Writes a textual representation of the plan underlying this query to a <code>StringBuffer</code>
     * 
     * @param plan <code>StringBuffer</code> to which the plan is written
     */
    abstract void createPlan(StringBuffer plan);
    void findOuterReferences(JrArray param, DfoSubQuery snapshot) throws ULjException {}
    /**
     * Returns the new state: -1 before the first row, 0 on a row, 1 after the last row; negative
     * values below -1 come from complete or signal an invalid state.
     */
    abstract byte fetch(PrepStmtBase stmt, byte state)throws ULjException;
    void generate(Preparer proc) throws ULjException {}
    /**
     * Cover function to run generation on the top node of a DFO tree
     * 
     * @param proc the <code>Preparer</code> 
     * @param root Top node of the DFO tree
     * @throws ULjException
     */
    static void generate(Dfo root, Preparer proc) throws ULjException {
        if (root != null)
            root.generate(proc);
    }
    // direction -1 (backward) ends before the first row, any other direction after the last row
    static byte getEndState(byte direction)
    {
        return direction == -1 ? (byte) -1 : (byte) 1;
    }
    final short getErrorOffset()
    {
        return _error_offset;
    }
    Dfo getLookupLink() { return null; }
    /**
     * Function overridden to return a predicate to be evaluated during execution
     * 
     * @return the predicate that is to be evaluated during execution
     */
    Expr getOptimizationPredicate() { return null; }
    // direction 1 (forward) starts before the first row, any other direction after the last row
    static byte getPreparedState(byte direction)
    {
    	// Backward direction -1 and any value other than 1 both start after the last row, so a
    	// backward fetch can step onto the last row.
    	return direction == 1 ? (byte) -1 : (byte) 1;
    }
    protected boolean _optimize_root;
    // A root is an optimizable node whose parent is missing or not optimizable.
    private JrArray getRoots()
    {
        JrArray roots = new JrArray();
        DfoIterBottomUp itr = new DfoIterBottomUp(this);
        while (true) {
            Dfo dfo = (Dfo)itr.next();
            if (dfo == null)
                break;
            Dfo parent = (Dfo)itr.getParent();
            if (parent != null) {
                // A barrier child, a union-all parent, or a child that is itself not optimizable
                // makes the parent unoptimizable, so the flag moves upward bottom-up.
                if (dfo instanceof DfoSubQuery
                    || parent instanceof DfoUnionAll
                    || dfo instanceof DfoGroupBySingle
                    || dfo instanceof DfoTempTableBase 
                    || !dfo._optimize_root)
                    ((Dfo)itr.getParent())._optimize_root = false;
            }
        }
        // A second pass is needed because the first pass can still clear a parent's flag after its
        // children have been visited.
        itr = new DfoIterBottomUp(this);
        while (true) {
            Dfo dfo = (Dfo)itr.next();
            if (dfo == null)
                break;
            // Each maximal optimizable subtree gets exactly one root: its topmost node whose
            // parent is absent or was marked not optimizable.
            if (((dfo._optimize_root && itr.getParent() == null)
                 || (dfo._optimize_root && !((Dfo)itr.getParent())._optimize_root))) {
                roots.append(dfo);
            }
        }
        return roots;
    }
    final byte getState()
    {
        return _state;
    }
    static DfoSubQuery getSubQueryForDfo(Dfo dfo) 
    {
        // Follows lookup links until a DfoSubQuery is found; a null link throws
        // NullPointerException, so every chain must end at a subquery. A derived table analyzed
        // already is a FROM item before dfo, not its query.
        while(!(dfo instanceof DfoSubQuery) || ((DfoSubQuery)dfo).isAnalyzedDerivedTable())
            dfo = dfo.getLookupLink();
        return (DfoSubQuery)dfo;
    }
    boolean hasDeletedRow() { return false; }
    void lookupColumnName(Preparer proc, String ownerName, String columnName) throws ULjException {}
    final void makeListNull(ExprList list) throws ULjException
    {
        // Nulls each element, its value and its list node, walking the right links until the end;
        // a null list does nothing.
        while (list != null) {
            list.getLeft().setNull();
            list.getLeft().getValue().setNullInternal();
            list.setNull();
            list = (ExprList)list.getRight();
        }
    }
    void makeReferencesForAggregates(DfoSubQuery dfo) {}
    void makeRowNull(PrepStmtBase base) throws ULjException
    {
        // An outer-join null row counts as a current row, so the state is 0.
        _state = 0;
    }
    /**
     * Given the root node of the DFO tree, trys to reorder 
     * the graph of DFO tables to fall in a more efficient order 
     * 
     * @param proc - Instance of the parsed, SQL procedure
     * @throws ULjException
     */
    final void orderDfos(Preparer proc) throws ULjException 
    {
        // Each root is reordered on its own, so nodes are never moved across a subquery, group-by,
        // temp table or union-all boundary.
        JrArray roots = getRoots();
        for (int it=0; it<roots.count(); it++) {
            OptReorderData optReord = new OptReorderData(proc, 
                                                         (Dfo)roots.elementAt(it));

            optReord.build();
            if (optReord._conjunct != null) {
                // Reordering happens only when there are predicates, at least one inner join, and
                // the node count is under the optimizer limit.
                if (optReord._has_inner_join && !optReord._too_many_dfos) {
                    optReord.computeOrder();
                    optReord.reorderDfos();
                }
            }
            OptReorderData.OptConjunct oconjunct = optReord._conjunct;
            while (oconjunct != null) {
                oconjunct = oconjunct._next;
            }
        }
    }
    boolean optimizeForGroupBy(PreparerQuery procQuery, DfoSubQuery dfoIn)
    {
        return true;
    }
    void optimizeQuery(PreparerQuery proc) throws ULjException
    {}
    void optimizeToIndexDfos(PreparerQuery proc) throws ULjException {}
    abstract byte prepare(PrepStmtBase stmt, byte direction) throws ULjException;
    /**
     * Tests whether a specific table is used in a <code>Dfo</code>
     * 
     * @param validator Validator holding the table to find
     * @return <tt>true</tt> if the table is used in a Dfo
     */
    boolean referencesTable(ValidatorForTableRefs validator) {
        return false;
    }
    void relocateForTempTable(DfoTempTableBase dfo) {}
    void removeSubQueryReferences(Preparer proc) throws ULjException
    {}
    static void removeSubQueryReferences(Preparer proc, Dfo root) throws ULjException
    {
        if (root != null) {
            DfoIterBottomUp i = new DfoIterBottomUp(root);
            Dfo dfo;
            // Bottom-up order visits children before their parents.
            while ((dfo = (Dfo)i.next()) != null)
                dfo.removeSubQueryReferences(proc);
        }
    }
    abstract byte restart(PrepStmtBase stmt, byte direction) throws ULjException;
    void semanticCheckDown(Preparer proc){}
    Dfo semanticCheckUp(Preparer proc) throws ULjException { return this; }
    final void setErrorOffset(short offset)
    {
        _error_offset = offset;
    }
    final void setState(byte state)
    {
        _state = state;
    }
    boolean traverseAll(TraverseAll traverser) throws ULjException { 
        return false;
    }
}
