/*
 * Column-reference leaf of the expression tree. It names a column by number in a table scan or
 * union source and reads that column's current value on demand. The constructor resolves a
 * temporary table to the scan beneath it and registers the reference with its source, so every new
 * or cloned reference becomes known to the source. evaluate only sets the null flag; getValue
 * reads the value from the scan's current row or from the union's current select list. Matching by
 * source identity and column number drives group-by substitution.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

/**
 *
 * The leaf-level node in parsed expression tree that represents
 * reference to the column in a table or a cursor node.
 */
final class ExprColumnRef extends Expr {
/* package */	ExprColumnRef(Dfo source, int id,
                    JrDomain domain, short error_offset) {
        super(error_offset);
        // A reference to a temporary table is attached to the scan it wraps, so that scan becomes
        // the source that is registered and matched.
        if ( source instanceof DfoTempTableBase ) {
            source = ((DfoTempTableBase)source).getUnderlyingScanDfo();
        }
        _source = source;
        _col_no = id;
        setDomain(domain);
        if( source != null ) {
            addColumnReference();
        }
    }

    private void addColumnReference() {
        // Registration goes to a table scan or, for any other source that is not a temporary
        // table, to a union.
        if( _source instanceof DfoTableScan ) {
            ((DfoTableScan)_source).addColumnReference(this);

        } else if ( ! ( _source instanceof DfoTempTableBase ) ) {
            ((DfoUnionAll)_source).addColumnReference(this);
        }
    }

/* package */	final Expr analyze(Preparer preparer)
                        throws ULjException {
        return this;
    }

/* package */	final Expr cloneSelf(JrConnection conn)
                       throws ULjException {
        // The clone goes through the constructor, so it registers with the same source as well.
        // The cast selects the ExprColumnRef overload of cloneAssign, which copies the source,
        // column, domain, offset and null flag but not the aggregate flag.
        Expr expr = new ExprColumnRef(_source, _col_no,
                        _domain, _error_offset );
        ((ExprColumnRef)expr).cloneAssign(this);
        return expr;
    }

    void cloneAssign(ExprColumnRef src) {
        _source = src._source;
        _col_no = src._col_no;
        _domain = src._domain;
        _error_offset = src._error_offset;
        _domain = src._domain;
        _is_null = src._is_null;
    }

/* package */	Expr createReference() throws ULjException {
        // A reference to a column is simply another column reference, not an ExprTempRef.
        return cloneSelf(null);
    }

/* package */	void findOuterReferences(JrArray ar,
                    DfoSubQuery subquery) throws ULjException {
        // For example, a column whose source sits on the subquery's lookup-link chain is local and
        // appends nothing, while a column of an unrelated source ends the walk at null and is
        // appended to ar.
        Dfo source = _source;
        // If the source is the subquery itself or one of its lookup-linked ancestors, the
        // column is local. Otherwise it is recorded as an outer reference: a union of an outer
        // query too, whose value is read from its current branch.
        while( source != null ) {
            if( source == subquery ) {
                if( _source instanceof DfoUnionAll ) {
                    ((DfoUnionAll)_source).
                            findOuterReferences(ar, subquery, _col_no);
                }
                return;
            }
            source = source.getLookupLink();
        }
        ar.append(this);
    }

/* package */	final void evaluate(PrepStmtBase pStmtBase)
                        throws ULjException {
        // Only the null flag is set here; consumers read the value through getValue, and a missing
        // value counts as null.
        JrValue value = getValue();
        if( value == null || value.isNull() ) {
            setNull();
        } else {
            setNotNull();
        }
    }

/* package */ final	short getColumnNumber() {
        return (short)_col_no;
    }

	ExprColumnRef getNextReference() {
        return _next;
    }

/* package */	final Dfo getSource() {
        return _source;
    }

/* package */ final	JrValue getValue()
                        throws ULjException {
        JrValue value = null;
        // A scan reads its current row, loading it into memory first; with no table usage the
        // value stays null.
        if( _source instanceof DfoTableScan )
        {
            JrTableUsage usage = ((DfoTableScan)_source).getTableUsage();
            if( usage != null ) {
                JrRow row = usage.getRow();
                row.ensureInMemory();
                value = row.getValue(_col_no);
            }
        } else if ( _source instanceof DfoUnionAll ) {
            // _col_no is 0-based while findExpr counts from 1, hence the +1: column 0 is the first
            // entry of the union's current select list.
            Expr ref_expr = Expr.findExpr(((DfoUnionAll)_source).
                    getCurrentSelectList(), _col_no + 1);
            value = ref_expr.getValue();
        }
        return value;
    }

/* package */	boolean matches(Expr expr) {
        boolean result = false;
        if( expr != null ) {
            // The other expression is first reduced through matchable, so a wrapper that refers to
            // a column still matches that column.
            expr = expr.matchable();
            if( expr instanceof ExprColumnRef ) {
                ExprColumnRef column = (ExprColumnRef)expr;
                result = (_source == column._source) && (_col_no == column._col_no);
            }
        }
        return result;
    }

	final void setNextReference(ExprColumnRef next)
                    {
        _next = next;
    }

	final void setSource(DfoTableScan source) {
        _source = source;
        // The new scan is also told about the reference.
        source.addColumnReference(this);
    }

/* package */	static short sortDfoExprsToEnd(Dfo source,
                    Expr [] expr_list, short expr_count) {
        // Moves each reference to source to the tail of the first expr_count entries and returns
        // the index where that tail starts, with the other entries placed before it. For example,
        // [A, B, A] with source A becomes [B, A, A] and returns 1. Every entry must be an
        // ExprColumnRef.
        ExprColumnRef expr;
        short current_start = expr_count;
        short i = expr_count;
        while( i > 0 ) {
            --i;
            expr = (ExprColumnRef)expr_list[i];
            if( source == expr.getSource() ) {
                --current_start;
                expr_list[i] = expr_list[current_start];
                expr_list[current_start] = expr;
            }
        }
        return current_start;
    }

/* package */	Expr substituteGroupBy(ExprIter iter, ExprList group_by)
                    throws ULjException {
        // match a reference to those of group by
        return substituteGroupBy(iter, group_by, this);
    }

    private int _col_no;

    private Dfo _source;

    /**
     * Link to another reference, set and read through setNextReference and getNextReference.
     */
    private ExprColumnRef _next;
}
