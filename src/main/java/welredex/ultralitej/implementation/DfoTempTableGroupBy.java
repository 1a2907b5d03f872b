/*
 * Builds a temp table that groups rows and folds aggregates into one row per key. getDataList
 * takes the aggregate calls and records how many there are as _key_start. getOrderList turns the
 * GROUP BY entries into ascending keys and removes GROUP BY from the query. insert reads each
 * row's key values from _key_start onward. It then either merges the aggregates into the stored
 * row with that key or inserts a new row.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

class DfoTempTableGroupBy 
    extends DfoTempTableBase
{   
    /**
     * Index in _exprs where the group key values begin; it stays 0 when there are no aggregate
     * calls.
     */
    protected int _key_start;
    /**
     * Sized in getOrderList to the number of GROUP BY entries and refilled on every insert.
     */
    protected JrValue[] _key_values;
    
    DfoTempTableGroupBy( DfoSubQuery from )
    {
        super( from );
    }
    
    static void createTempTable( 
    	PreparerQuery pq, 
    	DfoSubQuery from )
        throws ULjException
    {
        new DfoTempTableGroupBy( from ).createTable( pq, from );
    }
    
     /**
      * Returns the position of the first matching entry. When there is no match and add is true,
      * expr is appended and its new position returned; with two entries that would be 2. Without
      * add, -1 is returned.
      */
     private int findInExprList( Expr expr, boolean add )
     	throws ULjException
     {
 	ExprList cur = _exprs;
 	ExprList prev_cur = null;
 	int pos = 0;
		
	while( cur != null )
	{   
 	    if( cur.getLeft().matches( expr ) )
		break;
				
            pos++;
	    prev_cur = cur;
	    cur = cur.getRightList();
        }
		
	if( cur == null )
	{		    
	    if( add )
	    {
		ExprList add_list = new ExprList( expr );

                if( prev_cur == null )
                    _exprs = add_list;
		else
                    prev_cur.setRight( add_list );
            }
	    else 
		pos = -1;
	}

	return pos;
   }

    private void replaceWithColumnRef( ExprIterBottomUp iter, int column_number, Expr old_expr )
    	throws ULjException
    {
	ExprColumnRef new_column_ref = createColumnRef( column_number, old_expr );
	new_column_ref.setNotAggregate();
					
        iter.replace( new_column_ref );
     }
	
     ExprList getDataList( DfoSubQuery from )
     	throws ULjException
     {   	
	ExprList exprs = from.getAggFunCalls();
	if( exprs != null )
	    _key_start = exprs.countList();
							
        return exprs;
     }
		

     ExprList getOrderList( PreparerQuery pq, DfoSubQuery from )
     	throws ULjException
     {   
	ExprList e, e_new, temp_expr_list;
	e_new = null;

	// Each GROUP BY node is rewritten in place, unwrapping ExprGroupBy and marking it ascending,
	// so the same nodes become the key list.
	e = from.getGroupBy();
                
        temp_expr_list = e;
 	int count = 0;
				
	while( e != null )
	{
            Expr new_e = ((ExprGroupBy)e.getLeft()).getExpression();
            e.setLeft( new_e );
            e.setAscending();
				
            e = e.getRightList();
            count++;
	}
		
	_key_values = new JrValue[ count ];
		        
	e_new = temp_expr_list;
		
	// GROUP BY is removed from the query because the key list now owns those nodes.
	from.setGroupBy( null );

        return e_new;
    }

    final void insert( PrepStmtBase inst, JrRow new_row )
    	throws ULjException
    {	
	// Aggregates are reset so that evaluation yields only this row's contribution.
	ExprFunCall.initializeAggregateFunctions( _exprs );
			
	_exprs.evaluateExpression( inst );

	// Key values are the entries from _key_start on. For example, with two aggregate calls and one
	// GROUP BY expression, position 2 holds the single key.
	ExprList expr_pos = _exprs.positionTo( _key_start );
	int cur_pos = 0;

 	while( expr_pos != null )
 	{
	    _key_values[ cur_pos++ ] = expr_pos.getValue();
	    expr_pos = expr_pos.getRightList();
	}

	JrTableUsage table_usage = _scan.getTableUsage();
        JrIndex index = _scan.getIndex();
		
        ExprList agg_func_call = _exprs;

	int[] columns = _temp_table.getMaximalCoords();
		
	// When a row with this key already exists, each aggregate is resumed from its stored value (a
	// stored NULL from the aggregate's initial state) and the row is updated in place; otherwise a
	// new row is inserted.
	if( table_usage.positionInternal( _key_values, (byte) 1 ) )
	{  
            ExprFunCall.initializeAggregateFunctions( _exprs );
            JrRow row = table_usage.getRow();
            JrValue[] old_row = row.getValues();

            int column_value = 0;
            while( agg_func_call != null )
            { 
                Expr agg_expr = agg_func_call.getLeft();

                JrValue new_value = old_row[ column_value ];
            
                if( agg_expr.isAggregate() )
                {  
                    // Only aggregate-function entries are seeded from and written back to the
                    // stored row. Other aggregate entries are evaluated, but their column keeps
                    // its stored value.
                    if ( agg_expr.isAggregateFunction() && !new_value.isNull() )
                        ((ExprFunCall)agg_expr).set( new_value );

                    agg_expr.evaluateExpression( inst );

                    if ( agg_expr.isAggregateFunction() )
                        new_value.set( agg_expr.getValue() );
                }
										
                column_value++;
                
                agg_func_call = agg_func_call.getRightList();
            } 
								
            index.updateTempTableRow( row, columns );		
	}
	else
	{    
            JrValue[] values = new_row.getValues();	
				
            int i = 0;
									
            // Every _exprs entry, key values included, is copied by position into the new row,
            // with null entries stored as NULL.
            while( agg_func_call != null )
            {	
                JrValue value = values[ i++ ];

                if( agg_func_call.isNull() )
                    value.setNull();
                else
                    value.set( agg_func_call.getValue() );
			
                agg_func_call = agg_func_call.getRightList();
            }

            index.insert( new_row, columns );
	}			
    }

    /**
     * Completes the build scan, prepares it again with direction 1 and keeps the restarted state
     * for reading grouped rows.
     */
    void tempTableBuilt( PrepStmtBase inst, byte access )
    	throws ULjException
    {
	_scan.complete( inst );
	_scan.prepare( inst, (byte) 1 );
	_state = _scan.restart( inst, access );
    }
}
