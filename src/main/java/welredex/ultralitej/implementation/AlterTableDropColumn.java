package welredex.ultralitej.implementation;

import welredex.ultralitej.PreparedStatement;
import welredex.ultralitej.ULjException;

//=====================================================================
final class AlterTableDropColumn extends AlterTableBase
{
    private String          _column_name;
    /**
     * Set by execute from deleteColumn before rows are copied, so the copy loop knows which column
     * to skip.
     */
    private int             _old_col_index;

    //----------------------------------------------------------------------
    public
    AlterTableDropColumn( JrConnection conn, Lexer lexer,
                          ParseResult colname )
    {
        super( conn, lexer );
        _column_name = lexer.getString( colname );
    }

    //----------------------------------------------------------------------
    void
    copyValuesForNewRow( JrValue[] old_vals, JrValue[] new_vals )
        throws ULjException
    {
        // copy over the values that we want from the old row.
        // i and j are almost the same except when we encounter the old col
        // index in the array, which is skipped.
        int old_vals_size = old_vals.length;
        // With _old_col_index 1 and 4 old values, old 0, 2, 3 land in new 0, 1, 2.
        for( int i=0, j=0; i < old_vals_size; ++i )
        {
            if( i != _old_col_index )
                new_vals[j++].set( old_vals[i] );
        }
    }

    //-------------------------------------------------------------------
    boolean
    execute()
        throws ULjException
    {
        JrDatabase  database  = _conn.getDatabase();
        JrTable     old_table = database.findTableRequired( _table_name );
        JrColumn    d_column  = old_table.findColumnRequired( _column_name );

        // Indexed columns cannot be dropped; the check runs before any copy is made.
        if( old_table.columnInIndex( _column_name ) )
			JrException.throwException( -127,
                                        _column_name );

        // copy the table
        JrTable new_table = old_table.copyTable( _conn );

        // the following modification will make the new table
        // have the same id as the old one.
        int  new_table_id = old_table.getTableId();

        // progress is
        //  0. copyTable was done
        //  1. the table has been swaped
        int  progress = 0;
        try
        {
            // The id is set before the copy so the new table matches its catalog rows from the
            // start.
            new_table._table_id = new_table_id;

            // remove the column
            _old_col_index = new_table.deleteColumn( d_column );
            copyIndexes( old_table, new_table );
            insertRows( old_table, new_table );

            swapTables( old_table, new_table );
            progress = 1;

            // remove the column rows from syscolumn table
            // DELETE FROM syscolumn WHERE table_id = 107 AND column_id = 42
            StringBuffer stmt_string = new StringBuffer();
            stmt_string.
            append( "DELETE FROM syscolumn WHERE table_id = " ).
            append( new_table.getTableId() ).
            append( " AND column_id = " ).
            append( d_column.getColumnId() );

            _conn.executeSql( stmt_string.toString() );

            // the columns after the dropped one move up, so do the positions sysindexcolumn holds
            PreparedStatement ps = _conn.prepareStatement(
                "UPDATE sysindexcolumn SET column_id = column_id - 1 WHERE table_id = ? AND column_id > ?" );
            ps.set( 1, new_table.getTableId() );
            ps.set( 2, _old_col_index );
            ps.execute();
            ps.close();

            // we don't release the old table until here
            old_table.release();

            return true;
        }
        catch( ULjException e )
        {
            // A failure after the swap puts the old table back before the copy is released.
            if( progress == 1 )
            {
                // swap the tables back
                swapTables( new_table, old_table );
            }
            // throw away the new table
            new_table.release();
            throw e;
        }
    }
}
