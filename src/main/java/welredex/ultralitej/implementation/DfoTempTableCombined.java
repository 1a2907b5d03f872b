/*
 * Builds the temp table for a query with GROUP BY by merging ORDER BY and GROUP BY into one sort
 * list. ORDER BY entries come first, then the GROUP BY expressions not already among them, and
 * both clauses are cleared from the query. Each GROUP BY node keeps only an ExprTempRef to its
 * expression, which now sits in the sort list.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

final class DfoTempTableCombined extends DfoTempTableGroupBy
{
    
    
    
    
    DfoTempTableCombined(DfoSubQuery query)
    {
        super(query);
        _flags |= TMP_FLAG_ORDER;
    }
    
    
    
    
    /**
     * Construction splices the node under query; createTable then builds the schema and relocates
     * the query's expressions.
     */
    static void createTempTable(PreparerQuery preparer, DfoSubQuery query)
            throws ULjException
    {
        new DfoTempTableCombined(query).createTable(preparer, query);
    }
    
    
    
    
    private static Expr cloneExpr(PreparerQuery preparer, Expr expr)
            throws ULjException
    {
        return Expr.cloneExpr(preparer.getPreparedStatement().getConnection(),
                              expr);    
    }
    
    
    
    
    final ExprList getOrderList(PreparerQuery preparer, DfoSubQuery query)
            throws ULjException
    {
        ExprList oblist = query.getOrderBy();
        ExprList sortList = null;
        int sortCount = 0;
        ExprList list2 = oblist;
        
        while ( list2 != null )
        {
            Expr orderBy = list2.getMatchable();
            
            for ( ExprList list1 = query.getGroupBy();
                  list1 != null;
                  list1 = list1.getRightList() )
            {
                // An ORDER BY entry that matches a GROUP BY entry takes over that entry's
                // expression, so the expression appears only once in the sort list. For example,
                // GROUP BY a, b ORDER BY b gives the sort list b, a with sortCount 2.
                if (list1.getMatchable().matches(orderBy))
                {
                    ExprGroupBy gb = (ExprGroupBy)(list1.getLeft());
                    Expr gbExpr = gb.getExpression();
                    list2.setLeft(gbExpr);
                    gb.setExpression(new ExprTempRef(gbExpr));
                    break;
                }
            }
            
            sortList = list2;
            
            sortCount++;
            list2 = list2.getRightList();
        }
        
        query.setOrderBy(null);
        ExprList groupByList = query.getGroupBy();
        
        // append the group by expressions not already in the order by list
        for ( ; groupByList != null; groupByList = groupByList.getRightList())
        {
            ExprGroupBy gb = (ExprGroupBy)(groupByList.getLeft());
            Expr exp = gb.getExpression();
            boolean found = false;
            
            // Only the first loop turns GROUP BY expressions into ExprTempRef, pointing at ORDER
            // BY expressions, so finding the reference there means no second key column is needed.
            if (exp instanceof ExprTempRef)
            {
                Expr reference = ((ExprTempRef)exp).getReference();
            
                list2 = oblist;
            
                while (list2 != groupByList)
                {
                    found = (reference == list2.getLeft());
                    if (found)
                        break;
                    list2 = list2.getRightList();
                }   
            }
            
            if ( !found)
            {
                ExprList newList = new ExprList(exp);
                sortList.setRight(newList);
                gb.setExpression(new ExprTempRef(exp));
                sortCount++;
                sortList = newList;
            }
        }
        
        query.setGroupBy(null);
        // One key-value slot per sort expression; _key_start is set only if _exprs already holds
        // entries.
        _key_values = new JrValue[sortCount];
        
        if (_exprs != null)
        {
            _key_start = _exprs.countList();
        }
        
        // createTable reset _flags before calling this, so ORDER is set again here to let
        // createSchema mark descending key columns.
        _flags |= TMP_FLAG_ORDER;
        
        // oblist is now the head of the merged sort list.
        return oblist;
    }
}
