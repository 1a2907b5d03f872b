/*
 * Shared machinery for ALTER TABLE statements that change a table, mostly by rebuilding it.
 * Subclasses are built with a connection and lexer, get the table name through setTableName, and
 * implement execute. The helpers copy indexes onto a new table, copy rows across through a scan of
 * index 0, and swap the new table in for the old one in both persistence and the database.
 * verifyTableNoCursors records whether the table is a system table, and swapTables later reads
 * that to restore its flag bits.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

//==========================================================================
abstract class AlterTableBase 
{
    JrConnection  _conn;
    Lexer    _lexer;
    String   _table_name;

    /**
     * Set only by verifyTableNoCursors and false until then, so swapTables restores the system
     * flag bits only if that check ran first.
     */
    boolean  _is_system_table;

    //----------------------------------------------------------------------
    public
    AlterTableBase( JrConnection conn, Lexer lexer )
    {
        _conn  = conn;
        _lexer = lexer;
        conn.getDatabase().getPersistence();
    }

    //----------------------------------------------------------------------
    final void
    checkAlterationTable( PrepStmtBase prep_stmt )
        throws ULjException
    {
        JrDatabase  database = _conn.getDatabase();
        JrTable     table    = database.findTableRequired( _table_name );

        // The operation text passed is "ALTER TABLE", together with the table looked up by
        // _table_name.
        prep_stmt.verifyWhenSystemOperation( table, "ALTER TABLE" );
    }

    //----------------------------------------------------------------------
    abstract boolean
    execute()
        throws ULjException;

    //----------------------------------------------------------------------
    void
    copyIndexes( JrTable old_table, JrTable new_table )
        throws ULjException
    {
        // clear the high flag bits on both tables before copying the indexes
        old_table._flags &= 0x7fff;
        // Masking with 0x7fff keeps the low 15 bits and clears the rest; for example 0xffff8005
        // becomes 0x0005. swapTables sets the cleared bits again on a system table by OR-ing
        // 0xffff8000.
        new_table._flags &= 0x7fff;

        // Each index of the old table copies itself onto the new table through the shared
        // connection.
        for( int i = 0; i < old_table.getIndexCount(); ++i )
        {
            JrIndex old_index = old_table.getIndex( i );
            old_index.copyIndex( _conn, new_table );
        }
    }

    //-----------------------------------------------------------------
    void
    copyValuesForNewRow( JrValue[] old_vals, JrValue[] new_vals )
        throws ULjException
    {
        // copy over the values from the old row into the new row.
        for( int i = old_vals.length - 1; i >= 0; --i )
            new_vals[i].set( old_vals[i] );
    }

    //-----------------------------------------------------------------
    void
    insertRows( JrTable old_table, JrTable new_table )
        throws ULjException
    {
        new_table.computePrefixBits();

		int open_mode = 1;
        JrTableUsage table_usage =
            new JrTableUsage( _conn, old_table,
                              old_table.getIndex( 0 ), open_mode);
		try
		{
            // Rows of the old table are read through its first index. Each one gets a fresh row on
            // the new table, has its values copied, and is inserted through the new table's
            // indexes.
            while( table_usage.nextInternal() )
            {
                JrValue[] old_values = table_usage.getRow().getValues();
                JrRow new_row = new_table.createRow();
                // The base copy goes position by position from last to first, so the new row needs
                // at least as many values as the old one. Subclasses override it to skip or shift
                // positions.
                copyValuesForNewRow( old_values, new_row.getValues() );
                new_table.insertIntoIndexes( new_row );
            }
        }
		finally
		{
            // Released in finally so the scan is closed even if an insert throws.
            table_usage.releaseInternal();
        }
    }

    //-----------------------------------------------------------------
    void
    verifyTableNoCursors()
        throws ULjException
    {
        JrDatabase database = _conn.getDatabase();
        JrTable    table    = database.findTableRequired( _table_name );
        // The system-table flag is captured here so that swapTables can restore the flag bits
        // later.
        _is_system_table = table.isSystemTable();
        table.verifyNotBeingUsed();
    }

    //-------------------------------------------------------------------
    void
    setTableName( ParseResult tname )
    {
        // Must be called before execute or checkAlterationTable, since both look the table up by
        // _table_name.
        _table_name = _lexer.getString( tname );
    }

    //----------------------------------------------------------------------
    void
    swapTables( JrTable old_table,
                JrTable new_table )
        throws ULjException
    {
        JrDatabase database = _conn.getDatabase();

        // fix up the persistence for the altered table
        database.findTableOrdinal( old_table );
        DbPersistence ppers = database.getPersistence();
        // The persistence fixup gets both tables while each still has its own id. The new table
        // takes the old id only afterwards.
        ppers.alterTableFixup( old_table, new_table );

        // we set the new table id to the one of the old table
        new_table.setTableId( old_table.getTableId() );

        // The new table already carries the old table's id, so rows keyed by that id, such as
        // those in syscolumn, stay matched after the swap. Calling this method with the arguments
        // reversed undoes a swap.
        database.swapTables( old_table, new_table );
        new_table.setLoaded();

        // a system table gets its high flag bits set again
        if( _is_system_table )
            new_table._flags |= 0xffff8000;

		// The new table is marked as created only after the swap and the flag restore.
		new_table.markAsCreated();
    }
}
