package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

/**
 * Temporary reference to an expression.  Internal used.
 */
final class ExprTempRef extends Expr {
    private Expr _reference;

    ExprTempRef(final Expr expr) {
	super(expr.getErrorOffset());
	_reference = expr;
	// Domain and flags are copied once, at construction. A later setReference replaces only
	// _reference and leaves them as they were.
	_domain = expr._domain;
	propogateFlags(expr);
    }

    void findOuterReferences(final JrArray stack, final DfoSubQuery sub)
    throws ULjException {
    	Expr.findOuterReferences(_reference, stack, sub);
    }


    Expr getReference() {
	return _reference;
    }

    Expr getReferencedExpression() {
	return _reference.getReferencedExpression();
    }

    void setReference(final Expr expr) {
	_reference = expr;
    }

    Expr analyze(final Preparer p) {
	return this;
    }

    Expr cloneSelf(final JrConnection con)
    throws ULjException {
	// The clone shares the same referenced expression instead of cloning it.
	return new ExprTempRef(_reference);
    }

    /**
     * Evaluate the value for this temporary reference.
     */
    void evaluate(final PrepStmtBase p)
    throws ULjException {
	// Copy null flag from referenced expression.
	setNullIndicator(_reference.isNull());
    }

    /**
     * Returns the value of this temporary data expression.
     *
     * @return the value
     */
    JrValue getValue()
    throws ULjException {
	// The value is read straight from the referenced expression. That expression must therefore be
	// evaluated before this one, or the copied null flag and the value disagree.
	return _reference.getValue();
    }

    /**
     * Returns true if this object matches the other one.
     *
     * @param other
     * @return true if the objects match
     */
    boolean matches(final Expr other) {
        return _reference.matches(other);
    }
}
