package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

/**
 * A query block: the select list, and the FROM, WHERE, GROUP BY, HAVING and ORDER BY below it.
 * The child is the WHERE filter over the FROM tree, or the FROM tree itself; temp tables and a
 * row limit are put in between by the planner.
 */
class DfoSubQuery extends DfoSingleChild {
    /**
     * Set to null by planGrouping once a grouping node owns the GROUP BY expressions.
     */
    ExprList _group_by;
    ExprList _order_by;
    ExprFunCall _func_distinct;
    /**
     * These temp flags are set only while planning: _temp_group_by for a distinct aggregate under
     * GROUP BY, and _temp_order_by when ORDER BY gets its temp table.
     */
    boolean _temp_group_by;
    boolean _temp_combine_order_group_by;
    boolean _temp_order_by;

    private ExprList _select;
    /**
     * 0 means no "*". Otherwise it is the error offset given to each entry that the "*" expands
     * to.
     */
    private short _select_star;
    private JrArray _aliases;
    private JrArray _select_names;
    private DfoSubQuery _union_first;
    private boolean _distinct;
    private Expr _having;
    private ExprList _agg_funs;
    private ExprList _agg_fun_calls;
    private boolean _is_aggregate;
    /**
     * A _start_at of 1 together with a _limit of -1 means that planQuery adds no DfoRowLimit.
     */
    private int _start_at = 1;
    private int _limit = -1;
    private String _correlation_name;
    private DfoFilter _where;
    private Dfo _lookup_link;
    private boolean _analyzed;
    private boolean _is_root;
    private boolean _in_where;
    private boolean _planned;

    DfoSubQuery(Dfo from, DfoFilter where) {
        super(from, from.getErrorOffset());
        // The filter takes the FROM tree as its child and becomes this block's child, so WHERE
        // sits directly above FROM and shares its error offset.
        _where = where;
        if (where != null) {
            where.setChild(from);
            where.setErrorOffset(from.getErrorOffset());
            _child = where;
        }
    }

    ExprList getSelect() {
        return _select;
    }

    void setSelectList(ExprList list) {
        _select = list;
    }

    Expr getSelectExpr(int ordinal) {
        return Expr.findExpr(_select, ordinal);
    }

    short getSelectStarOffset() {
        return _select_star;
    }

    final void setSelectStar(short offset) {
        _select_star = offset;
    }

    final void setAliases(JrArray aliases) {
        _aliases = aliases;
    }

    /** The names the select list entries are read by, in order; recorded by semanticCheckUp. */
    final JrArray getSelectNames() {
        return _select_names;
    }

    /** This block wraps a union whose first branch is the given query. */
    final void setUnionFirst(DfoSubQuery first) {
        _union_first = first;
    }

    final void setDistinct() {
        _distinct = true;
    }

    final boolean isDistinct() {
        return _distinct;
    }

    /** TOP limit START AT start; a limit of -1 means no TOP. */
    final void setRowLimit(int start_at, int limit) {
        _start_at = start_at;
        _limit = limit;
    }

    final void setCorrelationName(String name) {
        _correlation_name = name;
    }

    final DfoFilter getWhere() {
        return _where;
    }

    ExprList getGroupBy() {
        return _group_by;
    }

    void setGroupBy(ExprList group_by) {
        _group_by = group_by;
    }

    ExprList getOrderBy() {
        return _order_by;
    }

    void setOrderBy(ExprList order_by) {
        _order_by = order_by;
    }

    Expr getHaving() {
        return _having;
    }

    void setHaving(Expr having) {
        _having = having;
    }

    ExprList getAggFuns() {
        return _agg_funs;
    }

    ExprList getAggFunCalls() {
        return _agg_fun_calls;
    }

    boolean isRoot() {
        return _is_root;
    }

    final void setRoot() {
        _is_root = true;
    }

    boolean hasBeenAnalyzed() {
        return _analyzed;
    }

    /** A derived table analyzed already, which a later FROM item reaches as its lookup link. */
    final boolean isAnalyzedDerivedTable() {
        return _analyzed && _correlation_name != null;
    }

    final Dfo getLookupLink() {
        return _lookup_link;
    }

    /**
     * Looks the name up among the select list's aliases. Inside the select list only the aliases
     * of earlier entries are seen; a name that two aliases carry is -830.
     */
    void findAliasName(Preparer preparer, String qualifier, String name) throws ULjException {
        // Aliases are never qualified, so a qualified name skips them.
        if (_aliases == null || qualifier != null)
            return;
        // Inside the select list, aliases at or after the entry being analysed are not visible.
        ExprList bound = null;
        // bound is set only while an entry of this select list is analysed; otherwise every alias
        // is visible.
        for (ExprList el = _select; el != null; el = el.getRightList()) {
            if (el == preparer._lookup_alias_bound) {
                bound = el;
                break;
            }
        }
        ExprAlias found = null;
        for (int i = 0; i < _aliases.count(); i++) {
            ExprAlias alias = (ExprAlias) _aliases.elementAt(i);
            if (!JrDatabase.equalsName(alias.getName(), name))
                continue;
            if (bound != null) {
                boolean before = false;
                // The alias counts only if its entry lies strictly before bound. In SELECT a AS x,
                // x + 1 AS y, the entry y sees x, but x does not see itself.
                for (ExprList el = _select; el != bound; el = el.getRightList()) {
                    if (el == alias.getSelectList()) {
                        before = true;
                        break;
                    }
                }
                if (!before)
                    continue;
            }
            // Two visible aliases with the same name give -830, even when they stand for the same
            // expression.
            if (found != null)
                JrException.throwException(-830, name);
            found = alias;
        }
        if (found != null) {
            preparer._lookup_found = true;
            preparer._lookup_stop = true;
            preparer._lookup_name_type = 1;
            // Each use of the alias gets its own copy of the aliased expression.
            preparer.lookupSetColumnReference(
                Expr.cloneExpr(preparer.getConnection(), found.getAliasedExpr()));
        }
    }

    void findOuterReferences(JrArray outer_refs) throws ULjException {
        DfoIterBottomUp iter = new DfoIterBottomUp(this);
        Dfo dfo;
        while ((dfo = iter.next()) != null) {
            dfo.findOuterReferences(outer_refs, this);
        }
        Expr.findOuterReferences(_select, outer_refs, this);
        Expr.findOuterReferences(_having, outer_refs, this);
    }

    /**
     * Adds what this block, nested in subquery, reads from outside subquery: a subquery in subquery's
     * expressions is restarted with subquery, so subquery's cache must see those values change.
     */
    void findNestedOuterReferences(JrArray outer_refs, DfoSubQuery subquery) throws ULjException {
        // A fresh array is used so that only this block's references are examined against
        // subquery.
        JrArray refs = new JrArray();
        findOuterReferences(refs);
        for (int i = 0, c = refs.count(); i < c; i++)
            ((Expr) refs.elementAt(i)).findOuterReferences(outer_refs, subquery);
    }

    void setFunctionWithDistinct(ExprFunCall func) throws ULjException {
        // Only one distinct argument per query block. The call under analysis still holds its
        // name, which matches nothing, so the arguments are compared, under a cast: AVG casts its
        // argument before its SUM and COUNT come here.
        if (_func_distinct != null && !((ExprList) _func_distinct.getRight()).getLeft().matchable()
                .matches(((ExprList) func.getRight()).getLeft()))
            JrException.throwException(-863, func);
        // A later call whose argument matches replaces the recorded call.
        _func_distinct = func;
    }

    boolean isAggregateSubquery() {
        // A GROUP BY without any aggregate still makes the block aggregate.
        return _is_aggregate || _group_by != null;
    }

    /** An aggregate of this block may not stand in its WHERE or GROUP BY (-862). */
    void verifyAggregateFunctionAllowed(ExprFunCall func) throws ULjException {
        // _in_where is also true while GROUP BY is analysed, so -862 covers both clauses.
        if (_in_where)
            JrException.throwException(-862, func);
    }

    void markContainingAggregate() {
        _is_aggregate = true;
    }

    /**
     * Replaces a GROUP BY expression or an aggregate of this block by a reference to it; each
     * aggregate is listed once in _agg_funs and _agg_fun_calls, which the grouping nodes evaluate.
     */
    Expr makeReferenceForAggregate(Expr expr) {
        // A match with a GROUP BY item is tested before the aggregate test.
        for (ExprList el = _group_by; el != null; el = el.getRightList()) {
            if (el.getLeft().matches(expr))
                return new ExprTempRef(el.getLeft());
        }
        // Only aggregates that belong to this block are replaced; an outer block's aggregate is
        // returned unchanged.
        if (!(expr instanceof ExprFunCall) || !(((ExprFunCall) expr).getLeft() instanceof ExprFuncAgg)
            || ((ExprFuncAgg) ((ExprFunCall) expr).getLeft()).getSubQuery() != this)
            return expr;
        ExprList el;
        for (el = _agg_funs; el != null; el = el.getRightList()) {
            if (el.getLeft().matches(expr))
                break;
        }
        // An aggregate written twice shares one entry in both lists, so it is computed once.
        if (el == null) {
            _agg_funs = ExprList.append(_agg_funs, new ExprList(expr));
            _agg_fun_calls = ExprList.append(_agg_fun_calls, new ExprList(expr));
            el = _agg_funs.findRightmost();
        }
        ExprTempRef ref = new ExprTempRef(el.getLeft());
        ref.setNotAggregate();
        return ref;
    }

    void makeReferencesForAggregatesInSubQuery(DfoSubQuery innerdfo) {
        makeReferencesForAggregates(innerdfo);
    }

    /** A nested query's expressions read the grouped values of the aggregate query around it. */
    void makeReferencesForAggregates(DfoSubQuery query) {
        ExprList.makeReferencesForAggregateList(query, _select);
        if (_where != null)
            _where.setPredicate(Expr.makeReferencesForAggregateExpr(query, _where.getPredicate()));
        _having = Expr.makeReferencesForAggregateExpr(query, _having);
    }

    //==========================================================================
    // semantic analysis

    void semanticCheckDown(Preparer proc) {
        // The previous link is kept, and semanticCheckUp hands it back for a nested query.
        _lookup_link = proc.setLookupLink(this);
    }

    /**
     * Runs after the FROM tree is checked: expands "*", analyses the select list, WHERE and
     * ORDER BY (ordinals and aliases).
     */
    Dfo semanticCheckUp(Preparer proc) throws ULjException {
        // Both values are put back before semanticCheckUp returns.
        DfoSubQuery old_query = proc.setCurrentSubQuery(this);
        Dfo old_start = proc.setLookupStart(this);
        // The expansion replaces any select list that was set before; the block itself is skipped
        // by the walk.
        if (_select_star != 0) {
            // One entry per column of each FROM item, left to right.
            DfoIterBottomUpShallow iter = new DfoIterBottomUpShallow(null);
            iter.reset(this);
            ExprList last = null;
            _select = null;
            Dfo dfo;
            while ((dfo = iter.next()) != null) {
                if (dfo != this)
                    last = dfo.buildSelectAll(_select_star, last, this);
            }
        }
        proc.checkSemanticsExprList(_select);
        // The i-th entry takes the i-th name of the first branch, so that branch must be analysed
        // first.
        if (_union_first != null) {
            // A union's columns carry its first branch's names, as aliases for ORDER BY.
            _aliases = new JrArray();
            ExprList el = _select;
            for (int i = 0; el != null; el = el.getRightList(), i++)
                _aliases.append(new ExprAlias(el.getErrorOffset(),
                    (String) _union_first._select_names.elementAt(i), el));
        }
        // Recorded now: planning rebuilds the select list for GROUP BY and DISTINCT.
        _select_names = new JrArray();
        // The names are recorded here, before planning rebuilds the select list.
        for (ExprList el = _select; el != null; el = el.getRightList())
            _select_names.append(selectName(el));
        // WHERE is analysed with _in_where set, so an aggregate there gives -862.
        _in_where = true;
        if (_where != null)
            _where.checkSemanticsPredicate(proc, this);
        _in_where = false;
        // HAVING without GROUP BY also goes through checkGroupBy; a null GROUP BY list is analysed
        // as empty.
        if (_group_by != null || _having != null)
            checkGroupBy(proc);
        if (_order_by != null) {
            // An integer constant names a select list entry by position.
            for (ExprList el = _order_by; el != null; el = el.getRightList()) {
                Expr expr = el.getLeft();
                // For example, ORDER BY 2 becomes a reference to the entry that getSelectExpr(2)
                // finds. An ordinal with no entry gives -152.
                if (expr instanceof ExprConstant && expr.getDomain().getType() == 2) {
                    int ordinal = expr.getValue().getInt();
                    Expr target = getSelectExpr(ordinal);
                    if (target == null)
                        JrException.throwException(-152, expr);
                    // The constant is replaced before the list is checked, so the check sees a
                    // reference and not a number.
                    el.setLeft(target.createReference());
                }
            }
            proc.checkSemanticsExprList(_order_by);
        }
        // References are made before checkGrouped, so only columns outside GROUP BY items and
        // aggregates give -149.
        if (isAggregateSubquery()) {
            ExprList.makeReferencesForAggregateList(this, _select);
            _having = Expr.makeReferencesForAggregateExpr(this, _having);
            ExprList.makeReferencesForAggregateList(this, _order_by);
            checkGrouped(_select);
            checkGrouped(_order_by);
        }
        _analyzed = true;
        proc.setLookupStart(old_start);
        proc.setCurrentSubQuery(old_query);
        // A derived table stays the lookup link, as a table scan does, so that the subqueries
        // checked after it find its columns; a nested query hands the link back.
        proc.setLookupLink(_correlation_name != null ? this : _lookup_link);
        return this;
    }

    /** Analyses GROUP BY (no aggregates there) and wraps its items in ExprGroupBy; then HAVING. */
    void checkGroupBy(Preparer proc) throws ULjException {
        // GROUP BY is analysed under _in_where, so an aggregate in it gives -862.
        _in_where = true;
        proc.checkSemanticsExprList(_group_by);
        _in_where = false;
        // The items are wrapped only after their analysis; HAVING is analysed after the wrapping.
        for (ExprList el = _group_by; el != null; el = el.getRightList())
            el.setLeft(new ExprGroupBy(el.getLeft()));
        _having = proc.checkSemanticsConditional(this, _having);
    }

    /**
     * Under GROUP BY a column of this block left in the list, i.e. neither grouped nor inside an
     * aggregate, has no value for the group (-149). TraverseAll also visits the branches of IF and
     * CASE and the subqueries in the list, which an expression iterator does not enter.
     */
    private void checkGrouped(ExprList list) throws ULjException {
        TraverseAll l_check = new TraverseAll() {
            boolean visit(Expr expr) throws ULjException {
                // Only columns from this block's own FROM items give -149; outer references are
                // allowed.
                if (expr instanceof ExprColumnRef
                    && getSubQueryForDfo(((ExprColumnRef) expr).getSource()) == DfoSubQuery.this)
                    JrException.throwException(-149, "non-aggregate", expr);
                return false;
            }
        };
        if (isAggregateSubquery())
            l_check.visitAll(list);
    }

    /** A derived table offers its select list entries, by alias or column name. */
    void lookupColumnName(Preparer proc, String qualifier, String name) throws ULjException {
        // Only a derived table offers names, and never to the block being analysed.
        if (_correlation_name == null || this == proc.getCurrentSubQuery())
            return;
        if (qualifier != null && !JrDatabase.equalsName(qualifier, _correlation_name))
            return;
        int column = 0;
        // The loop continues past a match, so a second entry with the same name reaches
        // lookupCheckAmbiguity.
        for (ExprList el = _select; el != null; el = el.getRightList(), column++) {
            if (JrDatabase.equalsName(selectName(el), name)) {
                if (proc.lookupCheckAmbiguity())
                    return;
                Expr ref = new ExprSubQueryRef(this, column, proc._lookup_expr.getErrorOffset());
                ref.setDomain(el.getDomain());
                proc.lookupSetColumnReference(ref);
                proc._lookup_name_type = (byte) (qualifier == null ? 2 : 4);
            }
        }
    }

    /** The name a select list entry is known by: its alias, else its column name, else null. */
    private String selectName(ExprList el) {
        if (_aliases != null) {
            for (int i = 0; i < _aliases.count(); i++) {
                ExprAlias alias = (ExprAlias) _aliases.elementAt(i);
                if (alias.getSelectList() == el)
                    return alias.getName();
            }
        }
        Expr expr = el.getLeft().getReferencedExpression();
        if (expr instanceof ExprColumnRef) {
            ExprColumnRef ref = (ExprColumnRef) expr;
            if (ref.getSource() instanceof DfoTableScan)
                return ((DfoTableScan) ref.getSource()).getIndex().getTable()
                    .getColumn(ref.getColumnNumber()).getName();
        }
        if (expr instanceof ExprSubQueryRef) {
            ExprSubQueryRef ref = (ExprSubQueryRef) expr;
            return (String) ref.getSubQuery()._select_names.elementAt(ref.getColumnNumber());
        }
        return "";
    }

    /**
     * Adds one ExprSubQueryRef per entry of this select list after last, and returns the new last
     * so that the next FROM item continues the chain. An empty list returns last unchanged.
     */
    ExprList buildSelectAll(short offset, ExprList last, DfoSubQuery query) throws ULjException {
        int column = 0;
        for (ExprList el = _select; el != null; el = el.getRightList(), column++) {
            Expr ref = new ExprSubQueryRef(this, column, offset);
            ref.setDomain(el.getDomain());
            ExprList list = new ExprList(offset, ref);
            list.setSelect();
            if (last == null)
                query.setSelectList(list);
            else
                last.setRight(list);
            last = list;
        }
        return last;
    }

    //==========================================================================
    // planning and generation

    /**
     * Plans this query block through the preparer (PreparerQuery.optimizeQuery).
     */
    void optimizeQuery(PreparerQuery proc) throws ULjException {
        proc.optimizeQuery(this);
    }

    /**
     * The planner's part for this block, called from PreparerQuery.optimizeQuery: grouping, then
     * the scans are bound, then ORDER BY and the row limit.
     */
    final void planQuery(PreparerQuery proc) throws ULjException {
        // DISTINCT alone also goes through planGrouping.
        boolean grouped = _group_by != null || _having != null || _is_aggregate || _distinct;
        if (grouped)
            planGrouping(proc);
        proc.optimizeToIndexDfos(_child);
        // An index order is tried only for an ungrouped block; when it supplies the ORDER BY
        // order, no sort is needed.
        if (_order_by != null && !grouped && proc.optimizeOrderBy(this))
            _order_by = null;
        if (_order_by != null) {
            DfoTempTableOrderBy.createTempTable(proc, this, false);
            _temp_order_by = true;
        }
        // The limit is added after the ORDER BY temp table, so it counts sorted rows.
        if (_limit >= 0 || _start_at != 1) {
            // Without TOP, START AT 5 gives a limit of Integer.MAX_VALUE - 5, so start plus limit
            // stays within int range.
            int limit = _limit >= 0 ? _limit : Integer.MAX_VALUE - _start_at;
            _child = new DfoRowLimit(_child, _start_at, limit);
        }
    }

    void planGrouping(PreparerQuery proc) throws ULjException {
        // Only plain DISTINCT arrives here with no grouping.
        if (_group_by == null && _having == null && !_is_aggregate) {
            // SELECT DISTINCT: duplicates are dropped by a unique temp table
            DfoTempTableDistinct.createTempTable(proc, this);
            return;
        }
        if (_func_distinct != null) {
            // the rows come sorted by the group, then the distinct argument, and are aggregated
            _temp_group_by = _group_by != null;
            DfoTempTableDistinctAggregate.createTempTable(proc, this);
        }
        // The COUNT(*) shortcut is tried only without GROUP BY and without a distinct aggregate.
        DfoCountStar count_star = _group_by == null && _func_distinct == null ? countStar() : null;
        if (count_star != null) {
            _child = count_star;
        } else if (_func_distinct != null || _group_by == null || groupedByIndex(proc)) {
            // the rows come in group order: each group is aggregated as it is read
            DfoGroupBySingle group = _group_by == null ? new DfoGroupBySingle(_child, _agg_funs)
                : new DfoGroupBy(_child, _agg_funs);
            group.setGroupByExprs(_group_by);
            _child = group;
            // The grouping node now holds the expressions, so later planning sees no GROUP BY.
            _group_by = null;
        } else if (orderByGroups()) {
            // one temp table groups the rows and keeps them in ORDER BY order
            DfoTempTableCombined.createTempTable(proc, this);
        } else {
            DfoTempTableGroupBy.createTempTable(proc, this);
        }
        // the aggregates are computed: later temp tables only copy their results
        _agg_fun_calls = null;
        if (_having != null) {
            DfoFilter having = new DfoFilter(_having);
            having.setChild(_child);
            _child = having;
            // the filter reads the grouped rows: a temp table above it doesn't relocate HAVING
            _having = null;
        }
        // DISTINCT applies after grouping and HAVING.
        if (_distinct)
            DfoTempTableDistinct.createTempTable(proc, this);
    }

    /**
     * COUNT(*) of a whole table, the only aggregate, is the row count of the table's index: its
     * references read the count of a DfoCountStar, which takes the place of the scan; else null.
     */
    private DfoCountStar countStar() throws ULjException {
        // The exact class test rules out a filtered scan and subclasses; exactly one aggregate
        // must exist.
        if (_child.getClass() != DfoTableScan.class || _agg_funs == null || _agg_funs.getRightList() != null)
            return null;
        ExprFunCall count = (ExprFunCall) _agg_funs.getLeft();
        // The aggregate must also take no argument.
        if (((ExprFuncAgg) count.getLeft()).getAggregateType() != 0 || count.getRight() != null)
            return null;
        DfoCountStar count_star = new DfoCountStar(getErrorOffset(), ((DfoTableScan) _child).getIndex());
        // Only references in these three lists are redirected to the count.
        Expr[] lists = {_select, _having, _order_by};
        for (int i = 0; i < lists.length; i++) {
            ExprIterBottomUp iter = new ExprIterBottomUp(lists[i]);
            Expr expr;
            while ((expr = iter.next()) != null) {
                if (expr instanceof ExprTempRef && ((ExprTempRef) expr).getReference() == count)
                    ((ExprTempRef) expr).setReference(count_star.getResultExpr());
            }
        }
        return count_star;
    }

    /**
     * The block reads one table, and the GROUP BY columns are the leading columns of one of its
     * indexes, which then supplies the rows in group order (DfoTableScan.optimizeForGroupBy).
     */
    private boolean groupedByIndex(PreparerQuery proc) {
        // A WHERE filter directly over the scan is looked through.
        Dfo dfo = _child instanceof DfoFilter ? ((DfoFilter) _child).getChild() : _child;
        for (ExprList el = _group_by; el != null; el = el.getRightList()) {
            // Every GROUP BY item must be a plain column.
            if (!(el.getLeft().getReferencedExpression() instanceof ExprColumnRef))
                return false;
        }
        return dfo.getClass() == DfoTableScan.class && dfo.optimizeForGroupBy(proc, this);
    }

    /**
     * Each ORDER BY entry is a GROUP BY entry, so the grouping temp table can keep their order,
     * unless a DISTINCT temp table comes after it.
     */
    private boolean orderByGroups() {
        ExprList el;
        for (el = _order_by; el != null; el = el.getRightList()) {
            ExprList group = _group_by;
            // Each ORDER BY entry needs some matching GROUP BY entry, in any order.
            while (group != null && !group.getMatchable().matches(el.getMatchable()))
                group = group.getRightList();
            if (group == null)
                break;
        }
        // With no ORDER BY this is false.
        return _order_by != null && el == null && !_distinct;
    }

    /** False when this block was planned already (a nested query can be reached twice). */
    final boolean startPlanning() {
        // Returns true only on the first call.
        boolean planned = _planned;
        _planned = true;
        return !planned;
    }

    void generate(Preparer proc) throws ULjException {
        Preparer.generateExprTree(_select, proc);
        Preparer.generateExprTree(_order_by, proc);
        Preparer.generateExprTree(_having, proc);
    }

    boolean traverseAll(TraverseAll traverser) throws ULjException {
        return traverser.visitAll(_select) || traverser.visitAll(_order_by)
            || traverser.visitAll(_having);
    }

    void removeSubQueryReferences(Preparer proc) throws ULjException {
        // A GROUP BY entry is resolved inside its ExprGroupBy, which the walk does not enter.
        for (ExprList el = _group_by; el != null; el = el.getRightList()) {
            // The expression is wrapped in a one-entry list because the removal works on lists,
            // and the result is stored back.
            ExprList group = new ExprList(((ExprGroupBy) el.getLeft()).getExpression());
            Expr.removeSubQueryReferencesFromList(proc, group);
            ((ExprGroupBy) el.getLeft()).setExpression(group.getLeft());
        }
        Expr.removeSubQueryReferencesFromList(proc, _agg_funs);
        Expr.removeSubQueryReferencesFromList(proc, _select);
        Expr.removeSubQueryReferencesFromList(proc, _order_by);
        Expr.removeSubQueryReferences(proc, _having);
    }

    //==========================================================================
    // execution

    void createPlan(StringBuffer plan) {
        // A root block shows only its child's plan.
        if (_is_root)
            _child.createPlan(plan);
        else
            createPlan(plan, "subquery");
    }

    /** The outer query reads the values of the select list (Expr.removeSubQueryReferences). */
    void makeRowNull(PrepStmtBase stmt) throws ULjException {
        _child.makeRowNull(stmt);
        makeListNull(_select);
    }

    byte fetch(PrepStmtBase stmt, byte state) throws ULjException {
        _state = _child.fetch(stmt, state);
        // State 0 means a row was fetched; the root block's select list is not evaluated here.
        if (_state == 0 && !_is_root && _select != null) {
            // a nested query's select list is read right after fetch
            _select.evaluateExpression(stmt);
        }
        return _state;
    }
}
