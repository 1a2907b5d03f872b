package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

/**
 * Keeps the last values of a subquery's outer column references, so the subquery is restarted only
 * when one of them has changed or the statement is executed again.
 */
class CachedOuterReferences {

    private JrArray _outer_references;
    private JrArray _outer_values;
    protected boolean _needs_reload;
    private int _execution;

    CachedOuterReferences(final PrepStmtBase stmt, ExprSubQuery outer_sq) throws ULjException {
        DfoSubQuery subquery = outer_sq.getSubquery();

        _outer_references = new JrArray();
        _outer_values = new JrArray();

        subquery.findOuterReferences(_outer_references);
        for (int i = 0, c = _outer_references.count(); i < c; i++) {
            Expr ref = (Expr) _outer_references.elementAt(i);
            // One holder for each outer reference, in the same order, with the domain of that
            // reference.
            JrValue val = Factory.createValue(ref.getDomain(), null);
            _outer_values.append(val);
        }
        saveOuterValues(stmt, _outer_values.count());
        subquery.prepare(stmt, (byte) 1);
        _execution = stmt._executions;
    }

    final JrValue readSubquery(final PrepStmtBase stmt, ExprSubQuery outer_sq) throws ULjException {
        JrValue result = null;
        DfoSubQuery subquery = outer_sq.getSubquery();
        byte flag = subquery.fetch(stmt, (byte) 1);

        // Any flag other than 0 returns null, which callers treat as the end of the rows.
        if (flag == 0) {
            result = subquery.getSelect().getValue();
        }
        return result;
    }

    /**
     * Copies the current values of the first <code>count</code> outer
     * references to the outer cache.
     *
     * @throws ULjException
     */
    private void saveOuterValues(final PrepStmtBase stmt, int count) throws ULjException {
        int i = count;
        while (i > 0) {
            Expr ref = (Expr) _outer_references.elementAt(--i);
            ref.evaluate(stmt);
            JrValue val = (JrValue) _outer_values.elementAt(i);
            val.setInternal(ref.getValue());
        }
    }

    boolean restart(final PrepStmtBase stmt, ExprSubQuery outer_sq) throws ULjException {
        int oi = _outer_values.count();
        // A new execution of the statement reloads: its parameters and rows may differ, and the
        // statement completed the subquery when the execution before ended.
        boolean l_new_execution = _execution != stmt._executions;
        if (l_new_execution)
            _needs_reload = true;
        _execution = stmt._executions;
        // After a reload request every saved value is refreshed; otherwise only those up to the
        // last changed reference are refreshed.
        if (!_needs_reload) {
            // find the last outer reference whose value has changed
            Expr ref;
            do {
                if (oi == 0) {
                    return false;
                }
                ref = (Expr) _outer_references.elementAt(--oi);
                ref.evaluate(stmt);
            } while (0 == ((JrValue) _outer_values.elementAt(oi)).compareValueInternal(ref.getValue()));
            // oi becomes a count, so saveOuterValues refreshes entries 0 through the changed one.
            oi++;
        }

        _needs_reload = false;
        saveOuterValues(stmt, oi);
        if (l_new_execution)
            outer_sq.getSubquery().prepare(stmt, (byte) 1);
        else
            outer_sq.getSubquery().restart(stmt, (byte) 1);
        return true;
    }
}
