/*
 * Prepares an insert whose rows come either from a value list or from a subquery. Without a column
 * list, every table column is used in natural order. When the subquery reads the target table, its
 * result is first copied into a temp table.
 */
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
     * Tells the shared changer check to build the full column list when none is given.
     */
    boolean buildSelectAllRequired() {
        return true;
    }

    /**
     * A query that reads the target table fills a temp table before the first row is inserted,
     * so it never reads the rows it inserts.
     */
    void optimize() throws ULjException {
        super.optimize();
        PrepStmtChanger stmt = (PrepStmtChanger) getPreparedStatement();
        final ValidatorForTableRefs refs = new ValidatorForTableRefs(stmt, stmt.getTableScan().getIndex().getTable());
        TraverseAll reads_table = new TraverseAll() {
            boolean visit(Dfo dfo) {
                return dfo.referencesTable(refs);
            }
        };
        // The temp table is made only when a select root exists and the traversal finds a node
        // that references the target table.
        if (stmt.getSelectRoot() != null && reads_table.visitAll(stmt.getSelectRoot()))
            DfoTempTableOrderBy.createTempTable(this, stmt.getSelectRoot(), false);
    }
}
