package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

/**
 * Prepared DROP INDEX statement; the table name is optional and only narrows where the index is
 * looked up.
 */
final class PrepStmtDropIndex extends PrepStmtBase
{

  private String _table_name;
  private String _index_name;

  PrepStmtDropIndex( JrConnection conn, Lexer lexer, String name,
                     String table_name )
  {
    super( conn, lexer, (byte) 10);
    _index_name = name;
    _table_name = table_name;
  }

  public final boolean execute()
    throws ULjException
  {
    synchronized( DbMgr._databases ) {
      JrTable table;
      JrIndex index;
      JrDatabase database;

      database = _conn.getDatabase();

      // If no table name was specified, look for an index by the
      // specified name, but if a table name was specified, look for
      // a table by that name and then look for an index on the table
      // by the specified name.

      if( _table_name == null ) {
        index = database.findIndex( _index_name );
        if( index == null ) {
          // -183 is raised when no index of that name is found anywhere in the database.
          JrException.throwException( -183, _index_name );
        }
        table = index.getTable();
      } else {
        table = database.findTableRequired( _table_name );
        index = table.findIndexRequired( _index_name );
      }

      // Primary indexes and indexes on system tables may not be dropped; both cases raise -937.
      if( index.isPrimaryIndex() || table.isSystemTable() ) {
        JrException.throwException( -937, _index_name );
      }

      // The drop is refused while another prepared statement still refers to this table.
      database.validateNoPrepStmtRefs( this, table );

      try {
        table.dropIndex( _conn, index);
        _conn.commitInternal();
      } catch( ULjException exc) {
        // Any failure in the drop or commit rolls the connection back before the exception is
        // rethrown.
        _conn.rollback();
        throw exc;
      }
    }
    return true;
  }

  void validateNoTableReferences( ValidatorForTableRefs validator)
    throws ULjException
  {
    // Only a statement that named its table can match here; a drop by index name alone never
    // reports the table as in use.
    if( _table_name != null && validator.getTable().matchesName( _table_name) ) {
      ValidatorForTableRefs.throwTableInUse();
    }
  }
}
