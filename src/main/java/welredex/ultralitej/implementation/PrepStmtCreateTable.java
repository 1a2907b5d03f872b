package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

class PrepStmtCreateTable extends PrepStmtBase
{
    JrArray _create_elements;
    String _table_name;

    PrepStmtCreateTable( JrConnection conn,
                         Lexer lexer,
                         ExprName create_name,
                         JrArray create_elements ) throws ULjException
    {
        super( conn, lexer, STMT_CREATE_TABLE );
        _create_elements = create_elements;
        _table_name = create_name.getName();
    }

    // getElements returns the list of column creates.

    JrArray getElements()
    {
        return _create_elements;
    }

    // getTableName returns the table name from the create specifier.

    String getTableName()
    {
        return _table_name;
    }

    // execute creates the table.

    public final boolean execute() throws ULjException
    {
        synchronized( DbMgr._databases )
        {

        	// The create-schema connection is set for the duration of the build and cleared in the
        	// finally below.
        	JrDatabase db = _conn.getDatabase();
            //    Set the current connection that can create DDL objects
	        db.setCreateSchemaConnection( _conn );

	        JrTable jr_table = null;
	        try
	        {
	            Utility.validateIdentifier( 1, _table_name );

	            // Create the new table.
	            
	            jr_table = _conn.getDatabase().createTable( _table_name );
	        }
	        finally
	        {
	            if( jr_table == null )
	            {
	                db.setCreateSchemaConnection( null );
	            }
	        }
	        
	        try
	        {
	            // Columns (type 0) are added from the last element to the first. Table constraints
	            // (type 1) are applied afterwards in element order, so a constraint can name any
	            // column of the table.
	            int element_count = _create_elements.count();
	            
	            // Add the individual column definitions (type 0) to the new table.
	            
	            for( int ordinal = element_count; ordinal > 0; )
	            {
	                CreateElement jr_array_elem = (CreateElement)_create_elements.elementAt( --ordinal );
	                if( jr_array_elem.getType() == 0 )
	                {
	                    ((ColumnDefinition)jr_array_elem).execute( _conn, jr_table );
	                }
	            }
	            
	            //    Add the individual table constraints (type 1) to the new table.
	            
	            for( int ordinal = 0; ordinal < element_count; ++ordinal )
	            {
	                CreateElement jr_array_elem = (CreateElement)_create_elements.elementAt( ordinal );
	                if( jr_array_elem.getType() == 1 )
	                {
	                    ((TableConstraint)jr_array_elem).execute( _conn, jr_table, false );
	                }
	            }
	            
	            // Write the new table.
	            
	            jr_table.writeNewTable( _conn );
	            // The table is marked created only after it has been written.
	            jr_table.markAsCreated();
	            
	            // Commit the new table.
	            
	            _conn.commitInternal();
	            _conn.checkpointInternal();
	        }
	        catch( ULjException ole )
	        {
	            // Drop the partially created table.
	            
	            db.drop( jr_table );
	            throw ole;
	        }
	        finally
	        {
	        	db.setCreateSchemaConnection( null );
	        }
        }
        
        return true;
    }
    
}
// class PrepStmtCreateTable
