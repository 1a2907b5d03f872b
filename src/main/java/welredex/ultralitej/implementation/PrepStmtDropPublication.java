/*
 * Executes DROP PUBLICATION for a list of names. Under the shared database lock it marks the
 * connection as changing schema, checks sync and committed state, and unloads the loaded
 * publications. It then deletes each publication's article rows and its own row by SQL, and
 * commits once at the end.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

final class PrepStmtDropPublication extends PrepStmtBase
{
  private ExprList _pub_list;

  PrepStmtDropPublication( JrConnection conn, Lexer lexer, ExprList pub_list)
  {
    super( conn, lexer, (byte) 21);
    _pub_list = pub_list;
  }

  public final boolean execute()
    throws ULjException
  {
    synchronized( DbMgr._databases) {
      _conn.setSchemaChangingOn();
      try {
        JrDatabase database = _conn.getDatabase();
        database.verifyNoSync();
        _conn.checkAllCommitted( null);
        database.getPublications().unload();
        try {
          // The list is a chain: each node's left holds an ExprName and its right holds the rest
          // of the list.
          for( ExprList pub_item = _pub_list; pub_item != null;
               pub_item = pub_item.getRightList()
               ) {
            ExprName name = (ExprName) pub_item.getLeft();
            int pub_id = JrPublicationSet.getPubIdRequired( _conn, name.getName());
            _conn.executeSql( "DELETE FROM sysarticles WHERE publication_id = " + pub_id);
            _conn.executeSql( "DELETE FROM syspublications WHERE publication_id = " + pub_id);
          }
          _conn.commitInternal();
        } catch( ULjException ulje) {
          try {
            // Exception already pending, no use in throwing another one.
            _conn.rollbackInternal();
          } catch( ULjException rb_ulje) {
          }
          // A failing rollback is swallowed so that the first error is the one the caller sees.
          throw ulje;
        }
      } finally {
        // Cleared on every exit path, including a failed verify before the work starts.
        _conn.setSchemaChangingOff();
      }
    }
    return true;
  }
}
