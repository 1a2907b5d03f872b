package welredex.ultralitej.implementation;

import welredex.ml.uljclient.sync.SyncSession;
import welredex.ultralitej.ULjException;

import java.io.IOException;

//
// Deletion recorded in a database
//
class TransactionDelete extends Transaction
{

    // Local protected data members
    //   _old_row   - old version of row deleted
    protected JrRow _old_row;

    /**
     * Deletions carry no connection lock of their own, so the lock hand-over at commit leaves them
     * untouched.
     */
    final void setConnLock(int match_conn_lock, int new_conn_lock) throws ULjException {
        // ignored for deletions
    }
    
    void releaseBlobs() throws ULjException {
    	_old_row.releaseResources();
    }

    /**
     * On rollback the row goes back into the table, so its resources are not released; only the
     * reference is dropped.
     */
    void releaseBlobsRB() throws ULjException {
    	_old_row = null;
    }

    // returns the type of this transaction
    byte getType() {
        // Type codes shared by all transactions: 0 insert, 1 update, 2 delete; sharesRowWith
        // switches on them.
        return 2;
    }

    void setNewRow(JrRow new_row) {
    }

    TransactionDelete(JrTable table, JrRow old_row) {
        super(table);
        _old_row = old_row;
    }

    // apply a deletion, result is the (possibly) new old row
    void applyTransaction(JrDatabase db, JrConnection conn) throws ULjException {
        // A delete marked ignored had no row to remove, so replaying it must not touch the table.
        if (isDeleteIgnored()) {
            // the deletion was already found to have no row to delete
            return;
        }
    	// The lock and upload check comes before the delete so a conflicting row is never removed
    	// from the table.
    	db.verifyRowNotLockedOrUploading(conn, _table, _old_row, true);
        JrRow new_old_row = _table.delete(_old_row);
        // The table may hand back a different row object; from here on this transaction tracks
        // that object, or is marked ignored when none comes back.
        newOldRow(new_old_row, _old_row);
        if (new_old_row != null) {
            _old_row = new_old_row;
        } else {
            setDeleteIgnored();
        }
    }

    /**
     * Replay path without lock checks; unlike the other overload, a null result is stored rather
     * than marking the delete ignored.
     */
    void applyTransaction() throws ULjException {
        if (!isDeleteIgnored()) {
            JrRow new_old_row = _table.delete(_old_row);
            newOldRow(new_old_row, _old_row);
            _old_row = new_old_row;
        }
    }

    // produces a new deletion based upon a insert/update sequence
    static Transaction createDelete(DbPersistence pers, TransactionUpdate upd, 
    						Transaction tran) throws ULjException {
        JrTable table = upd.getTable();
        // The delete is built from the update's old row so it removes the version that existed
        // before the insert/update sequence.
        Transaction tr_del = pers.createTransactionDelete(table, upd._old_row);
        Transaction tr_new = tr_del.propogateCoalesceInfo(upd, tran);
    	return tr_new;
    }

    // commit transaction to persistent store
    void commit(JrDatabase db) throws ULjException {
        JrTable table = getTable();
        DbPersistence pers = db.getPersistence();
        pers.commitDelete(table, _old_row);
        setCheckpointed();
    }

    // returns the old row affected by this transaction
    JrRow getOldRow()
    {
        return _old_row;
    }

    // returns the row affected by this transaction
    JrRow getRow()
    {
        return _old_row;
    }

    // Rolls back transaction
    void rollback(JrDatabase db) throws ULjException {

    	// a downloaded row has its connlock cleared; the row goes back into
    	// the indexes unless it was downloaded and never applied
    	
    	if (isDownloaded()) {
            // Downloaded rows are restored with the connection lock cleared, so no connection
            // keeps holding them.
            _old_row.setConnLock(0);
    	}
    	
    	// A downloaded delete that was never applied never left the indexes, so inserting it again
    	// would duplicate it.
    	if (!isDownloaded() || isDownloadApplied()) {
    		getTable().insertIntoIndexes(_old_row);
    	}

    }

    void newOldRow(JrRow new_old_row, JrRow old_old_row) {
    }

    void useLaterRow(Transaction tr) {
    }

    // verify no conflicting downloads during sync
    void verifyNoDownloadConflict(JrRow row) throws ULjException {
    }

    // verify row not locked
    void verifyRowNotLocked(JrTable table, JrRow row) throws ULjException {
        // Matches either the same row object or, within the same table, any row with an equal
        // primary key.
        if (row == _old_row || (table == _table &&
            		_table.rowsHaveSamePrimaryKey(_old_row, row))) {
            JrException.throwException(-1281, _table.getName());
        }
    }

    // does this transaction share a row with the target transaction
    boolean sharesRowWith(Transaction tr) throws ULjException {
        byte type = tr.getType();
        switch (type) {
        case 2:
            // Two deletions never count as sharing a row, so a delete is never forward-linked to
            // an earlier delete.
            return false;
        case 0:
            {
                TransactionInsert tr_ins = (TransactionInsert)tr;
                return _table.rowsHaveSamePrimaryKey(_old_row, tr_ins._new_row);
            }
        case 1:
            {
                TransactionUpdate tr_upd = (TransactionUpdate)tr;
                return _table.rowsHaveSamePrimaryKey(_old_row, tr_upd._new_row);
            }
        }
        return false;
    }

    // Send row in Upload
    boolean syncUpload(SyncSession sync_session, JrSyncTable table ) throws IOException, ULjException {

        if (table.acceptsRow(_old_row)) {

            // send the deleted row
            JrIRowReader reader = new JrIRowReader();
            // Row reader mode 1 marks a deleted row; insertions use mode 0.
            reader.initialize(_table.getDatabase(), _table, _old_row, (byte) 1);
            sync_session.uploadDeletedRow(reader);

            return true;
        } else {
            // do nothing for this row
            return false;
        }
    }

}
