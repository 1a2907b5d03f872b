/*
 * Renames a publication. The new name is read at construction, and execute asks JrPublicationSet
 * for an id under that name. If one is found it throws error -110; otherwise it updates the
 * syspublications row for the given publication id.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

//=====================================================================
class AlterPubRename extends AlterPubClause
{
	private String  _new_name;

	//-----------------------------------------------------------------
	AlterPubRename( Lexer lexer, ParseResult pres )
	{
		_new_name = lexer.getString( pres );
	}

	//-----------------------------------------------------------------
	void
	execute( PrepStmtAlterPublication prep_stmt, int pub_id )
			throws ULjException
	{
        JrConnection conn = prep_stmt.getConnection();

		// make sure no other publication exists with that name
		int id_for_other = JrPublicationSet.getPubId( conn, _new_name );
		// Only -1 is treated as the name being free. Any other id raises -110 with the new name,
		// and the UPDATE below is never reached.
		if( id_for_other != -1 )
			JrException.throwException( -110,
                                        _new_name );

        // UPDATE syspublications SET publication_name = 'NewPubName' WHERE publication_id = 2
        StringBuffer stmt_string = new StringBuffer();
        stmt_string.append( "UPDATE syspublications SET publication_name = '" );
        stmt_string.append( _new_name );
        stmt_string.append( "' WHERE publication_id = " );
        stmt_string.append( pub_id );
        
        conn.executeSql( stmt_string.toString() );
	}
}
