/*
 * Builds a temp table over a union child. The key list comes from the child's buildReferenceList,
 * and no separate data list is supplied. insert evaluates _exprs, copies the values by position
 * and stores each row with insertUnique.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;


final class DfoTempTableUnionDistinct extends DfoTempTableBase
{ 
    DfoTempTableUnionDistinct( DfoSubQuery from, Dfo child )
    {
	super( from, child );
    }
    

    final ExprList getDataList( DfoSubQuery from )
    	throws ULjException
    {   
        return null;
    }
     	

    final ExprList getOrderList( PreparerQuery pq, DfoSubQuery from )
    	throws ULjException
    {
 	// _child must be a DfoUnionAll, or the cast throws.
 	return ((DfoUnionAll)_child).buildReferenceList();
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
		
	_temp_table.insertUnique( new_row );
    }
}
