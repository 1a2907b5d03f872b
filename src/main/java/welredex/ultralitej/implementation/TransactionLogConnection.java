/*
 * Holds one connection's uncommitted transactions in append order. commitCheckpoint clears each
 * one's connection lock and then handles it in one of two ways. For a system table or a
 * schema-changing connection, it commits the transaction straight to persistence. Otherwise it
 * gives the transaction a sequential commit ID and adds it to the database log, then writes a
 * checkpoint or the whole log as configured. rollback undoes the list newest first, and
 * verifyRowNotLocked asks each transaction whether it holds a row.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.Configuration;
import welredex.ultralitej.ULjException;

// Transaction log for a connection

class TransactionLogConnection extends TransactionLog implements TransactionLogLoader
{

    /**
     * Set by append; sortInsert uses the base append and leaves this flag unchanged.
     */
    boolean _has_transactions;

    static TransactionLogConnection allocate() {
	    return new TransactionLogConnection();
	}

    void append(Transaction tr) {
	    _has_transactions = true;
	    super.append(tr);
	}

    void applyDownload(JrDatabase db, JrConnection conn) throws ULjException {
        int count = count();
        for (int i=0; i<count; ++i) {
            Transaction tr = getTransaction(i);
            if (tr.isDownloaded()) {
            	// Each downloaded transaction is applied and flagged under the DbMgr._databases
            	// lock; a deletion's rollback later reads that flag to decide whether to put its
            	// row back into the indexes.
            	synchronized(DbMgr._databases) {
		            tr.applyTransaction(db, conn);
		            tr.setDownloadApplied();
	            }
            }
        }
	}

    void checkAllCommitted(JrTable table) throws ULjException {
        int count = count();
        if (count == 0) {
            return;
        }
        Transaction tr = getTransaction(0);
        boolean found = false;
        // With a table, this throws -755 naming that table if any transaction is on it, and
        // returns quietly otherwise; with null, any transaction at all throws, naming the first
        // one's table.
        if (table != null) {
            for (int i=0; i<count; ++i) {
                if (table == tr.getTable()) {
                    found = true;
                    break;
                }
                if (i+1 < count) {
	                tr = getTransaction(i+1);
                }
            }
        } else {
            found = true;
        }
        if (found) {
	    JrException.throwException(-755, tr.getTable().getName());
        }
	}

    // commit all transactions contained to disk
    void commitCheckpoint(boolean write_checkpoint_only, JrConnection conn) 
    throws ULjException {
        JrDatabase db = conn.getDatabase();
        DbPersistence pers = db.getPersistence();
        int count = count();
        int _checkpoints = 0;
        int checkpoint_id = db.getCommitCount();
        int checkpoint_id_temp = checkpoint_id;
        int trlow = Integer.MAX_VALUE;
        int lockid = conn.getLockID();
        for (int i=0; i<count; ++i) {
            Transaction tr = getTransaction(i);
            tr.setConnLock(lockid, 0);
            if (tr.getTable().isSystemTable() || conn.isSchemaChanger()) {
                // rows in system tables are committed immediately
                tr.commit(db);
		        tr.releaseBlobs();
            }
            else {
                // IDs run on from the database commit count: with a count of 10, a batch of three
                // gets 10, 11 and 12, and the count is set to 13 below.
                tr.setCommitId(checkpoint_id_temp++);
                // Add committed transactions to the database
                int trid = db.addCommittedTransaction(tr);
                if (trid < trlow) {
                    trlow = trid;
                }
                ++_checkpoints;
            }
        }
        db.setCommitCount(checkpoint_id_temp);
        // trlow is the lowest commit ID of an earlier transaction that got forward-linked, or
        // Integer.MAX_VALUE if none. A link to 7 when the batch began at 10 reaches already
        // committed work and sets the checkpoint ID to 0, while a link to 10 keeps it at 10.
        if (trlow < checkpoint_id) {
            // an earlier transaction was linked forward, so truncate totally
            checkpoint_id = 0;
        }
        Configuration config = db.getConfiguration();
        if (config instanceof JrConfigPersistent &&
            !((JrConfigPersistent)config).writeAtEnd()) {
            if (write_checkpoint_only) {
                db.checkpoint(checkpoint_id);
            }
            else {
                db.checkPointTables(true);
                db.persistTransactions(checkpoint_id);
                pers.storeUncommittedTransactions();
                pers.commit();
            }
        }
        else { // writeAtEnd or not persistent
            db.saveOnlyUnsyncedTransactions();
        }
    }

    // has any transactions - test for a non-zero batch
    final boolean hasTransactions()
    {
        return _has_transactions;
    }

	// append this log's transactions to the uncommitted transactions
    TransactionLog populateUncommittedTransactions(TransactionLog unc_trans) 
    throws ULjException {
        int count = count();
        if (count > 0) {
            // A log is allocated only when there is something to add, so an empty connection log
            // returns the argument as given, possibly null.
            if (unc_trans == null) {
		        unc_trans = allocate();
	        }
    	    for (int i=0; i<count; ++i) {
                unc_trans.append(getTransaction(i));
    	    }
    	}
        return unc_trans;
	}

    void pruneTransactionsForTable(JrTable table) {
        int count = count();
        for (int i=count; i>0; ) {
            if (getTransaction(--i).getTable() == table) {
                setElementAt(null, i);
            }
	    }
        removeNulls();
	}

    void rollback(JrDatabase db) throws ULjException {
        int count = count();
        // Newest first; rollback must run before releaseBlobsRB because a deletion's
        // releaseBlobsRB drops the row that its rollback reinserts.
        for (int i=count; i>0; ) {
            Transaction tr = getTransaction(--i);
            tr.rollback(db);
	    	tr.releaseBlobsRB();
	    }
	}

	// append transaction, validating its rows unless it is forward linked
    public void sortInsert(Transaction tr) throws ULjException {
        super.append(tr);
        // Appended without sorting; rows are validated only when no forward link is set, shown by
        // -1.
        if (tr.getCommitIdForward() == -1) {
            tr.validateRows();
        }
    }

    // verifyRowNotLocked
    void verifyRowNotLocked(JrTable table, JrRow row) throws ULjException {
        int count = count();
        for (int i = count; i>0; ) {
	    getTransaction(--i).verifyRowNotLocked(table, row);
        }
	}

}
