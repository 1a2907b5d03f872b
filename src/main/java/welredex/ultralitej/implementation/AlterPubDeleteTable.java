/*
 * Removes a table from a publication. The constructor reads the table name from the parse result
 * through the lexer. execute resolves that name to a table id on the connection's database and
 * deletes the sysarticles row for that id and the given publication id. checkSemantics is not
 * overridden, so the base class's empty check applies.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

//=====================================================================
class AlterPubDeleteTable extends AlterPubClause
{
	private String  _old_name;

	//-----------------------------------------------------------------
	AlterPubDeleteTable( Lexer lexer, ParseResult presult )
	{
		_old_name = lexer.getString( presult );
	}

	//-----------------------------------------------------------------
	void
	execute( PrepStmtAlterPublication prep_stmt, int pub_id )
			throws ULjException
	{
        JrConnection conn = prep_stmt.getConnection();

		// find the id of that table
		JrDatabase database = conn.getDatabase();
		// sysarticles rows are keyed by table id, not by name, so the name has to be resolved
		// before the delete can be built.
		JrTable table = database.findTableRequired( _old_name );
		int table_id = table.getTableId();

        // DELETE FROM sysarticles WHERE publication_id = 107 AND table_id = 42
        StringBuffer stmt_string = new StringBuffer();
        stmt_string.append( "DELETE FROM sysarticles WHERE publication_id = " );
        stmt_string.append( pub_id );
        stmt_string.append( " AND table_id = " );
        stmt_string.append( table_id );

        conn.executeSql( stmt_string.toString() );
	}
}
