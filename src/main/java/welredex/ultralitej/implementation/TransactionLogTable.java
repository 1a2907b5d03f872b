package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

/**
 * Per-table log of transactions; entries before _checkpoint_count have been committed to
 * persistence, later entries have not.
 */
final class TransactionLogTable extends TransactionLog {

    // The next cell in the table to upload (in MLSync).
    private int _uploadNext;

    // Table transactions are stored in             
    private JrTable            _table;

    // The number of transactions that have been checkpointed.
    private int                _checkpoint_count;
    
    // Are there any DELETE or TRUNCATE rows in the list?
    private boolean            _has_deletes;
    
    TransactionLogTable(JrTable table) {
        super();
        
        _table = table;
    }

    void append(Transaction trans) {
        super.append(trans);
        
        byte type = trans.getType();
        if (type == 2 ||      // DELETE
            type == 3) {      // TRUNCATE
            _has_deletes = true;
        }
    }

    /**
     * Commits every not-yet-checkpointed entry, then builds a fresh log keeping only entries that
     * are still needed; the returned log replaces this one and treats all its entries as
     * checkpointed.
     */
    TransactionLogTable checkpoint(JrDatabase db)
        throws ULjException {
        
        int count = count();

        Transaction trans;
        
        // Starts at _checkpoint_count so entries committed by an earlier checkpoint are not
        // committed twice.
        for (int ii = _checkpoint_count; ii < count; ii++) {

            trans = getTransaction(ii);
            
            // Commit the row
            trans.commit(db);
        }

        // Create a new log for this table - the old
        // entries are consumed
        TransactionLogTable newLog = new TransactionLogTable(_table);

        // Walks every entry, not just the new ones, so synced and unlinked entries from earlier
        // checkpoints are released as well.
        for (int ii = 0; ii < count; ii++) {
        
            trans = getTransaction(ii);

            copyOrDeleteTransaction(newLog, trans, ii);
        }                
        
        newLog._checkpoint_count = newLog.count();

        return newLog;
    }

    /**
     * Refreshes each entry's synced state against the table's last uploaded cookie, then drops
     * checkpointed entries that are synced and unlinked.
     */
    TransactionLogTable cleanUpLog()
        throws ULjException {
        
        TransactionLogTable newLog;
        int count = count();

        int num_checkpointed = 0;

        newLog = new TransactionLogTable(_table);


        for (int ii = 0; ii < count; ii++) {
            
            Transaction trans = getTransaction(ii);
            
            // Update the synced status in case new data was uploaded
            if (!trans.isSynced()) {
                // A commit id at or below the last uploaded cookie counts as uploaded, but only an
                // entry that was marked syncing becomes synced.
                if (trans.getCommitId() <=
                    trans.getTable().getLastUploadedCookie()) {
                    
                    if (trans.isSyncing()) {
                        trans.setSynced(true);
                    }

                    // Last commit id uploaded is after me in the commit
                    // sequence space, so I have been uploaded.
                } else {
                    // My commit id is after the last uploaded commit id
                    // so I haven't been uploaded.
                    trans.setSyncing(false);
                }
            }

            // Only checkpointed entries may be dropped; uncheckpointed ones are always kept
            // because they still need committing.
            if (ii < _checkpoint_count) {
                if (copyOrDeleteTransaction(newLog, trans, ii)) {
                    ++num_checkpointed;
                }
            } else {
                newLog.append(trans);
            }
        } 

        // Counts only the checkpointed entries that were kept, so the new log's checkpoint
        // boundary still comes before every uncheckpointed entry.
        newLog._checkpoint_count = num_checkpointed;

        return newLog;
    }

    /**
     * Same pruning as cleanUpLog, but without refreshing the synced state; returns this log itself
     * when nothing was dropped.
     */
    TransactionLogTable cleanUpLogOnStartup()
        throws ULjException {
        
        TransactionLogTable newLog;
        int count = count();

        newLog = new TransactionLogTable(_table);

        int num_checkpointed = 0;

        for (int ii = 0; ii < count; ii++) {
            
            Transaction trans = getTransaction(ii);
            
            if (ii < _checkpoint_count) {

                if (copyOrDeleteTransaction(newLog, trans, ii)) {
                    ++num_checkpointed;
                }

            } else {
                newLog.append(trans);
            }
        }

        // count() is this log's size; equal sizes mean nothing was released, so the existing log
        // and its checkpoint count are kept.
        if (newLog.count() == count()) {
            newLog = this;
        } else {
            newLog._checkpoint_count = num_checkpointed;
        }
        return newLog;
    }

    /**
     * Walks backwards so each forward target, which has a later index, is handled before the entry
     * that links to it; returns how many entries have commit ids at or below the limit and stores
     * it as the checkpoint count.
     */
    int coalesceDuplicateRows(int last_committed_nonupload_commitid) {

        int num_checkpointed = 0;
        
        Transaction trans;

        // Walk backwards, linking each transaction to the later
        // transaction it forwards to.
        for (int ii = count(); ii > 0; /**/) {
            
            trans = getTransaction(--ii);
            
            if (trans.getCommitId() <= last_committed_nonupload_commitid) {
                ++num_checkpointed;
            }
            
            int prevCid = trans.getCommitIdForward();
            // -1 means no later transaction touches this row.
            if (prevCid == -1) {
                trans.validateRows();
                
            } else {
                int pIdx = findCommittedTransaction(ii, prevCid);
                trans.useLaterRow(getTransaction(pIdx));
            }
            
        }
        
        _checkpoint_count = num_checkpointed;

        return num_checkpointed;

    }

    /*
    ** Copy the old transaction into newLog, or release the transaction
    ** when it has been synced and no earlier transaction links to it.
    ** Returns true when the transaction was copied.
    */
    private boolean copyOrDeleteTransaction(TransactionLogTable newLog,
                                            Transaction trans, int ii)
        throws ULjException {

        // A linked-previous entry is still referenced by an earlier one, so releasing it would
        // break that chain.
        boolean delete = !trans.isLinkedPrevious()
                       && trans.isSynced();

        if (delete) {
            int next_commit_id = trans.getCommitIdForward();
            
            // Clears the back link on the forward target so that target can be released on a later
            // pass.
            if (next_commit_id != -1) {
                int position = findCommittedTransaction(ii, next_commit_id);
                Transaction next_trans = getTransaction(position);
                
                next_trans.removeLinkedPrevious();
            }

            trans.releaseBlobs();
            trans.releaseRows();
        } else {
            newLog.append(trans);
        }

        return !delete;
    }

    int countRowsToUpload() {

        int num_rows = 0;

        int ii = count();
        while (0 < ii) {
            if (!getTransaction(--ii).isSynced()) {
                ++num_rows;
            }
        }
        return num_rows;
    }

    /** 
     * Find the index of the transaction with given commit id, searching
     * the entries after index start.
     * The log may contain empty slots, so a variation of binary search
     * is used: when an empty slot is found instead of a Transaction, we
     * move to the nearest previous or next Transaction.
     * 
     * @param start  The index of the transaction to start searching 
     *               from exclusive.
     * @param commitId The commitId desired
     * @return the index of the transaction or -1 if the commit id is not found
     *
     */
    int findCommittedTransaction(int start, int commitId) {
        
        int left = start+1;
        int right = count()-1;
        Transaction trans;
        int midpoint;

        do { // binary search for commitId
                        
            midpoint = (left + right) / 2;
            trans = getTransaction(midpoint);
            
            if (trans == null) {

                // Skip to the nearest valid entry before or after
                for (int delta = 1; ; delta++) {
                    // Searches outward one step at a time, trying the earlier slot first, and
                    // stays inside [left, right].
                    if ((midpoint - delta) >= left &&
                        (trans = getTransaction(midpoint - delta)) != null) {
                        
                        // Before ...
                        midpoint = midpoint - delta;
                        break;
                    }
                    
                    if ((midpoint + delta) <= right &&
                        (trans = getTransaction(midpoint + delta)) != null) {

                        // After...
                        midpoint = midpoint + delta;
                        break;
                    }
                }
            }
            
            int cmpId = trans.getCommitId();

            if (cmpId == commitId) {
                return midpoint;
            }

            if (cmpId > commitId) {
                right = midpoint - 1;
            } else {
                left = midpoint + 1;
            }

        } while (right >= left);

        return -1;
    }

    // Return the checkpoint count
    int getCheckpointCount()
    {
        return _checkpoint_count;
    }

    boolean hasDeletes()
    {
        return _has_deletes;
    }

    boolean isForTable(JrTable table)
    {
        return table == _table;
    }

    // Marks every entry checkpointed and removes the transactions
    // that have been uploaded and are not linked from an earlier one.
    void saveOnlyUnsyncedTransactions() {
        Transaction tr;

        int count = count(); 
        for (int i = 0; i < count; i++) {
            tr = getTransaction(i);
            tr.setCheckpointed(); 
            if (tr.isSynced()) {
                // Kept because an earlier entry still links to it.
                if (tr.isLinkedPrevious()) {
                    continue; 
                }
                
                int next = tr.getCommitIdForward();
                if (next != -1 ) {
                    tr = getTransaction(findCommittedTransaction(i, next));
                    tr.removeLinkedPrevious();
                }
                setElementAt(null, i );
            } 
        }
        removeNulls(); 
    }

    void setNotSyncing() {
        for (int ii = count(); 0 < ii; ) {
            getTransaction(--ii).setSyncing(false);
        }
    }

        // Insert the transaction into the log in commit order.
        void sortInsert(Transaction trans)
            throws ULjException {
            
            sortInsertTransaction(this, trans);

        }
    
    /**
     * Restarts the upload cursor; call this before the first uploadNext.
     */
    void uploadBegin()
    {
        _uploadNext = 0;
    }

    // Helper to coalesce the chain of later transactions on the same row
    // into one transaction to upload.
    private Transaction uploadCoalesceTransaction(Transaction pTrans, 
                                                  int         pIdx,
                                                  int         committedCid, 
                                                  DbPersistence persist)
        throws ULjException {

        pTrans.setSyncing(true);

        int nextCid = pTrans.getCommitIdForward();
        while (nextCid != -1 && 
               nextCid <= committedCid) { // Don't exceed the cid range that was
                                          // committed
            
            pIdx = findCommittedTransaction(pIdx, nextCid);
            Transaction trans = getTransaction(pIdx);
            nextCid = trans.getCommitIdForward();
            
            if (trans.isSynced()) {
                continue;
            }

            trans.setSyncing(true);

            if (pTrans == null) {
                // Earlier transactions cancelled out; start again from here
                pTrans = trans;
                continue;
            }
            
            Transaction upd;
            // Type codes are INSERT 0, UPDATE 1, DELETE 2, so the key is previous*10+current; for
            // example UPDATE then DELETE gives 12.
            switch (pTrans.getType() * 10 + trans.getType()) {
            case 0:     // INSERT then INSERT
                upd = trans;
                break;

            case 1:     // INSERT then UPDATE
                upd = TransactionInsert.createInsert(persist, 
                                                     (TransactionInsert)pTrans, 
                                                     (TransactionUpdate)trans);
                break;

            case 2:     // INSERT then DELETE
                upd = null;
                break;

            case 10:    // UPDATE then INSERT
                upd = TransactionUpdate.createUpdate(persist, 
                                                     (TransactionUpdate)pTrans, 
                                                     (TransactionInsert)trans);
                break;

            case 11:    // UPDATE then UPDATE
                upd = TransactionUpdate.createUpdate(persist, 
                                                     (TransactionUpdate)pTrans, 
                                                     (TransactionUpdate)trans);
                break;
                
            case 12:    // UPDATE then DELETE
                upd = TransactionDelete.createDelete(persist, 
                                                     (TransactionUpdate)pTrans, 
                                                     (TransactionDelete)trans);
                break;
                
            case 20:    // DELETE then INSERT
                upd = TransactionUpdate.createUpdate(persist, 
                                                     (TransactionDelete)pTrans, 
                                                     (TransactionInsert)trans);
                break;

            // Other pairs, such as DELETE followed by UPDATE, leave pTrans unchanged and skip the
            // later transaction.
            default:
                continue;
            }

            pTrans = upd;
        }
        return pTrans;
    }
    
    // Get the next transaction to upload or null when finished.
    // The transaction must not have been uploaded.
    Transaction uploadNext(int committedCid, DbPersistence persist)
        throws ULjException {

        int count = count();
        // _uploadNext moves forward one step per call, whatever entry is returned; entries already
        // marked syncing by coalescing are skipped below.
        for (int ii = _uploadNext++; ii < count; ii++) {
            Transaction trans = getTransaction(ii);
            
            if (trans == null) {
                continue;
            }
            
            // Assumes commit-id order, so the first entry past committedCid ends the scan.
            if (trans.getCommitId() > committedCid) {
                // Past the committed range
                return null;
            }

            if (trans.isSynced() || trans.isSyncing()) {
                continue;
            }

            // Try and lump together transactions that would step on each
            // other.
            Transaction upload = uploadCoalesceTransaction(trans, 
                                                           ii, 
                                                           committedCid,
                                                           persist);
            // A null means the chain cancelled out, so the scan goes on to the next entry.
            if (upload != null) {
                return upload;
            }
        }

        return null;
    }

    /**
     * Any lock or conflict failure on an unsynced entry of this table is reported as error -839.
     */
    void verifyRowNotLockedOrUploading(JrTable table, JrRow row, int type) 
        throws ULjException {

        if (table != _table ) 
            return; 
        
        int count = count();
        Transaction tr;
        
        for (int nx_idx = count; nx_idx > 0; ) {                
            tr = getTransaction(--nx_idx);
            try {
                if (!tr.isSynced()) {
                    tr.verifyRowNotLocked(table, row);
                    tr.verifyNoDownloadConflict(row);
                }
            }
            catch (ULjException ex) {
                JrException.throwException(-839);
            }
        }
    }
}
