/*
 * Executes INSERT, either from one VALUES list or from the rows of a query. execute prepares the
 * target scan, builds a fresh row for each set of values, and copies the values in while marking
 * the columns assigned. It then hands the row and the marks to the table usage; inserted rows are
 * counted in _update_count.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

final class PrepStmtInsert extends PrepStmtChanger
{

  PrepStmtInsert( JrConnection conn, Lexer lexer,
                  DfoTableScan table, ExprList column_names,
                  DfoSubQuery select_root)
    throws ULjException
  {
    super( conn, lexer, table, column_names, null, select_root, (byte) 4 );
  }

  PrepStmtInsert( JrConnection conn, Lexer lexer,
                  DfoTableScan table, ExprList column_names, ExprList values )
    throws ULjException
  {
    super( conn, lexer, table, column_names, values, null, (byte) 4 );
  }

  public final boolean execute()
    throws ULjException
  {
    synchronized( DbMgr._databases ) {
      JrTable table;
      JrConnection conn;
      verifyUsable();
      _update_count = 0;
      ++_executions;
      _table.prepare( this, (byte) 1);
      try {
        conn = getConnection();
        JrRow row = null;
        try {
          table = _table.getIndex().getTable();
          JrTableUsage usage = _table.getTableUsage();
          // With no query block there is a single row, built from the VALUES list.
          if( _select_root == null ) {
            row = table.createRow();
            boolean assigned[] = new boolean[table.getNumCols()];
            copyValuesToRow( row, _values, assigned );
            usage.insert( conn, row, assigned );
            ++_update_count;
            // Cleared after a successful insert, so the finally block releases only a row that
            // failed to insert.
            row = null;
          } else {
            _select_root.prepare( this, (byte) 1);
            try {
              // Allocated once and reused for each fetched row.
              boolean assigned[] = new boolean[table.getNumCols()];

              while( 0 == _select_root.fetch( this, (byte) 1)) {
                row = table.createRow();
                copyValuesToRow( row, _select_root.getSelect(), assigned );
                usage.insert( conn, row, assigned );
                ++_update_count;
                row = null;
              }
            } finally {
              _select_root.complete( this);
            }
          }
        } finally {
          if( row != null ) {
            row.releaseResources();
          }
        }
      } finally {
        // The target scan and all other scans are completed whether or not an insert throws.
        _table.complete( this);
        completeTableScans();
      }
    }

    return true;
  }
}
