package welredex.ultralitej.implementation;

import welredex.ultralitej.PreparedStatement;
import welredex.ultralitej.ULjException;

/**
 * Prepares a query: semantic analysis, planning and generation of the Dfo tree.
 */
class PreparerQuery extends Preparer {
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
        if (root != null)
            optimizeQuery(root);
    }

    void optimizeQuery(DfoSubQuery subquery) throws ULjException {
        // References into derived tables and nested queries are resolved to their expressions.
        Dfo.removeSubQueryReferences(this, subquery);
        subquery.planQuery(this);
    }

    PreparedStatement generate() throws ULjException {
        DfoSubQuery root = getSelectRoot();
        if (root != null)
            generateDfoTree(root, this);
        return super.generate();
    }

    void optimizeToIndexDfo(DfoFilter filter) {
        throw new RuntimeException("not written yet");
    }

    void optimizeToIndexDfo(DfoInnerJoin join) {
        throw new RuntimeException("not written yet");
    }

    void optimizeToIndexDfo(DfoLeftOuterJoin join) {
        throw new RuntimeException("not written yet");
    }

    void optimizeToIndexDfoBoundDfo(DfoGroupBySingle group_by) {
        throw new RuntimeException("not written yet");
    }

    void optimizeToIndexDfoBoundDfo(DfoTempTableBase temp_table) {
        throw new RuntimeException("not written yet");
    }

    void optimizeToIndexDfoLeaf(DfoTableScan table_scan) throws ULjException {
        throw new RuntimeException("not written yet");
    }
}
