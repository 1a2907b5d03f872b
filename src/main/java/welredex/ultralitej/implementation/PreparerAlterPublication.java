/*
 * Prepares an ALTER PUBLICATION statement by wrapping both parse results in its prepared
 * statement, then handing the semantic check to the statement's alter-publication clause with this
 * preparer.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.PreparedStatement;
import welredex.ultralitej.ULjException;

final class PreparerAlterPublication
    extends PreparerQuery
{
    public PreparerAlterPublication(
        JrConnection conn,
        Lexer lexer,
        ParseResult first,
        ParseResult second)
        throws ULjException
    {
        super(new PrepStmtAlterPublication(conn, lexer, first, second));
    }

    void checkSemantics()
    throws ULjException
    {
        ((PrepStmtAlterPublication) _prep_stmt).getAlterPubClause()
            .checkSemantics(this);
    }

    /**
     * Optimize and generate override the inherited steps without calling them, so the statement is
     * returned as built.
     */
    void optimize()
        throws ULjException
    {
        return;
    }

    PreparedStatement generate()
        throws ULjException
    {
        return _prep_stmt;
    }
}
