/*
 * Prepares an update from its assignment list, filter root and a table scan of the target table,
 * reusing the shared changer check, optimization and generation.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

final class PreparerUpdate
    extends PreparerChanger
{
    ////////////////////////////////////////////////////////////////////////////
    PreparerUpdate(JrConnection conn, Lexer lexer, ParseResult p_table,
        ParseResult p_corr, ExprList assignments, DfoFilter pred_root)
        throws ULjException
    {
        super(new PrepStmtUpdate(conn, lexer, assignments,
            pred_root, new DfoTableScan(lexer, p_table,
            p_corr)));
    }
}
