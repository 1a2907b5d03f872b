package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

/**
 * Requires the table to exist, a free index name and resolvable index columns.
 */
class PreparerCreateIndex
    extends Preparer
{
    public PreparerCreateIndex(
        JrConnection conn,
        Lexer lexer,
        ParseResult p_table,
        String index_name,
        JrArray index_col_list,
        boolean descend)
        throws ULjException
    {
        // If the name is omitted, an ExprName without a name is used.
        super(new PrepStmtCreateIndex(conn, lexer, (p_table.isNull()) ? new
            ExprName((short) 0, null) : new ExprName(lexer, p_table),
            index_name, index_col_list, descend));
    }

    void checkSemantics()
        throws ULjException
    {
        PrepStmtCreateIndex stmt = (PrepStmtCreateIndex) _prep_stmt;
        JrTable table = stmt.getTable();
        if (table == null) {
            JrException.throwException(-141,
                                       stmt.getTableName());
        }

        // An index may not share its name with another index or a foreign
        // key of the table.
        String index_name = stmt.getIndexName(table); 
        // Index and foreign key names share one namespace within a table.
        if (table.findIndex(index_name) != null
            || table.findForeignKey(index_name) != null) {
            JrException.throwException(-196,
                                 index_name,
                                 stmt.getTableName());
        }

        // For every column given in the index, we check if we can find it.
        JrArray index_col_list = stmt.getColList();
        int i = 0, i_max = index_col_list.count();
        while (i < i_max) {
            IndexColumn ic = (IndexColumn) index_col_list.elementAt(i);
            ic.checkSemantics(table);
            i++;
        }
    }
}
