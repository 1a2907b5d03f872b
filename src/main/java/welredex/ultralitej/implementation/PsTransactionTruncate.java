/*
 * Records a table truncation in the persistent store as a list of old rows. The constructor and
 * newOldRows pin each old row in memory, and releaseRows frees their storage. persist writes the
 * parent transaction data, then a row count and one object id per row. unpack reads the same
 * layout back, creating empty rows that carry only their object ids, so the two methods must
 * change together. getRow, getRowCount and isOldRow expose the rows for persisting, every one of
 * them as an old row.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

class PsTransactionTruncate extends TransactionTruncate
    implements PsPersistentTransaction
{
    PsTransactionTruncate( JrTable table, PsRow[] rowArray )
    {
        super( table, rowArray );
        // Pins rows only when the superclass kept an old-row array; the loop runs from the last
        // row down to row 0, decrementing the index before each access.
        if ( _old_rows != null )
        {
            for ( int i = rowArray.length; i > 0; )
                rowArray[--i].lockInMemory();
        }
    }

    void newOldRows()
    {
        if ( _old_rows != null )
        {
            for ( int i = _old_rows.length; i > 0; )
                ((PsRow) _old_rows[--i]).lockInMemory();
        }
    }

    void releaseRows()
        throws ULjException
    {
        if ( _old_rows != null )
        {
            for ( int i = _old_rows.length; i > 0; )
                ((PsRow) _old_rows[--i]).releaseRowStorage();
        }
    }

    //--------------- methods implementing PsPersistentTransaction -----------
    public final short persist( final byte[] buffer, final int offset,
	    final int pageSize,
	    int trans_id, JrTable table_from_id ) throws ULjException
    {
	// The result is the number of bytes written: the parent data, then a four-byte count, then
	// four bytes per row, so three rows add 4 + 12 bytes after the parent data.
	int buffer_index = offset;
	// Persist Parent
	buffer_index = PsPersist.transactionPersist(
		buffer, buffer_index, pageSize,
		this);

	// Persist other members from this class (TransactionTruncate)
	// Sequentially persist the old rows
	buffer_index += Utility.packInt( buffer,
		buffer_index,
		_old_rows.length );

	for ( int i = 0 ; i < _old_rows.length ; ++i)
	{
	    buffer_index += Utility.packInt(
		 buffer,
		 buffer_index,
		 (int) _old_rows[i].getObjectId() );
	}

	return (short) (buffer_index - offset);
    }

    public final void unpack( final PsUnpack unpacker )
	throws ULjException
    {
	// Unpack table and parent
	_table = PsPersist.transactionUnpack( unpacker,
	    this );

	int number_of_old_rows = unpacker.unpackInt();
	// Rows are rebuilt empty from the table and hold only the object id read for them.
	_old_rows = new JrRow[number_of_old_rows];
	for(int i=0 ; i<number_of_old_rows; ++i)
	{
	    _old_rows[i] = (JrRow) _table.createRow();
	    ((JrRow) _old_rows[i]).setObjectId( unpacker.unpackInt() );
	}
    }

    // Return the n'th row
    public PsRow getRow( int n )
    {
        return (PsRow)_old_rows[ n ];
    }

    // Return the number of rows to be persisted
    public int getRowCount()
    {
        return _old_rows.length;
    }

    // Return true because all are old rows.
    public boolean isOldRow( int n )
    {
        return true;
    }

}
