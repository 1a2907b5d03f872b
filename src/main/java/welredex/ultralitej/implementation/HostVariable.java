package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

/**
 * Used to define a host variable in a series of host variables
 * required for a SQL statement.  These are used for positional
 * or named parameters in a SQL statement.
 */

final class HostVariable {
    /**
     * Variables link backward through _previous, so a chain starts at the most recently
     * constructed one.
     */
    private HostVariable _previous;
    private String _name;
    private ExprInput _expr;
    private short _offset;

    HostVariable(
        final HostVariable previous,
        final String name,
        final short offset) {
        _previous = previous;
        _name = name;
        _offset = offset;
        _expr = new ExprInput(offset); // Keep its error offset
    }

    /**
     * After the list of host variables for a statement is parsed,
     * they are organized into a chain.  Named host variables may be
     * repeated using the same name.  A repeated variable is made to
     * reference the constant expression of its original definition
     * and is removed from the chain.
     * <p>
     *  After completion, the input expressions within the chain of
     *  host variables are set to ExprConstants</p>
     *
     * @param preparer
     * @param chain
     * @return the completed chain
     * @exception ULjException
     */
    static HostVariable completeList(
        final Preparer preparer,
        HostVariable chain)
        throws ULjException {
	HostVariable hvp = chain;
	HostVariable last = null;
	HostVariable next;

	while (hvp != null) {
            // Remember the original host variable
            String hvpName = hvp._name;
            HostVariable orig = hvp;
            // next is saved before hvp can be unlinked below.
            next = hvp._previous;

            // For a named variable, find its earliest definition
            // in the rest of the chain.
            if (hvpName != null) {
                HostVariable prev = null;
                // Each lookup continues from the previous match, so orig ends at the last named
                // entry reachable from hvp. For example, with three uses of one name, all three
                // resolve to the farthest one.
                do {
                    prev = findHostVariable(orig._previous, hvpName);
                    if (prev == null) {
                        break;
                    }
                    orig = prev;
                } while (true);
            }

            // the parameter has an assigned domain type -
            ExprInput target_expr = orig._expr;
            // The constant is created only once for each original, so every reuse shares the same
            // value object.
            ExprConstant value_expr = target_expr.getConstantExpr();
            if (value_expr == null) {
                JrValue value =
                    Factory.createValue(target_expr.getDomain(),
                        preparer.getDatabase());
                value_expr = new ExprConstant(target_expr.getErrorOffset(), value);
                // connect to the point of reference
                target_expr.setExpr(value_expr);
            }

            // An unnamed variable always equals its own original and stays in the chain.
            if (hvp == orig) {
                // 'hvp' is the original host variable for this use.
                last = hvp;
            }
            else {
                // A reuse of a previous definition.
                // Connect it.
                ExprInput i = hvp._expr;
                // A reuse reads the original's constant through a temporary reference, cast to the
                // reuse's own domain.
                Expr tref = new ExprTempRef(value_expr);
                // And in case the previous host variable reference was cast,
                // cast the new expression as before.
                i.setExpr(Expr.addCast(tref, i.getDomain(), false));

                // Remove the reused parameter from the list.
                if (last == null) {
                    // Removing the head moves chain to next. Otherwise the last kept variable
                    // skips over this one, so last never points at a removed entry.
                    chain = next;
                } else {
                    last._previous = next;
                }
            }
            hvp = next;
        }

        return chain;
    }

    /**
     * Find the host variable with the given offset in the list.
     * @param list the list to search
     * @param offset the offset to look for
     * @return the matching host variable, or null if none
     */

    static HostVariable findHostVariable(
        final HostVariable list,
        final short offset) {
        HostVariable orig = null;
        // The first match from the head wins, which is the entry nearest the head with that
        // offset.
        for (HostVariable hvp = list; hvp != null; hvp = hvp._previous) {
	    if (hvp._offset == offset) {
		orig = hvp;
		break;
	    }
        }
	return orig;
    }

    /**
     * Find the host variable with the given name in the list.
     * @param list the list to search
     * @param name the name to look for
     * @return the matching host variable, or null if none
     */

    static HostVariable findHostVariable(
        final HostVariable list,
        final String name) {
        HostVariable orig = null;
        for (HostVariable hvp = list; hvp != null; hvp = hvp._previous) {
	    if (JrDatabase.equalsName(name, hvp._name)) {
		orig = hvp;
		break;
            }
        }
	return orig;
    }

    final short getOffset()
    {
	return _offset;
    }

    final String getName() {
        return _name;
    }

    final ExprInput getTargetExpression() {
        return _expr;
    }

    final HostVariable previous() {
        return _previous;
    }

    final void setPrevious(final HostVariable newpv) {
        _previous = newpv;
    }

    final void setTargetExpression(final ExprInput expr) {
        _expr = expr;
    }
}
