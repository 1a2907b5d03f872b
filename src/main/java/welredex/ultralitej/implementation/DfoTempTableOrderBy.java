/*
 * Builds a temp table that sorts a query. getDataList stores the aggregate calls followed by the
 * select expressions and repoints the select list at referencing entries. getOrderList takes the
 * ORDER BY list as the key and removes it from the query. insert fills each row from _exprs and
 * stores it with insertUnique when insert_unique was given, otherwise with insertIntoIndexes.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

final class DfoTempTableOrderBy extends DfoTempTableBase
{
    private boolean _insert_unique;

    DfoTempTableOrderBy( DfoSubQuery from, boolean insert_unique )
    {
	super( from );
        _insert_unique = insert_unique;
        _flags |= TMP_FLAG_ORDER;
    }		

    static void createTempTable( 
    	PreparerQuery pq,
    	DfoSubQuery from, 
    	boolean insert_unique )
        throws ULjException
    {
 	new DfoTempTableOrderBy( from, insert_unique ).createTable( pq, from );
    }
	
    final ExprList getDataList( DfoSubQuery from )
    	throws ULjException
    {   
        ExprList agg_list = from.getAggFunCalls();
        ExprList select_list = from.getSelect();
        // The referencing list is made before the select list is appended after the aggregate
        // calls. For example, 2 aggregate calls and 3 select items give 5 data columns.
        ExprList referenced_select = createReferencingList( select_list );
		
        from.setSelectList( referenced_select );
		
        ExprList exprs = agg_list;
		
        if( exprs == null )				
            exprs = select_list;
        else	
            exprs.append( select_list );
		
	return exprs;
    }
     	

    final ExprList getOrderList( PreparerQuery pq, DfoSubQuery from )
    	throws ULjException
    {
        _flags |= TMP_FLAG_ORDER;
																	
        ExprList r_order_list = from.getOrderBy();                
        from.setOrderBy( null );
        
	return r_order_list;
    }

    final void insert( PrepStmtBase inst, JrRow new_row )
    	throws ULjException
    {	
	_exprs.evaluateExpression( inst );			
		
 	int col_pos = 0;
 	ExprList e = _exprs;
 	while( e != null )
 	{
 	    new_row.setValue( e.getValue(), col_pos++, _temp_table );
	    e = e.getRightList();
	}
		
        if( _insert_unique )
            _temp_table.insertUnique( new_row );
        else
            _temp_table.insertIntoIndexes( new_row );
    }
}
