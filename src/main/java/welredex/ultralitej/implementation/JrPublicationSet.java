/*
 * Caches the rows of syspublications, each in a slot numbered by its position in cursor order, and
 * uses the slot number as a bit position in int masks that pick publications for a sync. load
 * fills the cache and sets table membership from sysarticles. getTableList turns requested names
 * into a mask, orders the member tables so foreign-key parents come first, and has prepSync record
 * which slots are being sent and which still await confirmation. After a sync, uploadCompleted,
 * confirmLastStatus, revertUploadSent and downloadCompleted write counters or timestamps back to
 * the rows chosen by those masks, checking that row order still matches the cache.
 * createPublication and dropPublication edit the catalog rows and reset the loaded count so the
 * next load re-reads it.
 */
package welredex.ultralitej.implementation;

import welredex.ml.uljprotocol.SyncPublication;
import welredex.ml.uljprotocol.SyncSchema;
import welredex.ultralitej.PreparedStatement;
import welredex.ultralitej.ResultSet;
import welredex.ultralitej.ULjException;
import welredex.ultralitej.Value;

final class JrPublicationSet {
	/**
	 * Equals the number of bits in an int mask, because a slot number is used as a shift (1 <<
	 * physID); createPublication refuses a new row once 32 rows exist.
	 */
	final static int MAX_PUBS = 32;
	final static int SYNC_ALL_TABLE_MASK = 1; // ul_no_pub is always first Publication
	/**
	 * In two's complement, -2 has every bit set except bit 0, so it selects every slot except slot
	 * 0.
	 */
	final static int SYNC_ALL_PUBS_MASK = -2; // keep bit 0 (ul_no_pub) turned off

	final static int INVALID_PUB_ID = -1;
	final static int NEVER_UPLOADED = 0;
	/**
	 * Written into new rows by writePublicationRow and back into a row by resetLastDownloadTime.
	 */
	final static long INITIAL_TIMESTAMP = 4291612411145748480L;

	/**
	 * Shares the value -1 with INVALID_PUB_ID; writePublicationRow uses it to choose the insert
	 * that leaves publication_id to the table.
	 */
	final static int AUTO_INC_PUB_ID = -1;

	/**
	 * Number of rows read by the last load; zero means the cache must be re-read, and unload only
	 * resets this count.
	 */
	private int _pub_count;
	private SyncPublication[] _publications = new SyncPublication[MAX_PUBS];

	/**
	 * All seven values are set together by prepSync and read by setSyncSchema and the post-sync
	 * writers; confirm covers slots whose last_sync_sent differs from last_sync_confirmed, and
	 * check is the part of those not being sent.
	 */
	private int _confirmMask, _confirmCount;
	private int _checkMask, _checkCount;
	private int _syncMask, _syncCount;
	/**
	 * Largest last_sync_sent among the slots being sent; setSyncSchema passes only whether it is
	 * positive.
	 */
	private int _syncMaxCookie;

	private static String INSERT_INTO_SYSPUBLICATIONS =
		"INSERT INTO syspublications("
		+ " publication_id, publication_name, download_timestamp, last_sync_sent, last_sync_confirmed )"
		+ " VALUES(?,?,?,?,?)";
	/**
	 * Leaves out publication_id so the table's autoincrement column assigns it; createPublication
	 * then reads the counter to learn the new id.
	 */
	private static String INSERT_INTO_SYSPUBLICATIONS_AUTO_ID =
		"INSERT INTO syspublications("
		+ " publication_name, download_timestamp, last_sync_sent, last_sync_confirmed )"
		+ " VALUES(?,?,?,?)";

	JrPublicationSet() {
		_pub_count = 0;
	}

	/**
	 * Copies the cached sent and confirmed counters of every slot in _confirmMask into their rows.
	 * It calls loadTableInfo rather than load, so the cache must already be loaded. Any failure
	 * unloads the cache, so the next load re-reads it from the table.
	 */
	void confirmLastStatus(JrConnection conn, JrDatabase db) throws ULjException {
		int mask = _confirmMask;
		try {
			loadTableInfo(conn, db);
			db.cleanUpLog();
		} catch( ULjException e) {
			unload();
			throw e;
		}
		JrTableUsage cursor = conn.createTableUse("syspublications");
		try {
			int col_pubid = cursor.getOrdinal("publication_id");
			int col_last_sync_sent = cursor.getOrdinal("last_sync_sent");
			int col_last_sync_confirmed = cursor.getOrdinal("last_sync_confirmed");
			// physID counts rows, so the Nth row must be the publication load put in slot N; a
			// different publication_id throws -1279.
			for( int physID = 0; cursor.nextInternal(); ++physID ) {
				if( (mask & (1 << physID)) != 0 ) {
					SyncPublication pub = _publications[physID];
					if( pub.log_id != cursor.getInt(col_pubid) ) {
						JrException.throwException(-1279, "confirmLastStatus()",
							"pub.log_id=" + pub.log_id + ",physID=" + physID);
					}
					cursor.updateBegin();
					cursor.set(col_last_sync_sent, pub.last_sync_sent);
					cursor.set(col_last_sync_confirmed, pub.last_sync_confirmed);
					cursor.updateComplete();
				}
			}
			conn.commitCheckpoint(false);
		} catch( ULjException e) {
			conn.rollbackInternal();
			unload();
			throw e;
		} finally {
			cursor.releaseInternal();
		}
	}

	/**
	 * Rejects a name already used (-110) or a 33rd publication (-1106), inserts the row with an
	 * automatic id, and then adds one sysarticles row per table. Each table must allow sync and
	 * may appear only once. pred may be null, or hold null entries, and either gives a NULL
	 * predicate. Everything commits together, and any error rolls back the whole insert.
	 */
	final void createPublication(JrConnection conn, JrDatabase db, String pubName, String[] tables, String[] pred) throws ULjException {
		int pubId, count;
		JrArray uniqueTables = new JrArray();
		JrTableUsage pubList = null;
		try {
			// Check the publication name is not currently used.
			pubList = conn.createTableUse("syspublications");
			pubList.getOrdinal("publication_id");
			int col_publication_name = pubList.getOrdinal("publication_name");
			for( count = 0; pubList.nextInternal(); ++count ) {
				String pubName2 = pubList.getString(col_publication_name);
				if( db.equalsName(pubName, pubName2) )
					JrException.throwException(-110, pubName);
			}
			pubList.releaseInternal();
			pubList = null;
			// count is the number of existing rows; with 32 rows, count is 32 and the request
			// fails.
			if( count >= MAX_PUBS )
				JrException.throwException(-1106);
			writePublicationRow(conn, AUTO_INC_PUB_ID, pubName);
			// The new publication id is the autoincrement counter of syspublications.
			long pub_id_long = db.findTableRequired("syspublications").getAutoincCounter();
			// The id is bound and cached as an int, so a counter above Integer.MAX_VALUE is
			// refused.
			if( pub_id_long > Integer.MAX_VALUE ) {
				JrException.throwException(-685, "publications");
			}
			pubId = (int)pub_id_long;
			// 0x7FFF is 32767, the largest number of tables accepted in one publication.
			if( tables.length > 0x7FFF ) {
				JrException.throwException(-685, "articles");
			}
			PreparedStatement ins = conn.prepareStatement("INSERT INTO sysarticles( publication_id, table_id, predicate ) VALUES(?,?,?)");
			try {
				for( int i = 0; i < tables.length; ++i ) {
					JrTable table = db.findTableRequired(tables[i]);
					if( table.noSync() )
						JrException.throwException(-956, tables[i]);
					// A true result means this table was already flagged earlier in the same call,
					// so a repeated table name is rejected.
					if( table.setPendingInPub(true) )
						JrException.throwException(-110, tables[i]);
					// Recorded so the finally block can clear the flag even when a later table
					// fails.
					uniqueTables.append(table);
					ins.set(1, pubId);
					ins.set(2, table.getTableId());
					String wherePred = null;
					if( pred != null )
						wherePred = pred[i];
					if( wherePred == null )
						ins.setNull(3);
					else
						ins.set(3, wherePred);
					ins.execute();
				}
			} finally {
				ins.close();
			}
			conn.commitInternal();
			// The cache is reset only for a positive new id, so the next load picks up the new
			// row.
			if( pubId > 0 )
				unload();
		} catch( ULjException e) {
			// pubList is still open here only if the failure happened during the name scan.
			if( pubList != null ) {
				pubList.release();
				pubList = null;
			}
			conn.rollbackInternal();
			throw e;
		} finally {
			// Clears the pending flags on success and failure alike; otherwise those tables would
			// look already listed to getTableList and later creates.
			for( int i = 0, n = uniqueTables.count(); i < n; ++i ) {
				((JrTable)uniqueTables.elementAt(i)).setPendingInPub(false);
			}
		}
	}

	/**
	 * Writes the timestamp to the rows chosen by the mask from the last prepSync.
	 */
	void downloadCompleted(JrConnection conn, long timestamp) throws ULjException {
		updateTimestamp(conn, _syncMask, timestamp);
	}

	/**
	 * Finds the row by name, refuses id 0 as reserved (-121) and refuses a row whose upload is
	 * still unconfirmed (-952). An unknown name gives -280. After deleting the row, it deletes
	 * that publication's sysarticles rows and commits both changes together.
	 */
	public final void dropPublication(JrConnection conn, JrDatabase db, String pubName) throws ULjException {
		JrTableUsage pubList = null;
		try {
			int pubId = INVALID_PUB_ID;
			pubList = conn.createTableUse("syspublications");
			int col_pub_id = pubList.getOrdinal("publication_id");
			int col_pub_name = pubList.getOrdinal("publication_name");
			while( pubList.nextInternal() ) {
				String pubName2 = pubList.getString(col_pub_name);
				if( db.equalsName(pubName, pubName2) ) {
					pubId = pubList.getInt(col_pub_id);
					if( pubId != NEVER_UPLOADED ) {
						if( pubList.getInt("last_sync_sent") !=
									 pubList.getInt("last_sync_confirmed") ) {
							JrException.throwException( -952 );
						}
						pubList.delete();
					} else {
						JrException.throwException( -121,
							"reserved publication:" + pubName );
					}
					break;
				}
			}
			pubList.releaseInternal();
			pubList = null;
			if( pubId == INVALID_PUB_ID )
				JrException.throwException( -280, pubName);
			// Delete any sysarticles that point at this publication:
			pubList = conn.createTableUse("sysarticles");
			int col_pub_id2 = pubList.getOrdinal("publication_id");
			// A one-value key holding the id, used to position the sysarticles cursor on the first
			// matching row.
			Value forPubId = conn.createValue(conn.createDomain(2));
			forPubId.set(pubId);
			Value[] selection = { forPubId };
			// After the first match, rows keep being deleted only while the id stays the same, so
			// this relies on the rows of one publication being adjacent in cursor order.
			if (pubList.positionInternal(selection, (byte)1)){
				do {
					pubList.delete();
				} while (pubList.nextInternal() && pubList.getInt(col_pub_id2) == pubId);
			}
			pubList.releaseInternal();
			pubList = null;
			conn.commitInternal();
		} catch( ULjException e ) {
			conn.rollbackInternal();
			throw e;
		} finally {
			if( pubList != null ) {
				pubList.releaseInternal();
				pubList = null;
			}
		}
		// Reached only when no exception escaped, so a failed drop keeps the cache as it was.
		unload();
	}

	/**
	 * Reads the catalog directly instead of the cache; returns the first matching id, or
	 * INVALID_PUB_ID when no row matches.
	 */
	static int getPubId(JrConnection conn, String pubName) throws ULjException {
		PreparedStatement st = conn.prepareStatement(
			"SELECT publication_id FROM syspublications WHERE publication_name = ?"
		);
		try {
			st.set(1, pubName);
			ResultSet rs = st.executeQuery();
			if( rs.next() ) {
				return rs.getInt(1);
			} else return JrPublicationSet.INVALID_PUB_ID;
		} finally {
			st.close();
		}
	}

	static int getPubIdRequired(JrConnection conn, String pubName) throws ULjException {
		int result = getPubId(conn, pubName);
		if( result == INVALID_PUB_ID ) {
			JrException.throwException(-280, pubName);
		}
		return result;
	}

	/**
	 * Returns a slot number, not a publication id. It scans slots in order up to the first
	 * unloaded one, so the cache must be loaded for a name to be found; otherwise -280 is thrown.
	 */
	int getPhysID(String pubName) throws ULjException {
		if( pubName == null || pubName.length() == 0 ) {
			// this is the reserved global publication ul_no_pub
			return 0;
		}
		for( int i = 0; i < MAX_PUBS; ++i ) {
			// Stop at the first slot that holds no loaded publication.
			if( _publications[i] == null || _publications[i].log_id == INVALID_PUB_ID ) {
				break;
			}
			if( JrDatabase.equalsName(pubName, _publications[i].name) )
			{
				return i;
			}
		}
		JrException.throwException(-280, pubName);
		return 0;
	}

	/**
	 * Builds a bit per named slot; for example, names loaded in slots 2 and 5 give (1<<2)|(1<<5) =
	 * 36. A lone "*" gives every slot but 0, and naming slot 0 inside a list throws -735.
	 */
	int getPublicationMask(JrArray pubNames) throws ULjException {
		if( pubNames == null || pubNames.count() == 0 ) {
			// no names given: only the global publication 'ul_no_pub'
			return SYNC_ALL_TABLE_MASK;
		}
		int nNames = pubNames.count();
		if( nNames == 1 ) {
			String pubName = (String)pubNames.elementAt(0);
			if( JrDatabase.equalsName(pubName, "ul_no_pub") )
				return SYNC_ALL_TABLE_MASK;
			if( JrDatabase.equalsName(pubName, "*") )
				return SYNC_ALL_PUBS_MASK;
		}
		int inputMask = 0;
		for( int i = 0; i < nNames; ++i ) {
			String pubName = (String)pubNames.elementAt(i);
			int physID = getPhysID(pubName);
			if( physID == 0 )
				JrException.throwException(-735, "ul_no_pub");
			inputMask |= 1 << physID;
		}
		return inputMask;
	}

	/**
	 * Loads first, so getPhysID can find the name, then returns the cached value without reading
	 * the row again.
	 */
	long getTimestamp(JrConnection conn, JrDatabase db, String pubName) throws ULjException {
		load(conn, db);
		return _publications[getPhysID(pubName)].download_timestamp;
	}

	/**
	 * The first list supplies publication names for the mask and the second explicit table names.
	 * Explicit tables are kept only if they are in the mask, and must allow sync and not repeat.
	 * Every other member table is then appended after its foreign-key parents. The finally block
	 * clears the pending flags and runs prepSync with the mask even when building the list fails.
	 */
	JrArray getTableList(JrConnection conn, JrDatabase db, JrArray userDefinedTables, JrArray pubList) throws ULjException {
		load(conn, db);
		int i, nTables;
		JrArray tableList = new JrArray();
		int mask = getPublicationMask(userDefinedTables);
		try {
			// Add all publication tables as well as those needed to satisfy foreign key
			// dependencies.
			if( pubList != null ) {
				for( i = 0, nTables = pubList.count(); i < nTables; ++i ) {
					JrTable currentTable = db.findTableExisting((String)pubList.elementAt(i));
					if( currentTable.noSync() )
						JrException.throwException(-956, (String)pubList.elementAt(i));
					if( currentTable.isInPub(mask) ) {
						if( currentTable.setPendingInPub(true) )
							JrException.throwException(-110, (String)pubList.elementAt(i));
						tableList.append(currentTable);
					}
				}
			}
			for( i = 0, nTables = db._tables.count(); i < nTables; ++i ) {
				JrTable currentTable = (JrTable)db._tables.elementAt(i);
				// Runs on every table, including those outside the mask.
				currentTable.clearSyncStatement();
				if( currentTable.isInPub(mask) && !currentTable.noSync() && !currentTable.setPendingInPub(true) ) {
					// Only dependencies considered are foreign key references. Cyclic references
					// are prevented by the pendingInPub table flag. The list is constructed so that
					// parent tables in foreign key references are before child tables in this list.
					tableList = getDependencies(currentTable, tableList, mask);
					tableList.append(currentTable);
				}
			}
			db.syncPredicatesPrepare(mask);
		} finally {
			for( i = 0, nTables = tableList.count(); i < nTables; i++ ) {
				((JrTable)tableList.elementAt(i)).setPendingInPub(false);
			}
			prepSync(mask);
		}
		return tableList;
	}

	/**
	 * Depth-first walk over foreign-key parents, last key first. A parent is flagged before
	 * recursing, so a cycle stops at an already flagged table. Example: C references B and B
	 * references A; processing C appends A, then B, and the caller appends C, giving [A, B, C].
	 */
	JrArray getDependencies(JrTable table, JrArray tableList, int mask) throws ULjException {
		for( int i = table.getNumForeignKeys() - 1; i >= 0; --i ) {
			JrTable parent = table.findForeignKey(i).getForeignTable();
			if( parent.isInPub(mask) && !parent.noSync() && !parent.setPendingInPub(true) ) {
				tableList = getDependencies(parent, tableList, mask);
				tableList.append(parent);
			}
		}
		return tableList;
	}

	/**
	 * Does nothing when already loaded or when no tables exist. Every slot is first marked
	 * unloaded, then row N of syspublications fills slot N, reusing any existing SyncPublication
	 * object.
	 */
	void load(JrConnection conn, JrDatabase db) throws ULjException {
		if( _pub_count > 0 ) return;
		if( db._tables == null ) return;
		// mark all publications as not yet loaded
		for( int i = 0; i < MAX_PUBS; ++i ) {
			if( _publications[i] != null )
				_publications[i].log_id = INVALID_PUB_ID;
		}
		JrTableUsage cursor = conn.createTableUse("syspublications");
		try {
			int col_pub_id = cursor.getOrdinal("publication_id");
			int col_name = cursor.getOrdinal("publication_name");
			int col_timestamp = cursor.getOrdinal("download_timestamp");
			int col_sync_sent = cursor.getOrdinal("last_sync_sent");
			int col_sync_confirmed = cursor.getOrdinal("last_sync_confirmed");
			int nPublicationsRead = 0;
			while( cursor.nextInternal() ) {
				int log_pub_id = cursor.getInt(col_pub_id);
				if( _publications[nPublicationsRead] == null )
					_publications[nPublicationsRead] = new SyncPublication();
				_publications[nPublicationsRead].set(
					log_pub_id,
					nPublicationsRead,
					cursor.getString(col_name),
					((TimestampValue)cursor.getValue(col_timestamp)).getAsLong(), // download timestamp
					cursor.getInt(col_sync_sent), // last sync sent
					cursor.getInt(col_sync_confirmed) // last sync confirmed
				);
				++nPublicationsRead;
			}
			_pub_count = nPublicationsRead;
		} finally {
			cursor.releaseInternal();
		}
		loadTableInfo(conn, db);
	}

	/**
	 * First gives every table membership in slot 0 with slot 0's confirmed counter, so slot 0 must
	 * be loaded. The slot search only moves downward from the last slot, so the cursor must
	 * deliver articles grouped by publication in the reverse of slot order.
	 */
	private void loadTableInfo(JrConnection conn, JrDatabase db) throws ULjException {
		db.syncPredicatesClear();
		for( int i = db._tables.count(); i > 0; ) {
			JrTable table = (JrTable)db._tables.elementAt(--i);
			table.setPublicationMembership(1, _publications[0].last_sync_confirmed);
		}
		// now load member tables
		JrTableUsage cursor = conn.createInternalCursor("sysarticles", "primary", -1);
		try {
			int col_pub_id = cursor.getOrdinal("publication_id");
			int col_table_id = cursor.getOrdinal("table_id");
			int col_predicate = cursor.getOrdinal("predicate");
			for( int nPublicationsRead = _pub_count - 1; cursor.nextInternal(); ) {
				// loop through the 'sysarticles' rows
				int log_pub_id = cursor.getInt(col_pub_id);
				// An article with publication id 0 ends the scan, and no later rows are read.
				if( log_pub_id == 0 ) break;
				while( _publications[nPublicationsRead].log_id != log_pub_id ) {
					--nPublicationsRead;
				}
				// A one-bit mask rather than a slot number; for example, slot 3 gives 8.
				int physID = 1 << nPublicationsRead;
				int tableId = cursor.getInt(col_table_id);
				JrTable table = db.findTable(tableId);
				table.addPublicationMembership(physID, _publications[nPublicationsRead].last_sync_confirmed);
				if( !cursor.isNull(col_predicate) )
					db.syncPredicateAdd(log_pub_id, tableId, cursor.getString(col_predicate));
			}
		} finally {
			cursor.release();
		}
	}

	/**
	 * Example: three slots with sent/confirmed 3/2, 5/5, 7/6 and sendMask 6 (slots 1 and 2). This
	 * gives confirm mask 1|4 = 5 with count 2, check mask 1 with count 1, sync count 2 and max
	 * cookie 7. Set bits past the last loaded slot stay in _syncMask but are not counted.
	 */
	private void prepSync(int sendMask) {
		int mask = 0, confirmCount = 0;
		int checkMask = 0, checkCount = 0;
		int syncCount = 0;
		int sendMaxCookie = 0;
		for( int physID = 0; physID < MAX_PUBS; ++physID ) {
			int mask2 = 1 << physID;
			if( _publications[physID] == null || _publications[physID].log_id == INVALID_PUB_ID ) {
				break;
			}
			if( _publications[physID].last_sync_sent != _publications[physID].last_sync_confirmed ) {
				mask |= mask2;
				++confirmCount;
				if( (sendMask & mask2) == 0 ) {
					checkMask |= mask2;
					++checkCount;
				}
			}
			if( (sendMask & mask2) != 0 ) {
				++syncCount;
				if( _publications[physID].last_sync_sent > sendMaxCookie ) {
					sendMaxCookie = _publications[physID].last_sync_sent;
				}
			}
		}
		_confirmMask = mask;
		_confirmCount = confirmCount;
		_checkMask = checkMask;
		_checkCount = checkCount;
		_syncMask = sendMask;
		_syncCount = syncCount;
		_syncMaxCookie = sendMaxCookie;
	}

	/**
	 * Does not load, so the name must already be in the cache; a null or empty name resets slot 0.
	 */
	void resetLastDownloadTime(JrConnection conn, String pubName) throws ULjException {
		int physID = getPhysID(pubName);
		int mask = 1 << physID;
		updateTimestamp(conn, mask, INITIAL_TIMESTAMP);
	}

	/**
	 * For each slot in _syncMask, sets last_sync_sent back to last_sync_confirmed in both the
	 * cache and the row, so prepSync no longer counts those slots as awaiting confirmation.
	 */
	void revertUploadSent(JrConnection conn, JrDatabase db) throws ULjException {
		int mask = _syncMask;
		load(conn, db);
		JrTableUsage cursor = conn.createTableUse("syspublications");
		try {
			int col_pub_id = cursor.getOrdinal("publication_id");
			int col_last_sync_sent = cursor.getOrdinal("last_sync_sent");
			int physID = 0;
			while( cursor.nextInternal() ) {
				int mask2 = 1 << physID;
				if( (mask & mask2) != 0 ) {
					SyncPublication pub = _publications[physID];
					int pubId = cursor.getInt(col_pub_id);
					if( pub.log_id != pubId ) {
						JrException.throwException(-1279, "revertUploadSent()",
							"pub.log_id=" + pub.log_id + ",physID=" + physID + ",pubID=" + pubId);
					}
					cursor.updateBegin();
					pub.last_sync_sent = pub.last_sync_confirmed;
					cursor.set(col_last_sync_sent, pub.last_sync_sent);
					cursor.updateComplete();
				}
				++physID;
			}
			conn.commitCheckpoint(false);
		} catch( ULjException e ) {
			conn.rollbackInternal();
			unload();
			throw e;
		} finally {
			cursor.releaseInternal();
		}
	}

	/**
	 * Passes the slot array itself, so later changes to the cached publications are visible
	 * through it.
	 */
	void setSyncSchema(SyncSchema schema) {
		schema.setPublications(_publications,
			_confirmMask, _confirmCount,
			_checkMask, _checkCount,
			_syncMask, _syncCount, _syncMaxCookie > 0);
	}

	/**
	 * Slot objects stay in the array and are reused by the next load.
	 */
	void unload() {
		_pub_count = 0;
	}

	/**
	 * A table in any slot of _syncMask gets the cookie.
	 */
	void updateTableCookies(JrConnection conn, JrDatabase db, int cookie) {
		for( int i = db._tables.count(); i > 0; ) {
			JrTable table = (JrTable)db._tables.elementAt(--i);
			if( table.isInPub(_syncMask) ) {
				table.setLastUploadedCookie(cookie);
			}
		}
	}
	/**
	 * Updates the rows chosen by mask. The cache and its order check are updated only when the
	 * cache is loaded, so this works before any load.
	 */
	private void updateTimestamp(JrConnection conn, int mask, long timestamp) throws ULjException {
		JrTableUsage cursor = conn.createTableUse("syspublications");
		try {
			int col_pub_id = cursor.getOrdinal("publication_id");
			int col_download_timestamp = cursor.getOrdinal("download_timestamp");
			int physID = 0;
			while( cursor.nextInternal() ) {
				int mask2 = 1 << physID;
				if( (mask & mask2) != 0 ) {
					if( _pub_count > 0 ) {
						SyncPublication pub = _publications[physID];
						int pubId = cursor.getInt(col_pub_id);
						if( pub.log_id != pubId ) {
							JrException.throwException(-1279, "updateTimestamp()",
								"pub.log_id=" + pub.log_id + ",physID=" + physID + ",pubID=" + pubId);
						}
						pub.download_timestamp = timestamp;
					}
					cursor.updateBegin();
					((TimestampValue)cursor.getValue(col_download_timestamp)).setFromLong(timestamp);
					cursor.updateComplete();
				}
				++physID;
			}
			conn.commitCheckpoint(true);
		} catch( ULjException e ) {
			conn.rollbackInternal();
			unload();
			throw e;
		} finally {
			cursor.releaseInternal();
		}
	}

	/**
	 * Stores sendCookie as last_sync_sent for each synced slot. With oldStatus it also becomes
	 * last_sync_confirmed. Example: 7/6 with cookie 8 becomes 8/6 and stays awaiting confirmation,
	 * while with oldStatus it becomes 8/8 and leaves the confirm mask at the next prepSync.
	 */
	void uploadCompleted(JrConnection conn, JrDatabase db, int sendCookie, boolean oldStatus) throws ULjException {
		int mask = _syncMask;
		load(conn, db);
		JrTableUsage cursor = conn.createTableUse("syspublications");
		try {
			int col_pub_id = cursor.getOrdinal("publication_id");
			int col_last_sync_sent = cursor.getOrdinal("last_sync_sent");
			int col_last_sync_confirmed = cursor.getOrdinal("last_sync_confirmed");
			int physID = 0;
			while( cursor.nextInternal() ) {
				int mask2 = 1 << physID;
				if( (mask & mask2) != 0 ) {
					SyncPublication pub = _publications[physID];
					int pubId = cursor.getInt(col_pub_id);
					if( pub.log_id != pubId ) {
						JrException.throwException(-1279, "uploadCompleted()",
							"pub.log_id=" + pub.log_id + ",physID=" + physID + ",pubID=" + pubId);
					}
					cursor.updateBegin();
					pub.last_sync_sent = sendCookie;
					cursor.set(col_last_sync_sent, pub.last_sync_sent);
					if( oldStatus ) {
						pub.last_sync_confirmed = sendCookie;
						cursor.set(col_last_sync_confirmed, pub.last_sync_confirmed);
					}
					cursor.updateComplete();
				}
				++physID;
			}
			conn.commitCheckpoint(false);
		} catch( ULjException e ) {
			conn.rollbackInternal();
			unload();
			throw e;
		} finally {
			cursor.releaseInternal();
		}
	}

	static void writePublicationRow(JrConnection conn, int pubId, String pubName) throws ULjException {
		PreparedStatement pubWriter = conn.prepareStatement( pubId == AUTO_INC_PUB_ID ?
			INSERT_INTO_SYSPUBLICATIONS_AUTO_ID
			: INSERT_INTO_SYSPUBLICATIONS );
		// binding input parameters
		try {
			// The index advances only past bound values, so in the automatic form the name binds
			// to parameter 1.
			int nextId = 1;
			if( pubId != AUTO_INC_PUB_ID ) {
			  pubWriter.set(nextId++, pubId);
			}
			pubWriter.set(nextId++, pubName);
			TimestampValue time = new TimestampValue(conn.getDatabase().getPersistence());
			time.setFromLong(INITIAL_TIMESTAMP);
			pubWriter.set(nextId++, time);
			// Both counters start at 0, so a new publication starts with sent equal to confirmed
			// and counts as not awaiting confirmation.
			pubWriter.set(nextId++, 0);
			pubWriter.set(nextId++, 0);
			pubWriter.execute();
		} finally
		{
			pubWriter.close();
		}
	}
}
