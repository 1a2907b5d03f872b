/*
 * Persistent row that belongs to a PsTable and may be only a proxy holding its object id. Each
 * value accessor first calls ensureInMemory, which passes the row to the database persistence's
 * rowUseSubsequent before the superclass reads the values. The row also keeps the persistence
 * layer's row-id records in step through a reference count and id changes, and holds the LRU and
 * MRU neighbour links that the persistence layer sets. Rows locked in memory carry a flag bit.
 */
package welredex.ultralitej.implementation;

import welredex.ml.uljprotocol.SyncRow;
import welredex.ml.uljprotocol.SyncTable;
import welredex.ultralitej.ULjException;

class PsRow extends JrRow implements PsPersistent {
  //--------------------------------------------------------------------------
  // FIELDS
  //--------------------------------------------------------------------------

  protected PsTable _table;

  /**
   * Neighbour links set and read through setLru/setMru and getLru/getMru; nothing in this class
   * walks them itself.
   */
  private PsRow _link_lru, _link_mru;

  /**
   * Number of outstanding recordRowID calls not yet matched by removeRowID; only rows with a
   * nonzero object id are counted.
   */
  private int _ref_count;

  //--------------------------------------------------------------------------
  // CONSTRUCTORS
  //--------------------------------------------------------------------------

  PsRow(JrTable table, JrValue[] values) {
    super(values);
    _table = (PsTable)table;
  }

  PsRow(JrTable table, JrValue[] values, int object_id) {
    this(table, values);
    try {
      setObjectId(object_id);
    } catch (ULjException ex) {}
  }

  /**
   * Creates a proxy that has an object id but no values; setAsProxy clears the contents of an
   * existing row.
   */
  PsRow(JrTable table, int object_id) {
    super(object_id);
    _table = (PsTable)table;
  }

  //--------------------------------------------------------------------------
  // MAINTENANCE
  //--------------------------------------------------------------------------

  JrRow deepCopy(JrTable table) throws ULjException {
    // The values must be present before the superclass copies them.
    ensureInMemory();
    PsRow dest = (PsRow)super.deepCopy(table);
    dest._object_id = this._object_id;
    dest._table = (PsTable)table;
    dest._flags = this._flags;
    return dest;
  }

  void ensureInMemory() throws ULjException {
    PsPersist per = (PsPersist)_table.getDatabase().getPersistence();
    per.rowUseSubsequent(this);
  }

  static void ensureInMemory(JrRow p_row) throws ULjException {
    if (p_row instanceof PsRow)
      ((PsRow)p_row).ensureInMemory();
  }

  //when a row is moved from one table to another, it cannot just
  //be cast to persistent, since it may still be a non-persistent
  //row that is part of an in-memory "in progress" blob.
  //So, the row is checked to see if it
  //is in that situation and, if so, it is written to storage.
  void ensureStored(JrTable p) throws ULjException {
    ensureInMemory();
    // Object id 0 means the row has not yet been written to any row store.
    if (getObjectId() == 0)  //this is in-progress
      p.storeRow(this);
  }

  PsRow getLru() {return _link_lru;}

  PsRow getMru() {return _link_mru;}

  PsTable getTable() {return _table;}

  // flag bit 1 marks the row as locked in memory
  boolean isLockedInMemory() {return 0 != (_flags & LOCK_IN_MEMORY);}

  void lockInMemory() {_flags |= LOCK_IN_MEMORY;}

  final void recordRowID() throws ULjException {
    if (_object_id != 0) {
      // Only the first recording reaches the persistence layer. For example, two calls raise the
      // count to 2 with one persist.recordRowID call, and the second removeRowID drops it to 0 and
      // calls persist.removeRowID.
      if (_ref_count == 0) {
        PsPersist persist = (PsPersist)_table.getPersistence();
        persist.recordRowID(this);
      }
      ++_ref_count;
    }
  }

  final void removeInProgressBlobs(PsDatabase db) throws ULjException {
    BlobValue blob = null;
    PsPersist persist = (PsPersist)db.getPersistence();
    // Walks the columns from last to first. Type 12 is handled as a BlobValue and type 10 as a
    // ClobValue that wraps a blob; every other type is skipped.
    for (int i = getValueCount(); i > 0; ) {
      JrValue v = getValue(--i);
      int t = v.getDomain().getType();
      switch (t) {
        case 12:
          blob = (BlobValue)v;
          break;
        case 10:
          blob = ((ClobValue)v).getBlob();
          break;
        default:
          continue;
      }
      Integer blob_id = persist.findInProgressBlob(((PsBlob)blob).getBlobStore());
      if (blob_id != null) {
        persist.removeInProgressBlob(blob_id);
      }
    }
  }

  final void removeRowID() throws ULjException {
    if (_object_id != 0) {
      // The count is reset to 0 so that extra removals cannot push it below zero.
      if (--_ref_count <= 0) {
        PsPersist persist = (PsPersist)_table.getPersistence();
        persist.removeRowID(this);
        _ref_count = 0;
      }
    }
  }

  final void releaseResources() throws ULjException {
    PsTable table = _table;
    // Values are released only for tables with blob or clob columns, but the row-limiting removal
    // always happens.
    if (table.hasBlobOrClob()) {
      ensureInMemory();
      int count = getValueCount();
      while (count > 0) {
        JrValue val = getValueInternal(--count);
        val.release();
      }
    }
    PsPersist persist = (PsPersist)table.getPersistence();
    persist.rowLimitingRemove(this);
  }

  void releaseRowStorage() throws ULjException {
    if (_object_id != 0) {
      PsPersist persist = (PsPersist)_table.getPersistence();
      persist.commitDelete(_table, this);
    }
  }

  void setAsProxy() {
    _contents = null;
  }

  void setLru(PsRow row) {_link_lru = row;}

  void setMru(PsRow row) {_link_mru = row;}

  final void setObjectId(int object_id) throws ULjException {
    // Setting the same id does nothing. Moving from a nonzero id first has the persistence layer
    // replace its record, and the finally block stores the new id even if that replacement throws.
    if (_object_id != object_id) {
      try {
        if (_object_id != 0) {
          PsPersist persist = (PsPersist)_table.getPersistence();
          persist.replaceRowID(this, object_id);
        }
      } finally {
        super.setObjectId(object_id);
      }
    }
  }

  void unlockInMemory() {_flags &= ~LOCK_IN_MEMORY;}

  public final short persist(byte[] buffer, int offset, int page_size, int mode, JrTable table) throws ULjException {
    // The returned short is the number of bytes packed at offset.
    return (short)pack(buffer, offset, table);
  }

  public final void unpack(PsUnpack p) throws ULjException {
    JrTable table = p.getTable();
    // Reads the values from the unpack page, takes the object id from the unpack context, and
    // advances the context's offset past the packed row.
    int offset = unpack(p.getPage(), p.getOffset(), table);
    _object_id = p.getObjectId();
    p.setOffset((short)offset);
  }

  void endBlobUpdatePhase() throws ULjException {
    ensureInMemory();
    super.endBlobUpdatePhase();
  }

  JrValue getValue(int column) throws ULjException {
    ensureInMemory();
    return super.getValue(column);
  }

  int getValueCount() throws ULjException {
    ensureInMemory();
    return super.getValueCount();
  }

  JrValue[] getValues() throws ULjException {
    ensureInMemory();
    return super.getValues();
  }

  void setDownloadedValues(SyncRow serverRow, SyncTable stable) throws ULjException {
    ensureInMemory();
    super.setDownloadedValues(serverRow, stable);
  }

  void setUploadValues(SyncRow  source) throws ULjException {
    ensureInMemory();
    super.setUploadValues(source);
  }
}
