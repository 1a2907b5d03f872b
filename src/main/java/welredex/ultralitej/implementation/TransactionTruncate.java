/*
 * Records the removal of a set of rows from one table as a single logged transaction of type 3.
 * applyTransaction removes each row from the table and, if a removal fails, puts the rows back
 * before rethrowing. commit hands the whole set to persistence, and rollback reinserts the rows
 * into the indexes. The lock check rejects any row that matches a truncated row, while the upload
 * and connection-lock hooks do nothing.
 */
package welredex.ultralitej.implementation;

import welredex.ml.uljclient.sync.SyncSession;
import welredex.ultralitej.ULjException;

import java.io.IOException;

class TransactionTruncate extends Transaction
{
    // Table row being truncated
    protected JrRow _old_rows[]; 

    TransactionTruncate(JrTable table, JrRow rows[]) {
        super(table);

        _old_rows = rows;
    }

    void applyTransaction(JrDatabase db, 
                          JrConnection connection) 
         throws ULjException 
    {
        applyTransaction();
    }

    // Apply the change to the table indexes
    void applyTransaction()
        throws ULjException {

        JrRow row;
            
        int idx= _old_rows.length;
        
        try {
            // Rows are removed from the last index down, and idx always points at the row being
            // handled, so after a failure it marks where restoration starts.
            while (0 < idx) {
            
                row = _old_rows[--idx];
                // delete returns the row to keep, and that row replaces the array entry so commit
                // and rollback work on the returned instance.
                row = _table.delete(row);
                _old_rows[idx] = row;
                
            } 
            
        } catch (ULjException ex) {
        
            // Put the rows back in case of failure.
            while (idx < _old_rows.length) {
                // Restores every row from idx to the end of the array: the row whose delete threw
                // and each row already removed. The original error is then rethrown.
                row = _old_rows[idx++];
                _table.insertIntoIndexes(row);
            } 
            throw ex;
        }
            
        return;
    }

    void newOldRows() {
        // Rows are set in the constructor
    }

    void commit(JrDatabase db)
        throws ULjException {
    
        JrTable table = getTable();

        db.getPersistence().commitTruncate(table, _old_rows);

        setCheckpointed();
    }

    // N/A
    JrRow getOldRow()
    {
        return null;
    }

    JrRow[] getRows() {
        return( _old_rows );
    }

    byte getType()
    {
        // TransactionLogTable.append treats type 3 like a DELETE and sets its deletes flag.
        return 3;   // TRUNCATE
    }

    void releaseBlobs()
        throws ULjException {
        
        if (_old_rows != null) {
            for (int ii = _old_rows.length-1; ii>=0; ii--) {
                _old_rows[ii].releaseResources();
            }
        }
    }

    void releaseBlobsRB() throws ULjException
    {
        
        if (_old_rows != null) {
            for (int ii = _old_rows.length-1; ii>=0; ii--) {
                // Unlike releaseBlobs, this only drops the references and does not release row
                // resources.
                _old_rows[ii] = null;
            }
        }
    }

    void rollback(JrDatabase db)
        throws ULjException {
    
        // A downloaded truncate whose download was never applied has not touched the indexes, so
        // there is nothing to restore.
        if (isDownloaded()) {
            if (!isDownloadApplied()) {
                return;
            }
        }
        
        JrTable table = getTable();

        JrRow row = null;
        for (int ii = _old_rows.length - 1; ii >= 0; ii--) {
            row = _old_rows[ii];
            table.insertIntoIndexes(row); 
        }
    }

    
    final void setConnLock(int oldVal, int newVal)
        throws ULjException 
    {
        // Nothing to do for a truncate.
    }

    // N/A
    void setNewRow(JrRow row)
    {
    }

    boolean syncUpload(SyncSession sync, 
                       JrSyncTable writeTable) 
            throws IOException {
        
        return( true );
    }

    void verifyNoDownloadConflict(JrRow old_row) 
        throws ULjException
    {
        // Nothing to check for a truncate.
    }

    void verifyRowNotLocked(JrTable table, 
                            JrRow old_row) 
            throws ULjException
    {
        if (table!= _table)
            return;
        
        int count = _old_rows.length;
        
        //
        // Go through all the rows looking for a match
        //
        while (0 < count) {
            // A row matches a truncated row either by object identity or by having the same
            // primary key, and the first match throws error -1281 with the table name.
            if (old_row == _old_rows[--count] ||
                _table.rowsHaveSamePrimaryKey(_old_rows[count], old_row)) {
                
                JrException.throwException(-1281, 
                                           _table.getName());
            }
        }
    }
}
