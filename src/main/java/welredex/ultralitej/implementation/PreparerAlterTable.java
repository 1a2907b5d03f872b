/*
 * Wraps an alter-table description in its prepared statement, and overrides the semantic check to
 * do nothing, so no checks run here.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

class PreparerAlterTable
    extends Preparer
{
    public PreparerAlterTable(JrConnection conn, Lexer lexer,
        AlterTableBase alter_base) throws ULjException
    {
        super(new PrepStmtAlterTable(conn, lexer, alter_base));
    }

    void checkSemantics()
        throws ULjException
    {
        return;
    }
}
