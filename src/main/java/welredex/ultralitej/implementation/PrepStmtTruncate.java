/*
 * Executes TRUNCATE TABLE: the connection looks up the table by name, empties it, and returns the
 * count kept as the update count.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

final class PrepStmtTruncate extends PrepStmtChanger
{
  PrepStmtTruncate( JrConnection conn, Lexer lexer, DfoTableScan table)
    throws ULjException
  {
    super( conn, lexer, table, null, null, null, (byte) 8);
  }

  public final boolean execute()
    throws ULjException
  {
    synchronized( DbMgr._databases ) {
      JrTable table = _conn.getTableToUpdate( _table._table_name );

      _update_count = _conn.truncateTableInternal( table);
    }
    return true;
  }
}
