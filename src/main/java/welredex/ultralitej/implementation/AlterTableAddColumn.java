/*
 * Adds a column to a table by rebuilding the table. execute rejects a name clash and a primary-key
 * column, then copies the table and lets the column definition add the column to the copy. It
 * copies the indexes and rows, fills the new column with its default, swaps the copy in, and
 * records the column in syscolumn. On a ULjException it swaps back if the swap already happened,
 * releases the copy and rethrows.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.PreparedStatement;
import welredex.ultralitej.ULjException;

//==========================================================================
final class AlterTableAddColumn extends AlterTableBase
{
    /**
     * Only the first create element of the parse result is kept as the column to add.
     */
    private ColumnDefinition _col_def;

    //----------------------------------------------------------------------
    public
    AlterTableAddColumn( JrConnection conn, Lexer lexer,
                         ParseResult create_element )
    {
        super( conn, lexer );

        _col_def = (ColumnDefinition) create_element.getCreateElements().elementAt( 0 );
    }

    //-----------------------------------------------------------------
    void
    insertRows( JrTable old_table, JrTable new_table )
        throws ULjException
    {
        // Prefix bits are computed on the new table before any row goes into its indexes, the same
        // order as in the base class's insertRows.
        new_table.computePrefixBits();

		int open_mode = 1;
        JrTableUsage table_usage =
            new JrTableUsage( _conn, old_table,
                              old_table.getIndex( 0 ), open_mode );
		try
		{
            while( table_usage.nextInternal() )
            {
                JrValue[] old_values = table_usage.getRow().getValues();
                JrRow new_row = new_table.createRow();
                // copyValuesForNewRow from the base class walks the old array's length, so the old
                // values fill the leading positions and the new last column is left for its
                // default.
                copyValuesForNewRow( old_values, new_row.getValues() );
                // The added column is always the last one. For example, a table going from 4 to 5
                // columns gets index 5 - 1 = 4 filled here.
                new_table.populateDefaultColumn( new_row,
                                                 new_table.getNumCols() - 1,
                                                 true );
                new_table.insertIntoIndexes( new_row );
            }
        }
		finally
		{
            // The usage is released in finally, so the scan of the old table is closed even when
            // copying a row throws.
            table_usage.release();
        }
    }

    //-------------------------------------------------------------------
    boolean
    execute()
        throws ULjException
    {
        JrDatabase  database  = _conn.getDatabase();
        JrTable     old_table = database.findTableRequired( _table_name );
        String      col_name  = _col_def.getName();

        // make sure no column exists with the same name
        if( old_table.findColumn( col_name ) != null )
			JrException.throwException( -110,
                                        col_name, _table_name );

        // we just call the semantic check of the column definition
        _col_def.checkSemantics();

        // A primary-key column cannot be added through this path. It raises -112 with the column
        // and table names, before any copy of the table exists.
        if( _col_def.isPrimaryKey() )
            JrException.throwException( -112,
                col_name, _table_name );

        // insert a new table with one more column (the new one)
        JrTable new_table = old_table.copyTable( _conn );

        // 0 means the tables have not been swapped and 1 means they have. The catch block reads it
        // to decide whether to swap back.
        int progress = 0;
        try
        {
            // The definition adds the column to the copy first, so copyIndexes, insertRows and
            // swapTables all work on the wider table.
            _col_def.execute( _conn, new_table );
            copyIndexes( old_table, new_table );
            insertRows( old_table, new_table );
            swapTables( old_table, new_table );
            progress = 1;

            // insert the new column into syscolumn
            JrColumn column  = _col_def.getNewColumn();
            byte     default_action = column.getDefaultAction();
            JrDomain domain  = column.getDomain();


            // When default_action is 7 the statement gains a column_default_value column and a
            // second "?". The other fields are written in as numbers, for example "VALUES( 12, 5,
            // ?, flags, type, length, 7, ? )".
            StringBuffer stmt_string = new StringBuffer();
            stmt_string.
            append( "INSERT INTO syscolumn" ).
            append( "( table_id, column_id, column_name, column_flags,"+
                    " column_domain, column_length, column_default" ).
			append( (default_action == 7 ?
                     ", column_default_value" : "") ).
            append( ") VALUES( " ).
            append( new_table.getTableId() ).
            append( ", " ).
            append( column.getColumnId() ).
            append( ", ?, " ).
            append( column.getFlags() ).
            append( ", " ).
            append( domain.getType() ).
            append( ", " ).
            append( domain.getEncodedLength() ).
            append( ", " ).
            append( default_action ).
            append( (default_action == 7 ? ", ? )" : " )" ) );

            // The name and the default go in as parameters, so an apostrophe in them is kept.
            PreparedStatement ps = _conn.prepareStatement( stmt_string.toString() );
            try
            {
                // Parameter 1 is always the name. Parameter 2 is set only when default_action is
                // 7, matching the second "?" that exists only in that case.
                ps.set( 1, column.getName() );
                if( default_action == 7 )
                {
                    ps.set( 2, column.getDefaultValue().getString() );
                }
                ps.execute();
            }
            finally
            {
                ps.close();
            }

            // The old table's transactions are pruned only after the syscolumn row is written,
            // just before the old table is released.
            old_table.getDatabase().pruneTransactionsForTable( old_table );

            // we don't release the old table until here
            old_table.release();
            return true;
        }
        catch( ULjException e )
        {
            // On failure the old table, if already swapped, is put back and the new table is
            // released before rethrowing.
            if( progress == 1 )
            {
                // swap the tables back
                swapTables( new_table, old_table );
            }
            // The copy is released on every failure path, whether or not the swap had happened.
            new_table.release();
            throw e;
        }
    }
}
