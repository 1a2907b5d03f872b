package welredex.ml.uljclient.sync;

/**
 * ISyncProgressData represents the get and set methods that
 * accumulate progress data during a sync.  For example, additions of rowcount, bytecount,
 * tablename etc are possible through the interface.
 *
 */

public interface ISyncProgressData {
	
	public int getReceivedRowCount();
	public long getReceivedByteCount();
	public int getSentRowCount();
	public long getSentByteCount();
	public String getCurrentTableName();
	public int getTotalTableCount();
	public int getSyncedTableCount();

	/**
	 * Row counts are added to, but byte and table counts are overwritten by setters, so callers
	 * pass running totals for those. Byte counts are long and row counts int.
	 */
	public void addToReceivedRowCount( int increment );
	public void addToSentRowCount( int increment );
	public void setTotalTableCount( int tableCount );
	public void setCurrentTableName( String tableName );
	public void setSyncedTableCount( int syncedTableCount );
	public void setSentByteCount( long sentByteCount );
	public void setReceivedByteCount( long receivedByteCount );
	
	public void reset();
}
