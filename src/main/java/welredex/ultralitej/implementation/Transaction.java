package welredex.ultralitej.implementation;

import welredex.ml.uljclient.sync.SyncSession;
import welredex.ultralitej.ULjException;

import java.io.IOException;

//===================================================================
//new transaction interface
//===================================================================
abstract class Transaction
{
    protected JrTable _table;
    /**
     * Both ids start as INVALID_COMMIT_ID until they are set.
     */
    protected int _commit_id; // commit ID for this statement (the commit ID when this stmt completed).
    protected int _later_trans;   // The commit ID of the next transaction if this transactoin is a tail of relink. 
    /**
     * A bit set of the FLAG_ constants. The highest one used is 0x40, so every flag fits in a
     * signed byte.
     */
    protected byte _flags;    // status flags about the transaction (eg. is it linked, uploaded)
    
    static final byte INSERT = 0;       // for uploads
    static final byte UPDATE = 1;
    static final byte DELETE = 2;
    static final byte TRUNCATE = 3;
    
    static final byte FLAG_SYNCED = 0x01; // This transaction should not be uploaded.
    static final byte FLAG_SYNCING = 0x02;
    static final byte FLAG_DOWNLOADED = 0x04;
    
    /**
     * This transaction should not be uploaded. This flag is set when it's known that an insert will later be coalesced into a delete when a delete value is inserted for the primary key of the insert.
     */
    static final byte FLAG_DELETE_IGNORED = 0x08;
    
    /**
     * This transaction is linked to another Transaction. See _later_trans for the linked transaction's commit id.
     */
    static final byte FLAG_LINKED_PREVIOUS = 0x10;
    
    /**
     * This transaction was uploaded during a checkpoint and should not be uploaded again.
     */
    static final byte FLAG_CHECKPOINTED = 0x20;
    
    static final byte FLAG_DOWNLOAD_APPLIED = 0x40;
    
    static final int INVALID_COMMIT_ID = -1;
    
    Transaction( JrTable table )
    {
        _flags = 0;                   // flags
        _table = table;
        _commit_id = INVALID_COMMIT_ID;
        _later_trans = INVALID_COMMIT_ID;
        // Transactions on a noSync table start with FLAG_SYNCED set, the marker for not uploading.
        if( table != null && table.noSync() )
            _flags = (byte) (FLAG_SYNCED);
    }
    
    abstract void applyTransaction() throws ULjException;
    
    //same applyTransaction as for ULConnection, executes in jdbc connection
    //using prepared statements.
    abstract void applyTransaction(JrDatabase _db, JrConnection jdbcConn) throws ULjException;

    abstract void commit(JrDatabase _db) throws ULjException;
    
    final int getCommitId()
    {
        return _commit_id;
    }
    
    final int getCommitIdForward()
    {
        return _later_trans;
    }
    
    final byte getFlags()
    {
        return _flags;
    }
    /**
     * Get the old row from this transaction.
     * 
     * @return the old row
     */
    abstract JrRow getOldRow();
    
    final JrTable getTable()
    {
        return _table;
    }
    
    /**
     * Get the transaction type for this transaction.  Use one of the following constants: INSERT, UPDATE, DELETE, TRUNCATE.
     * 
     * @return the type for this transaction.
     */
    abstract byte getType();
    
    final boolean isCheckpointed()
    {
        return (_flags & FLAG_CHECKPOINTED) != 0;
    }
    
    final boolean isDeleteIgnored ()
    {
        return (_flags & FLAG_DELETE_IGNORED) != 0;
    }
    
    final boolean isDownloadApplied()
    {
        return (_flags & FLAG_DOWNLOAD_APPLIED) != 0;
    }
    
    final boolean isDownloaded()
    {
        return (_flags & FLAG_DOWNLOADED) != 0;
    }
    
    final boolean isSynced()
    {
        return (_flags & FLAG_SYNCED) != 0;
    }
    
    final boolean isSyncing()
    {
        return (_flags & FLAG_SYNCING) != 0;
    }
    
    final boolean isInsertForRow( JrRow row )
    {
        return false;
    }
    
    final boolean isLinkedPrevious()
    {
        return 0 != (_flags & FLAG_LINKED_PREVIOUS);
    }
    
    final void markLinkedPrevious()
    {
        _flags |= FLAG_LINKED_PREVIOUS;
    }
    
    /**
     * Merges into this transaction: FLAG_LINKED_PREVIOUS comes from old, and FLAG_SYNCED and both
     * commit ids come from latest. Flags already on this are only added to, never cleared. Returns
     * this for chaining.
     */
    protected final Transaction propogateCoalesceInfo( Transaction old, Transaction latest )
    {
        if( old.isLinkedPrevious() )
        {
            _flags |= FLAG_LINKED_PREVIOUS;
        }
        if( latest.isSynced() )
        {
            _flags |= FLAG_SYNCED;
        }
        _commit_id = latest.getCommitId();
        _later_trans = latest.getCommitIdForward();
        return this;
    }
    
    abstract void releaseBlobs() throws ULjException;
    
    abstract void releaseBlobsRB() throws ULjException;
    
    void releaseRows() throws ULjException
    {
    }
    
    
    final void removeLinkedPrevious()
    {
        // ~ yields an int; the compound &= narrows it back to a byte.
        _flags &= ~FLAG_LINKED_PREVIOUS;
    }
    
    abstract void rollback( JrDatabase _db ) throws ULjException;
    
    final void setCommitId( int commitId )
    {
        _commit_id = commitId;
    }
    
    final void setCommitIdForward( int commitId )
    {
        _later_trans = commitId;
    }
    
    abstract void setConnLock(int lockType, int cid) throws ULjException;
    
    final void setDownloadApplied() 
    {
        _flags |= FLAG_DOWNLOAD_APPLIED;
    }
    
    void setDownloaded() throws ULjException
    {
        // Clears FLAG_SYNCING and sets FLAG_DOWNLOADED and FLAG_SYNCED together.
        _flags &= ~FLAG_SYNCING;
        _flags |= (FLAG_DOWNLOADED| FLAG_SYNCED);
    }
    
    final void setCheckpointed()
    {
        _flags |= FLAG_CHECKPOINTED;
    }
    
    final void setDeleteIgnored()
    {
        _flags |= FLAG_DELETE_IGNORED;
    }
    
    /**
     * Set the transaction flags for this transaction, removing old flags in the process.
     * 
     * @param bflags
     */
    final void setFlags( byte bflags )
    {
        // Replaces every bit, including FLAG_LINKED_PREVIOUS.
        _flags = bflags;
    }
    
    /**
     * Records the later transaction's commit id as it is now, so that id must be set before this
     * call; otherwise the link stays INVALID_COMMIT_ID.
     */
    final void setForwardLink( Transaction laterTran )
    {
        //set the flag FLAG_LINKED_PREVIOUS for the later tran
        laterTran.markLinkedPrevious();
        _later_trans = laterTran.getCommitId();
    }
    
    /**
     * Sets the new row for the transaction.
     */
    abstract void setNewRow(JrRow newRow);
    
    final void setSynced( boolean value )
    {
        // true clears FLAG_SYNCING and sets FLAG_SYNCED; false clears both.
        if( value )
        {
            _flags &= ~FLAG_SYNCING;
            _flags |= FLAG_SYNCED;
        }
        else
        {
            _flags &= ~(FLAG_SYNCING | FLAG_SYNCED);
        }
    }
    
    final void setSyncing( boolean value )
    {
        if( value )
            _flags |= FLAG_SYNCING;
        else
            _flags &= ~FLAG_SYNCING;
    }
    
    boolean sharesRowWith( Transaction trans2 ) throws ULjException
    {
         return false;
    }
    
    abstract boolean syncUpload( SyncSession syncSession, JrSyncTable syncTable )
        throws IOException, ULjException;
    
    /**
     * Use the old row from the later transaction to set the new
     * row for the this transaction.
     */
    void useLaterRow( Transaction laterTran )
    {
        // The later transaction's old row becomes this one's new row.
        setNewRow(laterTran.getOldRow());
    }
    
    void validateRows()
    {
    }
    
    abstract void verifyRowNotLocked( JrTable table, JrRow row )
            throws ULjException;
    
    abstract void verifyNoDownloadConflict( JrRow row ) throws ULjException;
}
