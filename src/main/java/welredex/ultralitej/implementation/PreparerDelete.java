/*
 * Prepares a delete by building a table scan from the table and correlation parse results, and
 * passing it with the filter root to the shared changer logic.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

final class PreparerDelete
    extends PreparerChanger
{
    ////////////////////////////////////////////////////////////////////////////
    PreparerDelete(JrConnection conn, Lexer lexer, DfoFilter root,
        ParseResult p_table, ParseResult p_corr) throws ULjException {
        super(new PrepStmtDelete(conn, lexer, root, new DfoTableScan(lexer,
            p_table, p_corr)));
    }
}
