/*
 * Tests a comparison against each row of a subquery and is true as soon as one row satisfies it.
 * The left operand given to the constructor must be an ExprBinaryOperator; analyze puts a constant
 * as its right side. At evaluation, each value fetched from CachedValues is copied into that
 * constant and the comparison is evaluated again, which yields true, false or unknown.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

final class ExprSubQueryAny extends ExprSubQuery {

    private CachedValues _values_cache;
    private ExprBinaryOperator _cmp;

    ExprSubQueryAny(final short pos,
                    short op,
                    Expr lhs,
                    Dfo rhs)
    {
        super(pos, op, lhs, rhs);
        // The comparison must be an ExprBinaryOperator, or the cast fails.
        _cmp = (ExprBinaryOperator) lhs;
    }

    Expr analyze(Preparer prep)
    throws
        ULjException
    {
        super.analyze(prep);
        prep.checkSemanticsExprTree(_cmp);
        // The constant gets the domain of the comparison's left side, so every fetched value can
        // be stored into it; it replaces whatever right side the comparison had.
        JrValue val = Factory.createValue(_cmp.getLeft().getDomain(),
            prep.getDatabase());

        ExprConstant exprc = new ExprConstant(_cmp.getErrorOffset(), val);
        _cmp.setRight(exprc);

        _execution_no = 66;
        return this;
    }

    Expr getComparison() { return _cmp; }

    void generate(Preparer prep)
    throws
        ULjException
    {
        super.generate(prep);
        // The comparison is no child of this node, so the tree walk does not generate its values.
        Preparer.generateExprTree(_cmp, prep);
    }

    final void evaluate(PrepStmtBase stmt)
    throws
        ULjException
    {
        JrValue value;

        // The cache is made on the first evaluation and then reused through restart on later ones.
        if (_values_cache == null)
            _values_cache = new CachedValues(stmt, this);
        else _values_cache.restart(stmt, this);

        boolean unknown = false;

        ExprBinaryOperator comp = _cmp;
        Expr e = comp.getRight();

        // Unwraps ExprUnaryOperator layers over the comparison's right side until the constant is
        // reached.
        while (true) {
            if (e instanceof ExprConstant) {
                ExprConstant c = (ExprConstant) e;
                JrValue dest_value = c.getValue();

            more_values:
                while (true) {
                    value = _values_cache.fetch(stmt, this);

                    if (value == null) {
                        // No row matched: the result is unknown if some comparison was unknown (a
                        // NULL on either side); otherwise false. An empty subquery is always false.
                        if (unknown)
                            setUnknown();
                        else setTrue(false);
                        return;
                    } else {
                        // Each row value is copied into the constant, with its null flag set to
                        // match, before the comparison runs again.
                        dest_value.set(value);
                        if (dest_value.isNull())
                            c.setNull();
                        else c.setNotNull();

                        comp.evaluateExpression(stmt);

                        // Example: comparing = 5 against rows 3, NULL, 5 gives false, then
                        // unknown, then true, so the result is true; with rows 3 and NULL only,
                        // the result is unknown.
                        if (comp.isTrue())
                            break more_values;

                        // An unknown comparison makes the result unknown unless a later row matches.
                        if (comp.isNull())
                            unknown = true;
                    }
                }

                setTrue(true);
                break;
            } else
                if (e instanceof ExprUnaryOperator)
                    e = ((ExprUnaryOperator) e).getChild();
        }
    }

    final Expr makeReferenceForAggregate(DfoSubQuery newQb)
    {
        // The comparison is not a child of this node, so its references are rewritten here before
        // the subquery's.
        Expr.makeReferencesForAggregateExpr(newQb, _cmp);
        return super.makeReferenceForAggregate(newQb);
    }
}
