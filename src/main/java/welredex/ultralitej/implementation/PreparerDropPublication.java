/*
 * Passes the parsed drop list, taken as an expression list, to the statement; no semantic check is
 * added here.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

class PreparerDropPublication 
    extends Preparer
{
    public PreparerDropPublication(JrConnection conn,  Lexer lexer, ParseResult p_drop_list) throws ULjException
    {
        super(new PrepStmtDropPublication(conn, lexer, (ExprList) p_drop_list.getExpr()));
    }
}
