package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

/**
 * class for "Exists" predicate
 */
final class ExprSubQueryExists extends ExprSubQuery {

    private CachedOuterReferences _values_cache;
    private boolean _exists;


    ExprSubQueryExists(
        final short operator,
        final short errorOffset,
        final Expr subquery,
        final Dfo outer) {
        super(operator, errorOffset, subquery, outer);
    }

    /**
     * Analyze, set domains, initialize implementation method.
     *
     * @param preparer
     * @return reference to the converted expression
     * @throws ULjException
     */
    Expr analyze(final Preparer preparer)
    throws ULjException {
        super.analyze(preparer);
        _execution_no = 67;
        return this;
    }


    /**
     * Read the subquery on first use and read it again only when
     * the cached outer references require a restart.
     */
    final void evaluate(final PrepStmtBase params)
    throws ULjException {
        // The cache is built only on the first evaluation. Later calls reread the subquery only
        // when restart returns true; otherwise _exists keeps the result of the last read.
        if (_values_cache == null) {
            _values_cache = new CachedOuterReferences(params, this);
            // The predicate is true when readSubquery returns any row. An empty result gives
            // false, never NULL.
            _exists = _values_cache.readSubquery(params, this) != null;
        } else {
            if (_values_cache.restart(params, this)) {
                _exists = _values_cache.readSubquery(params, this) != null;
            }
        }
        setTrue(_exists);
    }


}
