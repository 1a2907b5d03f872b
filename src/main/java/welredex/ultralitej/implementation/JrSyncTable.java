/*
 * Represents one table in synchronization, along with an optional statement that filters which of
 * its rows are uploaded. uploadBegin prepares and runs that statement, acceptsRow tests rows
 * against its predicate, and uploadEnd closes it, so rows are filtered only between those two
 * calls. When there is no statement, or outside that window, every row is accepted.
 */
package welredex.ultralitej.implementation;

import welredex.ml.uljprotocol.SyncTable;
import welredex.ultralitej.ULjException;

/**
 * A concrete implementation of a synchronized table
 */
final class JrSyncTable extends SyncTable {

    JrSyncTable(String tabName, int pubMembership, StringBuffer sbuf) {
        super(tabName,pubMembership);
        if ( sbuf != null ) {
            // A null buffer leaves the statement null, so uploadBegin prepares nothing.
            _sync_stmt = sbuf.toString();
        }
    }

    /**
     * Returns whether this table accepts this row for upload.
     */
    boolean acceptsRow(JrRow curRow) throws ULjException {
        if ( _ps == null ) {
            return true;
        }
        // Assumes the prepared plan has a filter directly under its root, with a table scan
        // beneath the filter.
        DfoFilter pfr = (DfoFilter)_ps.getRoot().getChild();
        Expr ptst = pfr.getPredicate();
        JrTableUsage pstu = ((DfoTableScan)pfr.getChild()).getTableUsage();
        // The row is loaded into memory before it stands in for the scan's current row during
        // evaluation.
        curRow.ensureInMemory();
        JrRow parked = pstu.swapRow(curRow);
        try {
            ptst.evaluateExpression(_ps);
            return ptst.isTrue();
        } finally {
            // Restoring the parked row in finally keeps the scan's state intact even when
            // evaluation throws.
            pstu.swapRow(parked);
        }
    }

    String getSyncStatement() { return _sync_stmt; }

    void uploadBegin(JrConnection jrc) throws ULjException {
        if ( _sync_stmt != null ) {
            _ps = (PrepStmtQuery)(jrc.prepareStatementInternal(_sync_stmt,true));
            _ps.executeQuery();
        }
    }

    void uploadEnd()  throws ULjException {
        if ( _ps != null ) {
            _ps.close();
            // Clearing the field makes later acceptsRow calls accept every row and makes a second
            // uploadEnd do nothing.
            _ps = null;
        }
    }

    private        String        _sync_stmt;
    private        PrepStmtQuery    _ps;
}
