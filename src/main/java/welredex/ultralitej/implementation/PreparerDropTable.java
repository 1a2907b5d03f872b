/*
 * Prepares dropping a table, and refuses it during the semantic check when the named table is a
 * system table.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

class PreparerDropTable
    extends Preparer
{
    JrConnection _conn;

    public PreparerDropTable(JrConnection conn, Lexer lexer, ParseResult table_name) throws ULjException
    {
        super(new PrepStmtDropTable(conn, lexer, new ExprName(lexer, table_name)));
        _conn = conn;
    }

    void checkSemantics()
        throws ULjException
    {
        // System tables may not be dropped.
        String table_name = ((PrepStmtDropTable)_prep_stmt).getTableName();
        JrTable table = _conn.getDatabase().findTableRequired(table_name);
        if (table.isSystemTable()) {
            // Error -121 receives the operation name and the table name as its arguments.
            JrException.throwException(-121, "DROP", table_name);
        }
    }
}
