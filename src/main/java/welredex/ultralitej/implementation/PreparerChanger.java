package welredex.ultralitej.implementation;

import welredex.ultralitej.PreparedStatement;
import welredex.ultralitej.ULjException;

/**
 * Shared analysis for INSERT, UPDATE, DELETE and TRUNCATE: target table, column list, optional sub
 * query and value list.
 */
class PreparerChanger
    extends PreparerQuery
{
    ////////////////////////////////////////////////////////////////////////////
    PreparerChanger(PrepStmtChanger prep_stmt) throws ULjException {
        super(prep_stmt);
    }

    /**
     * Only INSERT fills in a missing column list; the other changers leave it null.
     */
    boolean buildSelectAllRequired() {
        return false;
    }

    void checkSemantics()
        throws ULjException
    {
        // Analyze the target table, the column list, an optional sub query
        // and the value list.
        PrepStmtChanger prep_stmt = (PrepStmtChanger) _prep_stmt;
        ExprList column_list, value_list;
        JrTable column_table = null;

        DfoTableScan table_scan = prep_stmt.getTableScan();
        if (table_scan != null) {
            checkSemanticsDfoTree(table_scan);
            column_table = table_scan.getIndex().getTable();
            // Only the column list is resolved in the target scan: a subquery of the select root
            // or of the value list does not look outwards into it.
            setLookupLink(null);
        }

        // The column list is optional.  In case it is omitted, we have to
        // use the natural order directly.
        column_list = prep_stmt.getColumns();
        if (column_list == null) {
            if (buildSelectAllRequired()) {
                // Build a column list covering every column of the table in
                // its natural order.
                JrColumn column;
                ExprColumnRef column_ref;
                ExprList expr_list_last = null, expr_list_element;
                // Every column of the table is listed; a table with no columns leaves column_list
                // null.
                int col_idx = 0, col_idx_max = column_table.getNumCols();
                short error_pos = table_scan.getErrorOffset();

                while (col_idx < col_idx_max) {
                    column = column_table.getColumn(col_idx);
                    column_ref = new ExprColumnRef(
                        table_scan, col_idx, column.getDomain(), error_pos);
                    expr_list_element = new ExprList(error_pos, column_ref);
                    expr_list_element.setSelect();

                    if (expr_list_last == null) {
                        column_list = expr_list_element;
                    }
                    else {
                        expr_list_last.setRight(expr_list_element);
                    }
                    expr_list_last = expr_list_element;
                    col_idx++;
                }
                ((PrepStmtChanger) getPreparedStatement())
                    .setColumnNames(column_list);
            }
        }
        else {
            // Resolve the column list to columns within the table scan.
            setLookupStart(table_scan);
            // Names in the column list must resolve within the target table only, not in any outer
            // scope.
            setExtendedLookup(false);
            checkSemanticsExprList(column_list);
            
            // Now, check that all entries indeed resolved to column
            // references.
            for (ExprList exprs = column_list; exprs != null; exprs =
                exprs.getRightList()) {
                // Anything other than a plain column reference, such as an expression or alias, is
                // rejected with -131.
                if (exprs.getLeft() instanceof ExprColumnRef == false) {
                    JrException.throwException(-131,
                        exprs);
                }
            }
        }

        DfoSubQuery query = prep_stmt.getSelectRoot();
        if (query != null) {
            setCurrentSubQuery(query);
            checkSemanticsDfoTree(query);
            // UPDATE's value list reads the row of the scan under the select root, as a select list
            // would: its subqueries look outwards from that scan.
            setLookupLink(prep_stmt.findSourceScan());
            // No need to restore, this is the end.
        }

        // One or more other value expressions given in the SQL statement
        value_list = prep_stmt.getValues(); 
        if (value_list != null) {
            checkSemanticsExprList(value_list);
            int i = 0;
            // Columns and values are paired one to one; a surplus on either side raises -207 on
            // the first unmatched element. Each value is cast to its column's domain.
            for (ExprList columns = column_list, values = value_list;;) {
                if (columns == null) {
                    if (values == null) break;
                    else {
                        JrException.throwException(-207,
                            values);
                    }
                }
                else if (values == null) {
                    JrException.throwException(-207,
                        columns);
                }
                JrDomain domain = columns.getDomain();
                values.setLeft(Expr.addCast(this, values.getLeft(), domain));
                values.setDomain(domain);
                columns = columns.getRightList();
                values = values.getRightList();
            }
        }
    }

    /**
     * The subqueries in the value list (SET or VALUES) are planned as those of a select list.
     */
    void optimize() throws ULjException {
        super.optimize();
        Expr.removeSubQueryReferencesFromList(this, ((PrepStmtChanger) _prep_stmt).getValues());
    }

    final PreparedStatement generate() throws ULjException {
        PrepStmtChanger stmt = (PrepStmtChanger) super.generate();
        generateExprTree(stmt._values, this);
        return stmt;
    }
}
