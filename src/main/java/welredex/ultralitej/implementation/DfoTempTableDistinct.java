/*
 * Builds a temp table that drops duplicate select rows. getOrderList makes every select expression
 * an ascending key and rewrites each select entry into a reference to a temp table column. insert
 * evaluates the data list, copies the values into the row by position and stores the row with
 * insertUnique.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

final class DfoTempTableDistinct extends DfoTempTableBase
{
    DfoTempTableDistinct( DfoSubQuery from )
    {
        super( from );
    }

    static void createTempTable( 
    	PreparerQuery pq, 
    	DfoSubQuery from )
        throws ULjException
    {
        new DfoTempTableDistinct( from ).createTable( pq, from );
    }

    final ExprList getDataList( DfoSubQuery from )
    {
	return from.getAggFunCalls();
    }
	
    final ExprList getOrderList( PreparerQuery pq, DfoSubQuery from )
    {
        ExprList cur_o = null;
        ExprList root_o = null;
        ExprList last_o = null;
        ExprList e = null;
        Expr expression = null;
	int column_num = 0;
 							
	// Column numbers follow select-list position, so the third select item becomes a reference to
	// column 2.
	e = from.getSelect();
 	while( e != null )
	{	
            expression = e.getLeft();	
            
            cur_o = new ExprList( expression );
            cur_o.setAscending();
            
            // The first entry becomes the head of the returned key list, and each later entry is
            // linked after the previous one.
            if( last_o == null )
           	root_o = cur_o;
   	    else	
		last_o.setRight( cur_o );
            last_o = cur_o;

            e.setLeft( createColumnRef( column_num, expression ) );
            
            e = e.getRightList();
            column_num++;
         }
         
         return root_o;       
     }
     
     final void insert( PrepStmtBase inst, JrRow new_row )
     	throws ULjException
     {
	// Evaluation must come first, because the loop below only reads the values it produced.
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
