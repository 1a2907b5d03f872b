package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

class PrepStmtCreateIndex extends PrepStmtBase
{
    String _index_name; // May be null: e.g. COL XXXX ... UNIQUE
    String _table_name;
    JrArray _index_columns;
    boolean _unique;

    // _table caches the table to which this index is added.  It is obtained
    // during getTable().

    JrTable _table;

    PrepStmtCreateIndex( JrConnection conn,
                         Lexer lexer,
                         ExprName index_name,
                         String table_name,
                         JrArray index_columns,
                         boolean unique ) throws ULjException
    {
        super( conn, lexer, STMT_CREATE_INDEX );
        _index_name = index_name.getName();
        _table_name = table_name;
        _index_columns = index_columns;
        _unique = unique;
    }

    // getTable obtains the table to which this index is added.

    JrTable getTable()
    {
        // execute works on _table, so this must be called before execute.
        _table = _conn.getDatabase().findTable( _table_name );
        return _table;
    }

    // getIndexName returns the name of the index being created.  The
    // 'table' object being passed in had better be that returned to the
    // caller by getTable().

    String getIndexName( JrTable table ) throws ULjException
    {
        // With no name given, the table name is used. If an index or foreign key already has that
        // name, the first free name among the table name plus 0, 1, ... is taken instead. For
        // table T that already has an index T, the name is T0, or T1 if T0 is also taken. The
        // result is cached in _index_name.
        if( _index_name == null )
        {
            JrIndex existing_index = table.findIndex( _table_name );
            if( existing_index != null || table.findForeignKey( _table_name ) != null )
            {
                for( int ordinal = 0; ; ++ordinal )
                {
                    String candidate = _table_name + ordinal;
                    if( table.findIndex( candidate ) == null && table.findForeignKey( candidate ) == null )
                    {
                        _index_name = candidate;
                        break;
                    }
                }
            }
            else
            {
                _index_name = _table_name;
            }
        }
        return _index_name;
    }

    // getTableName returns the table name from the index creation
    // specifier.

    String getTableName()
    {
        return _table_name;
    }

    // getColList returns the list of columns from the "...(fname asc,
    // lname desc)" portion of the create index specifier.

    JrArray getColList()
    {
        return _index_columns;
    }

    /**
     * Execute a SQL statement.
     */
    public final boolean execute() throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            _conn.checkpointInternal();
            verifyUsable();

            // Check the index name.
            Utility.validateIdentifier( 1, _index_name );

            JrIndex index_base = _table.createNewIndex( _index_name, _unique, false, true );
            
            // Add the columns that appear within index_base:

            int count = _index_columns.count();
            // Columns are passed to addColumn from the last array element back to the first.
            while( count > 0 )
            {
                IndexColumn index_column = (IndexColumn)_index_columns.elementAt( --count );
                index_base.addColumn( index_column.getColumnName(), index_column.getAscending() );
            }

            try
            {
                index_base.insertTableRows( _conn );
            }
            catch( ULjException exc )
            {
                // A refused index (a duplicate in a unique one) is taken off the table again.
                _table.dropIndex( _conn, index_base );
                throw exc;
            }
            // The new index is written only after all rows are inserted, under the id
            // createNewIndex gave it.
            index_base.writeNewIndex( _conn, _table._table_id, index_base.getId() );
            _conn.commitCheckpoint( true );
        }
        return true;
    }

    // validateNoTableReferences recurses throughout the tree looking
    // for nodes that may be tables.  If the table is referenced in
    // this statement then an error is thrown.

    @Override
    void validateNoTableReferences( ValidatorForTableRefs vf )
        throws ULjException
    {
        if( vf.getTable().matchesName( _table_name ) )
        {
            ValidatorForTableRefs.throwTableInUse();
        }
    }
}
// class PrepStmtCreateIndex
