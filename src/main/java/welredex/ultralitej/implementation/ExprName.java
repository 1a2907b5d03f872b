/*
 * A plain name found in the query text, carrying a star-argument flag. Analysis leaves it
 * unchanged; checkForColumnReference asks the Preparer to turn it into a column reference.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

class ExprName extends Expr {

    private String _name;
    private boolean _star_argument;

    ExprName(final short pos, String name) {
        super(pos);
        _name = name;
    }

    /**
     * The name text is read from the lexer for the parsed token, and the error offset is the
     * token's offset.
     */
    ExprName(Lexer lexer, ParseResult exprInfo) {
        super(exprInfo.getTokenOffset());
        _name = lexer.getString(exprInfo);
    }

    final Expr analyze(Preparer prep) {
        return this;
    }

    final Expr checkForColumnReference(Preparer prep)
    throws
        ULjException
    {
        return prep.createColumnReference(null, this, this);
    }

    /**
     * The clone carries only the offset and name, so a set star-argument flag is not copied.
     */
    final Expr cloneSelf(JrConnection db) {
        return new ExprName(getErrorOffset(), _name);
    }

    final void evaluate(PrepStmtBase stmt)
    {
    }

    final String getName() { return _name; }

    final JrValue getValue() { return null; }

    final boolean hasStarArgument() { return _star_argument; }

    /**
     * Returns false for every expression, this one included.
     */
    final boolean matches(Expr rhs)
    {
        return false;
    }

    final void removeStarArgument() { _star_argument = false; }

    final void setStarArgument() { _star_argument = true; }
}
