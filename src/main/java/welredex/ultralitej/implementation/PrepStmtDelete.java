/*
 * Executes a DELETE: the constructor wraps the table scan and filter in a query block, and execute
 * walks its rows, deleting each through the source table usage.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

final class PrepStmtDelete extends PrepStmtChanger
{

  PrepStmtDelete( JrConnection conn, Lexer lexer, DfoFilter filter,
                  DfoTableScan table )
    throws ULjException
  {

    super( conn, lexer, null, null, null,
           new DfoSubQuery( table, filter ) , (byte) 5);
  }

  public final boolean execute()
    throws ULjException
  {
    synchronized( DbMgr._databases ) {
      ++_executions;
      _select_root.prepare( this, (byte) 1);
      try {
        JrTableUsage usage;
        _update_count = 0;
        usage = findSourceTableUsage();
        while( 0 == _select_root.fetch( this, (byte) 1)) {
          usage.delete();
          ++_update_count;
        }
      } finally {
        // Runs even when a delete throws, so every scan is still completed.
        completeTableScans();
      }
    }
 
    return true;
  }
}
