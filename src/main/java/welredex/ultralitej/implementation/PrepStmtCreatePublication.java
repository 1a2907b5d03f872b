package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

class PrepStmtCreatePublication extends PrepStmtQuery
{
    private ExprName _pub_name;
    private JrArray _articles;
    
    PrepStmtCreatePublication( JrConnection conn,
                               Lexer lexer,
                               ParseResult pub_name,
                               ParseResult articles,
                               ParseResult eop_array ) throws ULjException
    {
        super( conn, lexer, null, STMT_CREATE_PUBL );

        _pub_name = new ExprName( lexer, pub_name );

        // The end of predicate is attached to the first array element before the reverse, so after
        // reversing it belongs to the last article.
        JrArray jr_array = articles.getArray();

        ((Article)jr_array.first()).setEndOfPredicate( eop_array );
        jr_array.reverse();

        _articles = jr_array;
    }

    JrArray getArticles()
    {
        return _articles;
    }

    /**
     * Create a publication
     */
    @Override
    public boolean execute() throws ULjException
    {
        // Construct the arrays of article names and predicates

        int count = _articles.count();
        String[] article_names = new String[ count ];
        String[] predicates = new String[ count ];
        
        // Filled from the end, so both arrays keep the order of _articles and index i in each
        // refers to the same article.
        while( count > 0 )
        {
            Article article = (Article)_articles.elementAt( --count );

            article_names[ count ] = article.getTable();
            predicates[ count ] = article.getPredicate( _lexer );
        }

        // Call the database object to do the work

        _conn.getDatabase().createPublication( _conn, _pub_name.getName(), article_names, predicates );

        return true;
    }

    @Override
    public boolean hasResultSet() throws ULjException
    {
        verifyUsable();
        return false;
    }
    
    // validateNoTableReferences recurses throughout the tree looking
    // for nodes that may be tables.  If the table is referenced in
    // this statement then an error is thrown.

    @Override
    void validateNoTableReferences( ValidatorForTableRefs vf )
        throws ULjException
    {
        // Every article is checked before the query base checks the rest of the statement.
        int count = _articles.count();

        while( count > 0 )
        {
            Article article = (Article)_articles.elementAt( --count );

            if( article.referencesTable( vf ) )
            {
                ValidatorForTableRefs.throwTableInUse();
            }
        }

        super.validateNoTableReferences( vf );
    }
}
