package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

/**
 * A query block: the select list, and the FROM, WHERE, GROUP BY, HAVING and ORDER BY below it.
 */
class DfoSubQuery extends DfoSingleChild {
    ExprList _group_by;
    ExprList _order_by;
    ExprFunCall _func_distinct;
    boolean _temp_group_by;
    boolean _temp_combine_order_group_by;
    boolean _temp_order_by;

    DfoSubQuery(Dfo from, DfoFilter where) {
        throw new RuntimeException("not written yet");
    }

    ExprList getSelect() {
        throw new RuntimeException("not written yet");
    }

    void setSelectList(ExprList list) {
        throw new RuntimeException("not written yet");
    }

    Expr getSelectExpr(int ordinal) {
        throw new RuntimeException("not written yet");
    }

    short getSelectStarOffset() {
        throw new RuntimeException("not written yet");
    }

    ExprList getGroupBy() {
        throw new RuntimeException("not written yet");
    }

    void setGroupBy(ExprList group_by) {
        throw new RuntimeException("not written yet");
    }

    ExprList getOrderBy() {
        throw new RuntimeException("not written yet");
    }

    void setOrderBy(ExprList order_by) {
        throw new RuntimeException("not written yet");
    }

    Expr getHaving() {
        throw new RuntimeException("not written yet");
    }

    void setHaving(Expr having) {
        throw new RuntimeException("not written yet");
    }

    ExprList getAggFuns() {
        throw new RuntimeException("not written yet");
    }

    ExprList getAggFunCalls() {
        throw new RuntimeException("not written yet");
    }

    boolean isRoot() {
        throw new RuntimeException("not written yet");
    }

    boolean hasBeenAnalyzed() {
        throw new RuntimeException("not written yet");
    }

    void findAliasName(Preparer preparer, String qualifier, String name) throws ULjException {
        throw new RuntimeException("not written yet");
    }

    void findOuterReferences(JrArray outer_refs) throws ULjException {
        throw new RuntimeException("not written yet");
    }

    void setFunctionWithDistinct(ExprFunCall func) throws ULjException {
        throw new RuntimeException("not written yet");
    }

    boolean isAggregateSubquery() {
        throw new RuntimeException("not written yet");
    }

    void verifyAggregateFunctionAllowed(ExprFunCall func) throws ULjException {
        throw new RuntimeException("not written yet");
    }

    void markContainingAggregate() {
        throw new RuntimeException("not written yet");
    }

    Expr makeReferenceForAggregate(Expr expr) {
        throw new RuntimeException("not written yet");
    }

    void makeReferencesForAggregatesInSubQuery(DfoSubQuery innerdfo) {
        throw new RuntimeException("not written yet");
    }
    byte complete(PrepStmtBase stmt) throws ULjException {
        throw new RuntimeException("not written yet");
    }

    void createPlan(StringBuffer plan) {
        throw new RuntimeException("not written yet");
    }

    byte fetch(PrepStmtBase stmt, byte state) throws ULjException {
        throw new RuntimeException("not written yet");
    }

    byte prepare(PrepStmtBase stmt, byte direction) throws ULjException {
        throw new RuntimeException("not written yet");
    }

    byte restart(PrepStmtBase stmt, byte direction) throws ULjException {
        throw new RuntimeException("not written yet");
    }
}
