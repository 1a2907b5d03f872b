/*
 * Logs one row replacement in a table as an old row and a new row, and reports itself as type 1.
 * applyTransaction finds the current row by primary key and updates it. If no such row exists, it
 * falls back to an insert with no old row. commit and rollback act on the old row only while it is
 * non-null and its delete has not been checkpointed. The static createUpdate helpers merge two
 * consecutive changes to the same row into one update for upload, and syncUpload sends the old and
 * new images in that order.
 */
package welredex.ultralitej.implementation;

import welredex.ml.uljclient.sync.SyncSession;
import welredex.ultralitej.ULjException;

import java.io.IOException;

class TransactionUpdate extends Transaction
{
    // Table row values being replaced

    protected JrRow _old_row;             

    // Table rows reflecting data being inserted.

    protected JrRow _new_row;                 

    // Flag indicating if different values of old_rows have been
    // checkpointed.

    protected boolean _del_checkpointed;                   

    TransactionUpdate(JrTable table, JrRow old_row, JrRow new_row) {
        super(table);
        _old_row = old_row;           
        _new_row = new_row;        
        // Starts false. setDeleteCheckpointed sets it, and after that commit and rollback leave
        // the old row alone.
        _del_checkpointed = false;
    }

    void applyTransaction(JrDatabase db, JrConnection connection) 
         throws ULjException 
    {
        DbPersistence persist = db.getPersistence();

        // Find the row being replaced through the primary index

        JrIndex  tableIndex;
        JrRow    old_row;

        tableIndex = _table.getPrimaryIndex();
        int[] coord = _table.getMaximalCoords();
        // Looks up the stored row equivalent to _new_row in the primary index; a null result means
        // the row no longer exists.
        old_row = tableIndex.findEquiv(persist, _new_row, coord);
        
        if (old_row == null) {
            // Row not found. insert instead.
                
            db.verifyRowNotLockedOrUploading(connection, _table, 
                                             _new_row, false);
                
            // Clearing _old_row makes commit skip commitDelete and rollback skip reinserting an
            // old row.
            _old_row = null;
            setDeleteIgnored();

            _table.insertIntoIndexes(_new_row);

        } else { 
            //
            // For updates and deletes, verify that the row is not locked
            //
            
            db.verifyRowNotLockedOrUploading(connection, _table,
                                             old_row, true);    
            //
            // Check that this row is not being modified by another connection
            //
            if (0 != old_row.getConnLock()) {
                    
                // A nonzero connection lock means another connection holds the row, so the update
                // fails with error 145 and the table name before anything changes.
                JrException.throwException(145,
                                               _table.getName());
            }
                
            // The row found in the index, not the one given to the constructor, becomes the old
            // row, so later commit and rollback act on the stored instance.
            _old_row = old_row;
            _table.update(_old_row, _new_row);
            newOldRow();
        }
        
        return;
    }

    void applyTransaction()
        throws ULjException {
    
        // Replace the old row with the new one in the indexes

        _table.delete(_old_row);
        // Mirrors rollback: the old row leaves the indexes and the new row enters them.
        _table.insertIntoIndexes(_new_row);
    }

    // Update for the transaction log

    void commit(JrDatabase db)
        throws ULjException {
    
        // The old row is removed from persistence before the new one is inserted. This step is
        // skipped when the old row is null after the insert fallback or when its delete was
        // already checkpointed.
        if (!_del_checkpointed &&
            null != _old_row) {
    
            db.getPersistence().commitDelete(_table, _old_row);
        }
        db.getPersistence().commitInsert(_table, _new_row); 
        
        setCheckpointed();

    }

    JrRow getOldRow()
    {
        return _old_row;
    }

    byte getType()
    {
        return 1;   // UPDATE
    }

    void newOldRow()
    {
        // Old row is set by the caller
    }

    /**
     * Used for a DELETE followed by an INSERT of the same row: the pair becomes one update from
     * the deleted old row to the inserted new row.
     */
    static Transaction createUpdate(DbPersistence persist, 
                                    TransactionDelete pTrans,
                                    TransactionInsert trans)
        throws ULjException {

        return persist.createTransactionUpdate(
            pTrans.getTable(), pTrans._old_row, trans._new_row
            ).propogateCoalesceInfo(pTrans, trans);

        
    }

    static Transaction createUpdate(DbPersistence persist, 
                                    TransactionUpdate pTrans,
                                    TransactionInsert trans)
        throws ULjException {

        return persist.createTransactionUpdate(
            pTrans.getTable(), pTrans._old_row, trans._new_row
            ).propogateCoalesceInfo(pTrans, trans);
    }
        
    /**
     * Example: an update of A to B followed by an update of B to C yields one update of A to C. It
     * is built through persistence from the first old row and the second new row.
     */
    static Transaction createUpdate(DbPersistence persist, 
                                    TransactionUpdate pTrans, 
                                    TransactionUpdate trans)
        throws ULjException {

        return persist.createTransactionUpdate(
            pTrans.getTable(), pTrans._old_row, trans._new_row
            ).propogateCoalesceInfo(pTrans, trans);
    }

    void releaseBlobs()
        throws ULjException {

        if (_old_row != null) {
            _old_row.releaseResources();
        }
    }

    void releaseBlobsRB()
        throws ULjException {
        
        //
        // Drops the old row reference and releases the new row's resources.
        //
        _old_row = null;
        _new_row.releaseResources();
    }

    void rollback(JrDatabase db)
        throws ULjException {
    
        // For a downloaded update, the new row is first removed from persistence.
        if (isDownloaded()) {
            db.getPersistence().commitDelete(_table, _new_row);
        }

        // For a local change the new row always leaves the table. For a downloaded one it leaves
        // only when the download was applied, since otherwise it never entered the indexes.
        if (!isDownloaded()) {
            _table.delete(_new_row); 
        } else {
            if (isDownloadApplied()) {
                _table.delete(_new_row); 
            }
        }
        
        // The old row is reinserted only if it exists and its delete was not checkpointed.
        if (!_del_checkpointed && 
            null != _old_row) {
            
            _table.insertIntoIndexes(_old_row);
            
        }
    }

    void setDeleteCheckpointed()
    {
        _del_checkpointed = true;
    }

    final void setConnLock(int oldVal, int newVal)
        throws ULjException 
    {
        // Works as a compare-and-set. With the lock at 0, setConnLock(0, 5) stores 5, while
        // setConnLock(3, 5) throws error -210 naming the current lock and the table.
        if (oldVal != _new_row.getConnLock()) {
            
            JrException.throwException(-210, 
                                       Integer.toString(_new_row.getConnLock()),
                                       _table.getName());
        }
        _new_row.setConnLock(newVal);
    }

    void setNewRow(JrRow row)
    {
        _new_row = row;
    }

    boolean sharesRowWith(Transaction trans)
        throws ULjException
    {
        // Returns true only when this update's old row has the same primary key as the other
        // transaction's new row, and only for insert or update transactions. Every other type
        // returns false.
        switch (trans.getType()) {
        case 0:     // INSERT
            if (_table.rowsHaveSamePrimaryKey(_old_row, 
                                              ((TransactionInsert)trans)._new_row)) {
                return true;
            }
            break;
        case 1:     // UPDATE
            if (_table.rowsHaveSamePrimaryKey(_old_row,
                                              ((TransactionUpdate)trans)._new_row)) {
                return true;
            }
            break;
        }
        return false;
    }

    boolean syncUpload(SyncSession sync, JrSyncTable writeTable) 
        throws IOException, ULjException {

        // Upload only rows the sync table accepts.

        if (writeTable.acceptsRow(_new_row)) {
            // One reader is initialized twice: first with the old row, sent as the changed row,
            // then with the new row, sent as the new row.
            JrIRowReader rowReader = new JrIRowReader();
            rowReader.initialize(_table.getDatabase(), 
                                 _table, _old_row, (byte) 3);
            sync.uploadChangedRow(rowReader);
            rowReader.initialize(_table.getDatabase(),
                                 _table, _new_row, (byte) 2);           
            sync.uploadNewRow(rowReader);
            return true;
        }

        // Returns false when the sync table rejects the new row, and nothing is uploaded.
        return false;
    }

    void verifyNoDownloadConflict(JrRow old_row) 
        throws ULjException {

        // Identity check only: a row conflicts when it is this update's new row object.
        if (old_row == _new_row) {
            JrException.throwException(-839);
        }
    }

    void verifyRowNotLocked(JrTable table, JrRow old_row) 
        throws ULjException {

        // Compares by object identity against both rows, unlike TransactionTruncate, which also
        // matches on primary key.
        if (old_row == _new_row ||
            old_row == _old_row) {
            JrException.throwException(-1281, 
                                       _table.getName());
         }
    }
    
}
