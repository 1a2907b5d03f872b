package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

final class PreparerInsert
    extends PreparerChanger
{

    ////////////////////////////////////////////////////////////////////////////
    PreparerInsert(JrConnection conn, Lexer lexer, DfoTableScan scan,
        ExprList columns, ExprList values)
        throws ULjException
    {
        super(new PrepStmtInsert(conn, lexer, scan, columns, values));
    }

    PreparerInsert(JrConnection conn, Lexer lexer, DfoTableScan scan,
        ExprList columns, DfoSubQuery query)
        throws ULjException
    {
        super(new PrepStmtInsert(conn, lexer, scan, columns, query));
    }

    /**
     * An INSERT with no column list targets every column in table order.
     */
    boolean buildSelectAllRequired() {
        return true;
    }
}
