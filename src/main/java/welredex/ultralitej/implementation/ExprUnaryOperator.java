package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

/**
 * Unary operator expression class for expressions.
 */
class ExprUnaryOperator
    extends ExprOperator {

    protected Expr _child;

    /**
     * Construct Unary operator object.
     *
     * @param errorOffset offset for error messages
     * @param operator the operator
     * @param expr the operand
     */
    ExprUnaryOperator(
        final short errorOffset,
        final short operator,
	final Expr expr) {
        super(errorOffset, operator);
        _child = expr;
    }

    ExprUnaryOperator(
	final short operator,
	final ParseResult prefix,
	final ParseResult operand) {
	super(prefix.getTokenOffset(), operator);
	_child = operand.getExpr();
    }


    /**
     * Check the expression against the semantics of SQL and the database.
     * Updates types of the expression.  Analyze and set implementation
     * methods.
     *
     * @param preparer
     * @throws ULjException thrown for SQL semantics errors
     */
    Expr analyze(final Preparer preparer)
    throws ULjException {
        // An operand of domain NULL gets no implementation lookup. Operators 4 and 17 to 20 give a
        // conditional result, and every other operator returns the operand in place of this node.
        if (_child.getDomain() == JrDomain.NULL) {
            switch (_operator) {
            case 4:
            case 17:
            case 18:
            case 19:
            case 20:
                // The NULL operand gets an unsigned tinyint domain
                _child.setDomain(JrDomain.makeDomain(19));
                setDomain(JrDomain.CONDITIONAL);
                break;
            default:
                // Use the domain of this expr (unknown).
                if (_child instanceof ExprConstant) {
                    ((ExprConstant)_child).setNullConstantDomain(preparer,
                                                                      _domain);
                } else {
                    _child.setDomain(_domain);
                }
                // Return the child expression rather than "this"
                // so we don't waste runtime CPU on a NULL constant
                // being operated upon.
                return _child;
            }
        } else {
            if (_child instanceof ExprInput) {
                // This is a parameter (host variable)
                if (_operator != 15) {
                    // A host variable is accepted only under operator 15. Any other operator
                    // raises error -156 before a type is deduced.
                    JrException.throwException(-156, _child);
                }
                // The parameter's type is deduced from this node's domain, and the returned
                // expression replaces the child.
                _child = ((ExprInput) _child).deduceType(preparer,
                                                         _domain);
            } else {
                _child = preparer.checkForColumnReference(_child);
            }
            // lookupImplementation also stores the execution number that evaluate switches on. It
            // must therefore run after the child has been replaced, because it reads the final
            // child's domain.
            initializeImplementation(preparer,
                                     lookupImplementation(getOperatorGroup(_operator),
                                                          _child.getDomain()));
        }
        return this;
    }

    Expr cloneSelf(final JrConnection con)
    throws ULjException {
        Expr newChild = _child.cloneSelf(con);
        // The clone is built with error offset 0 around a cloned child, and then cloneAssign(this)
        // is applied.
        Expr copy = new ExprUnaryOperator((short) 0, getOperator(), newChild);
        copy.cloneAssign(this);
        return copy;
    }

    void deduceAggregation() {
        deduceAggregation(_child);
    }

    /**
     * Evaluate the value for this unary data expression.
     */
    final void evaluate(final PrepStmtBase p)
        throws ULjException {
        // Cases 0 to 5 negate by value type with Java arithmetic. For example, negating
        // Integer.MIN_VALUE in case 0 or 1 wraps back to Integer.MIN_VALUE.
        switch(_execution_no) {
        case 0:
        case 1: {
            if (!evaluateNull()) {
                // Get value of the operand as int
                // and change sign.
                _value.set(-_child.getValue().getInt());
            }
            break;
        }

        case 2: {
            if (!evaluateNull()) {
                // Get value of the operand as long
                // and change sign.
                _value.set(- (_child.getValue().getLong()));
            }
            break;
        }

        case 3: {
            if (!evaluateNull()) {
                // The operand is copied into _value first and then negated in place, so _value
                // must be a NumericValue here.
                _value.set(_child.getValue());
                ((NumericValue)_value).negate();
            }
            break;
        }

        case 4: {
            if (!evaluateNull()) {
                // Get value of the operand as float
                // and change sign.
                _value.set(- (_child.getValue().getFloat()));
            }
            break;
        }

        case 5: {
            if (!evaluateNull()) {
                // Get value of the operand as double
                // and change sign.
                _value.set(- (_child.getValue().getDouble()));
            }
            break;
        }

        case 10:
            // Case 10 follows three-valued NOT. A NULL operand sets only _is_null and
            // leaves _is_true as it was.
            if (_child.isNull())
            {
                _is_null = true;
                // _is_true value is null
            }
            else
            {
                // Negate the truth value of the operand.
                _is_true = !_child.isTrue();
                _is_null = false;
            }
            break;

        case 55: {
            if (!evaluateNull()) {
                // This is the bitwise complement of the int value. For example, ~5 gives -6.
                _value.set(~(_child.getValue().getInt()));
            }
            break;
        }

        case 62:
            // Case 62 is never NULL. A NULL operand counts as not false.
            setTrue(!_child.isNull() && !_child.isTrue());
            break;

        case 63:
            // Case 63 is never NULL. It is true exactly when the operand is NULL.
            setTrue(_child.isNull());
            break;

        case 64:
            // Case 64 is never NULL. A NULL operand counts as false.
            setTrue(!_child.isNull() && _child.isTrue());
            break;

        case 60: {
            if (!evaluateNull()) {
                // The operand is converted into _value, and the domain of _value decides the
                // target type.
                JrValue.convert(_child.getValue(), _value);
            }
            break;
        }
        default:
            // Nothing to evaluate for other operations.
            break;
        } // switch
    }

    /**
     * Test if the operand is NULL and if so,
     * set up the resulting expression as NULL.
     *
     * @return true if the operand is NULL
     */
    private boolean evaluateNull()
    {
        // Copy NULL flag from referenced expression.
        _is_null = _child._is_null;
        // The value's own null flag is kept in step with _is_null, so readers of either see the
        // same state.
        _value.setNull(_is_null);
        return _is_null;
    }


    /**
     * Create code for the expression.
     *
     * @param query the preparer
     * @exception ULjException failed to generate code
     */
    void generate(final Preparer query)
    throws ULjException {
        super.generate(query);
	// If child expression is not a column reference, or constant,
	// then it may have results placed in temps used then.
	if (_child instanceof ExprOperator) {
	    ((ExprOperator)_child).generate(query);
	}
    }

    final void init_cast(final Preparer p) throws ULjException {
        // A cast to a non-comparable domain is rejected with error -157 before the child gets a
        // default string domain.
        if (!_domain.isComparable()) {
            JrException.throwException(-157,
                null, _domain.getName(), this);
        }

        createDefaultStringDomain(p, _child);
    }

    final void init_is_expr() throws ULjException {
        _child.verifyConditional();
        setDomainConditional();
    }

    final void init_is_null() throws ULjException {
        _child.verifyNotConditional();
        setDomainConditional();
    }

    final void init_dop_scalar(
        final Preparer preparer,
        final int dop) throws ULjException {
	// The result domain comes from dop, and the child is wrapped in a cast to exactly that domain.
	JrDomain d = JrDomain.makeDomain(extractResultDomain(dop));
        _domain = d;
        _child = addCast(preparer, _child, d);
    }

    final void init_logical() throws ULjException {
        _child.verifyConditional();
        setDomainConditional();
    }

    final void init_unminus_numeric(
        final Preparer preparer,
	final int index) throws ULjException {
        JrDomain d = _child.getNumericDomain(preparer);
        _domain = d;
        // The cast child replaces the original. Flags are then propagated from the cast child, not
        // from the original.
        _child = addCast(preparer, _child, d);
	propogateFlags(_child);
    }

    public final Expr getChild() {
        return _child;
    }

    //================ private implementation ===========

    /*
     * Find the execution code.
     */
    private int lookupImplementation(
        final int group,
        final JrDomain domain)
    {
        int execCode  = lookupImplementation(
                SqlSemantics.operSem,
                SqlSemantics.opGroup[group],
                SqlSemantics.opGroup[group + 1],
                domain);
        // Extract execution code out of implementation code and
        // save it.
        setExecutionNumber(extractExecCode(execCode));
        return execCode;
    }

    Expr getReferencedExpression() {
        Expr e = this;
        // Only operator 15 forwards to its child. Every other operator refers to itself.
        if ( _operator == 15) {
            e = _child.getReferencedExpression();
        }
        return e;
    }

    /**
     * Returns true if this object matches the other one.
     *
     * @param other
     * @return true if the objects match
     */
    boolean matches(final Expr other) {
        boolean matches = false;
        Expr otherExpr = other.matchable();

        if (otherExpr != null &&
            otherExpr instanceof ExprUnaryOperator) {
            // Domains are compared by identity before the operator and the child are compared.
            if (_domain == otherExpr._domain) {
                ExprUnaryOperator that = (ExprUnaryOperator) otherExpr;
                matches = this._operator == that._operator &&
                        this._child.matches(that._child);
            }
        }
        return matches;
    }

    protected void propogateFlags() {
        if (_child.isAggregate()) {
            setAggregate();
        }
    }


    final void setChild(final Expr newArg)
    {
        _child = newArg;
    }

    //===============================
    // Implementation of TreeIterator
    //===============================

    /**
     * Make expression walk through the tree in a child first order
     *
     * @param nextExpr node to assign a child to
     * @return child value before assignment
     */
    public final TreeIterable traverseChildFirst(
        final TreeIterable nextExpr)
    {
        // Both traversals swap nextExpr in as the child and return the old child. The tree keeps
        // nextExpr until it is swapped back.
        TreeIterable result = _child;
        _child = (Expr)nextExpr;
        return result;
    }

    /**
     * Make expression walk through the tree in a "reset" order
     *
     * @param nextExpr node to assign a child to
     * @return child value before assignment
     */
    public final TreeIterable traverseChildReset(
        final TreeIterable nextExpr)
    {
        TreeIterable result = _child;
        _child = (Expr)nextExpr;
        return result;
    }

}
