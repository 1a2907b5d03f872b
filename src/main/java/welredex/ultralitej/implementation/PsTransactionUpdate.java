/*
 * Records a row update for the persistent store as an old row and a new row. The constructor
 * records the new row's id and pins the old row; releaseRows undoes both. applyTransaction, and
 * for downloaded transactions commit, releaseBlobsRB and rollback, make sure the new row is loaded
 * and pinned while the superclass works. They unpin it afterwards only if it was not pinned
 * before. persist writes the parent data, a checkpoint flag, the old row id unless the delete is
 * not persisted, and the new row id; unpack reads them back in the same order.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

class PsTransactionUpdate extends TransactionUpdate
    implements PsPersistentTransaction
{
    PsTransactionUpdate( JrTable table, PsRow oldRow, PsRow newRow )
        throws ULjException
    {
        super( table, oldRow, newRow );
	if ( newRow != null )
	    ((PsRow) _new_row).recordRowID();
	if (oldRow != null)
	    oldRow.lockInMemory();
    }

    /**
     * True when the delete is ignored, or when the transaction came from a download that has not
     * been applied yet; in either case the old row id is neither written nor read, and only one
     * row is reported.
     */
    private boolean isDeleteNotPersisted()
    {
	return isDeleteIgnored() || (isDownloaded() && !isDownloadApplied());
    }

    void newOldRow()
    {
        if ( _old_row != null )
            ((PsRow) _old_row).lockInMemory();
    }

    void applyTransaction( JrDatabase db, JrConnection conn )
        throws ULjException
    {
	PsRow new_row = (PsRow) _new_row;
	new_row.ensureInMemory();
        // Keeping the prior lock state lets the finally block unpin only what this call pinned, so
        // a row already pinned elsewhere stays pinned whether the superclass returns or throws.
        boolean locked = new_row.isLockedInMemory();
        new_row.lockInMemory();
        try
        {
            super.applyTransaction( db, conn );
        }
        finally
        {
            if ( ! locked )
                new_row.unlockInMemory();
        }
    }

    void commit( JrDatabase db )
        throws ULjException
    {
        // Only downloaded transactions pin the new row around the superclass commit; the others
        // pass straight through.
        if ( isDownloaded() )
        {
            PsRow new_row = (PsRow) _new_row;
            new_row.ensureInMemory();
            boolean locked = new_row.isLockedInMemory();
            new_row.lockInMemory();
            try
            {
                super.commit( db );
            }
            finally
            {
                // As in applyTransaction, releaseBlobsRB and rollback, a lock that was already
                // held is kept.
                if ( ! locked )
                    new_row.unlockInMemory();
            }
        }
        else
            super.commit( db );
    }

    void releaseRows()
        throws ULjException
    {
	PsRow old_row = (PsRow) _old_row;
	if (old_row != null)
	    old_row.releaseRowStorage();
	((PsRow) _new_row).removeRowID();
    }

    void releaseBlobsRB()
        throws ULjException
    {
        if ( isDownloaded() )
        {
            PsRow new_row = (PsRow) _new_row;
            boolean locked = new_row.isLockedInMemory();
            new_row.ensureInMemory();
            new_row.lockInMemory();
            try
            {
                super.releaseBlobsRB();
            }
            finally
            {
                if ( ! locked )
                    new_row.unlockInMemory();
            }
        }
        else
            super.releaseBlobsRB();
    }

    void rollback( JrDatabase db )
        throws ULjException
    {
        if ( isDownloaded() )
        {
            PsRow new_row = (PsRow) _new_row;
            boolean locked = new_row.isLockedInMemory();
            new_row.ensureInMemory();
            new_row.lockInMemory();
            try
            {
                super.rollback( db );
            }
            finally
            {
                if ( ! locked )
                    new_row.unlockInMemory();
            }
        }
        else
            super.rollback( db );
    }

    void setDownloaded()
	throws ULjException
    {
	super.setDownloaded();
	((PsRow) _new_row).ensureInMemory();
    }

    void validateRows()
    {
        // A new row with object id 0 is skipped by index validation.
        if ( (_new_row != null) && (_new_row.getObjectId() != 0) )
            _table.getPrimaryIndex().validateLogRow( _new_row );
    }

    //--------------- methods implementing PsPersistentTransaction -----------
    public final short persist( final byte[] buffer, final int offset,
	    final int pageSize,
	    int trans_id, JrTable table_from_id ) throws ULjException
    {
	int buffer_index = offset;
	// Persist Parent
	buffer_index = PsPersist.transactionPersist(
		buffer, buffer_index, pageSize,
		this);

	// Persist other members from this class (TransactionUpdate)

	// Persist the _del_checkpointed flag
	buffer_index += Utility.packByte(
		    buffer,
		    buffer_index,
		    _del_checkpointed ? (byte) 1 : (byte) 0 );

	// Don't persist the old row if the delete is not persisted.
	if ( ! isDeleteNotPersisted() )
	{
	    buffer_index += Utility.packInt(
		buffer,
		buffer_index,
		_old_row.getObjectId() );
	}

	buffer_index += Utility.packInt(
		buffer,
		buffer_index,
		_new_row.getObjectId() );

	return (short) (buffer_index - offset);
    }

    public final void unpack( final PsUnpack unpacker )
	throws ULjException
    {
	// Unpack table and parent
	_table = PsPersist.transactionUnpack( unpacker,
	    this );

	// Unpack the _del_checkpointed flag
	_del_checkpointed = unpacker.unpackByte() != (byte) 0;

	// Uses the same test as persist, so the old row id is read exactly when it was written; a
	// different answer would shift the new row id read by four bytes.
	if ( isDeleteNotPersisted() )
	{
	    _old_row = null;
	}
	else
	{
	    _old_row = (JrRow) _table.createRow();
	    ((JrRow) _old_row).setObjectId( unpacker.unpackInt() );
	}

	// Now for the new row
	_new_row = (JrRow) _table.createRow();
	((JrRow) _new_row).setObjectId( unpacker.unpackInt() );
    }

    // Return the n'th row.  Row 0 is the new row.
    public PsRow getRow( int n )
    {
	return n == 0 ? (PsRow) _new_row : (PsRow) _old_row;
    }

    // Return the number of rows to be persisted
    public int getRowCount()
    {
	// Matches the number of ids persist writes: 1 when only the new row is stored, 2 otherwise.
	return isDeleteNotPersisted() ? 1 : 2;
    }

    // Return true if the n'th row is an old row.  Row 0 is the new row.
    public boolean isOldRow( int n )
    {
	return n != 0;
    }
}
