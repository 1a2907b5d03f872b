/*
 * Executes UPDATE. The constructor splits the SET assignments into parallel name and value lists
 * and wraps the table and filter in a query block. execute fetches each matching row and begins an
 * update, copies the assigned values into the update row, then carries over the unassigned columns
 * from the current row. It then applies the update and counts it.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

final class PrepStmtUpdate extends PrepStmtChanger
{

  PrepStmtUpdate( JrConnection conn, Lexer lexer,
                  ExprList assignments, DfoFilter filter, DfoTableScan table)
    throws ULjException
  {
    super( conn, lexer, new DfoTableScan( table), null, null,
           new DfoSubQuery( table, filter), (byte) 5);

    ExprList column_names = null;
    ExprList column_values = null;

    ExprList column_names_tail = null;
    ExprList column_values_tail = null;

    // The assignments alternate name, value, name, value...; split them
    // into a list of column names and a list of values.
    while( assignments != null ) {
      ExprList column_value;
      if( column_names == null ) {
        column_names = assignments;
        column_names_tail = assignments;
        column_value = assignments.getRightList();
        column_values = column_value;
      } else {
        column_names_tail.setRight( assignments);
        column_names_tail = assignments;
        column_value = assignments.getRightList();
        column_values_tail.setRight( column_value);
      }
      column_values_tail = column_value;
      // The next pair is read before the cuts below break the chain.
      assignments = column_value.getRightList();
      column_names_tail.setRight( null);
      column_values_tail.setRight( null);
    }
    _column_names = column_names;
    _values = column_values;
  }

  public final boolean execute()
    throws ULjException
  {
    synchronized( DbMgr._databases ) {
      JrRow update_row = null;
      JrRow curr_row = null;
      JrTableUsage usage = null;

      _update_count = 0;
      ++_executions;
      _select_root.prepare( this, (byte) 1);
      try {
        usage = findSourceTableUsage();
        // One flag per column, reused across rows.
        boolean [] copied = new boolean[usage.getTable().getNumCols()];

        while( 0 == _select_root.fetch( this, (byte) 1)) {
          usage.updateBegin();
          update_row = usage.getUpdateRow();
          copyValuesToRow( update_row, _values, copied );

          curr_row = usage.getRow();

          // Columns set by SET keep their new value; each other column takes the current row's
          // value, except that a NULL current value is not copied.
          for( int col_num = copied.length; col_num > 0; ) {
            --col_num;

            if( !copied[col_num] ) {
              JrValue curr_row_value = curr_row.getValue( col_num);
              if( !curr_row_value.isNull() ) {
                JrValue update_row_value = update_row.getValue( col_num);
                update_row_value.setReadOnly( false);
                update_row_value.set( curr_row_value);
              }
            }
          }
          usage.update();
          update_row = null;
          curr_row = null;
          ++_update_count;
        }
      } finally {
        if( update_row != null ) {
          update_row.releaseResources();
        }
        completeTableScans();
      }
    }
    return true;
  }
}
