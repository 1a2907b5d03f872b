/*
 * Adds a table constraint to an existing table in place, without copying the table. execute finds
 * the table and runs the constraint's semantic check against it. It rejects a primary key with
 * error -112, then has the constraint apply itself to the table.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

//==========================================================================
final class AlterTableAddConstraint extends AlterTableBase
{
    private TableConstraint _constraint;

    //----------------------------------------------------------------------
    public
    AlterTableAddConstraint( JrConnection conn, Lexer lexer,
                             ParseResult create_element )
    {
        super( conn, lexer );

        _constraint =   (TableConstraint) create_element.getCreateElements().elementAt( 0 );
    }

    //-------------------------------------------------------------------
    boolean
    execute()
        throws ULjException
    {
        JrDatabase  database  = _conn.getDatabase();
        JrTable     old_table = database.findTableRequired( _table_name );

        _constraint.checkSemantics( _conn, old_table );

        // The semantic check runs before the primary-key test, so its errors are reported first.
        // The primary-key error names the constraint and the table.
        if( _constraint.isPrimaryKey() )
        {
            String cons_name = _constraint.getName();
			JrException.throwException( -112,
                                        cons_name, _table_name );
        }

        _constraint.execute( _conn, old_table, true );

        return true;
    }
}
