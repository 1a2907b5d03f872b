/*
 * Checks a table definition before the table is created. The table name must not already exist,
 * and there must be exactly one primary key, declared either on a column or as a table constraint.
 * No two column definitions may share a name. Each element then runs its own check, and any
 * violation is raised as an exception with an error code.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

class PreparerCreateTable
    extends Preparer
{
    JrConnection _conn;

    public PreparerCreateTable(JrConnection conn, Lexer lexer,
        ExprName table_name, JrArray col_def_list) throws ULjException
    {
        super(new PrepStmtCreateTable(conn, lexer, table_name, col_def_list));
        _conn = conn;
    }

    void checkSemantics()
        throws ULjException
    {
        // Acts as a flag: it becomes 1 at the first primary key, and a second key from either a
        // column or a table constraint fails with -112.
        int primary_keys = 0;
        PrepStmtCreateTable ctstmt = (PrepStmtCreateTable) _prep_stmt;

        String table_name = ctstmt.getTableName();
        if (_conn.getDatabase().findTable(table_name) != null) {
            JrException.throwException(-110, table_name);
        }

        JrArray elements = ctstmt.getElements();
        int it, end;
        for (it = 0, end = elements.count(); it < end; ++it) {
            CreateElement element = (CreateElement) elements.elementAt(it);

            // Type 1 denotes a table constraint.
            if (element.getType() == 1) {
                TableConstraint tc = (TableConstraint) element;
                if (tc.isPrimaryKey()) {
                    if (primary_keys != 0) {
                        JrException.throwException(-112,
                            tc.getName());
                    }
                    primary_keys = 1;
                }
                tc.checkSemantics(_conn, elements, ctstmt.getTableName());
            }
            else {
                ColumnDefinition cd = (ColumnDefinition)element;
                if (cd.isPrimaryKey()) {
                    if (primary_keys != 0) {
                        JrException.throwException(-112,
                            cd.getName());
                    }
                    primary_keys = 1;
                }
                // Compares this column only with later elements, so each pair is checked once; for
                // columns a, b, a the first a finds the third and fails with -110, the same code
                // as for an existing table.
                for (int k = it + 1; k < end; ++k) {
                    CreateElement ce1 = (CreateElement) elements.elementAt(k);
                    if (ce1 instanceof ColumnDefinition) {
                        String col_name = ((ColumnDefinition)ce1).getName();
                        if (JrDatabase.equalsName(cd.getName(), col_name)) {
                            JrException.throwException(-110, col_name);
                        }
                    }
                }
                cd.checkSemantics();
            }
        }
        // Checked only after every element, so a key declared anywhere in the list counts.
        if (primary_keys == 0) {
            JrException.throwException(-118,
                ctstmt.getTableName());
        }
    }
}
