/*
 * An operator node wrapping a subquery plan. Analysis checks the subquery through the Preparer and
 * marks the domain conditional; generation runs the base step and then generates the subquery's
 * Dfo tree. Cloning gives an ExprTempRef pointing at this node, matching is by identity, and
 * traversal visits the subquery.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

class ExprSubQuery extends ExprOperator {

    DfoSubQuery _subquery;

    ExprSubQuery(final short pos,
                 short op,
                 Expr lhs,
                 Dfo rhs)
    {
        super(pos, op);
        // The right operand must be a DfoSubQuery; any other Dfo makes the cast fail.
        _subquery = (DfoSubQuery) rhs;
    }

    Expr analyze(Preparer prep)
    throws
        ULjException
    {
        prep.checkSemanticsSubquery(_subquery);
        setDomainConditional();
        return this;
    }

    Expr cloneSelf(JrConnection db)
    throws
        ULjException
    {
        // A clone does not copy the subquery; it returns an ExprTempRef built on this node.
        return new ExprTempRef(this);
    }

    void evaluate(PrepStmtBase stmt)
    throws
        ULjException
    {
    }

    void generate(Preparer prep)
    throws
        ULjException
    {
        super.generate(prep);
        Preparer.generateDfoTree(_subquery, prep);
    }

    DfoSubQuery getSubquery() { return _subquery; }

    void findOuterReferences(JrArray outer_refs, DfoSubQuery subquery)
    throws
        ULjException
    {
        _subquery.findNestedOuterReferences(outer_refs, subquery);
    }

    Expr makeReferenceForAggregate(DfoSubQuery newQb)
    {
        _subquery.makeReferencesForAggregates(newQb);
        return this;
    }

    boolean matches(Expr rhs)
    {
        // Matches only the same object, never another node with an equal subquery.
        return rhs == this;
    }

    boolean traverseAll(TraverseAll trav)
    throws
        ULjException
    {
        return trav.visitAll(_subquery);
    }
}
