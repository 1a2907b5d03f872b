/*
 * Builds a temp table for an aggregate over a DISTINCT argument. getOrderList adjusts the flags
 * and collects into _exprs one clone of each column reference found in the query lists. It then
 * builds the key list from one of three sources: the ORDER BY list, clones of the GROUP BY
 * expressions, or the leading index key columns of scans below that are already collected. A clone
 * of the distinct argument is always appended last. insert evaluates _exprs, fills the row by
 * position and adds it to the indexes; getDataList supplies nothing.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

final class DfoTempTableDistinctAggregate 
    extends DfoTempTableBase
{   
    /**
     * Connection passed to Expr.cloneExpr whenever an expression is copied into the data or key
     * list.
     */
    JrConnection _conn;
   
    private DfoTempTableDistinctAggregate( DfoSubQuery from )
    {
	super( from );	
	_flags &= (byte) ~TMP_FLAG_ORDER;
    }
	
    static void createTempTable( 
    	PreparerQuery pq, 
    	DfoSubQuery from )
        throws ULjException
    {
        new DfoTempTableDistinctAggregate( from ).createTable( pq, from );
    }
    
     /**
      * Returns the zero-based position of the first column reference to source_dfo and column_id,
      * or -1. Entries that are not column references still count, so searching [a+b, ref(s,3)] for
      * (s,3) gives 1.
      */
     private int findExpr ( ExprList list, Dfo source_dfo, int column_id )
     	throws ULjException
     {
 	ExprList current = list;
 	int col_position = 0;
 	
 	while( current != null )
 	{
 	    Expr e = current.getLeft();
 	    if( e instanceof ExprColumnRef ) 
 	    { 
		ExprColumnRef column_ref = (ExprColumnRef) e;
		if( column_ref.getSource() == source_dfo 
				&& column_ref.getColumnNumber() == column_id )
		    return col_position;
            }
 	    
 	    col_position++;
 	    current = current.getRightList();
 	}
 	
 	return -1;
     }
	
     private int findExpr( ExprList list, ExprColumnRef column )
    	throws ULjException
     {
 	Dfo source_dfo = column.getSource();
 	short column_number = column.getColumnNumber();
 		
 	return findExpr( list, source_dfo, column_number );
     }
	   

    /**
     * Walks expr bottom-up and follows each node's referenced-expression chain until a node
     * references itself. If that final node is a column reference not yet in _exprs, a clone is
     * appended, so each column appears once. A null expr adds nothing.
     */
    private void getExpr( Expr expr )
    	throws ULjException
    {
	if( expr == null )
            return;
			
	ExprIterBottomUp iter = new ExprIterBottomUp( expr );

        ExprList new_list = null;

	while(true)
        {
            Expr e = iter.next();
            if( e == null )
                break;
            // The iterator enters only the condition of IF and CASE, so the branches are walked here.
            if( e instanceof ExprIf )
            {
                getExpr( ((ExprIf) e).getTrueExpr() );
                getExpr( ((ExprIf) e).getFalseExpr() );
            }

            Expr  v = e;
            while( true )
            {
                Expr value_expr = v.getReferencedExpression();
		if( value_expr == v )
                {
		    if( v instanceof ExprColumnRef )
		    {
                        ExprColumnRef column_ref = (ExprColumnRef) v;

			if( -1 != findExpr( _exprs, column_ref ) )				
			    break;
		
			Expr new_column_ref = Expr.cloneExpr( _conn, column_ref );			
			new_list = new ExprList( (short) 0, new_column_ref );

                        if( _exprs == null )
                            _exprs = new_list;
                        else
                            _exprs.append( new_list );
                    }

		    break;
                }
							
		v = value_expr;
            }				
        }
     }
	
     /**
      * The call order fixes column positions in _exprs. The select list is collected only without
      * GROUP BY. ORDER BY is collected only when it will not be taken over as the key. GROUP BY,
      * HAVING and the aggregate functions are collected last.
      */
     private void buildExprList( boolean point_to_next_orderby, DfoSubQuery from )
    	throws ULjException
     {
        if( from._group_by == null )
            getExprFromList( from.getSelect() );

    	if( !point_to_next_orderby )
            getExprFromList( from._order_by );
		
	getExprFromList( from._group_by );
	getExpr( from.getHaving() );
        getExprFromList( from.getAggFuns() );
     }
	
    private void getExprFromList( ExprList list )
    	throws ULjException
    {   		
	Expr expr;
			
        for( ExprList orderby = list; orderby != null; orderby = orderby.getRightList() )
        {
	    expr = orderby.getLeft();
            getExpr( expr );	
        }	
     }

	
     /**
      * Chooses where the key comes from, builds _exprs, then returns the key list ending with the
      * distinct argument.
      */
     ExprList getOrderList( PreparerQuery pq, DfoSubQuery from )
        throws ULjException
     {
        _flags |= ( TMP_FLAG_PRESERVE_GRPBY 
                | TMP_FLAG_RELOC_AGG_FUNS );
        _flags &= (byte) ~TMP_FLAG_RELOC_ORDER_BY;    
		
	boolean point_to_next_orderby = false;
	boolean uses_orderby_index = false;
	boolean uses_grpby_index = false;
		
	// The temp flags on from are checked in order. A temp GROUP BY or a combined order/group
	// request is consumed by resetting its flag.
	boolean grpby = (from.getGroupBy() != null);
			
        // When _temp_group_by is set, only the first branch runs; a temp ORDER BY without
        // GROUP BY takes over the existing order list.
        if( from._temp_group_by )
        {	
            from._temp_group_by = false;				
	} 
	else if( from._temp_order_by && from.getGroupBy() == null )
	{ 
	    point_to_next_orderby = true;
	} 
	else if( from._temp_combine_order_group_by )
	{ 
            // A GROUP BY list that reports itself as an order-by marks from as having a temp ORDER
            // BY.
            if( from.getGroupBy().isOrderBy() )              
                from._temp_order_by = true;
		
            from._temp_combine_order_group_by = false;
	} 
	else
	{
            // With no temp flag set, the key is read from existing indexes: one flag is set for
            // each clause present.
            if( from._order_by != null )
                uses_orderby_index = true;
            
            if( grpby )
                uses_grpby_index = true;
	}
		
	if( grpby )
	{
            // With GROUP BY, the select and having relocation flags are cleared, plus ORDER BY's
            // when a temp ORDER BY is in effect.
            byte reloc = (byte) (TMP_FLAG_RELOC_SELECT | TMP_FLAG_RELOC_HAVING);
            if( from._temp_order_by )
                reloc |= TMP_FLAG_RELOC_ORDER_BY;
            _flags &= (byte) ~reloc;
	}
		
        // Detach the distinct argument so it is not collected into the data list
        ExprBinaryOperator func_distinct = from._func_distinct;
	// _func_distinct must be non-null with an ExprList on its right. The argument is put back
	// right after collection, so the tree is unchanged for the clone made at the end.
	ExprList func_expr_list = (ExprList) func_distinct.getRight();
			
	func_distinct.setRight( null );		
	buildExprList( point_to_next_orderby, from );
	func_distinct.setRight( func_expr_list );
	
	ExprList new_order_list = null;
	
        // With neither index flag, the key is either the ORDER BY list (detached from from) or
        // clones of each GROUP BY expression in order. The else below pairs with the outer if, so
        // index-based keys are read only when an index flag is set.
        if( !uses_orderby_index && !uses_grpby_index )
            if( point_to_next_orderby )
            {	
                new_order_list = from._order_by;
                from._order_by = null;
            } 
            else
            {
                ExprList group_by_ref = from.getGroupBy();
				
                while( group_by_ref != null )
                {	
                    Expr expr = ((ExprGroupBy)group_by_ref.getLeft()).getExpression();
                    Expr expr_clone = Expr.cloneExpr( _conn, expr );
                    ExprList new_expr_list = new ExprList( expr_clone );
				
                    if( new_order_list == null )	
                        new_order_list = new_expr_list;
                    else	
                        new_order_list.append( new_expr_list );
				
                    group_by_ref = group_by_ref.getRightList();
                }
            }
        else
	{ 
            // Nodes are visited bottom-up, and the loop stops at the first node that has no table
            // scan. For each scan with an established index, the key count is the order-by count,
            // raised to the group-by count when both flags apply; for example, 1 and 3 give 3.
            DfoIterBottomUp iter = new DfoIterBottomUp( from );
            while( true )
            {
                DfoTableScan index_scan = null;
                Dfo child_node = iter.next();		

                if( child_node == null )
                    break;
				
                if( child_node instanceof DfoTempTableBase )
                    index_scan = ((DfoTempTableBase) child_node)._scan;
                else if( child_node instanceof DfoTableScan )
                    index_scan = (DfoTableScan) child_node;

                if( index_scan == null )
                    break;
					
                if( index_scan._index_established )
                {		
                    short no_keys = 0;
							
                    if( uses_orderby_index )
                    {		
                        no_keys = index_scan._no_order_by;
											
                        if( uses_grpby_index && no_keys < index_scan.getGroupByCount() )
                            no_keys = (short) index_scan.getGroupByCount();
                    }
                    else
                        no_keys = index_scan._no_order_by;

                    JrIndex index = index_scan._index;
                    boolean reverse_order = false;
												
                    // Only index and like scans can reverse direction; every other scan keeps
                    // reverse_order false.
                    if( child_node instanceof DfoIndexScan || child_node instanceof DfoLikeScan )
                        reverse_order = ((DfoIndexScan)child_node)._reverse_order;
												
                    for( int cur_col = 0; cur_col < no_keys; cur_col++ )
                    {		
                        // Key position cur_col maps to a table column through the index's column
                        // numbers. The new reference points at the child node and key position
                        // cur_col.
                        int col_pos = index.getColumnNumbers()[ cur_col ];  
                        JrColumn column = (JrColumn) (index.getColumns()).elementAt( col_pos );
                        int column_id = column._column_id;
												
                        // Stops at the first key column that is not in the data list.
                        if( findExpr( _exprs, child_node, column_id ) == -1 )
                            break;
												
                        ExprColumnRef new_column_ref = new ExprColumnRef( child_node, cur_col, column.getDomain(), (short) 0 );
                        ExprList new_expr_list = new ExprList( new_column_ref );
												
                        if( new_order_list == null )	
                            new_order_list = new_expr_list;
                        else	
                            new_order_list.append( new_expr_list );
												
			// A backward index column is ascending only in a reversed scan, and a forward one only
			// in an unreversed scan. Otherwise setAscending is not called.
			boolean ascending = true;

			if( ( (Boolean) index._directions.elementAt( col_pos ) ).equals( JrIndex.BWD ) )
                            ascending = ( reverse_order != false );
			else
                            ascending = ( reverse_order == false );

                        if( ascending != false  )
                            new_expr_list.setAscending();
                    }
		}
            }
	} 
			
		
        // The distinct argument is always the last key, after any columns found above; when none
        // were found it is the only key.
        Expr clone = Expr.cloneExpr( _conn, func_expr_list.getLeft() );
        ExprList new_expr_list = new ExprList( clone );
			
        if( new_order_list == null )	
            new_order_list = new_expr_list;
        else	
            new_order_list.append( new_expr_list );


	return new_order_list;
     }


    final void insert( PrepStmtBase inst, JrRow new_row )
     	throws ULjException
     {	
        // Values go into new_row in _exprs order, so row column n holds the n-th collected
        // expression.
        _exprs.evaluateExpression( inst );
		
 	int col_pos = 0;
 	ExprList e = _exprs;
 	while( e != null )
 	{
	    new_row.setValue( e.getValue(), col_pos++, _temp_table );
	    e = e.getRightList();
	}
		
	_temp_table.insertIntoIndexes( new_row );
     }
     
     /**
      * Finishes the scan over the built temp table, prepares it forwards and restarts it for
      * reading with the given access.
      */
     void tempTableBuilt( PrepStmtBase inst, byte access )
     	throws ULjException
     {
	// Completes the build scan, prepares it again with direction 1 and stores the restarted scan
	// state for reading.
	_scan.complete( inst );
	_scan.prepare( inst, (byte) 1 );
	_state = _scan.restart( inst, access );
     }

    /**
     * No data list is supplied; _exprs is filled by getExpr while getOrderList runs.
     */
    final ExprList getDataList( DfoSubQuery from )
    	throws ULjException
    {
        return null;
    }
}
