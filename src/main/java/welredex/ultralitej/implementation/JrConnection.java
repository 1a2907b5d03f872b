/*
 * Manages one client session on a JrDatabase: each operation checks a bit mask of preconditions,
 * then passes the work to the database, its tables, its publications or its persistence layer.
 * Changes are collected in a per-connection transaction log. A commit swaps in a fresh log and
 * checkpoints the old one, and a rollback undoes the log against the database. Open cursors and
 * prepared statements are tracked in arrays so that releasing the connection can close them. Most
 * public methods lock DbMgr._databases, and the internal helpers expect the caller to already hold
 * that lock.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ConfigPersistent;
import welredex.ultralitej.Configuration;
import welredex.ultralitej.Connection;
import welredex.ultralitej.DatabaseInfo;
import welredex.ultralitej.DecimalNumber;
import welredex.ultralitej.Domain;
import welredex.ultralitej.ForeignKeySchema;
import welredex.ultralitej.PreparedStatement;
import welredex.ultralitej.SyncParms;
import welredex.ultralitej.TableSchema;
import welredex.ultralitej.ULjException;
import welredex.ultralitej.Value;

import java.util.Date;

final class JrConnection implements Connection {
	/**
	 * Owning database; the constraint checks, table lookups and schema work all go through it.
	 */
	private JrDatabase _db;
	// Transaction log per connection
	private TransactionLogConnection _transaction_log;
	/**
	 * Cursors open on this connection; releaseAllCursors and emergencyRelease walk it from the
	 * last entry back to the first.
	 */
	private JrArray _cursors;
	private JrArray _row_inserters;
	// Active prepared statements for this connection
	private JrArray _prep_stmts;
	/**
	 * Configuration of the owning database; the constructor adds this connection to its connection
	 * count and release() removes it.
	 */
	private JrConfiguration _config;

	// 0 once the connection has been released.
	private byte _conn_state;

	// Synchronization recording flags and the schema changer flag.
	private byte _flags;

	/**
	 * Bits of _flags; a set bit stops recording of that kind of change for synchronization.
	 */
	private static final byte DISABLE_SYNC_DELETE = 0x01;
	private static final byte DISABLE_SYNC_INSERT = 0x02;
	private static final byte DISABLE_SYNC_UPDATE = 0x04;
	/**
	 * The three recording bits combined: 0x01 | 0x02 | 0x04 = 0x07.
	 */
	static final byte DISABLE_SYNC_RECORDING = (DISABLE_SYNC_DELETE
		| DISABLE_SYNC_INSERT | DISABLE_SYNC_UPDATE);

	/**
	 * Lies outside DISABLE_SYNC_RECORDING, so clearing the recording bits in
	 * setSynchronizationRecording leaves it untouched.
	 */
	private static final byte SCHEMA_CHANGER = 0x08;
	/**
	 * Bits for checkConstraints; callers OR them together, e.g. disableSynchronization passes 0x01
	 * | 0x04 | 0x08 | 0x20 = 0x2D.
	 */
	private static final int CONSTRAINT_NOT_CREATING_SCHEMA = 0x01;
	private static final int CONSTRAINT_CREATING_SCHEMA = 0x02;
	private static final int CONSTRAINT_NO_CURSORS = 0x04;
	private static final int CONSTRAINT_NO_UNCOMMITTED = 0x08;
	private static final int CONSTRAINT_ONE_CONNECTION = 0x10;
	private static final int CONSTRAINT_NO_SYNC = 0x20;

	// In-memory only lock identifier for this connection.
	static final int UNLOCKED_LOCK_ID = 0;

	/**
	 * Static counter shared by every connection; it starts at UNLOCKED_LOCK_ID and is
	 * pre-incremented, so the first id handed out is 1 and 0 stays free to mean unlocked.
	 */
	private static int _last_lock_id = UNLOCKED_LOCK_ID;
	private int _lock_id;

	/**
	 * Starts the connection in state 1 with empty cursor and statement lists and a new transaction
	 * log.
	 */
	JrConnection(JrDatabase db) throws ULjException {
		_db = db;
		_config = (JrConfiguration)db.getConfiguration();
		_transaction_log = new TransactionLogConnection();
		_cursors = new JrArray();
		_row_inserters = new JrArray();
		_prep_stmts = new JrArray();
		_conn_state = 1;
		_config.incrementConnections();
		
		// Dish out a locking ID that is unique over all connections.
		if (_last_lock_id == Integer.MAX_VALUE)
			JrException.throwException(-102);
		_lock_id = ++_last_lock_id;
	}

	/**
	 * Called by prepareStatementInternal once a statement is generated; the release paths later
	 * close whatever is left in this list.
	 */
	void addPreparedStatement(PrepStmtBase ps) throws ULjException {
		_prep_stmts.append(ps);
	}

	// Add a transaction to the connection's log.
	void addTransaction(Transaction t) throws ULjException {
		// Stamps the transaction with this connection's lock id, passing UNLOCKED_LOCK_ID as the
		// first argument, before it joins the log.
		t.setConnLock(UNLOCKED_LOCK_ID, _lock_id);
		_transaction_log.append(t);
	}

	void applyDownload(JrDatabase db) throws ULjException {
		_transaction_log.applyDownload(db, this);
	}

	// Walk the connection looking for uncommitted entries.
	void checkAllCommitted(JrTable table) throws ULjException {
		// If table is null, we will throw on the first uncommitted operaiton.
		// Else we search for an operation based on the given table.
		_transaction_log.checkAllCommitted(table);
	}

	// Verify the constraints requested by the calling routine; each bit in
	// the mask selects one check.
	private void checkConstraints(int constraint_bit_mask) throws ULjException {
		// Runs whatever the mask holds, so a released connection or a database in state 4 fails
		// before any other check. The checks then run in bit order, and the first one that fails
		// throws.
		verifyUsable();
		if (0 != (constraint_bit_mask & CONSTRAINT_NOT_CREATING_SCHEMA)) {
			_db.verifyNotCreatingSchema();
		}
		if (0 != (constraint_bit_mask & CONSTRAINT_CREATING_SCHEMA)) {
			_db.verifyCreatingSchema();
		}
		if (0 != (constraint_bit_mask & CONSTRAINT_NO_CURSORS)) {
			_db.verifyNoCursors();
		}
		if (0 != (constraint_bit_mask & CONSTRAINT_NO_UNCOMMITTED)) {
			checkAllCommitted(null);
		}
		if (0 != (constraint_bit_mask & CONSTRAINT_ONE_CONNECTION)) {
			_db.verifyOneConnection();
		}
		if (0 != (constraint_bit_mask & CONSTRAINT_NO_SYNC)) {
			_db.verifyNoSync();
		}
	}

	void clearTransactions() {
		_transaction_log.clear();
	}

	/**
	 * The log is swapped out before the old one is committed, so new transactions land in a fresh
	 * log even if the commit fails. Error -1132 is thrown back to the caller, and any other
	 * failure goes to JrException.criticalError.
	 */
	void commitCheckpoint(boolean cannot_be_lost) throws ULjException {
		try {
			TransactionLogConnection tmpTransactionLog = _transaction_log;
			_transaction_log = TransactionLogConnection.allocate();
			tmpTransactionLog.commitCheckpoint(cannot_be_lost, this);
		}
		catch (ULjException e) {
			if (e.getErrorCode() != -1132) {
				JrException.criticalError(e, getDatabase());
			}
			else throw e;
		}
	}

	/**
	 * cannot_be_lost is true only when the database is not syncing and auto-checkpoint is on;
	 * during a sync it is always false.
	 */
	void commitInternal() throws ULjException {
		// Don't checkpoint while syncing.
		commitCheckpoint(!_db.isSyncing() && _db.getAutoCheckpoint());
	}

	JrTableUsage createInternalCursor(String tableName, String orderBy, int access)
		throws ULjException {
		return new JrTableUsage(this, tableName, orderBy, access);
	}

	JrTableUsage createTableUse(String table_name) throws ULjException {
		// Opens the table in "primary" order with access value 1.
		return createInternalCursor(table_name, "primary", 1);
	}

	/**
	 * Snapshots each count and walks down from the last index. When a release or close throws,
	 * that entry is deleted by index and the loop goes on, so as much as possible is cleaned up.
	 * The state becomes 0 in the finally block before the first saved error is thrown.
	 */
	void emergencyRelease() throws ULjException {
		ULjException first_exception = null;
		try {
			// Close and delete all prepared statements and cursors.
			int cursors_ncount = _cursors.count();
			while (0 < cursors_ncount) {
				JrCursor cursor = (JrCursor)_cursors.elementAt(--cursors_ncount);
				try {
					cursor.release();
				}
				catch (ULjException e) {
					// Always throw the first exception, but clean up as much as possible.
					if (null == first_exception) first_exception = e;
					_cursors.delete(cursors_ncount);
				}
			}
			int ps_count = _prep_stmts.count();
			while (0 < ps_count) {
				PreparedStatement psm;
				psm = (PreparedStatement)_prep_stmts.elementAt(--ps_count);
				try {
					psm.close();
				}
				catch (ULjException e) {
					// Always throw the first exception, but clean up as much as possible.
					if (null == first_exception) first_exception = e;
					_prep_stmts.delete(ps_count);
				}
			}
		}
		finally {
			// The connection is marked released even if cleanup failed.
			_conn_state = 0;
		}
		if (null != first_exception) throw first_exception;
	}

	/**
	 * The statement is closed in the finally block, so it is removed even when execute throws.
	 */
	void executeSql(String stmt) throws ULjException {
		PreparedStatement ps = prepareStatementInternal(stmt, false);
		try {
			ps.execute();
		}
		finally {
			ps.close();
		}
	}

	JrDatabase getDatabase() {
		return _db;
	}

	int getLockID() {
		return _lock_id;
	}

	/**
	 * findTableExisting supplies the table; system tables are then rejected with -121 and the
	 * name, so schema-changing callers cannot touch them.
	 */
	JrTable getTableToUpdate(String tname) throws ULjException {
		JrTable table = _db.findTableExisting(tname);
		// Can't alter system tables.
		if (table.isSystemTable())
			JrException.throwException(-121, tname);
		return table;
	}

	boolean isSchemaChanger() {
		return (0 != (_flags & SCHEMA_CHANGER));
	}

	public boolean isSynchronizationDeleteDisabled() {
		return (0 != (_flags & DISABLE_SYNC_DELETE));
	}

	boolean isSynchronizationInsertDisabled() {
		return (0 != (_flags & DISABLE_SYNC_INSERT));
	}

	boolean isSynchronizationUpdateDisabled() {
		return (0 != (_flags & DISABLE_SYNC_UPDATE));
	}

	/**
	 * Visits every prepared statement from last to first and enables its left-row delete checking.
	 */
	void markJoinsToCheckLhs() {
		// Cause joins using cur_opt_check_left_rows validation to be
		// reexecuted.
		int ps_nCount = _prep_stmts.count();
		while (0 != ps_nCount) {
			PrepStmtBase ps = (PrepStmtBase)_prep_stmts.elementAt(--ps_nCount);
			ps.joinLhsRowDeleteCheckingEnable();
		}
	}

	TransactionLog populateUncommittedTransactions(TransactionLog target_tl) throws ULjException {
		return _transaction_log.populateUncommittedTransactions(target_tl);
	}

	void pruneTransactionsForTable(JrTable table) {
		_transaction_log.pruneTransactionsForTable(table);
	}

	/**
	 * Each loop reads the count again on every pass and stops only at zero, so it ends only if
	 * each close() or release() shrinks its list. The clear() calls after each loop then empty the
	 * lists.
	 */
	void releaseAllCursors() throws ULjException {
		// Close and delete all prepared statements and cursors.
		for (;;) {
			int ps_nCount = _prep_stmts.count();
			if (0 == ps_nCount) break;
			((PrepStmtBase)_prep_stmts.elementAt(ps_nCount - 1)).close();
		}
		_prep_stmts.clear();
		for (;;) {
			int nCount = _cursors.count();
			if (0 == nCount) break;
			((JrCursor)_cursors.elementAt(nCount - 1)).release();
		}
		_cursors.clear();
	}

	void removeCursor(JrCursor cursor) {
		_cursors.delete(cursor);
	}

	void removePreparedStatement(PrepStmtBase ms) throws ULjException {
		_prep_stmts.delete(ms);
	}

	/**
	 * The old log is undone against the database and replaced. The log save is forced, and the new
	 * log is committed with cannot_be_lost set. Any failure goes to criticalError, and the log is
	 * cleared afterward in every case.
	 */
	void rollbackInternal() throws ULjException {
		try {
			_transaction_log.rollback(_db);
			_transaction_log = TransactionLogConnection.allocate();
			_db.forceLogSave();
			commitCheckpoint(true);
		}
		catch (ULjException e) {
			JrException.criticalError(e, _db);
		}
		_transaction_log.clear();
	}

	void setSchemaChangingOff() {
		// The cast keeps the complement within a byte, so only bit 0x08 is cleared.
		_flags &= (byte)(~SCHEMA_CHANGER);
	}

	void setSchemaChangingOn() {
		_flags |= SCHEMA_CHANGER;
	}

	void setState(byte new_state) {
		_conn_state = new_state;
	}

	/**
	 * Returns the previous recording bits and replaces them with flags. Example: _flags 0x09 and
	 * flags 0x06 return 0x01 and leave _flags at 0x08 | 0x06 = 0x0E. Passing the returned value
	 * back restores the earlier recording state.
	 */
	byte setSynchronizationRecording(byte flags) {
		byte ret_flags = (byte)(_flags & DISABLE_SYNC_RECORDING);
		// Clear the bits.
		_flags &= ~DISABLE_SYNC_RECORDING;
		// Set the bits.
		_flags |= flags;
		return ret_flags;
	}

	/**
	 * A null new name keeps the current one. For table id 5, name T and persistent flags 3, the
	 * statement is UPDATE systable SET table_name = 'T', table_flags = 3 WHERE table_id = 5. It
	 * runs and is then committed.
	 */
	private void updateTableDefinition(JrTable table, String new_table_name)
		throws ULjException {
		if (null == new_table_name) new_table_name = table.getName();
		String stmt = "UPDATE systable SET table_name = '" + new_table_name
			+ "', table_flags = "
			+ Integer.toString(table.getPersistentFlags())
			+" WHERE table_id = "+ Integer.toString(table.getTableId());
		this.executeSql(stmt);
		commitInternal();
	}

	/**
	 * The validator's own statement is skipped by reference identity, so a statement being checked
	 * never fails against itself.
	 */
	final void validateNoPrepStmtRefs(ValidatorForTableRefs validator)
		throws ULjException {
		PrepStmtBase current_prep_stmt = validator.getCurrentPreparedStatement();
		int ps_nCount = _prep_stmts.count();
		while (0 != ps_nCount) {
			PrepStmtBase crnt_prep_stmt =
				(PrepStmtBase)_prep_stmts.elementAt(--ps_nCount);
			if (crnt_prep_stmt != current_prep_stmt) {
				// Make sure we don't validate against ourselves.
				crnt_prep_stmt.validateNoTableReferences(validator);
			}
		}
	}

	void verifyNoCursors() throws ULjException {
		if (_cursors.count() > 0)
			JrException.throwException(-121, "cursor exists");
	}

	void verifyRowNotLocked(JrTable table, JrRow row) throws ULjException {
		_transaction_log.verifyRowNotLocked(table, row);
	}

	void verifyUsable() throws ULjException {
		// Fails for a released connection or a database in the error state.
		if (0 == _conn_state)
			JrException.throwException(-908);
		if (4 == _db.getState())
			JrException.throwException(-121, "fatal error");
	}

	// Not synchronized; callers already hold the DbMgr._databases lock.
	void checkpointInternal() throws ULjException {
		// Passed to the database checkpoint as its only argument.
		final int LOGFILE_TRUNCATE = 0;

		// Only checkpoint explicitly for a persistent store that neither
		// writes at end nor checkpoints automatically, and not while syncing.
		Configuration config = _db.getConfiguration();
		// The instanceof test comes first, so the casts run only on a ConfigPersistent.
		if (config instanceof ConfigPersistent
			&& !((ConfigPersistent)config).writeAtEnd()
			&& !((ConfigPersistent)config).getAutoCheckpoint()
			&& !_db.isSyncing())
			_db.checkpoint(LOGFILE_TRUNCATE);
	}

	public final void checkpoint() throws ULjException {
		synchronized (DbMgr._databases) {
			checkConstraints(CONSTRAINT_NOT_CREATING_SCHEMA);
			checkpointInternal();
		}
	}

	public final void commit() throws ULjException {
		synchronized (DbMgr._databases) {
			checkConstraints(CONSTRAINT_NOT_CREATING_SCHEMA);
			// With an empty log nothing is committed and no checkpoint is attempted.
			if (_transaction_log.hasTransactions()) {
				commitInternal();
			}
		}
	}

	public final DecimalNumber createDecimalNumber(int precision, int scale) throws ULjException {
		synchronized (DbMgr._databases) {
			verifyUsable();
			return Factory.createDecimalNumber(precision, scale);
		}
	}

	/**
	 * If set() rejects the string, the exception propagates and no number is returned.
	 */
	public final DecimalNumber createDecimalNumber(int precision, int scale, String string_value)
		throws ULjException {
		synchronized (DbMgr._databases) {
			verifyUsable();
			DecimalNumber dec = Factory.createDecimalNumber(precision, scale);
			dec.set(string_value);
			return dec;
		}
	}

	public final Domain createDomain(int data_type) throws ULjException {
		synchronized (DbMgr._databases) {
			verifyUsable();
			return Factory.createDomain(data_type);
		}
	}

	public final Domain createDomain(int data_type, int nbytes) throws ULjException {
		synchronized (DbMgr._databases) {
			verifyUsable();
			return Factory.createDomain(data_type, nbytes);
		}
	}

	public final Domain createDomain(int data_type, int precision, int scale) throws ULjException {
		synchronized (DbMgr._databases) {
			verifyUsable();
			return Factory.createDomain(data_type, precision, scale);
		}
	}

	/**
	 * A failure is cast to JrException and handed to undoSchemaCreation; the null return is
	 * reached only when that call returns without throwing.
	 */
	public final ForeignKeySchema createForeignKey(String name, String parent_table_name,
		String child_table_name) throws ULjException {
		synchronized (DbMgr._databases) {
			checkConstraints(CONSTRAINT_CREATING_SCHEMA);
			Utility.validateIdentifier(1, name);
			Utility.validateIdentifier(2, parent_table_name);
			Utility.validateIdentifier(3, child_table_name);
			try {
				return _db.createForeignKey(parent_table_name, child_table_name, name);
			}
			catch (ULjException e) {
				_db.undoSchemaCreation((JrException)e);
			}
			return null;
		}
	}

	public final void createPublication(String pub_name, String[] table_names)
		throws ULjException {
		synchronized (DbMgr._databases) {
			checkConstraints(CONSTRAINT_CREATING_SCHEMA);
			Utility.validateIdentifier(1, pub_name);
			Utility.verifyParameterNotNull(2, table_names);
			// Rejects an empty array of table names as well as a null one.
			Utility.verifyNotZero(2, table_names.length);
			try {
				_db.createPublication(this, pub_name, table_names, null);
			}
			catch (ULjException e) {
				_db.undoSchemaCreation((JrException)e);
			}
		}
	}

	/**
	 * Delegates with stream 0 while holding the reentrant monitor. Identifiers are checked here at
	 * positions 1 and 2, so errors name the argument's place in this signature.
	 */
	public final SyncParms createSyncParms(String userName, String version)
		throws ULjException {
		synchronized (DbMgr._databases) {
			Utility.validateIdentifier(1, userName);
			Utility.validateIdentifier(2, version);
			return createSyncParms(0, userName, version);
		}
	}

	public final SyncParms createSyncParms(int stream, String userName, String version)
		throws ULjException {
		synchronized (DbMgr._databases) {
			Utility.validateIdentifier(2, userName);
			Utility.validateIdentifier(3, version);
			verifyUsable();
			return new JrSyncParms(stream, userName, version);
		}
	}

	public final TableSchema createTable(String name) throws ULjException {
		synchronized (DbMgr._databases) {
			checkConstraints(CONSTRAINT_CREATING_SCHEMA);
			Utility.validateIdentifier(1, name);
			try {
				return _db.createTable(name);
			}
			catch (ULjException e) {
				_db.undoSchemaCreation((JrException)e);
			}
			return null;
		}
	}

	/**
	 * Builds a value from Factory domain type 29, casts it to UUIDValue and fills it with a newly
	 * generated UUID from the database.
	 */
	public final Value createUUIDValue() throws ULjException {
		synchronized (DbMgr._databases) {
			verifyUsable();
			UUIDValue val = (UUIDValue)Factory.createValue(
				(JrDomain)Factory.createDomain(29), _db);
			val.generateNewUUID(_db);
			return val;
		}
	}

	public final Value createValue(Domain domain) throws ULjException {
		synchronized (DbMgr._databases) {
			verifyUsable();
			return Factory.createValue((JrDomain)domain, _db);
		}
	}

	/**
	 * The flag changes on the in-memory table first and is then written to systable.
	 * updateTableDefinition commits that write.
	 */
	public final void disableSynchronization(String table_name) throws ULjException {
		synchronized (DbMgr._databases) {
			checkConstraints(CONSTRAINT_NOT_CREATING_SCHEMA | CONSTRAINT_NO_CURSORS
				| CONSTRAINT_NO_UNCOMMITTED | CONSTRAINT_NO_SYNC);
			Utility.validateIdentifier(1, table_name);
			JrTable table = getTableToUpdate(table_name);
			table.disableSynchronization();
			updateTableDefinition(table, null);
		}
	}

	public final void dropForeignKey(String table_name, String fkname)
		throws ULjException {
		synchronized (DbMgr._databases) {
			checkConstraints(CONSTRAINT_NOT_CREATING_SCHEMA | CONSTRAINT_NO_UNCOMMITTED
				| CONSTRAINT_NO_SYNC);
			Utility.validateIdentifier(1, table_name);
			Utility.validateIdentifier(2, fkname);
			JrTable table = getTableToUpdate(table_name);
			table.dropForeignKey(this, fkname);
		}
	}

	/**
	 * The store's contents are dropped before the store itself. The state is set to 0 before
	 * DbMgr.delete, because nothing on this object may be touched after that call.
	 */
	public final void dropDatabase() throws ULjException {
		synchronized (DbMgr._databases) {
			checkConstraints(CONSTRAINT_NOT_CREATING_SCHEMA | CONSTRAINT_NO_CURSORS
				| CONSTRAINT_ONE_CONNECTION | CONSTRAINT_NO_SYNC);
			DbPersistence db_persist = _db.getPersistence();
			db_persist.dropDatabaseContents();
			db_persist.dropDatabaseStore();
			_conn_state = 0;
			// After this call this object may be invalid, so do not access the
			// state of this object.
			DbMgr.delete(_db);
		}
	}

	public final void dropPublication(String pub_name) throws ULjException {
		synchronized (DbMgr._databases) {
			checkConstraints(CONSTRAINT_NOT_CREATING_SCHEMA | CONSTRAINT_NO_UNCOMMITTED
				| CONSTRAINT_NO_SYNC);
			Utility.validateIdentifier(1, pub_name);
			_db.dropPublication(this, pub_name);
		}
	}

	/**
	 * Publications are loaded before isInAnyPub is checked; a table in any publication fails with
	 * -281. The drop is committed at once.
	 */
	public final void dropTable(String table_name) throws ULjException {
		synchronized (DbMgr._databases) {
			// No uncommitted data allowed on this connection.
			checkConstraints(CONSTRAINT_NOT_CREATING_SCHEMA | CONSTRAINT_NO_UNCOMMITTED
				| CONSTRAINT_NO_SYNC);
			Utility.validateIdentifier(1, table_name);
			JrTable table = getTableToUpdate(table_name);
			_db.validateNoForeignKeyRefs(table);
			_db.validateNoPrepStmtRefs(null, table);
			_db.getPublications().load(this, _db);
			if (table.isInAnyPub())
				JrException.throwException(-281, table_name);
			table.drop(this);
			commitInternal();
		}
	}

	/**
	 * If releasing fails, only the cursor list is cleared, and the exception is not thrown back to
	 * the caller.
	 */
	public final void emergencyShutdown() throws ULjException {
		synchronized (DbMgr._databases) {
			verifyUsable();
			// Do this first as it makes calls to other connections.
			_db.emergencyShutdown();
			try {
				releaseAllCursors();
			} catch (ULjException e) {
				_cursors.clear();
			}
		}
	}

	public final void enableSynchronization(String table_name) throws ULjException {
		synchronized (DbMgr._databases) {
			checkConstraints(CONSTRAINT_NOT_CREATING_SCHEMA | CONSTRAINT_NO_CURSORS
				| CONSTRAINT_NO_UNCOMMITTED | CONSTRAINT_NO_SYNC);
			Utility.validateIdentifier(1, table_name);
			JrTable table = getTableToUpdate(table_name);
			table.enableSynchronization();
			updateTableDefinition(table, null);
		}
	}

	public final int getDatabaseId() throws ULjException {
		synchronized (DbMgr._databases) {
			verifyUsable();
			return _db.getPersistence().getDatabaseId();
		}
	}
	public final DatabaseInfo getDatabaseInfo() throws ULjException {
		synchronized (DbMgr._databases) {
			return _db.getDatabaseInfo();
		}
	}

	/**
	 * Recognizes only database_name and page_size, e.g. a page size of 4096 gives "4096". Any
	 * other name yields an empty string, and the connection state is not checked here.
	 */
	public final String getDatabaseProperty(String property) throws ULjException {
		synchronized (DbMgr._databases) {
			Utility.validateIdentifier(1, property);
			String string = "";
			if (property.equals("database_name"))
				string = _config.getDatabaseName();
			else if (property.equals("page_size")) {
				string = new StringBuffer().append(_config.getPageSize()).toString();
			}
			return string;
		}
	}

	public final int getDatabasePartitionSize() throws ULjException {
		synchronized (DbMgr._databases) {
			verifyUsable();
			return _db.getPersistence().getDatabasePartitionSize();
		}
	}

	/**
	 * The stored long timestamp for the publication is turned into a Date through a TimestampValue
	 * bound to the persistence layer.
	 */
	public final java.util.Date getLastDownloadTime(String pub_name) throws ULjException {
		synchronized (DbMgr._databases) {
			checkConstraints(CONSTRAINT_NOT_CREATING_SCHEMA | CONSTRAINT_NO_UNCOMMITTED);
			TimestampValue val = new TimestampValue(_db.getPersistence());
			long stamp = _db.getPublications().getTimestamp(this, _db, pub_name);
			val.setFromLong(stamp);
			return val.getDate();
		}
	}

	public final String getOption(String name) throws ULjException {
		synchronized (DbMgr._databases) {
			verifyUsable();
			Utility.validateIdentifier(1, name);
			return _db.getOption(name);
		}
	}

	public final byte getState() {
		return _conn_state;
	}

	public final PreparedStatement prepareStatement(String stmt) throws ULjException {
		synchronized(DbMgr._databases) {
			verifyUsable();
			Utility.verifyParameterNotNull(1, stmt);
			return prepareStatementInternal(stmt, false);
		}
	}

	/**
	 * The steps run in a fixed order: parse, the three semantic passes, the optional
	 * sync-predicate mark, optimize, then generate. The result is registered only on success. When
	 * no statement results, temp tables are released and the first error from preparation or
	 * cleanup is thrown.
	 */
	PreparedStatement prepareStatementInternal(String stmt, boolean make_sync_predicate) throws ULjException {
		// If preparation fails, record the exception, release temp tables,
		// then throw the first exception.
		PreparedStatement ret = null;
		final Preparer preparer = Preparer.parse(this, stmt);
		ULjException first_throw = null;
		try {
			preparer.checkSemanticsInitialization();
			preparer.checkSemantics();
			preparer.checkSemanticsCompletion();
			if (make_sync_predicate) preparer.setAsSyncPredicate();
			preparer.optimize();
			ret = preparer.generate();
			// Stored with the connection.
			addPreparedStatement((PrepStmtBase)ret);
		} catch (ULjException e) {
			// Saving the error until temp tables are released.
			first_throw = e;
		} finally {
			if (null == ret) {
				try {
					preparer.releaseTempTables();
				} catch (ULjException e) {
					if (null == first_throw) first_throw = e;
				} finally {
					if (null != first_throw) throw first_throw;
				}
			}
		}
		return ret;
	}

	/**
	 * The connection index is looked up before any cursor is closed, so an unregistered connection
	 * fails with its state unchanged. Cursors are released before the index is given back and the
	 * state drops to 0.
	 */
	public final void release() throws ULjException {
		synchronized (DbMgr._databases) {
			checkConstraints(CONSTRAINT_NOT_CREATING_SCHEMA | CONSTRAINT_NO_UNCOMMITTED);
			int ndx = _db.getConnectionIndexRequired(this);
			releaseAllCursors();
			// Release your connection index number.
			_db.release(ndx);
			_config.decrementConnections();
			_conn_state = 0;
		}
	}

	/**
	 * systable is updated and committed before the in-memory rename, so a failed update leaves the
	 * table under its old name.
	 */
	public final void renameTable(String name, String new_name) throws ULjException {
		synchronized (DbMgr._databases) {
			checkConstraints(CONSTRAINT_NOT_CREATING_SCHEMA | CONSTRAINT_NO_CURSORS
				| CONSTRAINT_NO_UNCOMMITTED | CONSTRAINT_NO_SYNC);
			Utility.validateIdentifier(1, name);
			Utility.validateIdentifier(2, new_name);
			JrTable table = getTableToUpdate(name);
			updateTableDefinition(table, new_name);
			table.rename(new_name);
		}
	}

	public final void resetLastDownloadTime(String pub_name) throws ULjException {
		synchronized (DbMgr._databases) {
			checkConstraints(CONSTRAINT_NOT_CREATING_SCHEMA | CONSTRAINT_NO_UNCOMMITTED);
			Utility.validateIdentifier(1, pub_name);
			_db.getPublications().load(this, _db);
			_db.getPublications().resetLastDownloadTime(this, pub_name);
		}
	}

	public final void rollback() throws ULjException {
		synchronized (DbMgr._databases) {
			checkConstraints(CONSTRAINT_NOT_CREATING_SCHEMA);
			rollbackInternal();
		}
	}

	/**
	 * Makes this connection the database's schema-creating connection; the create* methods then
	 * pass CONSTRAINT_CREATING_SCHEMA only on it.
	 */
	public final void schemaCreateBegin() throws ULjException {
		synchronized (DbMgr._databases) {
			checkConstraints(CONSTRAINT_NOT_CREATING_SCHEMA | CONSTRAINT_NO_CURSORS
				| CONSTRAINT_NO_UNCOMMITTED | CONSTRAINT_NO_SYNC);
			_db.setCreateSchemaConnection(this);
		}
	}

	/**
	 * When the database state is 2 the schema is loaded. Otherwise creation is completed,
	 * committed and checkpointed. The schema connection is cleared only on success, and a failure
	 * goes to undoSchemaCreation.
	 */
	public final void schemaCreateComplete() throws ULjException {
		synchronized (DbMgr._databases) {
			checkConstraints(CONSTRAINT_CREATING_SCHEMA);
			try {
				if (2 == _db.getState())
					_db.schemaLoad(this);
				else {
					_db.schemaCreateComplete(this);
					commitInternal();
					checkpointInternal();
				}
				_db.setCreateSchemaConnection(null);
			}
			catch (ULjException e) {
				_db.undoSchemaCreation((JrException)e);
			}
		}
	}

	/**
	 * The autoincrement recovery values are reset before the tables take the new partition size
	 * and the persistence layer stores the id.
	 */
	public final void setDatabaseId(int database_id, int partition_size) throws ULjException {
		synchronized (DbMgr._databases) {
			checkConstraints(CONSTRAINT_NOT_CREATING_SCHEMA);
			// Set all autoincrement recovery values to zero
			executeSql("UPDATE systable SET table_autoinc = 0");
			DbPersistence dbp = _db.getPersistence();
			JrArray db_tables = _db.getTables();
			// Each table gets partition_size through setPartitionSize before the persistence layer
			// records the new ids.
			for (int i = 0; i < db_tables.count(); ++i)
				((JrTable)db_tables.elementAt(i)).setPartitionSize(partition_size);
			dbp.setDatabaseId(database_id, partition_size);
			// The option holds the same id; setting it commits.
			_db.setOption(this, OPTION_DATABASE_ID, Integer.toString(database_id));
		}
	}

	/**
	 * The in-memory flags are saved after synchronization is disabled, the persistent flags are
	 * written to systable, and the saved flags are put back with setFlags. The public
	 * prepareStatement re-enters the monitor the thread already holds.
	 */
	public void setNeverSynchronized(String table_name) throws ULjException {
		synchronized (DbMgr._databases) {
			checkConstraints(CONSTRAINT_NOT_CREATING_SCHEMA | CONSTRAINT_NO_UNCOMMITTED);
			JrTable table = _db.findTableRequired(table_name);
			table.disableSynchronization();
			short flags = table.getFlags();
			short pflags_noninit = table.getPersistentFlags();

			int table_id = table.getTableId();
			String query ="UPDATE systable SET table_flags = ? WHERE table_id = ?";

			PreparedStatement psm = prepareStatement(query);

			psm.set(1, pflags_noninit);
			psm.set(2, table_id);
			psm.execute();
			psm.close();
			table.setFlags(flags);

			commitInternal();
		}
	}

	/**
	 * A non-null database-id value is parsed and routed through setDatabaseId with the current
	 * partition size. Every other name, and a null value, goes straight to the database.
	 */
	public final void setOption(String name, String value)
	throws ULjException {
		synchronized (DbMgr._databases) {
			checkConstraints(CONSTRAINT_NO_UNCOMMITTED);
			Utility.validateIdentifier(1, name);
			// The database id option is set as setDatabaseId sets the id.
			if (value != null && JrDatabase.equalsName(name, OPTION_DATABASE_ID))
				setDatabaseId(JrDatabase.parseOptionInt(name, value), getDatabasePartitionSize());
			else
				_db.setOption(this, name, value);
		}
	}

	/**
	 * Clears only the delete-recording bit; the other recording bits and SCHEMA_CHANGER stay as
	 * they were.
	 */
	public final void startSynchronizationDelete() throws ULjException {
		synchronized (DbMgr._databases) {
			verifyUsable();
			_flags &= ~DISABLE_SYNC_DELETE;
		}
	}

	public final void stopSynchronizationDelete() throws ULjException {
		synchronized (DbMgr._databases) {
			verifyUsable();
			_flags |= DISABLE_SYNC_DELETE;
		}
	}

	/**
	 * The lock is held only while preconditions are checked and the syncing flag is set. The sync
	 * itself runs outside the lock, and the flag is reset in finally even when it fails.
	 */
	public final void synchronize(SyncParms sp) throws ULjException {
		synchronized (DbMgr._databases) {
			checkConstraints(CONSTRAINT_NOT_CREATING_SCHEMA | CONSTRAINT_NO_UNCOMMITTED
				| CONSTRAINT_NO_SYNC);
			_db.setSynchronizing(true);
		}
		try {
			_db.synchronize(this, (JrSyncParms)sp);
		} finally {
			_db.setSynchronizing(false);
		}
	}

	/**
	 * The database checks for uncommitted work on this table before the truncate. commit() then
	 * re-enters the monitor to persist the truncate.
	 */
	public final void truncateTable(String table_name) throws ULjException {
		synchronized (DbMgr._databases) {
			checkConstraints(CONSTRAINT_NOT_CREATING_SCHEMA);
			JrTable table = getTableToUpdate(table_name);
			_db.checkAllCommitted(table);
			truncateTableInternal(table);
			commit();
		}
	}

	int truncateTableInternal(JrTable table) throws ULjException {
		return table.truncateTableNotCommitted(this);
	}

	/**
	 * Runs without the DbMgr lock and casts the argument to TemporalValue, so the value must be
	 * temporal.
	 */
	public final void setCurrent(Value date_target) throws ULjException {
		checkConstraints(CONSTRAINT_NOT_CREATING_SCHEMA);
		((TemporalValue)date_target).setCurrent();
	}

	/**
	 * Both arguments are cast to TemporalValue, and the difference comes from the left value's
	 * dateDiff.
	 */
	public final int dateDiff(Value lval, Value rval)throws ULjException {
		checkConstraints(CONSTRAINT_NOT_CREATING_SCHEMA);
		return ((TemporalValue)lval).dateDiff((TemporalValue)rval);
	}
}
