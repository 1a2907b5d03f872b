/*
 * Adds one table to an existing publication by writing a sysarticles row. The constructor keeps
 * the first article of the parsed list, checkSemantics has the preparer check that article's
 * predicate, and execute, given the publication id, resolves the table id, turns the predicate
 * into SQL text and inserts a row of publication id, table id and predicate.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

//=====================================================================
class AlterPubAddTable extends AlterPubClause
{
    private Article _new_article;

    //-----------------------------------------------------------------
    AlterPubAddTable( ParseResult result_article )
    {
        _new_article = (Article) result_article.getArray().first();
    }

    //-----------------------------------------------------------------
    void
    checkSemantics( PreparerAlterPublication prep )
        throws ULjException
    {
        prep.semanticallyCheckPublicationPredicate( _new_article );
    }

    //-----------------------------------------------------------------
    void
    execute( PrepStmtAlterPublication prep_stmt, int pub_id )
        throws ULjException
    {
        // getTableId is called with must_exist false here, while the alter-table clause passes
        // true, because the table is being newly placed in the publication.
        boolean must_exist = false;
        int     table_id = prep_stmt.getTableId( _new_article, pub_id,
                                                 must_exist );
        String  pred = prep_stmt.getPredicateSql( _new_article );
        
        StringBuffer buf = new StringBuffer();
        buf.append( "INSERT INTO sysarticles" );
        buf.append( "( publication_id, table_id, predicate ) VALUES( " );
        buf.append( pub_id );
        buf.append( ", " );
        buf.append( table_id );
        buf.append( ", " );
        // The predicate text from getPredicateSql is appended as the third value with no quoting
        // added here, so it has to be a complete SQL value on its own.
        buf.append( pred );
        buf.append( ")" );

        JrConnection conn = prep_stmt.getConnection();
        conn.executeSql( buf.toString() );
    }
}
