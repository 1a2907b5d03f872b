package welredex.ultralitej.implementation;

import welredex.ultralitej.PreparedStatement;
import welredex.ultralitej.ULjException;

/**
 * Prepares a query: semantic analysis, planning and generation of the Dfo tree.
 */
class PreparerQuery extends Preparer {
    private boolean _bind_indexes;
    private DfoSubQuery _block;

    PreparerQuery(PrepStmtBase prep_stmt) {
        super(prep_stmt);
    }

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
        DfoTableScan scan = new DfoTableScan(article.getTable());
        scan.setErrorOffset(predicate.getErrorOffset());
        DfoSubQuery query = new DfoSubQuery(scan, new DfoFilter(predicate));
        aggregatesNotAllowed();
        checkSemanticsInitialization();
        checkSemanticsSubquery(query);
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
        if (!subquery.startPlanning())
            return;
        // Blocks in FROM are planned first: their select lists are copied into this one.
        JrArray nested = new JrArray();
        DfoIterBottomUp iter = new DfoIterBottomUp(subquery.getChild());
        Dfo dfo;
        while ((dfo = iter.next()) != null) {
            if (dfo instanceof DfoSubQuery)
                nested.append(dfo);
        }
        for (int i = 0; i < nested.count(); i++)
            optimizeQuery((DfoSubQuery) nested.elementAt(i));
        // References into derived tables and nested queries are resolved to their expressions.
        Dfo.removeSubQueryReferences(this, subquery);
        DfoSubQuery old_block = _block;
        _block = subquery;
        if (_bind_indexes)
            optimizeToIndexDfos(subquery.getChild());
        subquery.planQuery(this);
        _block = old_block;
    }

    /** Children first, so that a filter above a join sees the scans the join has bound. */
    private void optimizeToIndexDfos(Dfo dfo) throws ULjException {
        if (dfo instanceof DfoSubQuery || dfo instanceof DfoUnionAll)
            return;
        if (dfo instanceof DfoJoin) {
            optimizeToIndexDfos(((DfoJoin) dfo)._lhs);
            optimizeToIndexDfos(((DfoJoin) dfo)._rhs);
        } else if (dfo instanceof DfoSingleChild) {
            optimizeToIndexDfos(((DfoSingleChild) dfo).getChild());
        }
        dfo.optimizeToIndexDfos(this);
    }

    PreparedStatement generate() throws ULjException {
        DfoSubQuery root = getSelectRoot();
        if (root != null)
            generateDfoTree(root, this);
        return super.generate();
    }

    void optimizeToIndexDfo(DfoFilter filter) {
        Dfo child = filter.getChild();
        if (child instanceof DfoInnerJoin) {
            DfoJoin join = (DfoJoin) child;
            join._lhs = bindIndex(join._lhs, filter.getPredicate(), null);
            join._rhs = bindIndex(join._rhs, filter.getPredicate(), join._lhs);
        } else {
            filter.setChild(bindIndex(child, filter.getPredicate(), null));
        }
    }

    void optimizeToIndexDfo(DfoInnerJoin join) {
        join._rhs = bindIndex(join._rhs, join.getPredicate(), join._lhs);
    }

    void optimizeToIndexDfo(DfoLeftOuterJoin join) {
        join._rhs = bindIndex(join._rhs, join.getPredicate(), join._lhs);
    }

    void optimizeToIndexDfoBoundDfo(DfoGroupBySingle group_by) {
        // its input was planned before it was put in place
    }

    void optimizeToIndexDfoBoundDfo(DfoTempTableBase temp_table) {
        // its input was planned before it was put in place
    }

    void optimizeToIndexDfoLeaf(DfoTableScan table_scan) throws ULjException {
        // a scan with no predicate above it keeps its index; ORDER BY may pick one (optimizeOrderBy)
    }

    /**
     * Reads a table through an index when a conjunct of the predicate compares the index's first
     * column with a value known before the scan starts: equality, or a lower bound with an
     * optional upper bound. The predicate stays in place, so the scan only has to cover the rows.
     */
    private Dfo bindIndex(Dfo dfo, Expr pred, Dfo outer) {
        if (pred == null || dfo.getClass() != DfoTableScan.class || !((DfoTableScan) dfo).canBeBound())
            return dfo;
        DfoTableScan scan = (DfoTableScan) dfo;
        JrArray indexes = scan.getIndex().getTable().getIndexes();
        JrIndex best = null;
        Expr best_low = null;
        Expr best_high = null;
        int best_rank = 0;
        for (int i = 0; i < indexes.count(); i++) {
            JrIndex index = (JrIndex) indexes.elementAt(i);
            int column = index.getTableColumnNumber(0);
            Expr eq = null;
            Expr low = null;
            Expr high = null;
            Expr conjunct;
            for (int k = 0; (conjunct = pred.getConjunct(k)) != null; k++) {
                if (!(conjunct instanceof ExprBinaryOperator))
                    continue;
                Expr left = ((ExprBinaryOperator) conjunct).getLeft();
                if (!(left instanceof ExprColumnRef) || ((ExprColumnRef) left).getSource() != scan
                    || ((ExprColumnRef) left).getColumnNumber() != column
                    || !isKnownBefore(((ExprBinaryOperator) conjunct).getRight(), scan, outer))
                    continue;
                switch (((ExprBinaryOperator) conjunct).getOperator()) {
                case 32: eq = conjunct; break;
                case 28: case 30: low = conjunct; break;
                case 29: case 31: high = conjunct; break;
                }
            }
            if (eq == null && JrIndex.BWD.equals(index.getOrder(0)))
                continue;
            int rank = eq != null ? 3 : low == null ? 0 : high == null ? 1 : 2;
            if (eq != null && index.getNumberColumns() == 1 && (index.isUnique() || index.isUniqueKey()))
                rank = 4;
            if (rank > best_rank) {
                best = index;
                best_rank = rank;
                best_low = eq != null ? eq : low;
                best_high = eq != null ? eq : high;
            }
        }
        if (best == null)
            return dfo;
        scan.establishIndex(best);
        if (best_rank == 4)
            return new DfoEquiScan(scan, (short) 1, false, best_low);
        DfoIndexScan index_scan = new DfoIndexScan(scan, (short) 1, false, best_low, best_high);
        index_scan.setStrictness(((ExprBinaryOperator) best_low).getOperator() == 28,
            best_high != null && ((ExprBinaryOperator) best_high).getOperator() == 29);
        return index_scan;
    }

    /** The value reads no subquery and no table of this block other than those in outer. */
    private boolean isKnownBefore(Expr value, DfoTableScan scan, Dfo outer) {
        ExprIterBottomUp iter = new ExprIterBottomUp(value);
        Expr expr;
        while ((expr = iter.next()) != null) {
            if (expr instanceof ExprSubQuery || expr instanceof ExprSubQueryRef)
                break;
            if (expr instanceof ExprColumnRef) {
                Dfo source = ((ExprColumnRef) expr).getSource();
                if (source == scan || (contains(_block.getChild(), source) && !contains(outer, source)))
                    break;
            }
        }
        iter.complete();
        return expr == null;
    }

    private static boolean contains(Dfo root, Dfo dfo) {
        if (root == null)
            return false;
        DfoIterBottomUp iter = new DfoIterBottomUp(root);
        Dfo next;
        while ((next = iter.next()) != null) {
            if (next == dfo) {
                iter.complete();
                return true;
            }
        }
        return false;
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
        if (dfo instanceof DfoFilter) {
            parent = dfo;
            dfo = ((DfoFilter) dfo).getChild();
        }
        if (dfo.getClass() != DfoTableScan.class && dfo.getClass() != DfoIndexScan.class)
            return false;
        DfoTableScan scan = (DfoTableScan) dfo;
        JrArray indexes = scan.getIndex().getTable().getIndexes();
        for (int i = 0; i < indexes.count(); i++) {
            JrIndex index = (JrIndex) indexes.elementAt(i);
            if (scan.indexIsEstablished() && index != scan.getIndex())
                continue;
            boolean reverse = false;
            int n = 0;
            ExprList el;
            for (el = query.getOrderBy(); el != null; el = el.getRightList(), n++) {
                Expr expr = el.getLeft();
                if (n >= index.getNumberColumns() || !(expr instanceof ExprColumnRef)
                    || ((ExprColumnRef) expr).getSource() != scan
                    || ((ExprColumnRef) expr).getColumnNumber() != index.getTableColumnNumber(n))
                    break;
                boolean against = el.isAscending() == JrIndex.BWD.equals(index.getOrder(n));
                if (n == 0)
                    reverse = against;
                else if (against != reverse)
                    break;
            }
            if (el != null || (reverse && dfo instanceof DfoIndexScan))
                continue;
            scan.establishIndex(index);
            if (reverse) {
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
