/*
 * Applies a parsed publication change clause. execute resolves the publication id by name and then
 * hands control to the AlterPubClause, which calls back into getTableId, articleExists and
 * getPredicateSql to check articles and format predicate text. The work runs with the connection
 * in schema-changing mode, and that mode is switched off in finally even if the clause or the
 * commit throws.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.PreparedStatement;
import welredex.ultralitej.ResultSet;
import welredex.ultralitej.ULjException;

class PrepStmtAlterPublication extends PrepStmtQuery {

    private String _name;
    private AlterPubClause _alt_clause;

    PrepStmtAlterPublication(
            JrConnection conn, Lexer lexer, ParseResult kw_or_id, ParseResult clause) {
        super(conn, lexer, null, (byte) 20);

        _name = lexer.getString(kw_or_id);
        _alt_clause = clause.getAlterPubClause();
    }

    /**
     * Counts the sysarticles rows for this publication and table pair; the statement is closed in
     * finally even when the query throws.
     */
    boolean articleExists(int pub_id, int art_id) throws ULjException {

        boolean result = true;
        PreparedStatement stmt = null;

        try {

            // Find out if the article exists.

            String sql =
                    "SELECT COUNT(*) FROM sysarticles WHERE publication_id = "
                            + pub_id
                            + " AND table_id = "
                            + art_id;
            stmt = _conn.prepareStatement(sql);
            ResultSet cursor = stmt.executeQuery();
            cursor.next();

            if (0 == cursor.getInt(1)) result = false;

        } finally {
            if (null != stmt) stmt.close();
        }

        return result;
    }

    AlterPubClause getAlterPubClause() {
        return _alt_clause;
    }

    String getPubName() {
        return _name;
    }

    /**
     * Yields the predicate as a quoted SQL string literal, or the bare text NULL when the article
     * has none; the lexer end of the predicate is set before the text is read.
     */
    String getPredicateSql(Article art) {
        String result = "NULL";
        art.setEndOfPredicate(_lexer);
        String pred = art.getPredicate(_lexer);
        if (null != pred) result = "'" + quoteLiteral(pred) + "'";
        return result;
    }

    /**
     * Doubles each single quote, so it's becomes it''s, letting the text sit inside a
     * single-quoted literal.
     */
    private static String quoteLiteral(String text) {
        StringBuffer buf = new StringBuffer(text.length() + 8);
        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            if (ch == '\'') buf.append('\'');
            buf.append(ch);
        }
        return buf.toString();
    }

    /**
     * With must_exist true the article must already be in the publication, and with it false it
     * must not be; either mismatch throws with the table name.
     */
    int getTableId(Article art, int pub_id, boolean must_exist) throws ULjException {

        // The article id is the table id.

        JrDatabase db = _conn.getDatabase();
        db.verifyNoSync();

        String table_name = art.getTable();
        JrTable table = db.findTableRequired(table_name);
        int art_id = table.getTableId();
        boolean exists = articleExists(pub_id, art_id);

        if (must_exist) {
            if (!exists) JrException.throwException(-141, table_name);
        } else {
            if (exists) JrException.throwException(-822, table_name);
        }

        return art_id;
    }

    @Override
    public boolean execute() throws ULjException {
        JrDatabase db = _conn.getDatabase();
        JrPublicationSet pubs = db.getPublications();

        pubs.unload();

        // The id lookup happens before schema-changing mode is switched on, so anything it throws
        // leaves that mode untouched.
        int pub_id = JrPublicationSet.getPubIdRequired(_conn, _name);

        _conn.setSchemaChangingOn();
        try {

            _alt_clause.execute(this, pub_id);
            _conn.commit();

        } finally {
            _conn.setSchemaChangingOff();
        }

        return true;
    }

    @Override
    public boolean hasResultSet() throws ULjException {
        verifyUsable();
        return false;
    }
}
