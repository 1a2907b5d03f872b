package welredex.ultralitej.implementation;

import welredex.ml.uljclient.sync.SyncSession;
import welredex.ultralitej.ULjException;

import java.io.IOException;

//
// Insertion recorded in a database
//
class TransactionInsert extends Transaction
{

    // Local protected data members
    //   _new_row   - new version of row inserted
    protected JrRow _new_row;

    final void setConnLock(int match_conn_lock, int new_conn_lock) throws ULjException {
        // The lock can only be handed over by the connection that holds it; a mismatch raises -210
        // with the lock and table name.
        if (match_conn_lock != _new_row.getConnLock()) {
            JrException.throwException(-210,
                    Integer.toString(_new_row.getConnLock()),
                    _table.getName());
        }
        _new_row.setConnLock(new_conn_lock);
    }

    void setNewRow(JrRow new_row) {
        _new_row = new_row;
    }
    
    /**
     * Insert resources stay live after commit because the row remains in the table.
     */
    void releaseBlobs() throws ULjException {
    	// nothing to release for insertions
    }

    void releaseBlobsRB() throws ULjException {
    	// After rollback the inserted row is gone from the table, so its resources can be freed.
    	_new_row.releaseResources();
    }

    // returns the type of this transaction
    byte getType() {
        return 0;
    }

    TransactionInsert(JrTable table, JrRow new_row) {
        super(table);
        _new_row = new_row;
    }

    // apply an insertion
    void applyTransaction(JrDatabase db, JrConnection conn) throws ULjException {
        // Checks locks before touching the indexes so a conflicting row is never made visible.
        db.verifyRowNotLocked(conn, _new_row, false, _table);
        _table.insertIntoIndexes(_new_row);
    }

    void applyTransaction() throws ULjException {
        _table.insertIntoIndexes(_new_row);
    }

    // produces a new insertion based upon an insert/update sequence
    static Transaction createInsert(DbPersistence pers, TransactionInsert tr, TransactionUpdate tru) throws ULjException {
        JrTable table = tr.getTable();
        // Coalescing an insert followed by an update gives a single insert of the updated row.
        JrRow new_row = tru._new_row;
        Transaction tr_new = pers.createTransactionInsert(table, new_row);
        return tr_new.propogateCoalesceInfo(tr, tru);
    }

    public final boolean isInsert() { return true; }

    // commit transaction to persistent store
    void commit(JrDatabase db) throws ULjException {
        DbPersistence pers = db.getPersistence();
        pers.commitInsert(_table, _new_row);
        setCheckpointed();
    }

    // returns the old row affected by this transaction
    JrRow getOldRow()
    {
        return null;
    }

    // returns the new row affected by this transaction
    JrRow getRow()
    {
        return _new_row;
    }

    // Rolls back transaction
    void rollback(JrDatabase db) throws ULjException {
        // Undoing an insert is deleting its row again.
        getTable().delete(_new_row);
    }

    // verify no conflicting downloads during sync
    void verifyNoDownloadConflict(JrRow row) throws ULjException {
        // Compares by object identity only, not by primary key.
        if (row == _new_row) {
            JrException.throwException(-839);
        }
    }

    // verify row not locked
    void verifyRowNotLocked(JrTable table, JrRow row) throws ULjException {
        if (row == _new_row) {
            JrException.throwException(-1281, _table.getName());
        }
    }

    // does this transaction share a row with the target transaction
    boolean sharesRowWith(Transaction tr) throws ULjException {
        byte type = tr.getType();
        switch (type) {
        case 2:
            {
                TransactionDelete tr_del = (TransactionDelete)tr;
                return _table.rowsHaveSamePrimaryKey(_new_row, tr_del._old_row);
            }
        case 0:
            {
                TransactionInsert tr_ins = (TransactionInsert)tr;
                return _table.rowsHaveSamePrimaryKey(_new_row, tr_ins._new_row);
            }
        case 1:
            {
                TransactionUpdate tr_upd = (TransactionUpdate)tr;
                return _table.rowsHaveSamePrimaryKey(_new_row, tr_upd._new_row);
            }
        }
        return false;
    }

    // Send row in Upload
    boolean syncUpload(SyncSession sync_session, JrSyncTable table ) throws IOException, ULjException {

        if (table.acceptsRow(_new_row)) {

            // send the inserted row
            JrIRowReader reader = new JrIRowReader();
            reader.initialize(_table.getDatabase(), _table, _new_row, (byte) 0);
            sync_session.uploadNewRow(reader);

            return true;
        } else {
            // do nothing for this row
            return false;
        }
    }

}
