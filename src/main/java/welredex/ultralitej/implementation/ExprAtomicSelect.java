package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

/**
 *
 * A select subquery expression that is atomic.
 */
final class ExprAtomicSelect extends ExprSubQueryRef {
    private JrValue _value;

/* package */	ExprAtomicSelect(DfoSubQuery subquery) {
        // The error offset points at the select-star position if there is one, otherwise at the
        // select list.
        super(subquery, 0, (short)0);
        short error_offset;
        error_offset = subquery.getSelectStarOffset();
        if( error_offset == 0 ) {
            ExprList select = subquery.getSelect();
            if( select != null ) {
                error_offset = select.getErrorOffset();
            }
        }
        this._error_offset = error_offset;
    }

/* package */ final Expr analyze(Preparer preparer) throws ULjException {
        DfoSubQuery sub_query = _subquery;
        preparer.checkSemanticsSubquery(sub_query);
        ExprList select = sub_query.getSelect();
        // 	If it is not an atomic select then throw an error.
        if( select == null || select.getRightList() != null ) {
            JrException.throwException(-151, this);
        }
        // Set the domain to that of the single expression
        _domain = select.getDomain();
        return super.analyze(preparer);
    }

/* package */	final void findOuterReferences(JrArray outer_refs, DfoSubQuery subquery) throws ULjException {
        _subquery.findNestedOuterReferences(outer_refs, subquery);
    }

/* package */	final void evaluate(PrepStmtBase statement) throws ULjException {
        DfoSubQuery subquery = _subquery;
        subquery.prepare(statement, (byte)1);

        try {
            // A fetch result of 0 means a row was read. A second fetch must return 1 (no more
            // rows), or the subquery gave more than one row and -186 is thrown.
            if( subquery.fetch(statement, (byte)1) == 0 ) {
                ExprList select = subquery.getSelect();
                _value.setInternal(select.getValue());
                if( _value.isNull() ) {
                    setNull();
                } else {
                    setNotNull();
                }
                // Verify that there is only one row
                if( subquery.fetch( statement, (byte)1) != 1 ) {
                    JrException.throwException(-186, this);
                }
            } else {
                // When there are no rows the result is null.
                _value.setNull();
                setNull();
            }
        } finally {
            // complete runs even when an error is thrown, so the subquery is always closed after
            // prepare.
            subquery.complete(statement);
        }
    }

/* package */	final Expr cloneSelf(JrConnection conn) throws ULjException {
        // The clone (e.g. for its alias in WHERE or ORDER BY) evaluates the same subquery again.
        Expr expr = new ExprAtomicSelect(_subquery);
        expr.cloneAssign(this);
        return expr;
    }

	// generate the subquery and allocate the result value
/* package */	void generate(Preparer preparer) throws ULjException {
        Preparer.generateDfoTree(_subquery, preparer);
        _value = generateValue(preparer);
    }

/* package */	final JrValue getValue() {
        return _value;
    }
}
