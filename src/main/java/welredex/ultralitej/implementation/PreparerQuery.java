package welredex.ultralitej.implementation;

import welredex.ultralitej.PreparedStatement;
import welredex.ultralitej.ULjException;

/**
 * Prepares a query: semantic analysis, planning and generation of the Dfo tree.
 */
class PreparerQuery extends Preparer {
    private boolean _bind_indexes;
    // the binding walk: its iterator, the filters, joins and bound nodes above the current scan,
    // the nodes under the block and the scans the walk has passed
    private DfoIter _bind_iter;
    private JrArray _scope;
    private JrArray _block_dfos;
    private JrArray _passed_scans;

    PreparerQuery(PrepStmtBase prep_stmt) {
        super(prep_stmt);
    }

    /**
     * The root is held by the statement; null when it has no query block, and then nothing is
     * checked, planned or generated.
     */
    private DfoSubQuery getSelectRoot() {
        return ((PrepStmtQuery) _prep_stmt).getRoot();
    }

    void checkSemantics() throws ULjException {
        DfoSubQuery root = getSelectRoot();
        if (root != null) {
            root.setRoot();
            checkSemanticsSubquery(root);
        }
    }

    /**
     * A publication's WHERE is checked as the predicate of "SELECT FROM table WHERE predicate",
     * and may not hold aggregates.
     */
    void semanticallyCheckPublicationPredicate(Article article) throws ULjException {
        Expr predicate = article.getPredicateExpr();
        if (predicate == null)
            return;
        // Errors found in this made-up query are reported at the predicate's position.
        DfoTableScan scan = new DfoTableScan(article.getTable());
        scan.setErrorOffset(predicate.getErrorOffset());
        DfoSubQuery query = new DfoSubQuery(scan, new DfoFilter(predicate));
        aggregatesNotAllowed();
        checkSemanticsInitialization();
        checkSemanticsSubquery(query);
        // Clears the column lookup left from checking the made-up query.
        _column_lookup_iterator = null;
    }

    void optimize() throws ULjException {
        DfoSubQuery root = getSelectRoot();
        if (root != null) {
            // UPDATE and DELETE read the table they change in its own order
            _bind_indexes = getClass() == PreparerQuery.class;
            optimizeQuery(root);
        }
    }

    void optimizeQuery(DfoSubQuery subquery) throws ULjException {
        // When startPlanning returns false the block is left as it is, so a block reached twice is
        // planned once.
        if (!subquery.startPlanning())
            return;
        // Joins are put in order before a scan of this block or of a block in its FROM is bound.
        subquery.orderDfos(this);
        // Blocks in FROM are planned first: their select lists are copied into this one.
        JrArray nested = new JrArray();
        DfoIterBottomUp iter = new DfoIterBottomUp(subquery.getChild());
        Dfo dfo;
        while ((dfo = iter.next()) != null) {
            if (dfo instanceof DfoSubQuery)
                nested.append(dfo);
        }
        // Nested blocks are planned in the order the bottom-up walk found them.
        for (int i = 0; i < nested.count(); i++)
            optimizeQuery((DfoSubQuery) nested.elementAt(i));
        // References into derived tables and nested queries are resolved to their expressions.
        Dfo.removeSubQueryReferences(this, subquery);
        subquery.planQuery(this);
    }

    /**
     * Walks the tree under a query block top-down: the hooks of filters, joins, grouping nodes and
     * temp tables put them in scope for the scans below them, which optimizeToIndexDfoLeaf binds.
     */
    void optimizeToIndexDfos(Dfo root) throws ULjException {
        if (!_bind_indexes)
            return;
        // Everything under this block, so isKnownBefore can tell this block's scans, aggregates
        // and counts from those of enclosing blocks.
        _block_dfos = new JrArray();
        DfoIterBottomUp iter = new DfoIterBottomUp(root);
        Dfo dfo;
        while ((dfo = iter.next()) != null) {
            _block_dfos.append(dfo);
            // a temp table's rows are read through its own scan, a DfoCountStar's count in its result
            if (dfo instanceof DfoTempTableBase)
                _block_dfos.append(((DfoTempTableBase) dfo).getUnderlyingScanDfo());
            else if (dfo instanceof DfoCountStar)
                _block_dfos.append(((DfoCountStar) dfo).getResultExpr());
        }
        // Fresh for each block: a scan only sees the predicates and passed scans of its own block.
        _passed_scans = new JrArray();
        _scope = new JrArray();
        _bind_iter = new DfoIterTwice(root);
        while ((dfo = _bind_iter.next()) != null) {
            // Going back up, the node leaves scope, so _scope holds only the nodes above the
            // current one.
            if (!_bind_iter.visitingDown())
                _scope.pruneLast(dfo);
            else if (dfo instanceof DfoSubQuery)
                _bind_iter.replace(dfo); // planned on its own: its scans are not walked
            else
                dfo.optimizeToIndexDfos(this);
        }
    }

    PreparedStatement generate() throws ULjException {
        DfoSubQuery root = getSelectRoot();
        if (root != null)
            generateDfoTree(root, this);
        return super.generate();
    }

    /** The filter's predicate narrows the scans below it. */
    void optimizeToIndexDfo(DfoFilter filter) {
        _scope.append(filter);
    }

    /** The join's predicate narrows the scans below it, as a filter's does. */
    void optimizeToIndexDfo(DfoInnerJoin join) {
        _scope.append(join);
    }

    /** Only the join's ON predicate narrows the scans of its right side. */
    void optimizeToIndexDfo(DfoLeftOuterJoin join) {
        _scope.append(join);
    }

    /** The grouping node reads all of its input: nothing above it narrows the scans below it. */
    void optimizeToIndexDfoBoundDfo(DfoGroupBySingle group_by) {
        _scope.append(group_by);
    }

    /** The temp table reads all of its input: nothing above it narrows the scans below it. */
    void optimizeToIndexDfoBoundDfo(DfoTempTableBase temp_table) {
        _scope.append(temp_table);
    }

    /**
     * Binds the scan with the predicates in scope, innermost first, and puts the index scan in its
     * place; a scan on the right of a left outer join only with the join's ON predicate.
     */
    void optimizeToIndexDfoLeaf(DfoTableScan table_scan) throws ULjException {
        Dfo dfo = table_scan;
        // The walk goes from the innermost node in scope outwards and stops once a predicate has
        // bound the scan, so the innermost binding predicate wins.
        for (int i = _scope.count(); dfo == table_scan && --i >= 0;) {
            Dfo scope = (Dfo) _scope.elementAt(i);
            // A left outer join's ON never narrows its left side, but filters and joins above the
            // join still can.
            if (scope instanceof DfoLeftOuterJoin && ((DfoJoin) scope).isTraversingLHS())
                continue;
            // A grouping node or temp table cuts off every predicate above it.
            if (!(scope instanceof DfoFilter || scope instanceof DfoJoin))
                break;
            dfo = bindIndex(table_scan, scope instanceof DfoFilter ? ((DfoFilter) scope).getPredicate()
                : ((DfoJoin) scope).getPredicate());
            // Predicates above a left outer join see the null-extended rows, so they cannot narrow
            // its right side.
            if (scope instanceof DfoLeftOuterJoin)
                break;
        }
        if (dfo != table_scan)
            _bind_iter.replace(dfo);
        _passed_scans.append(dfo);
    }

    /**
     * Reads a table through an index when a conjunct of the predicate compares the index's first
     * column with a value known before the scan starts: equality or IS NULL, LIKE with a pattern,
     * or a lower bound with an optional upper bound. The predicate stays in place, so the scan
     * only has to cover the rows. A scan whose index supplies the grouping keeps an equivalent one.
     */
    private Dfo bindIndex(DfoTableScan scan, Expr pred) throws ULjException {
        // Scans already replaced by a subclass, and scans that cannot be bound, come back
        // unchanged.
        if (pred == null || scan.getClass() != DfoTableScan.class || !scan.canBeBound())
            return scan;
        JrArray indexes = scan.getIndex().getTable().getIndexes();
        JrIndex best = null;
        Expr best_low = null;
        Expr best_high = null;
        int best_rank = 0;
        for (int i = 0; i < indexes.count(); i++) {
            JrIndex index = (JrIndex) indexes.elementAt(i);
            // An index already chosen for the scan, e.g. for ORDER BY, may only be swapped for an
            // equivalent one.
            if (scan.indexIsEstablished() && !scan.equivalentIndexes(scan.getIndex(), index))
                continue;
            // Only the index's first column is matched against the conjuncts.
            int column = index.getTableColumnNumber(0);
            Expr eq = null;
            Expr low = null;
            Expr high = null;
            Expr like = null;
            Expr conjunct;
            // When several conjuncts fill the same role, the last one is kept.
            for (int k = 0; (conjunct = pred.getConjunct(k)) != null; k++) {
                // This unary form needs no value, so isKnownBefore is not asked.
                if (conjunct instanceof ExprUnaryOperator && ((ExprOperator) conjunct).getOperator() == 18
                    && isColumn(((ExprUnaryOperator) conjunct).getChild(), scan, column)) {
                    eq = conjunct;
                    continue;
                }
                // The column must be on the left and the value on the right; the mirrored form is
                // not matched.
                if (!(conjunct instanceof ExprBinaryOperator)
                    || !isColumn(((ExprBinaryOperator) conjunct).getLeft(), scan, column)
                    || !isKnownBefore(((ExprBinaryOperator) conjunct).getRight(), scan))
                    continue;
                switch (((ExprBinaryOperator) conjunct).getOperator()) {
                case 32: eq = conjunct; break;
                case 28: case 30: low = conjunct; break;
                case 29: case 31: high = conjunct; break;
                case 16: like = conjunct; break;
                }
            }
            // On a backward first column only eq or like are used, never a range.
            if (eq == null && like == null && JrIndex.BWD.equals(index.getOrder(0)))
                continue;
            // Ranks: eq 3, like 2, low with high 2, low alone 1, high alone 0. Since best_rank
            // starts at 0, an upper bound alone never picks an index.
            int rank = eq != null ? 3 : like != null ? 2 : low == null ? 0 : high == null ? 1 : 2;
            // A single-column unique index with eq gets rank 4 and becomes a DfoEquiScan.
            if (eq != null && index.getNumberColumns() == 1 && (index.isUnique() || index.isUniqueKey()))
                rank = 4;
            // Strictly greater, so on a tie the earlier index in the table's list is kept.
            if (rank > best_rank) {
                best = index;
                best_rank = rank;
                // eq is both bounds, like is the low bound with no upper bound, otherwise low and
                // high as found.
                best_low = eq != null ? eq : like != null ? like : low;
                best_high = eq != null ? eq : like != null ? null : high;
            }
        }
        if (best == null)
            return scan;
        scan.establishIndex(best);
        if (best_low instanceof ExprBinaryOperator && ((ExprBinaryOperator) best_low).getOperator() == 16)
            return new DfoLikeScan(scan, ((ExprBinaryOperator) best_low).getRight());
        DfoIndexScan index_scan = best_rank == 4 ? new DfoEquiScan(scan, (short) 1, false, best_low)
            : new DfoIndexScan(scan, (short) 1, false, best_low, best_high);
        // The unary eq conjunct carries no value, so the scan is given a new value of the column's
        // domain.
        if (best_low instanceof ExprUnaryOperator)
            index_scan.setNullReturnValue(
                Factory.createValue(((ExprUnaryOperator) best_low).getChild().getDomain(), getDatabase()));
        // The low bound is strict only for code 28 and the high only for code 29; eq and like are
        // never strict.
        index_scan.setStrictness(((ExprOperator) best_low).getOperator() == 28,
            best_high != null && ((ExprOperator) best_high).getOperator() == 29);
        return index_scan;
    }

    private static boolean isColumn(Expr expr, DfoTableScan scan, int column) {
        return expr instanceof ExprColumnRef && ((ExprColumnRef) expr).getSource() == scan
            && ((ExprColumnRef) expr).getColumnNumber() == column;
    }

    /**
     * The value reads no subquery, no table of this block that the walk has not passed, i.e.
     * that is not on the left of the scan, and no aggregate of a block in its FROM.
     */
    private boolean isKnownBefore(Expr value, DfoTableScan scan) {
        ExprIterBottomUp iter = new ExprIterBottomUp(value);
        Expr expr;
        while ((expr = iter.next()) != null) {
            // A subquery is never known before the scan.
            if (expr instanceof ExprSubQuery || expr instanceof ExprSubQueryRef)
                break;
            // a grouped value is read through its reference; an aggregate or a count of a block in
            // FROM is known only once that block is read
            if (expr instanceof ExprTempRef && !isKnownBefore(expr.getReferencedExpression(), scan)
                || expr instanceof ExprFuncAgg
                    && _block_dfos.subscriptOf(((ExprFuncAgg) expr).getSubQuery()) >= 0
                || expr instanceof ExprConstant && _block_dfos.subscriptOf(expr) >= 0)
                break;
            if (expr instanceof ExprColumnRef) {
                Dfo source = ((ExprColumnRef) expr).getSource();
                // Columns of enclosing blocks are known; those of this scan, or of a scan of this
                // block not yet passed, are not.
                if (source == scan
                    || (_block_dfos.subscriptOf(source) >= 0 && _passed_scans.subscriptOf(source) < 0))
                    break;
            }
        }
        // Called on every path, also after an early break.
        iter.complete();
        // True only when the walk ran to the end without a break.
        return expr == null;
    }

    /**
     * ORDER BY on leading columns of an index of the block's only table, all in the index's
     * direction or all against it, is read through that index and needs no temp table.
     */
    boolean optimizeOrderBy(DfoSubQuery query) {
        if (!_bind_indexes)
            return false;
        Dfo parent = query;
        Dfo dfo = query.getChild();
        // At most one filter may sit between the block and its scan.
        if (dfo instanceof DfoFilter) {
            parent = dfo;
            dfo = ((DfoFilter) dfo).getChild();
        }
        if (!(dfo instanceof DfoTableScan))
            return false;
        DfoTableScan scan = (DfoTableScan) dfo;
        JrArray indexes = scan.getIndex().getTable().getIndexes();
        for (int i = 0; i < indexes.count(); i++) {
            JrIndex index = (JrIndex) indexes.elementAt(i);
            // An established index is kept as it is; no equivalent is accepted here.
            if (scan.indexIsEstablished() && index != scan.getIndex())
                continue;
            boolean reverse = false;
            int n = 0;
            ExprList el;
            for (el = query.getOrderBy(); el != null; el = el.getRightList(), n++) {
                Expr expr = el.getLeft();
                // Each ORDER BY term must be the next column of the index on this scan; more terms
                // than index columns fails.
                if (n >= index.getNumberColumns() || !(expr instanceof ExprColumnRef)
                    || ((ExprColumnRef) expr).getSource() != scan
                    || ((ExprColumnRef) expr).getColumnNumber() != index.getTableColumnNumber(n))
                    break;
                // E.g. ASC on a BWD column, or DESC on a forward one, runs against the index.
                boolean against = el.isAscending() == JrIndex.BWD.equals(index.getOrder(n));
                if (n == 0)
                    reverse = against;
                else if (against != reverse)
                    break;
            }
            // a bound scan is read backwards when it covers one key or a LIKE prefix
            if (el != null || (reverse && dfo instanceof DfoIndexScan && !(dfo instanceof DfoLikeScan)
                && ((DfoIndexScan) dfo)._end_expr != ((DfoIndexScan) dfo)._beg_expr))
                continue;
            // Established here so bindIndex later keeps this index or an equivalent one.
            scan.establishIndex(index);
            if (reverse && dfo instanceof DfoIndexScan) {
                ((DfoIndexScan) dfo).setReverse(true);
            } else if (reverse) {
                // An unbound scan that runs against the index becomes an unbounded reversed scan
                // of it.
                DfoIndexScan reversed = new DfoIndexScan(scan, (short) 0, true, null, null);
                if (parent == query)
                    query.setChild(reversed);
                else
                    ((DfoFilter) parent).setChild(reversed);
            }
            return true;
        }
        return false;
    }
}
