package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

/**
 * Caches up to {@link #CACHE_SIZE} values fetched from a subquery, so that
 * repeated passes over the subquery return the cached values as long as the
 * outer references have not changed. If the cache overflows, a reload is
 * requested on the next restart.
 */
final class CachedValues extends CachedOuterReferences {

    private JrValue[] _values;
    private int _posn_subquery = -1;
    private int _cache_extent;
    private static final int CACHE_SIZE = 32;

    CachedValues(final PrepStmtBase stmt, ExprSubQuery outer_sq) throws ULjException {
        super(stmt, outer_sq);
        _values = new JrValue[CACHE_SIZE];
    }

    JrValue fetch(final PrepStmtBase stmt, ExprSubQuery outer_sq) throws ULjException {
        JrValue result = null;

        this._posn_subquery++;

        // Past the cached rows, the next row is read from the subquery and kept if there is space.
        if (this._posn_subquery >= this._cache_extent) {
            if (null != (result = this.readSubquery(stmt, outer_sq))) {
                if (this._cache_extent < CACHE_SIZE) {
                    this._values[this._cache_extent++] = (JrValue) result.duplicate();
                } else {
                    // When the cache is full, the next restart must run the subquery again,
                    // because later rows were not kept.
                    this._needs_reload = true;
                }
            }
        } else {
            result = this._values[this._posn_subquery];
        }

        return result;
    }

    boolean restart(final PrepStmtBase stmt, ExprSubQuery subquery) throws ULjException {
        boolean outer_changed = super.restart(stmt, subquery);
        if (outer_changed) {
            // Cached rows belong to the old outer values and are dropped; otherwise the next pass
            // replays them from the start.
            this._cache_extent = 0;
        }
        this._posn_subquery = -1;

        return outer_changed;
    }
}
