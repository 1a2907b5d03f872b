/*
 * Keeps the database's committed transactions grouped into one TransactionLogTable per table, with
 * a running total of all transactions, a count of those checkpointed and the checkpoint commit ID.
 * Connections add through addCommittedTransaction, which also links the newest earlier transaction
 * on the same row forward to the new one, while loaders add through sortInsert. checkpoint,
 * cleanUpLog and cleanUpLogOnStartup each build a replacement log from the per-table results and
 * recompute the totals. The iterator walks table by table, returning transactions from a given
 * commit ID up.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

// Transaction log for a database

class TransactionLogDb implements TransactionLogLoader
{

    /**
     * One entry per table, since new table logs are created only when tableLogFindLog finds none.
     */
    private JrArray _table_logs;

    /**
     * Total across all table logs, kept in step on each add and prune; isCheckpointNeeded compares
     * it with _checkpoint_count.
     */
    private int _count;
    private int _checkpoint_count;
    private int _checkpoint_id;
    private boolean _force_save;

    private final class MyIterator implements TransactionLog.Iterator {

        private TransactionLogTable _tableLog;
        private int _commitID;
        private int _tableNo;
        private int _trNo;
        private int _trBound;

        /**
         * Starting at table -1 with an empty range makes the first next call move straight to
         * table 0.
         */
        MyIterator(int commit_id) {
            _commitID = commit_id;
            _tableNo = -1;
            _trBound = _trNo = 0;
        }

        // get next transaction - null if no more available
        public Transaction next() {
            int tableCount = _table_logs.count();
            for (;;) {
                while (_trNo < _trBound) {
                    Transaction tr = _tableLog.getTransaction(_trNo++);
                    // Lower commit IDs are skipped rather than ending the scan, so each table log
                    // is read in full.
                    if (tr.getCommitId() >= _commitID) {
	                    return tr;
	                }
                }
                ++_tableNo;
                // Once past the last table, this call and every later one return null.
                if (_tableNo >= tableCount) {
                    break;
                }
                _tableLog = (TransactionLogTable)_table_logs.elementAt(_tableNo);
                _trBound = _tableLog.count();
                _trNo = 0;
            }
            return null;
        }
    }

    TransactionLog.Iterator getIterator(int low_commit_id) {
        return new MyIterator(low_commit_id);
    }

    // constructor

    TransactionLogDb() {
        _table_logs = new JrArray();
    }

    // add transaction to database transaction log
    int addCommittedTransaction(Transaction tr) throws ULjException {
		// Stays Integer.MAX_VALUE unless a forward link is made; commitCheckpoint keeps the lowest
		// value returned.
		int retVal = Integer.MAX_VALUE;
        JrTable table = tr.getTable();
        TransactionLogTable tableLog = tableLogFindLog(table);
        if (tableLog == null) {                // new table
            tableLog = new TransactionLogTable(table);
            tableLog.append(tr);
            _table_logs.append(tableLog);
            ++_count;
        }
        else {
            tableLog.append(tr);
            ++_count;
            // Downloaded transactions are never linked, and an insertion is checked only when the
            // table log holds deletions.
            if (!tr.isDownloaded() && (tr.getType() != 0 || 
            						   tableLog.hasDeletes())) {
	            int count = tableLog.count();
	            // Scans backwards from the second-last entry, skipping the new transaction itself:
	            // with four entries it checks 2, 1 and 0, and links only the newest one that has
	            // no forward link yet and shares a row.
	            for (int i=count-1; i>0; ) {
	                --i;
                	Transaction oldTr = tableLog.getTransaction(i);
	                if (oldTr.getCommitIdForward()==-1 && tr.sharesRowWith(oldTr)) {
	                    oldTr.setForwardLink(tr);
	                    retVal = oldTr.getCommitId();
	                    break;
	                }
	            }	
            }
        }
        return retVal;
	}

    // checkpoint transaction directly
    TransactionLogDb checkpoint(JrDatabase db) throws ULjException {
        int ckcount = 0;
        int ckno = 0;
        TransactionLogDb ckpntLog = new TransactionLogDb();
        int tlc = _table_logs.count();
        // Table logs are visited from the end and appended, so the new log holds them in reverse
        // order.
        for (int i=tlc; i>0; ) {
            TransactionLogTable deb = (TransactionLogTable)_table_logs.elementAt(--i);
            deb = deb.checkpoint(db);
	        if (deb.count() != 0) {
                ckpntLog._table_logs.append(deb);
                int cc = deb.count();
                ckcount += cc;
                // The checkpoint ID becomes the largest commit ID among the last transactions of
                // the non-empty table logs, and every transaction kept counts as checkpointed.
                Transaction tra = deb.getTransaction(cc - 1);
                int trid = tra.getCommitId();
                if (trid > ckno) {
                    ckno = trid;
                }
            }
        }
        ckpntLog._checkpoint_id = ckno;
        ckpntLog._checkpoint_count = ckcount;
        ckpntLog._count = ckcount;
        return ckpntLog;
	}

    // clean up transaction log after a sync
    TransactionLogDb cleanUpLog() throws ULjException {
        int ckcount = 0;
        int count = 0;
        TransactionLogDb newTranLog = new TransactionLogDb();
        int tlc = _table_logs.count();
        for (int i=tlc; i>0; ) {
            TransactionLogTable deb = (TransactionLogTable)_table_logs.elementAt(--i);
            deb = deb.cleanUpLog();
            if (deb.count() != 0) {
                newTranLog._table_logs.append(deb);
                ckcount += deb.getCheckpointCount();
                count += deb.count();
            }
        }
        // The checkpoint ID carries over unchanged, while both totals are summed from the cleaned
        // table logs.
        newTranLog._checkpoint_id = _checkpoint_id;
        newTranLog._checkpoint_count = ckcount;
        newTranLog._count = count;
        return newTranLog;
	}

	// clean up transaction log during connect
    TransactionLogDb cleanUpLogOnStartup() throws ULjException {
        int ckcount = 0;
        int count = 0;
        boolean changed = false;
        TransactionLogDb newTranLog = new TransactionLogDb();
        int tableCount = _table_logs.count();
        for (int i=tableCount; i>0; ) {
            TransactionLogTable deb = (TransactionLogTable)_table_logs.elementAt(--i);
            TransactionLogTable debNew = deb.cleanUpLogOnStartup();
            if (debNew.count() != 0) {
                newTranLog._table_logs.append(debNew);
                ckcount += debNew.getCheckpointCount();
                count += debNew.count();
            }
            // A table log that returns itself counts as unchanged; if all do, this log is returned
            // instead of the copy.
            changed = changed || debNew != deb;
        }
        if (changed) {
            newTranLog._checkpoint_id = _checkpoint_id;
            newTranLog._checkpoint_count = ckcount;
            newTranLog._count = count;
        } else {
            newTranLog = this;
        }
        return newTranLog;
	}

	// coalesce duplicate rows
    void coalesceDuplicateRows(int truncid) {
        int ckcount = 0;
        for (int i=_table_logs.count(); i>0; ) {
            TransactionLogTable deb = (TransactionLogTable)_table_logs.elementAt(--i);
            // Only the checkpoint totals are rebuilt here; _count is left as it was.
            ckcount += deb.coalesceDuplicateRows(truncid);
        }
        _checkpoint_id = truncid;
        _checkpoint_count = ckcount;
	}

	// compute the checkpoint ID for the specified transaction count 
    int computeCheckpointID(int ckpno) throws ULjException {

        if (ckpno == 0) {
            return 0;
        }

        // establish the arrays on which we will sort transactions
        JrArray sortTran = new JrArray();

        int tableLogCount = _table_logs.count();
        for (int i=tableLogCount; i>0; ) {
            TransactionLogTable tableLog = (TransactionLogTable)_table_logs.elementAt(--i);
            int tc = tableLog.count();
            // Every transaction goes through an insertion sort by commit ID, where an equal ID is
            // placed before those already present.
            for (int j=0; j<tc; ++j) {
                TransactionLog.sortInsertTransaction(sortTran, tableLog.getTransaction(j));
            }
        }
        // ckpno is a 1-based rank clamped to the total: with IDs 4, 7 and 9, ckpno 2 gives 7 and
        // ckpno 5 gives 9.
        if (ckpno > sortTran.count()) {
            ckpno = sortTran.count();
        }
        Transaction tr = (Transaction)sortTran.elementAt(ckpno - 1);
        return tr.getCommitId();
    }

    // total # transactions
    int count()
    {
        return _count;
    }

    // count of rows to upload
    int countRowsToUpload() {
        int count = 0;
        int cnt = _table_logs.count();
        for (int i=cnt; i>0; ) {
            TransactionLogTable tableLog = (TransactionLogTable)_table_logs.elementAt(--i);
	        count += tableLog.countRowsToUpload();
        }
        return count;
    }

    final void forceSave()
    {
        _force_save = true;
    }

	// # transactions checkpointed
    int getCheckpointCount()
    {
        return _checkpoint_count;
    }

    // checkpoint commit ID
    int getCheckpointID()
    {
        return _checkpoint_id;
    }

    final boolean isCheckpointNeeded()
    {
        // True while any transaction counted in _count is not yet checkpointed.
        return _checkpoint_count < _count;
    }

    final boolean isForcedSaveRequired() {
        return _force_save;
    }

    void pruneTransactionsForTable(JrTable table) {
        int tlCount = _table_logs.count();
        for (int i=tlCount; i>0; ) {
            TransactionLogTable tlog = (TransactionLogTable)_table_logs.elementAt(--i);
            if (tlog.isForTable(table)) {
                // Both totals lose this table's share before its log is cleared and removed and
                // the forced-save flag is set; the loop stops at the first match.
                _count -= tlog.count();
                _checkpoint_count -= tlog.getCheckpointCount();
                tlog.clear();                          // remove
                _table_logs.delete(i);
                _force_save = true;
                break;
            }
        }
	}

    final void saveOnlyUnsyncedTransactions() {
        int count = 0;
        int ckpntMax = 0;
        for (int i=_table_logs.count(); i > 0; ) {
            TransactionLogTable tableLog = (TransactionLogTable)_table_logs.elementAt(--i);
            tableLog.saveOnlyUnsyncedTransactions();
            int ckcount = tableLog.count();
            count += ckcount;
            if (ckcount != 0) {
                Transaction tr = tableLog.getTransaction(ckcount - 1);
                int trid = tr.getCommitId();
                if (trid > ckpntMax) {
                    ckpntMax = trid;
                }
            }
        }
        // Whatever survives the per-table trimming counts as checkpointed, and the checkpoint ID
        // is the largest last commit ID, or 0 when nothing is left.
        _count = count;
        _checkpoint_count = count;
        _checkpoint_id = ckpntMax;
    }

    void setCheckpointCount(int count) {
        _checkpoint_count = count;
	}

	// set all tran logs to not synced
    void setNotSyncing() {
        int count = _table_logs.count();
        for (int i=count; i>0; ) {
            ((TransactionLogTable)_table_logs.elementAt(--i)).setNotSyncing();
        }
	}

    // sort transaction into the transaction log
    public void sortInsert(Transaction tr) throws ULjException {
        JrTable table = tr.getTable();
        // A table log is created on first use; later transactions for that table are sorted in by
        // the table log itself.
        TransactionLogTable tableLog = tableLogFindLog(table);
        if (tableLog == null) {                // new table
            tableLog = new TransactionLogTable(table);
            tableLog.append(tr);
            _table_logs.append(tableLog);
        }
        else {
            tableLog.sortInsert(tr);
        }
        // Only the total grows; the checkpoint count is not changed here.
        ++_count;
    }

    // find the log for a table
    private TransactionLogTable tableLogFindLog(JrTable table) {
        int count = _table_logs.count();
        // Scans from the end and returns the first log that reports isForTable, or null.
        for (int i=count; i>0; ) {
            TransactionLogTable tableLog = (TransactionLogTable)_table_logs.elementAt(--i);
            if (tableLog.isForTable(table)) {
                return tableLog;
            }
        }
        return null;
    }

    // upload a table
    TransactionLogTable uploadBegin(JrTable table) {
        TransactionLogTable tableLog = tableLogFindLog(table);
        // Returns null, with nothing begun, when the table has no log.
        if (tableLog != null) {
            tableLog.uploadBegin();
        }
        return tableLog;
	}

	// verify uploading and locking for row
    void verifyRowNotLockedOrUploading(JrTable table, JrRow row, int lock) 
    throws ULjException {
        TransactionLogTable tableLog = tableLogFindLog(table);
        // For a table with no log, no check runs and nothing is thrown.
        if (tableLog != null) {
            tableLog.verifyRowNotLockedOrUploading(table, row, lock);
        }
	}

}
