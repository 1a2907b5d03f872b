/*
 * Executes DROP TABLE. execute finds the table, runs each validation check before touching it,
 * then drops it, commits and checkpoints.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

final class PrepStmtDropTable extends PrepStmtBase
{
  private String _table_name;

  PrepStmtDropTable( JrConnection conn, Lexer lexer,
                     ExprName table_name)
    throws ULjException
  {
    super( conn, lexer, (byte) 12);
    _table_name = table_name.getName();
  }

  public String getTableName()
    throws ULjException
  {
    return _table_name;
  }

  public final boolean execute()
    throws ULjException
  {
    synchronized( DbMgr._databases ) {
      JrTable table;
      JrDatabase database;
     
      // Throws when the name matches no table.
      table = _conn.getDatabase().findTableRequired( _table_name );

      database = _conn.getDatabase();

      database.validateNoForeignKeyRefs( table);
      database.validateNoPrepStmtRefs( this, table);
      database.verifyNoSync();
      _conn.checkAllCommitted( null);
      verifyTableNotInPublication( _conn, table);

      verifyWhenSystemOperation( table, "DROP TABLE");

      table.drop( _conn );
      _conn.commitInternal();
      _conn.checkpointInternal();
    }
    return true;
  }

  /**
   * Throws the table-in-use error when the validator's table has the name this statement drops, so
   * a prepared DROP TABLE counts as a reference to its table.
   */
  void validateNoTableReferences( ValidatorForTableRefs validator)
    throws ULjException
  {
    if( validator.getTable().matchesName( _table_name)) {
      ValidatorForTableRefs.throwTableInUse();
    }
  }
}
