package welredex.ultralitej.implementation;

import welredex.ultralitej.PreparedStatement;
import welredex.ultralitej.ULjException;

//==========================================================================
final class AlterTableAlterColumn extends AlterTableBase
{
    private String          _column_name;
    private JrArray         _modifiers;
    private JrDomain        _domain;
    private ColumnDefinition _col_def;

    //----------------------------------------------------------------------
    public
    AlterTableAlterColumn( JrConnection conn, Lexer lexer,
                           ParseResult colname,
                           ParseResult domain,
                           ParseResult modifiers )
    {
        super( conn, lexer );

        _column_name = lexer.getString( colname );
        _modifiers   = modifiers.getColumnModifiers();
        _domain      = domain.getDomain();
        // The 0 passed here is the same argument the column definition takes for a new column; the
        // domain may be null when only modifiers were given.
        _col_def     = new ColumnDefinition( _column_name, _domain,
                                             _modifiers, 0 );
    }

    //-------------------------------------------------------------------
    boolean
    execute()
        throws ULjException
    {
        JrDatabase      database  = _conn.getDatabase();
        JrTable         old_table = database.findTableRequired( _table_name );
        int             p_index   = old_table.findColumnNumberRequired( _col_def.getName() );
        JrColumn        p_column  = old_table.getColumn( p_index );        
        JrColumn        old_p_column  = null;
        JrDomain        old_domain = p_column.getDomain();
        String          table_name = old_table.getName();
        JrDomain        new_domain = null;


        int size = 0;
        if( _modifiers != null )
            size = _modifiers.count();

        // keep the column's current domain when no new one was given
        new_domain = _col_def.getDomain();
        if( new_domain == null )
        {
            new_domain = old_domain;
            _col_def.setDomain( new_domain );
        }

        _col_def.checkSemantics();

        // if there is an index on that column but we're not only changing
        // the default we will throw -127. It will otherwise translate into
        // changing the domain which to us means changing an indexed column.
        if( old_table.columnInIndex(_column_name) &&
            (!_col_def.onlyChangesDefault() || !new_domain.equals(old_domain)) )
            JrException.throwException( -127,
                                        _column_name );

        boolean changed_domain = false;
        // The unchanged copy is restored on the old table later so its rows are read with their
        // original domain.
        old_p_column = p_column.createCopy();
        if( !new_domain.equals( old_domain ) )
        {
            // we must set the new domain on the column that will translate
            // all the values from the old column when the table is copied
            p_column.setDomain( new_domain );
            changed_domain = true;
        }

        // copy the table
        JrTable new_table = old_table.copyTable( _conn );

        // Now, we need to process change of domain
        int progress = 0;
        try
        {
            copyIndexes( old_table, new_table );

            // Modifiers are applied last to first; any that reports a domain change forces a full
            // row copy.
            for( int i = size; i > 0; )
            {
                ColumnModifier cmodifier = (ColumnModifier)_modifiers.elementAt( --i );
				if( cmodifier.execute( _conn, p_column, new_table, true ) )
                    changed_domain = true;
            }

            // if changed domain we must insert values too
            if( changed_domain )
            {
                // The returned id is discarded.
                old_table.getTableId();
                // Puts the original column back on the old table so insertRows reads old values
                // before converting them into the new domain.
                old_table.setColumn( old_p_column, p_index );

                insertRows( old_table, new_table );
                swapTables( old_table, new_table );

                progress = 1;
                for( int i = size; i > 0; )
                {
                    ColumnModifier cmodifier = (ColumnModifier)_modifiers.elementAt( --i );
                    cmodifier.executeSchemaSql( _conn, p_column, new_table );
                }
            }
            else
            {
                 // Without a domain change no rows move: the modified column goes onto the old
                 // table and the copy is discarded below.
                 old_table.setColumn( p_column , p_index );
            }
            // Update the syscolumn table to indicate the changes.
            byte     default_action = p_column.getDefaultAction();

            // UPDATE syscolumn SET column_name = 'credit_limit', 
            //                      column_flags = 7, column_domain = 9, column_length = 27,
            //                      column_default = 0, column_default_value = NULL
            // WHERE table_id = 107 AND column_id = 4

            StringBuffer stmt_string = new StringBuffer();
            stmt_string.
            append( "UPDATE syscolumn SET column_name = ?, column_flags = " ).
            append( p_column.getFlags() ).
            append( ", column_domain = " ).
            append( new_domain.getType() ).
            append( ", column_length = " ).
            append( new_domain.getEncodedLength() ).
            append( ", column_default = " ).
            append( default_action ).
            append( (default_action == 7 ? ", column_default_value = ?" : "") ).
            append( " WHERE table_id = " ).
            append( new_table.getTableId() ).
            append( " AND column_id = " ).
            append( p_column.getColumnId() );

            // The name and the default go in as parameters, so an apostrophe in them is kept.
            PreparedStatement ps = _conn.prepareStatement( stmt_string.toString() );
            try
            {
                ps.set( 1, _column_name );
                if( default_action == 7 )
                {
                    ps.set( 2, p_column.getDefaultValue().getString() );
                }
                ps.execute();
            }
            finally
            {
                ps.close();
            }

            // we don't release the old table until here
            if( changed_domain )
            {
                old_table.getDatabase().pruneTransactionsForTable( old_table );
                old_table.release();
            }
            else
            {
                // we release the new table
                new_table.release();
            }

            return true;
        }
        catch( ULjException e )
        {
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

    /**
     * Copies default action, flags, column id and default value, but not the domain, from one
     * column to another.
     */
    void
    copyColumn( JrColumn src_column, JrColumn dst_column )
    {
        dst_column.setDefaultAction( src_column.getDefaultAction() );
        dst_column.setFlags( src_column.getFlags() );
        dst_column.setColumnId( src_column.getColumnId() );
        dst_column._default_value = src_column._default_value;
    }
}
