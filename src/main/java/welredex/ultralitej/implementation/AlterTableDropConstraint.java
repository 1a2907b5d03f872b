package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

//=====================================================================
final class AlterTableDropConstraint extends AlterTableBase
{
    private String          _constraint_name;

    //----------------------------------------------------------------------
    public
    AlterTableDropConstraint( JrConnection conn, Lexer lexer,
                              ParseResult constraint_name )
    {
        super( conn, lexer );
        _constraint_name = lexer.getString( constraint_name );
    }

    //-------------------------------------------------------------------
    boolean
    execute()
        throws ULjException
    {
        JrIndex  old_index   = null;

        JrDatabase  database  = _conn.getDatabase();
        JrTable     old_table = database.findTableRequired( _table_name );

        // first, we try to see if that name is an index name
        old_index = old_table.findIndex( _constraint_name );
        // A name that matches no index is taken as a foreign key; dropForeignKey handles a name
        // that matches neither.
        if( old_index == null )
        {
            // must be a constraint name for a foreign key
            old_table.dropForeignKey( _conn, _constraint_name );
        }
        else
        {
            // dropping the primary index is not allowed
            if( old_index.isPrimaryIndex() )
                JrException.throwException( -937,
                                            _constraint_name, "" );

            // The index is dropped in place; the table is never copied.
            old_table.dropIndex( _conn, old_index );
        }
        return true;
    }
}
