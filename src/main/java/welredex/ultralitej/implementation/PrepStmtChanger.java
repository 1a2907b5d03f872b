package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

// PrepStmtChanger represents the common base class for both INSERT
// and DELETE prepared statement operations.  The statement performs
// the specified DML operation, returning the number of rows affected.

abstract class PrepStmtChanger extends PrepStmtQuery
{
    /**
     * Scan of the target table. Its index's table receives the copied values and is what
     * validateNoTableReferences compares against.
     */
    protected DfoTableScan _table;

    // Supplied by caller; nonnull.

    protected ExprList _column_names;

    // _values are supplied by caller.  The INSERT satement's _values
    // array is set after building the statement.  Values are set by
    // client code until needed; ordinal placement of values parallel
    // _column_names.  The DELETE statement's _values is set to null.

    protected ExprList _values;

    // Constructor.
    
    PrepStmtChanger( JrConnection conn,
               Lexer lexer,
               DfoTableScan table,
               ExprList column_names,
               ExprList values,
               DfoSubQuery sub_query,
               byte stmt_code )
    throws ULjException
    {
        super( conn, lexer, sub_query, stmt_code );
        _table = table;
        _column_names = column_names;
        _values = values;
    }

    final DfoTableScan getTableScan()
    {
        return _table;
    }

    // findSourceTableUsage searches for the DfoTableScan from the
    // select root.

    protected JrTableUsage findSourceTableUsage()
    {
        // The first node that is not single-child must be a DfoTableScan, or the cast fails.
        return ((DfoTableScan)findSourceScan()).getTableUsage();
    }

    // Descends through single-child nodes under the select root.

    final Dfo findSourceScan()
    {
        Dfo dfo = _select_root.getChild();
        while( dfo instanceof DfoSingleChild )
        {
            dfo = ((DfoSingleChild)dfo).getChild();
        }
        return dfo;
    }

    // Copy the values from an expression list to a JrRow.  Used for
    // INSERT statements.

    void copyValuesToRow( JrRow row, ExprList values, boolean nulls[] )
        throws ULjException
    {
        // If nulls[] was provided then set all of the elements to "false",
        // because we use this to identify columns that were actually
        // provided to the SELECT FROM ... statement.

        if( nulls != null )
        {
            // Entries are cleared first, so after the copy only the columns named in the list are
            // true.
            int idx = nulls.length;
            while( idx > 0 )
            {
                nulls[ --idx ] = false;
            }
        }

        // Call evaluateExpression on the expression list to
        // force the resolution of any host variables (stored
        // in the statement and not custom for each insert).

        if( values != null )
        {
            // Host variables are resolved once for the whole list before any value is copied.
            values.evaluateExpression( this );

            // Copy elements of the expression array to the newly created row.

            JrTable table = _table.getIndex().getTable();
            // Values and column names are walked in step, so the nth value goes to the column of
            // the nth name. The name list must therefore be at least as long as the value list.
            ExprList column_name = _column_names;
            while( values != null )
            {
                short idx = ((ExprColumnRef)column_name.getLeft()).getColumnNumber();
                
                if( values.isNull() )
                {
                    row.setNull( idx, table );
                }
                else
                {
                    JrValue jr_value = values.getValue();
                    switch( jr_value.getType() )
                    {
                    // A CLOB or BLOB whose blob ID has not been copied is shared with the row's
                    // slot by a shallow copy. Otherwise it is copied like any other value.
                    case 10: // CLOB
                    case 12: // BLOB
                        // If the blob ID has not been copied then
                        // share the value with the row.
                            
                    	if( jr_value.blobIdCopied() == false )
                    	{
                    		jr_value.shallowCopy( row.getValues()[idx] );
                    	}
                    	else // include blob ID
                    	{
                    		row.setValue( jr_value, idx, table );
                    	}
                    	break;
                    default:
                    	row.setValue( jr_value, idx, table );
                    	break;
                    }
                }
                values = values.getRightList();
                column_name = column_name.getRightList();
                if( nulls != null )
                {
                    // The flag marks the column as supplied even when its value is NULL. nulls is
                    // indexed by column number, so its length must exceed the highest column
                    // number listed.
                    nulls[ idx ] = true;
                }
            }
        }
    }

    protected final void copyValuesToRow( JrRow row )
        throws ULjException
    {
        // For DELETE, _values is null, so nothing is copied.
        copyValuesToRow( row, _values, null );
    }

    protected final void copyValuesToRow( JrRow row, DfoSubQuery subquery )
        throws ULjException
    {
        ExprList values = subquery.getSelect();
        copyValuesToRow( row, values, null );
    }

    // The subqueries of the value list are completed as well.

    @Override
    void completeTableScans()
        throws ULjException
    {
        completeTableScans( _values );
    }

    final DfoSubQuery getSelectRoot()
    {
        return _select_root;
    }

    final ExprList getColumns()
    {
        return _column_names;
    }

    final ExprList getValues()
    {
        return _values;
    }

    final void setColumnNames( ExprList col_list )
    {
        _column_names = col_list;
    }

    // Release blob IDs.

    @Override
    public final void releaseBlobs() throws ULjException
    {
        // Release the blob IDs of values that were not copied into a row.

        for( ExprList expr_array = _values; expr_array != null; expr_array = expr_array.getRightList() )
        {
            // Only non-null CLOB and BLOB values whose blob ID was never copied into a row are
            // released. The type codes match those tested in copyValuesToRow.
            JrValue jr_value = expr_array.getValue();
            
            if( jr_value != null && jr_value.isNull() == false )
            {
                JrDomain jr_domain = (JrDomain) jr_value.getDomain();
                

                switch( jr_domain.getType() )
                {
                case 10: // CLOB
                    {
                        ClobValue clob_value = (ClobValue)jr_value;
                        if( clob_value.blobIdCopied() == false )
                        {
                            clob_value.release();
                        }
                    }
                    break;
                    
                case 12: // BLOB
                    {
                        BlobValue blob_value = (BlobValue)jr_value;
                        if( blob_value.blobIdCopied() == false )
                        {
                            blob_value.release();
                        }
                    }
                    break;
                    
                    default:
                        {
                        }
                }
            }
        }
    }

    // validateNoTableReferences recurses throughout the tree looking
    // for nodes that may be tables.  If the table is referenced in
    // this statement then an error is thrown.

    @Override
    void validateNoTableReferences( ValidatorForTableRefs vf )
        throws ULjException
    {
        // Compares table identity first, then lets the query base check the rest of the statement.
        if( _table.getIndex().getTable() == vf.getTable() )
        {
            ValidatorForTableRefs.throwTableInUse();
        }
        super.validateNoTableReferences( vf );
    }

    /**
     * Get a parameter's ordinal.
     */
    @Override
    public final int getOrdinal( String p_name ) throws ULjException
    {
        return getHostVariableOrdinal( p_name );
    }

    @Override
    public boolean hasResultSet() throws ULjException
    {
        verifyUsable();
        return false;
    }
}
// class PrepStmtChanger
