/*
 * Prepares a truncate as a changer over a table scan built from the table name alone, with no
 * correlation name.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

final class PreparerTruncate
    extends PreparerChanger
{
    PreparerTruncate(JrConnection conn, Lexer lexer, ParseResult table)
        throws ULjException
    {
        super(new PrepStmtTruncate(conn, lexer, new DfoTableScan(lexer,
            table)));
    }
}
