/*
 * Replaces the predicate of a table already in a publication. The constructor keeps the first
 * parsed article and checkSemantics has the preparer check its predicate. execute resolves the
 * table id with must_exist true, then updates the sysarticles row matched by publication id and
 * table id.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

//=====================================================================
class AlterPubAlterTable extends AlterPubClause
{
    private Article _new_article;

    //-----------------------------------------------------------------
    AlterPubAlterTable( ParseResult result_article )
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
        boolean must_exist = true;
        int     table_id = prep_stmt.getTableId( _new_article, pub_id,
                                                 must_exist );
        String  pred = prep_stmt.getPredicateSql( _new_article );
        
        StringBuffer buf = new StringBuffer();
        // With publication 3 and table 12 this builds "UPDATE sysarticles SET predicate = <pred>
        // WHERE publication_id = 3 AND table_id = 12", where pred is appended as returned.
        buf.append( "UPDATE sysarticles SET predicate = " );
        buf.append( pred );
        buf.append( " WHERE publication_id = " );
        buf.append( pub_id );
        buf.append( " AND table_id = " );
        buf.append( table_id );

        JrConnection conn = prep_stmt.getConnection();
        conn.executeSql( buf.toString() );
    }
}
