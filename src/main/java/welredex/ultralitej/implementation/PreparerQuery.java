package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

/**
 * Prepares a query: semantic analysis, planning and generation of the Dfo tree.
 */
class PreparerQuery extends Preparer {
    PreparerQuery(PrepStmtBase prep_stmt) {
        super(prep_stmt);
    }

    void semanticallyCheckPublicationPredicate(Article article) throws ULjException {
        throw new RuntimeException("not written yet");
    }

    void optimizeQuery(DfoSubQuery subquery) throws ULjException {
        throw new RuntimeException("not written yet");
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
