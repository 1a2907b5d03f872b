package welredex.ultralitej.implementation;

/**
 *
 * An expression that is a name that can be subsequently
 * resolved to be an alias somewhere in the query.
 */
final class ExprAlias extends ExprName {
/* package */     ExprAlias(short error_offset, String name, ExprList value) {
        super(error_offset, name);
        _select = value;
    }

/* package */	Expr getAliasedExpr() {
        // The aliased expression is the head entry of the select list it was bound to.
        return _select.getLeft();
    }

/* package */	 ExprList getSelectList() {
        return _select;
    }

    private ExprList _select;
}
