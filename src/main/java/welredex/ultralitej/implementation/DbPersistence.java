/*
 * Base for a storage back end: most methods are abstract hooks for page and row access, BLOB
 * download, table and index creation, transaction records and commits, and opening or creating a
 * database, while column creation and the two drop methods have defaults here. DbMgr.Connect
 * reaches connectDatabase and DbMgr.CreateDatabase reaches createDatabase through the
 * configuration's persistence objects.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.Configuration;
import welredex.ultralitej.ULjException;

import java.io.InputStream;

/*
 * DbPersistence provides the interface DbMgr uses to talk to the current
 * persistence mechanism.
 */
 abstract class DbPersistence
{
	//  Abstract API methods

	abstract int getDatabasePartitionSize();

	JrColumn createColumn( String name, short type, int size, short param,
			boolean nullable ) throws ULjException
	{
		// Builds the column directly; a subclass may override this to supply another column
		// object.
		return new JrColumn( name, type, size, param, nullable );
	}


	JrColumn createColumn( String name, int ctype, int size, byte flags )
			throws ULjException
	{
		// Decimal columns pack precision and scale into the size
		int sz = size;
		short prec = 0;
		// For ctype 3 the low byte of size becomes the param argument and the next byte the size;
		// example: 2562 (0x0A02) gives param 2 and size 10. Other types pass size through with
		// param 0.
		if( 3 == ctype )
		{
			prec = (short) (size & 0x00FF);
			sz = (size >> 8) & 0x00FF;
		}
		// Columns made here start non-nullable; the flags are applied afterwards.
		JrColumn newCol = createColumn( name, (short) ctype, sz, prec, false );

		newCol.setFlags( flags );
		return newCol;
	}

	/**
	 * Default does nothing.
	 */
	void dropDatabaseStore() throws ULjException
	{
	}

	void dropDatabaseContents() throws ULjException
	{
		// intentionally empty
	}

	// PCF page access
	abstract byte[] packedRowPage( int page_num ) throws ULjException;

	abstract int packedRowOffset( JrRow row,
			int colNumber ) throws ULjException;

	abstract int packedRowLength( JrRow row, int colNumber )
			throws ULjException;

	abstract int packedRowPageLock( JrRow row, JrTable table )
			throws ULjException;

	abstract void packedRowPageUnlock( int page_num ) throws ULjException;

	abstract void rowUseSubsequent( JrRow row ) throws ULjException;

	// BLOB access
	abstract void completeBlobDownload( JrRow row, int df_num, int dataLength )
			throws ULjException;

	abstract void completeBasicRowDownload( java.io.InputStream istream,
			JrTable table, JrRow inRow, int inRowPackedLen, int tempBufLen,
			int dfn )
			throws ULjException;

	abstract boolean hasPersistentIndexes();


	abstract ClobValue createClob() throws ULjException;

	abstract BlobValue createBlob() throws ULjException;

	abstract JrTable createTempTable( JrDatabase database )
			throws ULjException;

	abstract void releaseTempTables() throws ULjException;

	abstract void syncCompleted();

	abstract void alterTableFixup( JrTable oldTable, JrTable newTable )
			throws ULjException;

	abstract void loadTableRows( JrTable table ) throws ULjException;

	final static int DB_VERSION_08_10_17 = 20081017;
	final static int DB_VERSION_08_11_19 = 20081119;
	final static int DB_VERSION_08_12_25 = 20081225;
	final static int GA_DB_VERSION = 20080624;
	
	/**
	 * DB_VERSION equals DB_VERSION_08_12_25, the largest of these constants, and GA_DB_VERSION is
	 * the smallest.
	 */
	protected static final int DB_VERSION = 20081225;
	abstract JrTable createTable( JrDatabase parent, String name,
							boolean isSystem, int version )
			throws ULjException;

	//transactional
	abstract void commit() throws ULjException;

	abstract void rollback() throws ULjException;

	abstract void storeTransactions(TransactionLogDb pLogDb, int lastTrans) throws ULjException;

	abstract void storeUncommittedTransactions() throws ULjException;

	/**
	 * One factory per kind of change builds its transaction record from the table and the affected
	 * rows.
	 */
	abstract TransactionInsert createTransactionInsert(JrTable table, JrRow row)
		throws ULjException;

	abstract TransactionDelete createTransactionDelete(JrTable table, JrRow row)
		throws ULjException;

	abstract TransactionUpdate createTransactionUpdate(JrTable table, JrRow aOldRow, JrRow aNewRow)
		throws ULjException;

	abstract TransactionTruncate createTransactionTruncate(JrTable table, JrRow[] aRows, int aCount)
		throws  ULjException;

	abstract void commitInsert(JrTable table, JrRow row) throws ULjException;
	abstract void commitDelete(JrTable table, JrRow row) throws ULjException;
	abstract void commitTruncate(JrTable aTable, JrRow[] aRows)
		throws ULjException;

	abstract JrDatabase getDatabase();
	
	abstract int getNewRowId();
	
	/**
	 * Called by DbMgr.Connect on the persistence from createOldPersistence; a null result there is
	 * reported as error -105.
	 */
	abstract JrConnection connectDatabase(JrConfiguration config) throws ULjException;
	/**
	 * Called by DbMgr.CreateDatabase on the persistence from createNewPersistence, before a
	 * connection is made and the system tables are built.
	 */
	abstract JrDatabase createDatabase(Configuration config) throws ULjException;

	abstract JrIndex createIndex( String name, JrTable table, Configuration
			config,
			boolean isSystem ) throws ULjException;

	abstract int getDatabaseId();

	abstract String getDbName();

	abstract void shutDown(boolean normal) throws ULjException;

	abstract void setDatabaseId(int cleanDbId, int cleanCommit) throws ULjException;

	abstract int getPageCount();

	abstract int getPageWrites();

	abstract int getPageReads();
}
