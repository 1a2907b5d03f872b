/*
 * Immutable record tying a predicate string to one publication id and one table id, read back
 * through getters.
 */
package welredex.ultralitej.implementation;

class JrPublicationPredicate {
    private int _publication_id;
    private int _table_id;
    private String _predicate;

    /**
     * Stores all three values as given, without checking them.
     */
    JrPublicationPredicate( final int publication_id, final int table_id, final String predicate ) {
        _publication_id = publication_id;
        _table_id = table_id;
        _predicate = predicate;
    }

    int getPublicationId() {
        return _publication_id;
    }

    String getPredicate() {
        return _predicate;
    }

    int getTableId() {
        return _table_id;
    }
}
