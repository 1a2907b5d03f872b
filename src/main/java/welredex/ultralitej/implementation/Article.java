/*
 * Holds one publication article: a table name and, optionally, a WHERE predicate, kept both as a
 * parsed expression and as character offsets into the SQL text. The constructor records where the
 * predicate starts, and one of the setEndOfPredicate overloads must then record where it ends.
 * getPredicate cuts that span out of the lexer's SQL with surrounding whitespace trimmed.
 * referencesTable reports whether the article is on the validator's table, and otherwise walks the
 * predicate.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

//=====================================================================
class Article
{
    private ExprName _table_name;
    private Expr     _predicate;

    /**
     * Offsets into the lexer's SQL string. _pred_end stays 0 when there is no predicate, and
     * getPredicate treats 0 as meaning none.
     */
    private int      _pred_start;
    private int      _pred_end;
    
    //-----------------------------------------------------------------
    Article( Lexer          lexer,
             ParseResult    table,
             ParseResult    where,
             ParseResult    pred )
    {
        _table_name = new ExprName( lexer, table );

        // where is read only when a predicate was parsed, so it may be null otherwise.
        if( pred != null )
        {
            _predicate  = pred.getExpr();
            // the predicate starts after the WHERE keyword
            _pred_start = where.getTokenOffset() + 5;
        }
    }
    
    //-----------------------------------------------------------------
    String
    getPredicate( Lexer lexer )
    {
        // With no predicate, or before an end offset has been set, this returns null.
        if( _pred_end == 0 )
            return null;
        
        String  sql_string = lexer.getSql();
        int     start      = _pred_start;
        int     end        = _pred_end;
        
        // Skips leading whitespace. For a span of "  x = 1 ", start moves forward by 2 and end
        // moves back to the '1', so "x = 1" is returned.
        for(;;)
        {
            char ch = sql_string.charAt( start );
            if( !Lexer.isSpace( ch ) )
                break;
            
            ++ start;
        }
        for(;;)
        {
            // end is exclusive on entry, so it is decremented before each read to reach the last
            // character. substring then adds 1 back.
            char ch = sql_string.charAt( --end );
            if( !Lexer.isSpace( ch ) )
                break;
        }
        
        return sql_string.substring( start, end + 1 );
    }
    
    //---------------------------------------------------------------------
    Expr
    getPredicateExpr()
    {
        return _predicate;
    }
    
    //---------------------------------------------------------------------
    String
    getTable()
    {
        return _table_name.getName();
    }

    //---------------------------------------------------------------------
    boolean
    referencesTable( ValidatorForTableRefs validator )
        throws ULjException
    {
        boolean is_same_table = false;
        
        String  name  = _table_name.getName();
        
        // When the article is on the validator's own table, the predicate is not visited at all.
        if( validator.getTable().matchesName( name ) )
            is_same_table = true;
        else
            validator.visitAll( _predicate );
        
        return is_same_table;
    }
    
    //---------------------------------------------------------------------
    void
    setEndOfPredicate( ParseResult eot )
    {
        // The end is the offset of the token that follows the predicate, and it is recorded only
        // when a predicate exists.
        if( _predicate != null )
            _pred_end = eot.getTokenOffset();
    }
    
    //---------------------------------------------------------------------
    void
    setEndOfPredicate( Lexer lexer )
    {
        // Used when the predicate runs to the end of the statement, so the SQL's full length
        // becomes the exclusive end.
        if( _predicate != null )
            _pred_end = lexer.getSql().length();
    }
}
