/*
 * Backs a database held only in memory: commit, rollback, download and sync hooks do nothing, and
 * page statistics report fixed values. createDatabase registers the database under its name with
 * DbMgr and connectDatabase looks it up there, so a connection needs that database to have been
 * created first. Row packing goes to one MemRowPacking made on the first packedRowPageLock, and
 * the other packing calls read that same object, so they depend on a lock call coming first. Row
 * ids come from a counter shared by every instance.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.Configuration;
import welredex.ultralitej.ULjException;

import java.io.InputStream;

final class NonPersist extends DbPersistence {
	private String _db_name;
	private JrDatabase _db;
	private int _database_id;
	private int _partition_size;
	private MemRowPacking _row_packing;
	static int ROW_ID = 0;
	
	
	int allocateSchemaData(int schemaSize) {
		return 0;
	}
	
	
	@Override
	public void alterTableFixup(JrTable existingTable, JrTable alteredTable) throws ULjException {
	}

	
	@Override
	void commit() {
	}

	
	@Override
	void commitDelete(JrTable table, JrRow row) {

	}

	
	@Override
	void commitTruncate(JrTable table, JrRow[] rows) {
		
	}

	
	@Override
	void commitInsert(JrTable table, JrRow row) {

	}

	
	void commitUpdate(JrTable table, JrRow oldRow, JrRow newRow) {
		
	}

	
	@Override
	void completeBasicRowDownload(InputStream in, JrTable table, JrRow row, int colNum, int length, int reentrant) {
		
	}

	
	@Override
	void completeBlobDownload(JrRow blobRow, int colNum, int length) {
		
	}

	
	@Override
	JrConnection connectDatabase(JrConfiguration config) throws ULjException {
		// Gives a null connection, not an error, when no database of that name is active; _db is
		// only replaced when one is found.
		_db_name = config.getDatabaseName();
		JrDatabase db = DbMgr.getActiveDatabase(_db_name);
		JrConnection connection = null;
		if (db != null) {
			_db = db;
			connection = Factory.newConnection(_db);
		}	
		return connection;
	}


	@Override
	BlobValue createBlob() throws ULjException {
		return new JrBlob(this);
	}

	
	@Override
	ClobValue createClob() throws ULjException {
		return new ClobValue(createBlob());
	}

	
	@Override
	JrDatabase createDatabase(Configuration config) throws ULjException {
		_db_name = config.getDatabaseName();
		JrDatabase database = DbMgr.getActiveDatabase(_db_name);
		// A name already active is rejected through JrException.throwException with -664 instead
		// of being replaced.
		if (database == null) {
			_db = new JrDatabase(_db_name, this, config);
			DbMgr.addDatabase(_db);
		} else {
			JrException.throwException(-664);
		}
		return _db;
	}

	
	@Override
	JrIndex createIndex(String indexName, JrTable table, Configuration indexConfig, boolean reIndexing) throws ULjException {
		return new JrIndex(indexName, table, indexConfig);
	}

	
	@Override
	JrTable createTable(JrDatabase database, String name, boolean temporary, int schemaSize) throws ULjException {
		return new JrTable(database, schemaSize, name, 0);
	}


	@Override
	JrTable createTempTable(JrDatabase database) throws ULjException {
		JrTable t = new JrTable(database);
		t.setFlags((short) 8);
		return t;
	}


	@Override
	TransactionInsert createTransactionInsert(JrTable table, JrRow row) {
		return new TransactionInsert(table, row);
	}


	@Override
	TransactionDelete createTransactionDelete(JrTable table, JrRow row) {
		return new TransactionDelete(table, row);
	}


	@Override
	TransactionTruncate createTransactionTruncate(JrTable table, JrRow[] rows, int count) {
		// Copies just the first count rows into an array of exact length for the transaction; a
		// null rows is passed through as it is.
		if (rows != null) {
			JrRow[] removed = new JrRow[count];
			System.arraycopy(rows, 0, removed, 0, count);
			return new TransactionTruncate(table, removed);
		} else {
			return new TransactionTruncate(table, rows);
		}
	}


	@Override
	TransactionUpdate createTransactionUpdate(JrTable table, JrRow oldRow, JrRow newRow){
		return new TransactionUpdate(table, oldRow, newRow);
	}


	@Override
	JrDatabase getDatabase() {
		return _db;
	}


	@Override
	int getDatabaseId() {
		return _database_id;
	}


	@Override
	int getDatabasePartitionSize() {
		return _partition_size;
	}


	@Override
	String getDbName() {
		return this._db_name;
	}

	
	/*
	 * This does nothing in the "in-memory" implementation.
	 */
	@Override
	int getPageCount() {
		return -1;
	}


	@Override
	int getPageReads() {
		return 0;
	}


	@Override
	int getPageWrites() {
		return 0;
	}

	/*
	 * Row ids are handed out without synchronization.
	 */
	@Override
	int getNewRowId() {
		// Post-increment on a static field: the first id is 0, and ids keep rising across every
		// database and instance in the process.
		return ROW_ID++;
	}
	
	
	@Override
	boolean hasPersistentIndexes() {
		return false;
	}


	@Override
	void loadTableRows(JrTable table) {

	}


	@Override
	int packedRowLength(JrRow row, int page) throws ULjException {
		// _row_packing is null until packedRowPageLock has run, so this and the other packing
		// calls need a prior lock call.
		return _row_packing.packedRowLength(row, page);
	}


	@Override
	int packedRowOffset(JrRow row, int page) throws ULjException {
		return _row_packing.packedRowOffset(row, page);
	}


	@Override
	byte[] packedRowPage(int page) throws ULjException {
		return _row_packing.packedRowPage(page);
	}


	@Override
	int packedRowPageLock(JrRow row, JrTable table) throws ULjException {
		// Creates the packer on first use and reuses it afterwards, so one buffer serves each
		// packed row in turn.
		_row_packing = MemRowPacking.ensureAllocated(_row_packing);
		return _row_packing.packedRowPageLock(row, table);
	}


	@Override
	void packedRowPageUnlock(int offset) throws ULjException {
		_row_packing.packedRowPageUnlock(offset);
	}


	void releaseTempTable(JrTable table) {
	}


	@Override
	void releaseTempTables() {
	}


	@Override
	void rollback() {

	}


	@Override
	void rowUseSubsequent(JrRow row) {

	}


	@Override
	public final void setDatabaseId(int databaseId, int partitionSize) {
		// Kept only to be returned by getDatabaseId and getDatabasePartitionSize.
		_database_id = databaseId;
		_partition_size = partitionSize;
	}

	
	@Override
	void shutDown(boolean stop) {
		
	}


	@Override
	void storeTransactions(TransactionLogDb transactionLog, int newestChange) throws ULjException {
	}


	@Override
	void storeUncommittedTransactions() {

	}


	@Override
	void syncCompleted() {

	}


	void unCommitDelete(JrTable table, JrRow row) {

	}

}
