/*
 * Persistent table that owns a row-store page ring and a 16-byte schema-data record in the
 * database store. It marks itself dirty when the autoincrement counter or row-store root changes,
 * and checkpoints write that record back. Insert, update and delete lock the affected rows in
 * memory, write new rows to the row store before indexing, and remove replaced or deleted rows
 * from it. When the persistence layer limits rows, value arrays are pooled in memory. A temporary
 * table's column and primary-index definitions are serialized by persist and rebuilt by unpack.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

final class PsTable extends JrTable implements PsPersistent {

  //--------------------------------------------------------------------------
  // FIELDS
  //--------------------------------------------------------------------------

  private int _row_store;

  /**
   * Pool of reusable value arrays, created only when the persistence layer reports rowLimiting and
   * set to null again by release.
   */
  private JrArray _cached_row_values;

  /**
   * Dirty flag for the schema record. It is set when the autoincrement counter or row-store root
   * changes, and cleared by checkPointWrite or a completed full checkpoint.
   */
  private boolean _write_volatile;

  /**
   * Store offset of this table's schema record; autoincrement is at +0 and the row-store root at
   * +8.
   */
  private int _schema_data;

  //--------------------------------------------------------------------------
  // CONSTANTS
  //--------------------------------------------------------------------------

  static final int
  OFFSET_TABLE_AUTOINCR         =  0,
  OFFSET_TABLE_ROWS             =  8,  // INT
  OFFSET_TABLE_PARTITION        = 12,
  OFFSET_INDEX_ROOT             =  0,
  OFFSET_INDEX_LEVEL            =  4,
  SIZE_OF_TABLE_SCHEMA_DATA     = 16,
  SIZE_OF_INDEX_SCHEMA_DATA     =  8,
  SIZE_OF_SCHEMA_DATA           = SIZE_OF_TABLE_SCHEMA_DATA +
                                    SIZE_OF_INDEX_SCHEMA_DATA;

  //--------------------------------------------------------------------------
  // CONSTRUCTORS
  //--------------------------------------------------------------------------

  PsTable(JrDatabase database, String name, boolean is_temporary, int table_id,
          int schema_data)
    throws ULjException
  {
    // A temporary table gets a fresh record at the given offset unless the persistence writes at
    // the end. A permanent table with nonzero schema data reads its existing record, and one with
    // zero keeps neither.
    super(database, table_id, name, 0);
    PsPersist persist = (PsPersist)database.getPersistence();
    if (persist.rowLimiting()) _cached_row_values = new JrArray();
    if (is_temporary) {
      if (! (persist instanceof PsPersistAtEnd))
        initializeSchemaData(schema_data);
    }
    else if (schema_data != 0)
      setExistingRowStore(schema_data);
  }

  PsTable(JrDatabase database) throws ULjException {
    super(database);
    PsPersist persist = (PsPersist)database.getPersistence();
    if (persist.rowLimiting()) _cached_row_values = new JrArray();
    if(!(persist instanceof PsPersistAtEnd))//Allocate Schema Data unless persisting at end
      allocateSchemaData();
  }

  //--------------------------------------------------------------------------
  // SCHEMA MANAGEMENT
  //--------------------------------------------------------------------------

  void addForeignKeyColumn(int key_id, int host_col, int foreign_col)
    throws ULjException
  {
    JrForeignKey fk = (JrForeignKey)_foreign_keys.elementAt(key_id);
    fk.addColumnReference(host_col, foreign_col);
  }

  JrValue[] allocateRowValuesArray() {
    JrValue[] vals = null;
    // When the pool is empty or absent a new array is allocated; the persistence layer's cached
    // count is decremented only when an array actually comes from the pool.
    if (_cached_row_values != null)
      vals = (JrValue[])_cached_row_values.pop();
    if (vals == null)
      vals = super.allocateRowValuesArray();
    else {
      PsPersist persist = (PsPersist)_db.getPersistence();
      persist.decrementRowValuesCached();
    }
    return vals;
  }

  void allocateSchemaData() throws ULjException {
    PsPersist persist = (PsPersist)_db.getPersistence();
    initializeSchemaData(persist.allocateSchemaData(SIZE_OF_TABLE_SCHEMA_DATA));
  }

  void cacheRowValues(JrValue[] values) throws ULjException {
    (_cached_row_values).append(values);
  }

  void checkPoint(boolean isFullCheckpoint) throws ULjException {
    // Persistent indexes are checkpointed only on a full checkpoint, while the table record is
    // written on any checkpoint that finds it dirty.
    if (isFullCheckpoint) {
      PsPersist persist = (PsPersist)_db.getPersistence();
      for (int i = _indexes.count(); i > 0; ) {
        PsIndex index = (PsIndex)_indexes.elementAt(--i);
        if (index.isPersistent())
          index.checkPoint(persist);
      }
    }
    if (_write_volatile)
      checkPointWrite();
  }

  void checkPointWrite() throws ULjException {
    PsPersist persist = (PsPersist)_db.getPersistence();
    // The counter is written as a long at offset 0 and the row-store root as an int at offset 8,
    // matching setExistingRowStore.
    persist.writeStoreLong(_schema_data + OFFSET_TABLE_AUTOINCR, _autoinc_ctr);
    persist.writeStoreInt(_schema_data + OFFSET_TABLE_ROWS, _row_store);
    _write_volatile = false;
  }

  void checkPointComplete(boolean isFullCheckpoint) {
    if (isFullCheckpoint) {
      _write_volatile = false;
      for (int i = _indexes.count(); i > 0; ) {
        PsIndex index = (PsIndex)_indexes.elementAt(--i);
        if (index.isPersistent())
          index.checkPointComplete();
      }
    }
  }

  final JrRow createDownloadDeleteRow() throws ULjException {
    // Each table keeps one reusable row for download deletes: it is created and marked as a work
    // row once, and reset on every later call.
    if (_downloadDeleteRow == null) {
		_downloadDeleteRow = createRow();
		((PsRow)_downloadDeleteRow).setAsWorkRow();
    }
    else
      setRowForReuse((PsRow)_downloadDeleteRow);
    return _downloadDeleteRow;
  }

  final JrRow createRow() throws ULjException {
    JrValue[] vals = createRowValues();
    return new PsRow(this, vals);
  }

  final JrRow createProxyRow(int object_id) throws ULjException {
    getPersistence();
    return new PsRow(this, object_id);
  }

  JrRow deleteDownloadPrep(JrDatabase database, JrConnection conn, JrRow proxy) throws ULjException {
    JrRow row = super.deleteDownloadPrep(database, conn, proxy);
    (((PsPersist)_db.getPersistence())).consolidateIndexPageCache();
    return row;
  }

  // Releases the row's resources, then deletes it from the table and its row store.
 JrRow deleteTempRow(JrRow row_to_delete) throws ULjException {
    PsRow prow = (PsRow)row_to_delete;
    prow.releaseResources();
    return delete(prow);
  }

  JrRow delete(JrRow row, int[] index_position) throws ULjException {
    PsRow prow = (PsRow) row ;
    prow.lockInMemory();

    try{
	    // The row stays locked during the index delete and store removal so it cannot be dropped
	    // from memory, and the finally block unlocks it even on failure.
	    PsRow d_row = (PsRow)super.delete(row, index_position);
	    deleteFromStore(d_row);
	    // The caller's row keeps object id 0 afterwards, so a later deleteFromStore or
	    // releaseRowStorage on it does nothing.
	    prow.setObjectId(0);  // Not in row store anymore.
    	return d_row;
    }finally{
    	prow.unlockInMemory();
    }
  }

  void deleteFromStore(PsRow row) throws ULjException {
    int object_id = row.getObjectId();
    if (object_id != 0) {
      PsPersist persist = (PsPersist)_db.getPersistence();
      // The page number is taken before commitDelete, and the row-store root then points at the
      // page that held the row; the dirty flag makes the next checkpoint write that root.
      int pageno = persist.pageNoFromObjectId(object_id);
      persist.commitDelete(this, row);
      _row_store = pageno;
      _write_volatile = true;
    }
  }

  void drop(JrConnection conn) throws ULjException {
    // Persistent storage, cached arrays and index pages are freed before the superclass drops the
    // table.
    release();
    super.drop(conn);
  }

  void dropIndex(JrConnection conn, JrIndex index) throws ULjException {
    super.dropIndex(conn, index);
    ((PsIndex)index).releaseIndexPages((PsPersist)conn.getDatabase().getPersistence());
  }

  // flag bit 1 marks the table rows as loaded
  void ensureLoaded() throws ULjException {
    if (0 == (_flags & TABLE_IS_LOADED)) {
      try {
        // The flag is set before loading and cleared if loading throws, so a later call tries
        // again.
        _flags |= TABLE_IS_LOADED;
        _db.getPersistence().loadTableRows(this);
      }catch(ULjException e){
        _flags &= (~TABLE_IS_LOADED);
        throw e;
      }
    }
  }

  JrArray getCachedRowValues() {return _cached_row_values;}

  void initializeSchemaData(int schema_data) throws ULjException {
    PsPersist persist = (PsPersist)_db.getPersistence();
    _schema_data = schema_data;
    // A new row page becomes the root, and the dirty flag makes the first checkpoint write the new
    // record.
    _row_store = persist.createRowPage();
    _write_volatile = true;
  }
  void insert(JrRow row, boolean[] assigned_autoinc) throws ULjException {
    PsRow prow = (PsRow)row;
    prow.lockInMemory();
    try{
	    PsPersist persist = (PsPersist)_db.getPersistence();
	    persist.rowUseSubsequent(prow);
	    super.insert(row, assigned_autoinc);
	}finally{
    	prow.unlockInMemory();
    }
  }

  final void insertIntoIndexes(JrRow row) throws ULjException {
    PsPersist persist = (PsPersist)_db.getPersistence();
    PsRow prow = (PsRow)row;
    // Only a lock taken here is released here, so a caller's existing lock survives.
    boolean do_unlock = (! prow.isLockedInMemory());
    if (do_unlock)
      prow.lockInMemory();
    // A row stored here is taken out of the row store again when an index refuses it.
    boolean do_store = (prow.getObjectId() == 0);
    try{
	    storeRowOnInsert(prow);
	    super.insertIntoIndexes(row);
	}catch(ULjException e){
	    if (do_store)
	      deleteFromStore(prow);
	    throw e;
	}finally{
  		if (do_unlock)
      		prow.unlockInMemory();
    }
  }

  final JrRow insertUnique(JrRow row) throws ULjException {
    PsPersist persist = (PsPersist)_db.getPersistence();
    PsRow prow = (PsRow)row;
    boolean do_unlock = (! prow.isLockedInMemory());
    if (do_unlock)
      prow.lockInMemory();
    try{
    	// Unlike insertIntoIndexes, a failure here leaves a freshly stored row in the row store.
    	storeRowOnInsert(prow);
    	return super.insertUnique(row);
    }finally{
  		if (do_unlock)
      		prow.unlockInMemory();
    }
  }

  void setExistingPrimaryIndex() throws ULjException{
    JrIndex pix = getPrimaryIndex();
    pix.setPrimaryIndexColumns();
  }

  PsRow getExistingRow(int object_id) throws ULjException {
    PsRow row = (PsRow)createRow();
    row.setObjectId(object_id);
    readRow(row);
    return row;
  }

  int getSchemaDataOffset() {
  	return _schema_data;
  }

  void initializeSystemTable(int top_index) throws ULjException {
    super.initializeSystemTable(top_index);
  }

  void loadIndexes(PsPersist persist, boolean system_index_exists) throws ULjException {
    int n = _indexes.count();
    // With a system index each index loads itself. Otherwise the primary index is loaded first,
    // sharing scan coordinates, an unpack context and a work row with the secondary indexes loaded
    // against it.
    if (system_index_exists) {
      for (int i = 0; i < n; ++i) {
        PsIndex index = (PsIndex)_indexes.elementAt(i);
        index.load(persist, this);
      }
    }
    else {
      int[] coords = getMaximalCoords();
      PsUnpack up = new PsUnpack((PsDatabase)null);
      PsRow row = (PsRow)createRow();
      PsIndex pix = (PsIndex)getPrimaryIndex();
      pix.load(persist, this, null, up, row, coords);
      for(int i = 0; i < n; ++i) {
        PsIndex index = (PsIndex)_indexes.elementAt(i);
        if (index != pix)
          index.load(persist, this, pix, up, row, coords);
      }
    }
    // The table is marked loaded only when the database keeps persistent indexes.
    if (_db.hasPersistentIndexes())
      setLoaded();
  }

  void loadSystemTable(int table_id) throws ULjException {
    if(_db.hasPersistentIndexes()){
      ((PsIndex)_indexes.elementAt(0)).loadUsingSystemIndex(this, table_id);
    }else{
      ((PsPersist)_db.getPersistence()).loadTableRows(this);
    }
    // Clears the in-creation flag and sets the primary-index columns once the rows are present.
    _flags &= (~TABLE_IN_CREATION);
    setExistingPrimaryIndex();
    setLoaded();
  }

  void loadSystemRows() throws ULjException {}

  void readRow(PsRow row) throws ULjException {
    PsDatabase database = (PsDatabase)_db;
    PsUnpack up = new PsUnpack(database);
    PsPersist persist = (PsPersist)database.getPersistence();
    persist.loadPsRow(row.getObjectId(), row, up, this);
  }

  final boolean rowsHaveSamePrimaryKey(JrRow row1, JrRow row2) throws ULjException {
    PsRow.ensureInMemory(row1);
    PsRow.ensureInMemory(row2);
    return super.rowsHaveSamePrimaryKey(row1, row2);
  }

  int getRowStore() {return _row_store;}

  void release() throws ULjException {
    //tell the row limiter that these rows are gone
    if (hasBlobOrClob()) {
      // For blob or clob tables, walks index 0 from its starting position while getNextPos returns
      // 0 and releases each row's resources.
      JrIndex index = getIndex(0);
      int[] coords = new int[index.getLevel()];
      index.getStartingRow(coords);
      while (0 == index.getNextPos(coords)) {
        index.getRow(coords).releaseResources();
      }
    }
    PsPersist persist = (PsPersist)_db.getPersistence();
    if (_cached_row_values != null) {
        // The persistence layer's cached-array count drops by the whole pool size before the pool
        // is discarded.
        persist.decrementRowValuesCached(_cached_row_values.count());
        _cached_row_values.clear();
        _cached_row_values = null;
    }
    // Frees, in this order, LRU rows, the row-page ring, the 16-byte schema chunk, and every
    // index's pages.
    persist.pruneLruRows(this);
    persist.releasePageRing(_row_store,false);
    persist.freeSchemaChunk(_schema_data, SIZE_OF_TABLE_SCHEMA_DATA);
    releaseIndexes(persist);
  }

  void setAutoincCounter(long counter) {
    super.setAutoincCounter(counter);
    _write_volatile = true;
  }

  //When reading the catalog values of an existing table,
  //we want to load the schema data and the row store.
  void setExistingRowStore(int schema_data) throws ULjException {
    _schema_data = schema_data;
    PsPersist persist = (PsPersist)_db.getPersistence();
    // Reads back what checkPointWrite stored at the same offsets.
    _row_store = persist.readStoreInt(_schema_data + OFFSET_TABLE_ROWS);
    _autoinc_ctr = persist.readStoreLong(_schema_data + OFFSET_TABLE_AUTOINCR);
  }

  void setIndex(PsIndex index, int pos) throws ULjException {_indexes.setElementAt(index, pos);}

  void setRowForReuse(PsRow row) throws ULjException {
     // Value-level reset is needed only for tables with blob or clob columns; the row itself is
     // always reset.
     if (hasBlobOrClob()) {
      for (int count = _columns.count(); count > 0;) {
        JrValue val = row.getValue(--count);
        val.setForReuse();
      }
    }
    row.setRowForReuse();
   }

  void setRowStore(int root) {_row_store = root;}

  void setSchemaData(int offset) {_schema_data = offset;}

  void storeRow(PsRow row) throws ULjException {
    PsPersist persist = (PsPersist)_db.getPersistence();
    // Appends the row to this table's row store and gives it the returned object id, which also
    // makes later storeRowOnInsert calls skip it.
    int objid = persist.writeNewObject(_row_store, row, 0, 0, this);
    row.setObjectId(objid);
  }

  private void storeRowOnInsert(PsRow prow) throws ULjException {
  	// Stores the row only when it has no object id and the configuration does not write at end,
  	// then removes its blobs from the in-progress list.
  	if ((prow.getObjectId() == 0) && !((JrConfigPersistent) _db.getConfiguration()).writeAtEnd()) {
      // The row has not been stored yet. Store it.
      storeRow(prow);
      prow.removeInProgressBlobs((PsDatabase)_db);
    }
  }

  // Stores the new row if needed, performs the update, then removes the proxy row from the row store.
  JrRow update(JrRow proxy, JrRow row) throws ULjException {
    PsRow new_prow = (PsRow)row ;
    PsRow prow = (PsRow)proxy ;

    // The new row is written before the index update so it has an object id. Afterwards the
    // proxy's stored copy is removed, and both rows are unlocked even on failure.
    storeRowOnInsert(new_prow) ;

    new_prow.lockInMemory() ;
    prow.lockInMemory() ;

    try{
		PsRow old_prow = (PsRow)super.update(prow, new_prow) ;
		deleteFromStore(prow) ;

		return old_prow ;
	}finally{
    	new_prow.unlockInMemory() ;
    	prow.unlockInMemory() ;
    }
  }

  void releaseIndexes(PsPersist persist) throws ULjException{
    for (int i = _indexes.count(); i > 0; ) {
	    PsIndex index = (PsIndex)_indexes.elementAt(--i);
 	    index.releaseIndexPages(persist);
    }
  }

  void writeTempTable(PsPersist persist, int position) throws ULjException {
    persist.writeNewSystemObject(50, this, 0, position);
  }

  public final short persist(byte[] buffer, int offset, int page_size, int mode, JrTable table) throws ULjException {
    int original = offset;
    // Layout: table id, mode, schema offset and column count, then for each column its flag byte,
    // type and, for types 3, 9 and 11, a size, then the primary index. The returned value is the
    // byte count.
    offset += Utility.packRowpackedLong(buffer, offset, _table_id, false);
    offset += Utility.packRowpackedLong(buffer, offset, mode, false);
    offset += Utility.packRowpackedLong(buffer, offset, _schema_data, false);
    int n = _columns.count();
    offset += Utility.packRowpackedLong(buffer, offset, n, false);
    // Columns are written last to first. With 3 columns the order is 2, 1, 0, and unpack's
    // --num_columns rebuilds positions 2, 1, 0 in the same order.
    while (n > 0){
      JrColumn col = (JrColumn)_columns.elementAt(--n);
      offset += Utility.packByte(buffer, offset, col.getFlags());
      JrDomain dom = col.getDomain();
      short type = dom.getType();
      offset += Utility.packRowpackedLong(buffer, offset, type, false);
      // these domain types also carry a size
      switch (type) {
        case 3:
        case 9:
        case 11:
          offset += Utility.packRowpackedLong(buffer, offset, dom.getSize(), false);
      }
    }
    offset = ((PsIndex)_indexes.elementAt(0)).packForTempTable(buffer, offset, this);
    return (short)(offset - original);
  }

  public final void unpack(PsUnpack p) throws ULjException {
    byte[] buf = p.getPage();

    // Each unpackRowpackedLong is followed by Utility.getNextOffset to find where the next field
    // starts.
    _table_id = (int)Utility.unpackRowpackedLong(buf, p.getOffset());
    // table mode is skipped
    Utility.unpackRowpackedLong(buf, Utility.getNextOffset());
    int schema_data = (int)Utility.unpackRowpackedLong(buf, Utility.getNextOffset());
    int offset = Utility.getNextOffset();
    // The row store and autoincrement counter come from the store record at the unpacked schema
    // offset.
    setExistingRowStore(schema_data);
    int num_columns = (int)Utility.unpackRowpackedLong(buf, offset);
    offset = Utility.getNextOffset();
    while (num_columns > 0) {
        JrColumn column = new JrColumn(--num_columns);
        column.setFlags(Utility.unpackByte(buf, offset++));
        int type = (int)Utility.unpackRowpackedLong(buf, offset);
        offset = Utility.getNextOffset();
        JrDomain domain;
        switch (type) {
            case 3:
            case 9:
            case 11:
                int len = (int)Utility.unpackRowpackedLong(buf, offset);
                offset = Utility.getNextOffset();
                domain = JrDomain.makeDomain(type, len);
                break;
            default:
                domain = JrDomain.makeDomain(type);
            }
        column.setDomain(domain);
        // Column names are not serialized, so every rebuilt column has an empty name.
        column.setName("");
        _columns.setElementAt(column, num_columns);
    }
    // Prefix bits are computed from the rebuilt columns before the primary index is unpacked and
    // placed at position 0.
    computePrefixBits();
    PsIndex pi = PsIndex.unpackForTempTable(buf, offset, this);
    _indexes.setElementAt(pi,0);
 }
}
