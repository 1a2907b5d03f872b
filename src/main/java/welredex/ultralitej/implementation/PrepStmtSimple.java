/*
 * Executes statements that need no parse tree: the statement class passed in picks which
 * connection call execute runs.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

final class PrepStmtSimple extends PrepStmtBase
{
  PrepStmtSimple( JrConnection conn, Lexer lexer, byte statement_class)
  {
    super( conn, lexer, statement_class);
  }
  /**
   * Empty: these statements have no operator tree to describe.
   */
  void createPlan( StringBuffer plan)
  {
  }
  public final boolean execute()
    throws ULjException
  {
    synchronized( DbMgr._databases ) {
      verifyUsable();
      switch( _stmt_code ) {
        case 6: // START SYNCHRONIZATION DELETE
          _conn.startSynchronizationDelete();
          break;
        case 7: // STOP SYNCHRONIZATION DELETE
          _conn.stopSynchronizationDelete();
          break;
        case 0: // COMMIT
          _conn.commit();
          break;
        case 2: // ROLLBACK
          _conn.rollback();
          break;
        case 14: // CHECKPOINT
          _conn.checkpointInternal();
          break;
        // Any other statement class runs nothing, and execute still returns false.
        default:
          break;
      }
    }
    return false;
  }
}
