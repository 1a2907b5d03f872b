/*
 * Passes the first two entries of the name list, as strings, to the statement, and adds no
 * semantic check of its own.
 */
package welredex.ultralitej.implementation;

class PreparerDropIndex
    extends Preparer
{
    ////////////////////////////////////////////////////////////////////////////
    public PreparerDropIndex(JrConnection conn, Lexer lexer, JrArray index_name_list)
    {
        super(new PrepStmtDropIndex(conn, lexer, (String)
            index_name_list.elementAt(0), (String)
            index_name_list.elementAt(1)));
    }
}
