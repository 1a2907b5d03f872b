/*
 * Page-based persistent store shared by concrete storage subclasses. It keeps a small cache of
 * fixed-size pages in which each slot records its logical page number plus locked and dirty bits,
 * and every page access follows a lock, getCachedPage, optional markModified, unlock sequence. Row
 * pages form circular rings per table: a slot array grows from the front of the page and packed
 * rows grow down from its end, while page 0 holds the header, the heads of the system rings and
 * the database version. openStore authenticates, upgrades and recovers an existing file and
 * createStore lays out a new one, while transaction logs, B-tree nodes, blob chains and
 * schema-data chunks all pass through the same cache. An optional row-limiting list turns the
 * least recently used rows into proxies once a maximum count is reached.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.Configuration;
import welredex.ultralitej.EncryptionControl;
import welredex.ultralitej.ULjException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Implementation. Persistent store: abstract superclass of the page based
 * persistence implementations.
 */
abstract class PsPersist extends DbPersistence {
    protected int _OOM_counter;
    protected String _db_name;
    /**
     * Database object built by connectDatabase or createDatabase; the cache, recovery and
     * row-limiting code read the configuration and tables through it.
     */
    protected PsDatabase _db;
    /**
     * Page size in bytes, a multiple of 32 once createStoreInternals or openStore has set it;
     * openStore holds 128 here only while it reads the header.
     */
    protected int _page_size;
    /**
     * Next table number handed out by createRowPage(); openStore sets it to one above the highest
     * table number found in the page table, so it is at least 11 after an open.
     */
    private short _table_count;
    private PhysicalStore _store;
    /**
     * Bump pointer, as an object id, used by allocateSchemaDataObjectId; createSchemaData and
     * openStore both reset it to OFFSET_SCHDATA_ALLOC on the first schema-data page.
     */
    protected int _schema_data;
    /**
     * First page numbers, held as Integer, of blobs still being written; writeInProgressBlobs
     * saves them to a page chain so that the next open can free their pages.
     */
    protected JrArray _in_progress_blobs;
    protected byte _db_type;
    /**
     * Page table giving, per logical page, a state byte, an owning table number, the free space
     * and the physical page number used for reads.
     */
    protected PsPageTable _pt;
    /**
     * In-memory copy of page 0, laid out by the P0_ offsets below and written back by
     * writePageZero.
     */
    protected byte[] _page_0;
    /**
     * Created only when row limiting is on, in createStoreInternals; the delegating methods near
     * the end skip it while it is null.
     */
    protected PsIndexLeafCache _index_leaf_cache;
    static final int OBJECT_ID_MODIFIED = 0x80000000;
    static final int OBJECT_ID_WRITTEN = 0x40000000;
    static final int OBJECT_ID_MARKERS = 0xC0000000;
    protected static final short CACHE_SIZE = (short)4;
    protected static final short PAGE_TBL_HDR = 4;
    protected static final short PAGE_TBL_FIXED_PAGES = 2;
    protected static final short P0_OLD_DB_VERSION = 0;
    protected static final short P0_HEADER = 4;
    /**
     * The first P0_FIXED_AREA bytes are passed to the store as its static header size; the page
     * count stored at P0_NUM_PAGES starts right after them, and openStore reads it back as the
     * number of page-table entries.
     */
    protected static final short P0_FIXED_AREA = 32;
    protected static final short P0_NUM_PAGES = 32;
    protected static final short P0_FREE_01 = 36;
    /**
     * Short written from _pt.getOldList() by writePageZero.
     */
    protected static final short P0_LIST_INDICATOR = 38;
    /**
     * Short holding the page size divided by 32, so 32 stands for 1024-byte pages; openStore
     * multiplies it back.
     */
    protected static final short P0_PAGE_SIZE = 40;
    /**
     * Pages reserved for the page table itself, taken with findSystemFreePage when the store is
     * created.
     */
    protected static final short P0_PAGE_TABLE_0 = 42;
    protected static final short P0_PAGE_TABLE_1 = 46;
    /**
     * Start of the temp tables.
     */
    static final short P0_TEMP_TABLES_START = 50;
    /**
     * This field and P0_UNCOMMIT_LOG_START each hold one page number of a row-page ring, from
     * which the log reader and writer start.
     */
    protected static final short P0_TRANS_LOG_START = 54;
    protected static final short P0_CHECKPOINT_HWM = 58;
    protected static final short P0_COMMIT_COUNT = 62;
    /**
     * Head of the in-progress blob list chain, 0 when the chain is empty.
     */
    protected static final short P0_IN_PROGRESS_BLOBS = 66;
    /**
     * Password hash, written and checked only when no encryption is configured.
     */
    protected static final short P0_HASHED_PSWD = 70;
    protected static final short P0_UNCOMMIT_LOG_START = 74;
    /**
     * Page number of the first schema-data page; the pages after it are reached through
     * OFFSET_SCHDATA_LINK.
     */
    protected static final short P0_SCHEMA_DATA = 78;
    protected static final short P0_FREE_02 = 82;
    protected static final short P0_DB_ID = 86;
    protected static final short P0_PARTITION_SIZE = 90;
    /**
     * Single byte, 0 or 1, telling whether the indexes are persistent.
     */
    protected static final short P0_PERSISTENT_IDX = 94;
    /**
     * Single byte; openStore rejects a header holding 1 here with error -1006, and writePageZero
     * resets it to 0.
     */
    protected static final short P0_IS_CORRUPT = 95;
    protected static final short P0_CHECKPOINT_ID = 96;
    protected static final short P0_DB_TYPE = 100;
    protected static final short P0_DELAY_CHECKPOINT = 101; // bool
    /**
     * Version int; older files keep their version at P0_OLD_DB_VERSION, which authenticate and
     * openStore copy here when this field reads 0.
     */
    protected static final short P0_DB_VERSION = 102;
    /**
     * Header fields end at 106, inside the 128 bytes that openStore reads before it knows the page
     * size.
     */
    protected static final short P0_END_OF_PAGE0 = 106;
    /**
     * Row page layout: an int link to the next page of the ring at 0, a short row count at 4 and a
     * short deleted count at 6.
     */
    static final short OFFSET_ROW_LINK = 0;
    static final short OFFSET_ROW_COUNT = 4;
    static final short OFFSET_NUM_DELETED = 6;
    /**
     * The slot array starts at 8 with one 2-byte row start offset per row; rows are packed from
     * the end of the page downward, so a later slot holds a row at a lower address.
     */
    static final short OFFSET_ROW_OFFSETS = 8;
    static final short ROW_OFFSET_SIZE = 2;
    /**
     * Bytes before the first slot; an empty page therefore has _page_size - 8 bytes of free space,
     * e.g. 1016 for a 1024-byte page.
     */
    static final short ROW_PAGE_OVERHEAD = OFFSET_ROW_OFFSETS;
    /**
     * High bit of a slot value marking the row as deleted; findRowEnd and findStartOfRowsInPage
     * also start from this value, meaning that no live row has been found yet.
     */
    static final short RP_DELETED = (short) 0x8000;
    /**
     * B-tree node page layout: a short child count at 0, a leaf flag byte at 2 and 4-byte child
     * ids from 4.
     */
    protected static final short BT_CHILD_COUNT = 0;
    protected static final short BT_LEAF = 2;
    protected static final short BT_CHILDREN = 4;
    /**
     * Blob page layout: the int at 0 links to the next blob page and 0 ends the chain; the first
     * page keeps a length at 4 with data from 8, while the following pages carry data from 4.
     */
    static final short OFFSET_BLOB_LINK = 0;
    static final short OFFSET_BLOB_LENGTH = 4;
    static final short OFFSET_BLOB_DATA_0 = OFFSET_BLOB_LENGTH + 4;
    static final short OFFSET_BLOB_DATA_OTHERS = 4;
    static final short OFFSET_CLOB_LENGTH = 8;
    /**
     * In-progress blob list page: the link at 0, an entry count at 4 and 4-byte first page numbers
     * from 8.
     */
    static final short OFFSET_BLOB_NUM_ENTRIES = 4;
    static final short OFFSET_BLOB_ENTRIES = 8;
    /**
     * Schema-data page layout: a link to the next schema page at 0 (0 ends the chain), the head of
     * the free-chunk list at 4, and the allocatable area from 8.
     */
    protected static short OFFSET_SCHDATA_LINK = 0;
    protected static short OFFSET_SCHDATA_FREE = 4;
    protected static short OFFSET_SCHDATA_ALLOC = 8;
    /**
     * Header of a free chunk: link to the next free chunk and the chunk size; a leftover tail
     * smaller than 8 bytes has no room for this header and is not split off.
     */
    protected static short OFFSET_SD_FREE_CHUNK_LINK = 0;
    protected static short OFFSET_SD_FREE_CHUNK_SIZE = 4;
    protected static short OFFSET_SD_FREE_CHUNK_MIN_SIZE = 8;
    /**
     * Cache slots, each one page long; slot indexes are what lock returns and what getCachedPage
     * takes.
     */
    protected byte[][] _pages;
    /**
     * Clock value at each slot's last lock, unlock or markModified; eviction picks the smallest.
     */
    protected int[] _last_refed;
    /**
     * Per slot, the low 30 bits hold the logical page number and the two high bits are PC_LOCKED
     * and PC_DIRTY.
     */
    protected int[] _log_page_no;
    /**
     * Counter bumped on every slot touch to order references for eviction.
     */
    protected int _clock;
    /**
     * Number of slots in use; getAccessNumber hands out fresh slots until it reaches _pages.length
     * and then evicts.
     */
    protected int _cache_count;
    protected final static int PC_LOCKED = 0x80000000;
    protected final static int PC_DIRTY = 0x40000000;
    protected final static int PC_REMOVE_FLAGS = 0x3fffffff;
    /**
     * Reserved child ids in leaf node pages standing for the dummy before and after rows instead
     * of real row ids.
     */
    protected final static int PS_IDX_BEFORE = 1;
    protected final static int PS_IDX_AFTER = 2;
    /**
     * Ends of the row-limiting list. Following getMru() from _row_mru leads toward _row_lru, and
     * getLru() leads the other way, as rowUseMostRecent links them.
     */
    protected PsRow _row_lru;
    protected PsRow _row_mru;
    /**
     * Number of rows linked into the row-limiting list.
     */
    protected int _rows_in_memory;
    /**
     * Set by setRowLimiting when a minimum row threshold is configured; pruning and proxy loading
     * clear it for their duration and restore it in finally blocks.
     */
    private boolean _row_limiting;
    /**
     * Count of row value arrays handed to table caches during pruning, capped by
     * _cached_row_maximum, which is the maximum threshold minus the minimum.
     */
    private int _cached_row_values;
    private int _cached_row_maximum;
    /**
     * Values for the database type byte stored at P0_DB_TYPE.
     */
    protected final static byte DB_TYPE_UNKNOWN = 0;
    protected final static byte DB_TYPE_SHADOW = 1;
    protected final static byte DB_TYPE_NO_SHADOW = 2;
    protected final static byte DB_TYPE_AT_END = 3;
    /**
     * Maps an object id to the single PsRow that represents it; created only with row limiting,
     * and the record, remove and replace methods throw -300 when a second row claims an id.
     */
    private HashMap<Integer,PsRow> _row_map;

    /**
     * Only the store and the blob list are set here; the cache, page table and page 0 come from
     * createStoreInternals, called by createStore or openStore.
     */
    PsPersist(PhysicalStore store) {
        _store = store;
        _in_progress_blobs = new JrArray();
    }

    /**
     * Checks the header page read by openStore: the version must lie within the accepted range,
     * and without encryption the stored password hash must match the configured password.
     */
    private void authenticate(JrConfigPersistent config, byte[] page) throws ULjException {
        int db_version = Utility.unpackInt(page, P0_DB_VERSION);
        // A zero new-style version means an older file, whose version sits at the old offset; it
        // is copied forward so later reads find it at P0_DB_VERSION.
        if (0 == db_version) {
            db_version = Utility.unpackInt(page, P0_OLD_DB_VERSION);
            Utility.packInt(page, P0_DB_VERSION, db_version);
        }
        // Versions below the oldest supported value or above the current one, the value
        // createStore writes, are rejected with -1005 and the database name.
        if ((db_version < 20080624) ||
            (db_version > 20081225)) {
            JrException.throwException(-1005, config.getDatabaseName());
        }
        // With encryption configured the hash is not compared; createStore likewise stores no hash
        // in that case.
        if (null == config.getEncryption()) { //only checking password if no encryption in progress
            int pw_hash = Utility.hash(config.getPassword());
            if (Utility.unpackInt(page, P0_HASHED_PSWD) != pw_hash) {
                authenticationFailure();
            }
        }
    }

    /**
     * Bridges the generic table type to the PsTable overload below; both arguments must be PsTable
     * instances or the casts throw.
     */
    public void alterTableFixup(JrTable newTab, JrTable oldTab) throws ULjException {
        alterTableFixup((PsTable) newTab, (PsTable) oldTab);
    }

    /**
     * After an ALTER, moves the new table into the old table's stored slots. Contents are swapped
     * and then the offsets are exchanged, so each table keeps its own bytes but now lives at the
     * other's location; the new table thus takes over the old schema-data address, and the same is
     * done per index.
     */
    public void alterTableFixup(PsTable newTab, PsTable oldTab) throws ULjException {
        int i;
        int old_schemaData = oldTab.getSchemaDataOffset();
        int new_schemaData = newTab.getSchemaDataOffset();
        // 16 bytes: 4 + 12, matching the 4 * 4 bytes createTable allocates for current versions.
        swapPageData(new_schemaData, old_schemaData, 4+12);
        newTab.setSchemaData(old_schemaData);
        oldTab.setSchemaData(new_schemaData);

        // Indexes are matched by name; a new index with no same-named old index keeps its own
        // schema data unchanged.
        if (getConfiguration().hasPersistentIndexes()) {
            int j;

            // Fixup the indexes.
            for (i = newTab.getIndexCount(); i > 0;) {
                PsIndex new_idx = (PsIndex) newTab.getIndex(--i);
                String name = new_idx.getName();
                for (j = oldTab.getIndexCount(); j > 0;) {
                    PsIndex old_idx = (PsIndex) oldTab.getIndex(--j);
                    if (name.equals(old_idx.getName())) {
                        new_schemaData = new_idx.getOffsetRootSchemaData();
                        old_schemaData = old_idx.getOffsetRootSchemaData();
                        // Each index owns 8 bytes of schema data, the same 2*4 that createIndex
                        // allocates.
                        swapPageData(new_schemaData, old_schemaData, 4+4);
                        new_idx.setVolatileData(old_schemaData);
                        old_idx.setVolatileData(new_schemaData);
                        break;
                    }
                }
            }
        }

        // Now, move the pages of the old table over to the new table number.
        short new_tblnum = _pt.getTableNumber(newTab.getRowStore());
        // Every page tagged with the old table's number is retagged with the new one, so the rows
        // stored by the old table now belong to the new table.
        short old_tblnum = _pt.getTableNumber(oldTab.getRowStore());
        for (i = _pt.getPageCount(); i > 0;) {
            if (_pt.getTableNumber(--i) == old_tblnum) {
                _pt.setTableNumber(i, new_tblnum);
            }
        }
    }

    private void authenticationFailure() throws ULjException {
        JrException.throwException(-103);
    }

    /**
     * Find a page that can contain an object of the given size. If page pno
     * is too full and no other page of its table has room, a new page is
     * linked into the ring after pno. Returns the locked cache slot.
     */
    private int findPageToContainObject(int pno, short size, boolean skipSearch) throws ULjException {
        // pgn stays -1 until a slot is locked, so the final check knows whether an existing page
        // still needs locking.
        int pgn = -1;
        int found_lpno = -1;
        short free_space = _pt.getFreeSpace(pno); // current amount of free space seen
        int lpno = pno;

        // Pages with enough room are used as they are; otherwise the search below looks for
        // another page of the same table.
        if (free_space < size) {
            short tab_no = _pt.getTableNumber(pno);
            boolean can_contain = false;
            if (!skipSearch) {
                // Are there other pages currently in memory that have enough free space?
                for (int i=0; i < _cache_count; ++i) {
                    lpno = getLogicalPageNumber(i);
                    can_contain = _pt.pageCanContainObject(lpno, tab_no, size);
                    if (can_contain) {
                        break;
                    }
                    // A cached page in state 1 is remembered so that a new page can be taken from
                    // the cache instead of allocated; the last such slot seen wins.
                    if (1 == _pt.getState(lpno)) {
                        found_lpno = lpno;  // remember a free page in the cache
                    }
                }
                if (!can_contain) { // if we couldn't find anything in the cache, try past history
                    // Falls back to every logical page, from the highest number down, taking the
                    // first one pageCanContainObject accepts.
                    for (int i=_pt.getPageCount(); i > 0 && !can_contain; ) {
                        lpno = --i;
                        can_contain = _pt.pageCanContainObject(lpno, tab_no, size);
                    }
                }
            }

            if (!can_contain) {  // we need to allocate a new page
                int new_lpno;
                // Either the remembered cached page is given an initial state and locked, or
                // allocateLogicalPage returns a locked, dirty slot for a fresh page.
                if (-1 == found_lpno) {
                    pgn = allocateLogicalPage();
                    new_lpno = getLogicalPageNumber(pgn); // must be after alloc
                }
                else {
                    new_lpno = found_lpno;
                    setInitialPageState(new_lpno);
                    pgn = lock(new_lpno);
                }

                // Link the new page into the ring after pno.
                int old_pgn = lock(pno);
                byte[] old_page = getCachedPage(old_pgn);
                int next_pno = Utility.unpackInt(old_page, OFFSET_ROW_LINK);
                Utility.packInt(old_page, OFFSET_ROW_LINK, new_lpno);
                markModified(old_pgn);
                unlock(old_pgn);
                // The new page is tagged with pno's table number and given the free space of an
                // empty page before its contents are wiped below.
                setFreeSpace(new_lpno);
                _pt.setTableNumber(new_lpno, tab_no);

                byte[] page = getCachedPage(pgn);
                initializeRowPage(page, next_pno);
                markModified(pgn);
                lpno = new_lpno;
            }
        }
        // The returned slot is always locked; callers unlock it after writing the row.
        if (-1 == pgn) {
            pgn = lock(lpno);
        }
        return pgn;
    }

    /**
     * The second argument is a slot count, not a byte offset. Slots are scanned from the last one
     * backward and the first live start is returned, which is the lowest-addressed row on the
     * page; RP_DELETED comes back when every slot is deleted.
     */
    private short findStartOfRowsInPage(byte[] page, short offset) {
        short row_start = RP_DELETED;
        for (int i = offset; i > 0; ) {
            row_start = Utility.unpackShort(page, OFFSET_ROW_OFFSETS + (--i) * ROW_OFFSET_SIZE);
            if ((row_start & RP_DELETED) == 0) break;
        }
        return row_start;
    }

    /**
     * Find the end of row at offset.
     */
    int findRowEnd(byte[] page, short offset, short rows_on_page) {
        // Starting at the slot just before the given slot offset and moving toward slot 0, looks
        // for a live row start, which is where this row ends because earlier slots hold higher
        // addresses. With slot 8 at 994 and slot 10 at 974, slot 10 ends at 994 and slot 8 ends at
        // the page end, 1024.
        short row_end = RP_DELETED;
        for (int i = offset - ROW_OFFSET_SIZE; (row_end & RP_DELETED) != 0; i -= ROW_OFFSET_SIZE) {
            if (i < OFFSET_ROW_OFFSETS) {
                return _page_size;
            }
            row_end = Utility.unpackShort(page, i);
        }
        return row_end;
    }

    /**
     * Free the pages of the blobs recorded as in progress in page 0.
     */
    void freeInProgressBlobs() throws ULjException {
        // Releases only the pages of the list chain itself, reading each link before releasing its
        // page; blob pages named in the entries are left alone, unlike releaseInProgressBlobs.
        int pno, new_pno;
        for (pno = Utility.unpackInt(_page_0, P0_IN_PROGRESS_BLOBS); pno != 0; pno = new_pno) {
            int pgn = lock(pno);
            byte[] page = getCachedPage(pgn);
            new_pno = Utility.unpackInt(page, OFFSET_BLOB_LINK);
            unlock(pgn);
            releasePage(pno);
        }
        Utility.packInt(_page_0, P0_IN_PROGRESS_BLOBS, 0);
    }

    /**
     * Casts the database configuration; every PsPersist database is built with a
     * JrConfigPersistent.
     */
    protected JrConfigPersistent getConfiguration() {
        return (JrConfigPersistent) getDatabase().getConfiguration();
    }

    /**
     * Read from the configuration, which openStore updates with the page size stored in the file.
     */
    int getPageSize() {
        return getConfiguration().getPageSize();
    }

    int getSchemaData() {
        return _schema_data;
    }

    /**
     * Create a new row in page pno and with data defined by persistent.
     */
    protected int persistRow(byte[] page, int pno, PsPersistent persistent, short row_size, int level, int misc, JrTable table)
        throws ULjException 
    {
        // The returned object id points at the row's slot, not its data, so rows can slide within
        // the page (as in commitDelete and createSpaceInRowPage) while their ids stay valid.
        short row_before_offset = createSpaceInRowPage(page, pno, row_size, table);

        persistent.persist(page, Utility.unpackShort(page, row_before_offset), level, misc, table);
        return objectId(pno, row_before_offset);
    }

    /**
     * Makes room for a row of row_size bytes, the 2-byte slot included, and returns the byte
     * offset of its slot, which already holds the new row start. The row takes the first deleted
     * slot if there is one; otherwise a slot is appended.
     */
    private short createSpaceInRowPage(byte[] page, int pno, short row_size, JrTable table)
        throws ULjException {
        short offset = OFFSET_ROW_OFFSETS;
        short free_space = _pt.getFreeSpace(pno);
        short rows_on_page = Utility.unpackShort(page, OFFSET_ROW_COUNT);
        short rows_deleted = Utility.unpackShort(page, OFFSET_NUM_DELETED);
        // A row larger than a whole page minus the 8-byte header can never fit, and fails with
        // -1132 naming the table.
        if (_page_size < row_size+ROW_PAGE_OVERHEAD) {
            JrException.throwException(-1132, table.getName());
        }

        // When some rows remain live, the rows below the reused slot's area are shifted down to
        // open a gap of the right size at that slot's position.
        if (rows_deleted > 0) {
            if (rows_deleted < rows_on_page) {
                int i;

                // find a deleted slot
                for (i = 0; i<rows_on_page; ++i, offset += ROW_OFFSET_SIZE) {
                    if (0 != (Utility.unpackShort(page, offset) & RP_DELETED)) break;
                }

                // The gap opens just below this end: the start of the nearest earlier live row, or
                // the page end if there is none.
                int next_row_end = findRowEnd(page, offset, rows_on_page);
                row_size -= 2; //we are not going to write in row offset for the deleted row
                // move rows left and decrement offsets
                int row_start = findStartOfRowsInPage(page, rows_on_page);

                // Moves the rows of later slots, from the lowest live row up to next_row_end, down
                // by row_size; copying upward in address is right because the destination is
                // lower.
                for (i = row_start; i < next_row_end; ++i) {
                    page[i-row_size] = page[i];
                }
                int startOffsetTev = OFFSET_ROW_OFFSETS+rows_on_page*ROW_OFFSET_SIZE;

                // Only live slots after the reused one moved, so only their starts drop by
                // row_size; deleted slots keep their values and marks.
                for (i=offset+ROW_OFFSET_SIZE; i < startOffsetTev; i += ROW_OFFSET_SIZE) {
                    row_start = Utility.unpackShort(page, i);
                    if (0 == (row_start & RP_DELETED)) {
                        Utility.packShort(page, i, (short)(row_start - row_size));
                    }
                }
                Utility.packShort(page, offset, (short)(next_row_end - row_size));
                Utility.packShort(page, OFFSET_NUM_DELETED, (short) (rows_deleted-1));
            }
            else {
                // Every row is deleted, so slot 0 at offset 8 is reused and the row goes to the
                // page end; for a 1024-byte page and a row_size of 32 reduced to 30, the row
                // occupies 994..1023.
                row_size -= 2; //we are not going to write in row offset for the deleted row
                Utility.packShort(page, offset, (short) (_page_size - row_size));
                Utility.packShort(page, OFFSET_NUM_DELETED, (short) (rows_deleted-1));
            }
        }
        else {
            // Appends a slot. On an empty 1024-byte page with 1016 bytes free and row_size 32, the
            // slot is 8 and the row starts at 8 + 1016 - 32 + 2 = 994; the next row of size 22
            // gets slot 10 and start 10 + 984 - 22 + 2 = 974.
            offset = (short) (OFFSET_ROW_OFFSETS + ROW_OFFSET_SIZE * rows_on_page);
            Utility.packShort(page, offset, (short) ((offset + free_space - row_size) + ROW_OFFSET_SIZE));
            Utility.packShort(page, OFFSET_ROW_COUNT, (short)(rows_on_page+1));
        }
        // Free space drops by row_size, which was cut by 2 when an existing slot was reused.
        _pt.storeFreeSpace(pno, (short)(free_space - row_size));
        return offset;
    }

    /**
     * Ordinary writes let findPageToContainObject search for a page with room before it allocates
     * one.
     */
    protected int writeNewObject(int pno, PsPersistent persistent, int level, int misc, JrTable table) throws ULjException {
        return writeNewObject(pno, persistent, level, misc, false, table);
    }

    /**
     * Find a page with enough room for the new object and write it out.
     */
    int writeNewObject(int pno, PsPersistent persistent, int level, int misc, boolean rebuild, JrTable table) throws ULjException {
        // A first persist call with a null page measures the object; the 2-byte slot is added to
        // get the space needed.
        short row_size = (short)(ROW_OFFSET_SIZE + persistent.persist(null, 0, level, misc, table));

        // With rebuild true the search is skipped and a full page gets a new page linked after it,
        // so log and temp-table writes fill pages in ring order.
        int pgn = findPageToContainObject(pno, row_size, rebuild);
        byte[] page = getCachedPage(pgn);
        // The object may land on a page other than pno, so its actual logical page is read back
        // from the slot.
        pno = getLogicalPageNumber(pgn);
        int object_id = persistRow(page, pno, persistent, row_size, level, misc, table);
        markModified(pgn);
        unlock(pgn);
        return object_id;
    }

    /**
     * Writes into the ring whose page number is stored at page0_off and stores back the page
     * actually used, so the next write continues from there.
     */
    int writeNewSystemObject(int page0_off, PsPersistent persistent, int level, int misc) throws ULjException {
        int object_id = writeNewObject(getP0Int(page0_off), persistent, level, misc, null);
        int pno = pageNoFromObjectId(object_id);
        Utility.packInt(_page_0, page0_off, pno);
        return object_id;
    }

    /*
     * Blob storage methods
     */
    int blobAllocatePage() throws ULjException {
        // The allocated page was marked dirty by setAllocatedPage and is unlocked at once; callers
        // relock it with blobPageLock.
        int page_num = allocateLogicalPage();
        int pno = getLogicalPageNumber(page_num);
        unlock(page_num);
        return pno;
    }

    /**
     * Returns the next link at offset 0 before the page is released, so callers can continue down
     * a blob chain.
     */
    int blobReleasePage(int pno) throws ULjException {
        int lpn, pgn;
        pgn = lock(pno);
        lpn = Utility.unpackInt(getCachedPage(pgn), 0);
        unlock(pgn);
        releasePage(pno);
        return lpn;
    }

    /**
     * Despite the parameter name, the argument is a cache slot, as returned by blobPageLock.
     */
    byte[] blobAccessPage(int pno) throws ULjException {
        byte[] page =  getCachedPage(pno);
        return page;
    }

    int blobPageLock(int pno) throws ULjException {
        return lock(pno);
    }

    void blobPageUnlock(int pgn) throws ULjException {
        unlock(pgn);
    }

    /**
     * Dirty marking has to come before unlock so the page is written back before its slot is
     * reused.
     */
    void blobPageUnlockModified(int pgn) throws ULjException {
        markModified(pgn);
        unlock(pgn);
    }

    /**
     * Reads the int at offset 0 of a blob page, which is the next page of the chain, or 0 at the
     * end.
     */
    int getNextBlobPage(int pno) throws ULjException {
        int pgn = lock(pno);
        int lpn = Utility.unpackInt(getCachedPage(pgn), 0);
        unlock(pgn);
        return lpn;
    }

    int releaseBlobPage(int pno) throws ULjException {
        int lpn = getNextBlobPage(pno);
        releasePage(pno);
        return lpn;
    }

    /**
     * Frees every blob page chain named in the in-progress list left by the previous session, then
     * each list page; the result tells openStore whether page 0 changed.
     */
    private boolean releaseInProgressBlobs() throws ULjException {
        boolean blobs_were_pending = false;
        int pno, next_pno;

        // Free in progress blobs from last session.
        for (pno = getP0Int(P0_IN_PROGRESS_BLOBS); 0 != pno; pno = next_pno) {
            int pgn = lock(pno);
            byte[] page = getCachedPage(pgn);
            int num_entries = Utility.unpackInt(page, OFFSET_BLOB_NUM_ENTRIES);

            for (int i=0, offset=OFFSET_BLOB_ENTRIES; i < num_entries; ++i, offset += 4) {
                // Walks one blob's chain, each release returning the next page number until the
                // link is 0.
                for (int vpno = Utility.unpackInt(page, offset); 0 != vpno;) {
                    vpno = releaseBlobPage(vpno);
                }
            }

            unlock(pgn);
            next_pno = releaseBlobPage(pno);
            blobs_were_pending = true;
        }
        return blobs_were_pending;
    }

    /**
     * The page table chooses the free logical page; setAllocatedPage gives it a locked, dirty slot
     * that the caller must initialise and unlock.
     */
    protected int allocateLogicalPage() throws ULjException {
        return setAllocatedPage(_pt.findFreeLogicalPage());
    }

    /**
     * First-fit allocation over the free-chunk list of each schema-data page in turn, adding a new
     * page at the end of the chain when none has room. With one free chunk at 8 of size 1016 and a
     * request of 16, the caller gets offset 8 and the remainder becomes a chunk at 24 of size
     * 1000.
     */
    int allocateSchemaData(int size) throws ULjException {
        int pno = Utility.unpackInt(_page_0, P0_SCHEMA_DATA);
        for (;;) {
            int pgn = lock(pno);
            byte[] page = getCachedPage(pgn);
            int offset = OFFSET_SCHDATA_FREE;
            int next, at = Utility.unpackInt(page, offset);
            for (;0!=at; at = next) {
                int chunk_size;
    
                next = Utility.unpackInt(page, at+OFFSET_SD_FREE_CHUNK_LINK);
                chunk_size = Utility.unpackInt(page, at+OFFSET_SD_FREE_CHUNK_SIZE);
                // offset always names the link field pointing to the current chunk: the list head
                // at 4 first, then the previous chunk, whose link sits at its start.
                if (chunk_size >= size) {
                    // Found a chunk.  Now do a bit of tail trimming.
                    int tail_size = chunk_size - size;
                    // A remainder of 8 or more becomes a new free chunk; a smaller one stays with
                    // the allocation, so the caller may receive up to 7 bytes more than requested.
                    if (tail_size >= OFFSET_SD_FREE_CHUNK_MIN_SIZE) {
                        int new_at = at + size;
                        Utility.packInt(page, new_at + OFFSET_SD_FREE_CHUNK_LINK, next);
                        Utility.packInt(page, new_at + OFFSET_SD_FREE_CHUNK_SIZE, tail_size);
                        Utility.packInt(page, offset, new_at);
                    }
                    else {
                        Utility.packInt(page, offset, next);
                    }
                    markModified(pgn);
                    unlock(pgn);
                    return objectId(pno, (short)at);
                }
                offset = at;
            }
            next = Utility.unpackInt(page, OFFSET_SCHDATA_LINK);
            // At the end of the chain a fresh page is created and linked, and the next loop pass
            // allocates from its single chunk.
            if (0 == next) {
                next = createSchemaDataPage();
                Utility.packInt(page, OFFSET_SCHDATA_LINK, next);
                markModified(pgn);
            }
            unlock(pgn);
            pno = next;
        }
    }

    /**
     * Bump allocation from _schema_data that neither reads nor updates any free list and writes
     * nothing to the page. Replaying the same sequence of requests from the same starting point
     * returns the same ids, which openStore relies on when it resets _schema_data before loading
     * the system tables.
     */
    private int allocateSchemaDataObjectId(int size) throws ULjException {
        int pno = pageNoFromObjectId(_schema_data);
        short offset = offsetFromObjectId(_schema_data);
        for (;;) {
            // Example: with _schema_data at (p, 8) a request for 16 returns (p, 8) and advances
            // the pointer to (p, 24).
            if (offset + size <= _page_size) {
                int object_id = _schema_data;
                _schema_data = objectId(pno, (short)(offset+size));
                return object_id;
            }
            // When the request does not fit, the pointer moves to the allocatable start of the
            // next page in the chain.
            int pgn = lock(pno);
            pno = Utility.unpackInt(getCachedPage(pgn), OFFSET_SCHDATA_LINK);
            unlock(pgn);
            offset = OFFSET_SCHDATA_ALLOC;
            _schema_data = objectId(pno, offset);
        }
    }

    /**
     * A new schema-data page has no next page and one free chunk covering the whole allocatable
     * area: for 1024-byte pages, a chunk at 8 of size 1016.
     */
    protected int createSchemaDataPage() throws ULjException {
        int pgn = allocateLogicalPage();
        byte[] page = getCachedPage(pgn);

        Utility.packInt(page, OFFSET_SCHDATA_LINK, 0);
        Utility.packInt(page, OFFSET_SCHDATA_FREE, OFFSET_SCHDATA_ALLOC);
        Utility.packInt(page, OFFSET_SCHDATA_ALLOC+OFFSET_SD_FREE_CHUNK_LINK, 0);
        Utility.packInt(page, OFFSET_SCHDATA_ALLOC+OFFSET_SD_FREE_CHUNK_SIZE,
                        _page_size-OFFSET_SCHDATA_ALLOC);
        markModified(pgn);
        int pno = getLogicalPageNumber(pgn);
        unlock(pgn);
        return pno;
    }

    /**
     * Records the new page in page 0 and points the bump allocator at its start, so the chain it
     * heads serves both allocators.
     */
    private void createSchemaData() throws ULjException {
        int pno = createSchemaDataPage();
        Utility.packInt(_page_0, P0_SCHEMA_DATA, pno);
        _schema_data = objectId(pno, OFFSET_SCHDATA_ALLOC);
    }

    /**
     * Sizes and allocates the page cache, page 0 and the page table. allocated is the number of
     * page-table entries: 1 for a new store, or the count stored in page 0. setRowLimiting must
     * have run first, since the leaf cache and row map depend on it.
     */
    protected void createStoreInternals(JrConfigPersistent config, int allocated) {
        _clock = 0;
        _cache_count = 0;

        // Round the page size up to a multiple of 32.
        _page_size = ((config.getPageSize()+31)/32)*32;

        // Allocate memory.
        short cache_size = (short)(config.getCacheSize()/_page_size);
        cache_size = cache_size < (short)8 ? (short)8 : cache_size;
        _page_0 = new byte[_page_size];
        _pages = new byte[cache_size][];
        for (int i = cache_size; i > 0; ) {
            _pages[--i] = new byte[_page_size];
        }
        _last_refed = new int[cache_size];
        _log_page_no = new int[cache_size];

        // Create page table
        _pt = new PsPageTable(this, allocated);

        if (rowLimiting()) {
            //Create index leaf cache
            int cache_size2 = config.getCacheSize()/_page_size;
            // The leaf cache gets the same slot count and twice that as its two sizes.
            _index_leaf_cache = new PsIndexLeafCache(cache_size2, cache_size2+cache_size2);
            initializeRowMap();
        }
    }

    /**
     * Create the store.
     */
    protected void createStore(JrConfigPersistent config) throws ULjException {
        // Allocate memory.
        _store.setStaticHeaderSize(P0_FIXED_AREA);
        // Lays out a new database: page 0 fields, the page-table pages, three empty system rings
        // and the first schema-data page, then flushes. _db_type must already be set, and _db must
        // exist for the persistent-index flag.
        createStoreInternals(config, 1);

        // Fill in page 0.
        if (null == config.getEncryption()) //only checking password if no encryption in progress
            Utility.packInt(_page_0, P0_HASHED_PSWD, Utility.hash(config.getPassword()));
        Utility.packInt(_page_0, P0_DB_VERSION, 20081225);
        Utility.packInt(_page_0, P0_PAGE_TABLE_0, _pt.findSystemFreePage());
        Utility.packInt(_page_0, P0_PAGE_TABLE_1, _pt.findSystemFreePage());
        // Stored divided by 32; 1024 is stored as 32.
        Utility.packShort(_page_0, P0_PAGE_SIZE, (short)(_page_size/32));
        Utility.packInt(_page_0, P0_CHECKPOINT_HWM, 0);
        Utility.packInt(_page_0, P0_IN_PROGRESS_BLOBS, 0);
        Utility.packInt(_page_0, P0_COMMIT_COUNT, 0);
        Utility.packInt(_page_0, P0_DB_ID, 0);
        Utility.packInt(_page_0, P0_PARTITION_SIZE, 0);
        Utility.packInt(_page_0, P0_CHECKPOINT_ID, 0);
        _page_0[P0_DB_TYPE]= _db_type;

        short persistentIndexes;
        // Without persistent indexes the automatic checkpoint is forced on; a row threshold below
        // forces it on as well.
        if (config.hasPersistentIndexes())
        {
            _db.setPersistentIndexes();
            persistentIndexes = 1;
        }
        else
        {
            persistentIndexes = 0;
            config._auto_checkpoint = true;
        }

        if ((config._row_minimum_threshold != 0) || (config._row_maximum_threshold != 0))
            config._auto_checkpoint = true;

        // The stored byte is the inverse of the setting: 0 means automatic checkpoints are on.
        _page_0[P0_DELAY_CHECKPOINT] = (byte)(config._auto_checkpoint ? 0 : 1);

        _page_0[P0_DB_TYPE] = _db_type;
        Utility.packByte(_page_0, P0_PERSISTENT_IDX, (byte)persistentIndexes);

        // Mark page zero allocated.
        _pt.storeStateAndPage(0, (byte)0, 0);
        // Create the temp table, transaction log and uncommitted log rings.
        createSysRowPage(P0_TEMP_TABLES_START);
        createSysRowPage(P0_TRANS_LOG_START);
        createSysRowPage(P0_UNCOMMIT_LOG_START);
        // Create the schema data.
        createSchemaData();

        // Write page 0 and database table info.
        if (config.writeAtEnd()) {
            Utility.packByte(_page_0, P0_IS_CORRUPT, (byte)1);
        }
        flushToDisk(config);
    }

    /**
     * Allocate and create a row page.
     */
    int createRowPage() throws ULjException {
        // Takes the next table number, post-incremented, so each call starts a ring for a new
        // table.
        return createRowPage(_table_count++);
    }

    /**
     * Allocate and initialize a row page for the given table number.
     */
    protected int createRowPage(int table_number) throws ULjException {
        // Returns the page number of a one-page ring: initializeRowPage links the page to itself,
        // and it gets full free space and the given table number.
        int page_num = allocateLogicalPage();
        int pno = getLogicalPageNumber(page_num);
        initializeRowPage(getCachedPage(page_num), pno);
        setFreeSpace(pno);
        _pt.setTableNumber(pno, (short)table_number);
        markModified(page_num);
        unlock(page_num);
        return pno;
    }

    protected void createSysRowPage(int pno_offset) throws ULjException {
        // Table number -1 marks the system rings, the same value setAllocatedPage gives every
        // newly allocated page.
        int pno = createRowPage(-1);
        Utility.packInt(_page_0, pno_offset, pno);
    }

    /**
     * Flush data and file.
     */
    abstract void flushToDisk(JrConfigPersistent config) throws ULjException;

    int getNewBtreeObjectId() throws ULjException {
        // The node fills the whole page, so its id uses offset 0; the page was marked dirty at
        // allocation and its contents are written later by storeBtNode.
        int pgn = allocateLogicalPage();
        int pno = getLogicalPageNumber(pgn);
        unlock(pgn);
        return objectId(pno, (short)0);
    }

    /**
     * Extract an integer from page 0.
     */
    protected int getP0Int(int offset) {
        // Reads a big-endian int from the in-memory page 0 copy; the offset is one of the P0_
        // constants.
        return Utility.unpackInt(_page_0, offset);
    }

    protected byte getP0Byte(int offset) {
        return Utility.unpackByte(_page_0, offset);
    }

    int getPageCount() {
        return _pt.getPageCount();
    }

    public int getPageReads() {
        return _store.getPageReads();
    }

    public int getPageWrites() {
        return _store.getPageWrites();
    }

    /**
     * Initialize a row page.
     */
    protected void initializeRowPage(byte[] page, int pno) throws ULjException {
        // Zeroing the page also clears the row and deleted counts, so a reused page starts empty;
        // the link is set to pno, which makes a one-page ring when pno is the page's own number.
        for (int i = _page_size; i > 0; ) {
            page[--i] = 0;
        }
        Utility.packInt(page, OFFSET_ROW_LINK, pno);
        Utility.packInt(page, OFFSET_ROW_COUNT, 0);
    }

    /**
     * Unpacks every live temp-table row in the temp-table ring and releases that table, then
     * empties the ring while keeping its first page. The result is true when any table was found,
     * which openStore uses to decide on a checkpoint.
     */
    private boolean deleteTempTables(PsUnpack unpack) throws ULjException {
        int first_pno = getP0Int(P0_TEMP_TABLES_START);
        int pno = first_pno, pgn;
        byte[] page;
        boolean deleted = false;
        do {
            pgn = lock(pno);
            page = getCachedPage(pgn);
            unpack.setPage(page);
            for (int i = 0, offset = OFFSET_ROW_OFFSETS, cnt_to_go = Utility.unpackShort(page, OFFSET_ROW_COUNT); i < cnt_to_go; ++i, offset += ROW_OFFSET_SIZE) {
                short row_start = Utility.unpackShort(page, offset);
                if (0 == (row_start & RP_DELETED)) {
                    unpack.setObjectId(objectId(pno, (short)offset));
                    unpack.setOffset(row_start);
                    // A throwaway table object is built for each stored row, with flag bit 8 ORed
                    // in before unpacking, and is released after.
                    PsTable tab = (PsTable)new PsTable(_db, "", false, 0, 0);
                    tab.setFlags((short)(tab.getFlags()|8));
                    tab.unpack(unpack);
                    unlock(pgn); // table release can make calls that lock/unlock data
                    tab.release();
                    // lock may return a different slot once other pages were locked during
                    // release, so the page array is fetched again.
                    pgn = lock(pno); // lock page again
                    page = getCachedPage(pgn);
                    deleted = true;
                }
            }
            // The link is read from the refetched page so the walk continues around the ring until
            // it reaches the first page again.
            pno = Utility.unpackInt(page, OFFSET_ROW_LINK);
            unlock(pgn);
        } while (pno != first_pno);

        if (deleted) {
            releasePageRing(first_pno, true);
        }
        return deleted;
    }

    protected int getPartitionSize() {
        return Utility.unpackInt(_page_0, P0_PARTITION_SIZE);
    }

    protected PhysicalStore getStore() {
        return _store;
    }

    /**
     * Read a row from the store into row (data area allocated for the row but
     * values not yet read).
     */
    void loadPsRow(int object_id, PsRow row, PsUnpack unpack, JrTable table) throws ULjException {
        // lockPsRowPage returns a negative slot when the page was already locked by a caller; in
        // that case this method leaves it locked, so loading a row while the caller holds its page
        // does not release the caller's lock.
        int i_am_owner = 1;
        int pno = pageNoFromObjectId(object_id);
        int i = lockPsRowPage(pno);
        if ( i < 0) {
            i_am_owner = 0;
            i = -i;
        }
        byte[] page = getCachedPage(i);
        unpack.setObjectId(object_id);
        unpack.setPage(page);
        // The id's offset names the slot, and the slot holds the row start; a slot with the
        // deleted bit fails with -300 and the object id.
        short offset = Utility.unpackShort(page, offsetFromObjectId(object_id));
        if ((offset & RP_DELETED) != 0) {
            JrException.throwException(-300, "loadPsRow object_id="+object_id);
        }
        unpack.setOffset(offset);
        unpack.setTable(table);
        row.unpack(unpack);
        if (i_am_owner != 0)
            unlock(i);
    }

    PsIndex.BTNodePs loadBtNode(
        int object_id,
        PsIndex index,
        PsUnpack unpack,
        JrTable table,
        PsIndex.BTNodePs parent,
        boolean is_proxy_in)
        throws ULjException 
    {
        // Builds a node from its page and recursively its subtree. Each level keeps its page
        // locked while children load, so deep trees hold one cache slot per level; the finally
        // block unlocks it even when a child fails.
        int pno = pageNoFromObjectId(object_id);
        int pgn = lock(pno);
        byte[] page = getCachedPage(pgn);
        int num_children = Utility.unpackShort(page, BT_CHILD_COUNT);
        boolean is_leaf = Utility.unpackByte(page, BT_LEAF) == (byte)1;

        PsIndex.BTNodePs node = (PsIndex.BTNodePs)index.allocateNode(is_leaf, parent);
        boolean is_pk = node.isReferenceCounting();
        node.setObjectId(object_id);
        try {
            for (int i = 0, offset = BT_CHILDREN; i < num_children; ++i, offset += 4) {
                int child_id = Utility.unpackInt(page, offset);
                Object child;
                if (is_leaf) {
                    // Leaf child ids 1 and 2 stand for the dummy before and after rows; any other
                    // id is a row's object id.
                    switch (child_id) {
                    default:
                        // In proxy mode no row is read: a row already registered for the id is
                        // reused, otherwise a proxy row with only the id is made, and
                        // reference-counting nodes register it in the row map.
                        if (is_proxy_in) {
                            PsRow r_child = (PsRow)searchRowID(child_id);
                            child = (null != r_child) ? (Object)r_child : (Object)(new PsRow((PsTable)table, child_id));
                            if (is_pk) {
                                ((PsRow)child).recordRowID();
                            }
                        }
                        else {
                            // Outside proxy mode the full row is read from its page through
                            // loadPsRow.
                            PsRow p_child = (PsRow)table.createRow();
                            loadPsRow(child_id, p_child, unpack, table);
                            child = (Object)p_child;
                        }
                        break;
                    case PS_IDX_BEFORE:
                        child = (Object)JrIndex.getDummyBeforeRow();
                        break;
                    case PS_IDX_AFTER:
                        child = (Object)JrIndex.getDummyAfterRow();
                        break;
                    }
                }
                else {
                    // Inner children become proxies holding only an id in proxy mode, or are
                    // loaded recursively otherwise.
                    child = is_proxy_in ? (Object)new PsIndex.BTNodeProxy(child_id) : (Object)loadBtNode(child_id,
                        index, unpack, table, node, is_proxy_in);
                }
                node.setChild(child, i, null); // last arg is not used
            }
        } finally {
            unlock(pgn);
        }
        return node;
    }

    /**
     * Load the node stored at object_id and, recursively, its children.
     */
    PsIndex.BTNodePs loadBtNode(
        int object_id,
        PsIndex index,
        PsIndex srIndex,
        PsRow row,
        int[] sr_schema,
        PsUnpack unpack,
        PsTable table,
        PsIndex.BTNodePs parent)
        throws ULjException 
    {
        // Variant that loads full rows. With srIndex null each leaf child gets a new row;
        // otherwise one row object is reused for every child, and the child stored in the node is
        // the row that srIndex already holds for those values, found with findExact and sr_schema.
        // The page is unlocked without a finally block.
        int pno = pageNoFromObjectId(object_id);
        int pgn = lock(pno);
        byte[] page = getCachedPage(pgn);
        int num_children = Utility.unpackShort(page, BT_CHILD_COUNT);
        boolean is_leaf = Utility.unpackByte(page, BT_LEAF) == (byte)1;

        PsIndex.BTNodePs ps_node = (PsIndex.BTNodePs) index.allocateNode(is_leaf, parent);
        ps_node.setObjectId(object_id);
        for (int i = 0, offset = BT_CHILDREN; i < num_children; ++i, offset += 4) {
            int child_id = Utility.unpackInt(page, offset);
            Object child;
            if (is_leaf) {
                switch (child_id) {
                case (PS_IDX_BEFORE):
                    child = (Object)JrIndex.getDummyBeforeRow();
                    break;
                case (PS_IDX_AFTER):
                    child = (Object)JrIndex.getDummyAfterRow();
                    break;
                default:
                    if (null == srIndex) {
                        row = (PsRow) table.createRow();
                    } else {
                        table.setRowForReuse(row);
                    }
                    loadPsRow(child_id, row, unpack, table);
                    if (null == srIndex) {
                        child = (Object) row;
                    } else {
                        child = (Object) srIndex.findExact(row, sr_schema);
                    }
                }
            }
            else {
                child = loadBtNode(child_id, index, srIndex, row, sr_schema, unpack, table, ps_node);
            }
            ps_node.setChild(child, i, null); // last arg is not used
        }
        unlock(pgn);
        return ps_node;
    }

    /**
     * Read a node but do NOT build the children. Just create proxies for them
     * so they can be read later.
     */
    final JrIndex.BTNodeCommon loadBtNodeProxyOut(int object_id, PsIndex index, PsUnpack unpack, PsTable table, PsIndex.BTNodePs parent) throws ULjException {
        // Builds a node without loading its subtree. For a leaf only the first and last child rows
        // are resolved, and a BTNodeProxyOut keeps them with the child count; for an inner node
        // every child becomes a BTNodeProxy. parent must be non-null, since its reference-counting
        // flag is read.
        int pno = pageNoFromObjectId(object_id);
        int pgn = lock(pno);
        byte[] page = getCachedPage(pgn);
        short num_children = Utility.unpackShort(page, BT_CHILD_COUNT);
        boolean is_leaf_pg = Utility.unpackByte(page, BT_LEAF) == (byte)1;

        JrIndex.BTNodeCommon node;
        int offset = BT_CHILDREN;
        index.isPrimaryIndex();
        boolean is_pk = parent.isReferenceCounting();
        try {
            if (is_leaf_pg) {
                // Only the first and the last child of a leaf are loaded.
                JrRow before_part = null, after_part = null;
                // The offset starts at the first child and then jumps by 4 * (num_children - 1) to
                // the last; with 5 children it goes from 4 to 20. With one child both ends are the
                // same row.
                for (int i = 0; i < 2; ++i) {
                    int child_id = Utility.unpackInt(page, offset);
                    JrRow part;
                    switch (child_id) {
                    case (PS_IDX_BEFORE):
                        part = JrIndex.getDummyBeforeRow();
                        break;
                    case (PS_IDX_AFTER):
                        part = JrIndex.getDummyAfterRow();
                        break;
                    default:
                        part = searchRowID(child_id);
                        if (null == part) {
                            part = new PsRow(table, child_id);
                        }
                        if (is_pk) {
                            ((PsRow)part).recordRowID();
                        }
                        break;
                    }
                    if (0 == i) {
                        before_part = part;
                    }
                    else {
                        after_part = part;
                    }
                    offset += 4*(num_children-1);
                }
                node = new PsIndex.BTNodeProxyOut(object_id, num_children, after_part, before_part, is_pk);
            }
            else {
                node = index.allocateNode(is_leaf_pg, parent);
                ((PsIndex.BTNodePs)node).setObjectId(object_id);
                for (int i = 0; i < num_children; ++i, offset += 4) {
                    ((PsIndex.BTNodePs)node).setChild(new PsIndex.BTNodeProxy(Utility.unpackInt(page, offset)), i, null); // last arg is not used
                }
            }
        } finally {
            unlock(pgn);
        }
        return node;
    }

    /*
     * Low level shared persistence methods.
     */
    final int objectId(int pno, short offset) {
        // Packs the page number into the high 16 bits and the offset into the low 16: page 5,
        // offset 10 gives 5 * 65536 + 10 = 327690.
        return (pno << 16) + offset;
    }

    protected final short offsetFromObjectId(int object_id) {
        // Clears the high 16 bits and keeps the low ones as a short, so 327690 gives 10; an offset
        // above 32767 would come back negative.
        return (short)((object_id >>> 16) << 16 ^ object_id);
    }

    final int pageNoFromObjectId(int object_id) {
        // Unsigned shift, so page numbers up to 65535 come back positive; 327690 gives 5.
        return object_id >>> 16;
    }

    /**
     * Open the store, load the system tables, upgrade older databases and
     * recover the state left by the last session.
     */
    protected final void openStore(JrConnection conn, JrConfigPersistent config)
        throws ULjException 
    {
        // Opens an existing database: reads and checks the header, sets the page size and
        // checkpoint flags, builds the cache and page table, drops leftover temp tables, loads the
        // system tables and upgrades older versions, then replays the logs, loads indexes or rows,
        // rolls back unfinished work, frees orphaned blobs and checkpoints if recovery changed
        // anything. Any failure closes the store before rethrowing.
        int did_some_upgrades = 0;

        // 128 bytes cover every header field, which ends at offset 106, before the real page size
        // is known.
        _page_size = 128; // read the first 128 bytes of page 0.
        try {
            // Read the master page of the database.
            byte[] db_hdr = new byte[128];
            readStore(config, db_hdr, 0);
            authenticate(config, db_hdr);
            if (db_hdr[P0_IS_CORRUPT] == (byte)1) {
                JrException.throwException(-1006, _db_name);
            }
            // The stored size is a count of 32-byte units; 32 becomes 1024, and the value is
            // pushed into both the configuration and the store.
            _page_size = Utility.unpackShort(db_hdr, P0_PAGE_SIZE);
            _page_size *= 32;
            config._page_size = _page_size;
            _store.setPageSize(_page_size);
            _store.setStaticHeaderSize(P0_FIXED_AREA);
            // Byte 0 at P0_DELAY_CHECKPOINT means automatic checkpoints; a database without
            // persistent indexes, or with row thresholds, forces them on regardless.
            config._auto_checkpoint = db_hdr[P0_DELAY_CHECKPOINT] == (byte)0;

            if ((byte)0 == db_hdr[P0_PERSISTENT_IDX]) {
                config._auto_checkpoint = true;
                config._store_indexes = false;
            } else {
                config._store_indexes = true;
                _db.setPersistentIndexes();
            }

            if ((config._row_minimum_threshold != 0) || (config._row_maximum_threshold != 0))
                config._auto_checkpoint = true;

            // The page count stored at P0_NUM_PAGES, which shares this offset, sizes the page
            // table.
            int allocated = Utility.unpackInt(db_hdr, P0_FIXED_AREA);
            createStoreInternals(config, allocated);
            
            // Reread the master page using real page size.
            byte[] page_0 = _page_0;
            // Page 0 is read again in full, now that _page_0 has the real page size.
            readStore(config, page_0, 0);

            int db_version = Utility.unpackInt(page_0, P0_DB_VERSION);
            if (0 == db_version) {
                db_version = Utility.unpackInt(page_0, P0_OLD_DB_VERSION);
                Utility.packInt(page_0, P0_DB_VERSION, db_version);
            }

            page_0[P0_DB_TYPE] = _db_type; // Update the database type.

            // Read the page status.
            _pt.load(config);

            // Get the highest table number.
            short highest_tbl_no = 10;
            int i;
            for (i = allocated; i > 0; ) {
                short tbl_no = _pt.getTableNumber(--i);
                if (tbl_no > highest_tbl_no) {
                    highest_tbl_no = tbl_no;
                }
            }
            _table_count = (short)(highest_tbl_no + 1);

            // Get rid of any temp tables still around.
            boolean page0_dirty = deleteTempTables(new PsUnpack(_db));
            page0_dirty = page0_dirty || did_some_upgrades != 0;

            // Find the schema data page. Create if the database version is old
            // and create space for allocating chunks per table.
            _schema_data = objectId(Utility.unpackInt(page_0, P0_SCHEMA_DATA), OFFSET_SCHDATA_ALLOC);
            _db.loadSystemTables(conn, db_version);

            // Files older than the current version get a new schema-data chain with a chunk per
            // table and per index, and the old chain is freed.
            if (db_version < 20081225) {
                //Create schema data area in the DB file.
                int old_systable = Utility.unpackInt(page_0, P0_SCHEMA_DATA);
                createSchemaData();
                int oid;
                int pgn;
                for (i = 0; ; ++i) {
                    PsTable tbl = (PsTable)_db.getLogicalTable(i);
                    if (null == tbl) {
                        break; // no more tables
                    }

                    // Transfer all table schema data from system to table area.
                    int old_tab_sd = tbl.getSchemaDataOffset();
                    // A 16-byte chunk per table: the 12 old bytes are swapped in and the partition
                    // size is written at +12.
                    int new_tab_sd = allocateSchemaData(4 * 4);
                    swapPageData(old_tab_sd, new_tab_sd, 12);
                    writeStoreInt(new_tab_sd+12, tbl.getPartitionSize());
                    tbl.setSchemaData(new_tab_sd);

                    JrArray indexes = tbl.getIndexes();
                    for (int j=0, cnt=indexes.count(); j < cnt; ++j) {
                        PsIndex idx = (PsIndex) indexes.elementAt(j);
                        old_tab_sd = idx.getOffsetRootSchemaData();
                        // 8 bytes per index, swapped in from the old location.
                        new_tab_sd = allocateSchemaData(2*4);
                        idx.setVolatileData(new_tab_sd);
                        swapPageData(old_tab_sd, new_tab_sd, 4+4);
                    }
                }

                // Free the old systable schema data structure.
                for (;0 != old_systable;) {
                    pgn = lock(old_systable);
                    byte[] page = getCachedPage(pgn);
                    oid = old_systable;
                    old_systable = Utility.unpackInt(page, OFFSET_SCHDATA_LINK);
                    unlock(pgn);
                    releasePage(oid);
                }

                // Record the new schema data offsets in the system tables.
                conn.setSchemaChangingOn();
                try {
                    for (i = 0; ; ++i) {
                        PsTable tbl = (PsTable)_db.getLogicalTable(i);
                        if (null == tbl) {
                            conn.commitInternal();
                            break;
                        }
                        int table_id = tbl.getTableId();
                        conn.executeSql("UPDATE systable SET table_data = "
                                + tbl.getSchemaDataOffset() + " WHERE table_id = " + table_id);
                        JrArray indexes = tbl.getIndexes();
                        for (int j=0, cnt=indexes.count(); j < cnt; ++j) {
                            PsIndex idx = (PsIndex) indexes.elementAt(j);
                            conn.executeSql("UPDATE sysindex SET index_data = "
                                    + idx.getOffsetRootSchemaData() + " WHERE table_id = " + table_id
                                    + " AND index_id = " + idx.getId());
                        }
                    }
                } catch (ULjException e) {
                    conn.rollback();
                    throw e;
                } finally {
                    conn.setSchemaChangingOff();
                }
            }

            // Fix table_data and other columns in systable, sysindex. 
            if (db_version <= 20081017) {
                conn.setSchemaChangingOn();
                try {
                    conn.executeSql("ALTER TABLE systable ALTER table_data UNSIGNED INTEGER"); 

                    conn.executeSql("ALTER TABLE syscolumn ALTER column_length UNSIGNED SMALLINT");                     
                    conn.executeSql("ALTER TABLE syscolumn ADD column_default_value VARCHAR( 128 )"); 

                    conn.executeSql("ALTER TABLE sysindex ALTER index_data UNSIGNED INTEGER"); 
                    conn.executeSql("ALTER TABLE sysindexcolumn ALTER column_id UNSIGNED SMALLINT"); 
    
                    conn.executeSql("ALTER TABLE syspublications ALTER last_sync_sent UNSIGNED INTEGER"); 
                    conn.executeSql("ALTER TABLE syspublications ALTER last_sync_confirmed UNSIGNED INTEGER");

                    conn.executeSql("ALTER TABLE sysforeignkey ALTER foreign_table_id UNSIGNED SMALLINT"); 
                    conn.executeSql("ALTER TABLE sysfkcol ALTER column_id UNSIGNED SMALLINT"); 
                    conn.executeSql("ALTER TABLE sysfkcol ALTER foreign_column_id UNSIGNED SMALLINT "); 

                    conn.executeSql("ALTER TABLE sysarticles ADD predicate VARCHAR( 128 )");
                } finally {
                    conn.setSchemaChangingOff();
                }               
            }

            // Record the current version. 
            if (db_version < 20081225) {                
                Utility.packInt(page_0, P0_DB_VERSION, 20081225);
                flushToDisk(config);         
            }

            // Load the committed transaction log.
            TransactionLogDb old_log = new TransactionLogDb();

            int checkpointID = getP0Int(P0_CHECKPOINT_ID);
            // Files of the oldest accepted version store no checkpoint ID; one is computed from
            // the old high-water mark and the loaded log, and the version in memory is raised to
            // the current one.
            if (db_version == 20080624) {
                // This version has no checkpoint ID; compute one.
                int old_checkpoint_hwm = getP0Int(P0_CHECKPOINT_HWM);
                getTransactions(P0_TRANS_LOG_START, old_log);
                checkpointID = old_log.computeCheckpointID(old_checkpoint_hwm);
                Utility.packInt(page_0, P0_DB_VERSION, 20081225);
            }
            else {
                getTransactions(P0_TRANS_LOG_START, old_log);
            }
            old_log.count();

            // Duplicate rows in the committed log are merged using the checkpoint ID; if the log
            // cleanup changes anything, page 0 is dirty.
            _db.coalesceDuplicateRows(old_log, checkpointID);
            page0_dirty = _db.cleanLogUpOnStartup() || page0_dirty;

            TransactionLogConnection ul_log = TransactionLogConnection.allocate();

            // Read in the uncommitted changes since the last checkpoint.
            getTransactions(P0_UNCOMMIT_LOG_START, ul_log);

            // Load the indexes, or the rows, of the user tables.
            if (config.hasPersistentIndexes()) {
                for (i = 0;; ++i) {
                    PsTable tbl = (PsTable) _db.getLogicalTable(i);
                    if (null == tbl) {
                        break; // no more tables
                    }
                    if (!tbl.isSystemTable()) {
                        tbl.loadIndexes(this, config.getLazyLoadIndexes());
                    }
                }
            } else {
                for (i = 0;; ++i) {
                    PsTable tbl = (PsTable) _db.getLogicalTable(i);
                    if (null == tbl) {
                        break; // no more tables
                    }
                    if (!tbl.isSystemTable()) {
                        tbl.ensureLoaded();
                    }
                }
            }

            // Roll back transactions left uncommitted by the last session.
            for (i = ul_log.count(); i > 0; ) {
                Transaction ul_txn = ul_log.getTransaction(--i);
                if (!ul_txn.isDownloaded() && !config.getAutoCheckpoint()) {
                    continue;
                }
                ul_txn.rollback(_db);
                page0_dirty = true;
            }

            // Free any in progress blobs from last session.
            page0_dirty = releaseInProgressBlobs() || page0_dirty;
            if (page0_dirty) {
                // Recovery changed the database, so checkpoint it.
                _db.checkpoint(0);
            }
            // The commit count stored in page 0 is restored into the database.
            int commit_count = Utility.unpackInt(page_0, P0_COMMIT_COUNT);
            _db.setCommitCount(commit_count);
        }
        catch (ULjException ex) {
            _store.close();
            throw ex;
        }
    }

    /**
     * Free a chunk of schema data.
     */
    void freeSchemaChunk(int object_id, int size) throws ULjException {
        // Returns a chunk to its page's free list, merging it with any free chunk ending where it
        // starts or starting where it ends. Merged chunks are unlinked, and the result is appended
        // at the tail with link 0. Example: with one free chunk at 40 of size 16, freeing 24 of
        // size 16 merges them into one chunk at 24 of size 32.
        int pno = pageNoFromObjectId(object_id);
        int offset = offsetFromObjectId(object_id);
        int pgn = lock(pno);
        byte[] page = getCachedPage(pgn);
        int next, coffset, prev_coffset = 0, csize, end_of_chunk = offset+size;

        for (coffset = Utility.unpackInt(page, OFFSET_SCHDATA_FREE);
             0 != coffset; coffset = next) {
            next = Utility.unpackInt(page, coffset+OFFSET_SD_FREE_CHUNK_LINK);
            csize = Utility.unpackInt(page, coffset+OFFSET_SD_FREE_CHUNK_SIZE);
            // A free chunk right after the freed one extends its end; one right before it moves
            // its start back.
            if (end_of_chunk == coffset) {
                // Combine contiguous chunks.
                end_of_chunk = coffset + csize;
            }
            else if (coffset + csize == offset) {
                offset = coffset;
            }
            else {
                // prev_coffset follows the last chunk that stays in the list, which ends as the
                // list tail.
                prev_coffset = coffset;
                continue;
            }
            size += csize;
            // Unlinks the merged chunk by pointing its predecessor, or the list head, at the chunk
            // after it.
            Utility.packInt(page,
                        ((0==prev_coffset) ? OFFSET_SCHDATA_FREE :
                         prev_coffset+OFFSET_SD_FREE_CHUNK_LINK),
                        next);
        }
        // With no chunk left in the list the merged chunk becomes the head; otherwise it is
        // appended after the tail.
        if (prev_coffset == 0) {
            Utility.packInt(page, OFFSET_SCHDATA_FREE, offset);
        }
        else {
            Utility.packInt(page, prev_coffset+OFFSET_SD_FREE_CHUNK_LINK, offset);
        }
        Utility.packInt(page, offset+OFFSET_SD_FREE_CHUNK_LINK, 0);
        Utility.packInt(page, offset+OFFSET_SD_FREE_CHUNK_SIZE, size);
        markModified(pgn);
        unlock(pgn);
    }

    protected void readStore(JrConfigPersistent config, byte[] page, int off) throws ULjException {
        readStore(_store, config, page, off);
    }

    /**
     * Decrypts in place, so the cache slot holds plain bytes after the read.
     */
    static void readStore(PhysicalStore store, JrConfigPersistent config, byte[] page, int off) throws ULjException {
        store.read(page, off);
        EncryptionControl ctrl = config.getEncryption();
        if (ctrl != null) {
            ctrl.decrypt(off, page, page);
        }
    }

    /**
     * Closes the store; the cache is not written out here.
     */
    void release() throws ULjException {
        _store.close();
    }

    /**
     * Set up a newly allocated page and give it a locked, dirty cache slot.
     */
    protected final int setAllocatedPage(int lpno) throws ULjException {
        // Does not read the page: the slot keeps whatever bytes it held until the caller
        // initialises it. The slot comes back locked and dirty, and the page gets table number -1.
        int pgn;

        setInitialPageState(lpno);
        _pt.setTableNumber(lpno, (short)-1);
        pgn = getAccessNumber();
        _last_refed[pgn] = _clock++;
        _log_page_no[pgn] = lpno | PC_LOCKED | PC_DIRTY;
        return pgn;
    }

    protected void setFreeSpace(int pno) {
        // An empty row page's free space: the page minus the 8-byte header.
        _pt.storeFreeSpace(pno, (short)(_page_size - ROW_PAGE_OVERHEAD));
    }

    /**
     * Release the given logical page.
     */
    protected abstract void releasePage(int pno) throws ULjException;

    void releasePageForObjectId(int object_id) throws ULjException {
        // Object id 0 means no page, so nothing is released; otherwise the page's state is set to
        // 2 before the subclass release.
        if (0 != object_id) {
            int pno = pageNoFromObjectId(object_id);
            _pt.storeState(pno, (byte) 2);
            releasePage(pno);
        }
    }

    /**
     * Releases every page of a ring; when first_is_work_table is true, the first page is instead
     * reset to an empty, self-linked page with full free space, so the ring head recorded
     * elsewhere stays valid.
     */
    void releasePageRing(int first_pno, boolean first_is_work_table) throws ULjException {
        int pgn, pgn_i, lpno;
        byte[] page;
        int fixup = 0;
        pgn = first_pno;
        do {
            pgn_i = lock(pgn);
            page = getCachedPage(pgn_i);
            // The next link is read before the page is released, since the page may not be
            // readable afterward.
            lpno = Utility.unpackInt(page, OFFSET_ROW_LINK);
            if (!first_is_work_table || pgn != first_pno) {
                unlock(pgn_i);
                releasePage(pgn);
                _last_refed[fixup] = _clock;
            }
            else {
                fixup = pgn_i;
                initializeRowPage(page, pgn);
                markModified(pgn_i);
                unlock(pgn_i);
                setFreeSpace(pgn);
            }
            pgn = lpno;
        } while (pgn != first_pno);
    }

    void setCommitCount(int count) {
        Utility.packInt(_page_0, P0_COMMIT_COUNT, count);
    }

    /**
     * Set the initial state of a newly used page.
     */
    protected abstract void setInitialPageState(int lpno) throws ULjException;

    protected void setStore(PhysicalStore store) {
        _store = store;
    }

    /**
     * Store the given tree/node in the database.
     */
    void storeBtNode(PsIndex.BTNodePs node, PsIndex index) throws ULjException {
        // Writes a node page and, recursively, any children or rows not yet stored. Write-at-end
        // databases always write nodes to new pages, so every child is rewritten too; otherwise a
        // stored node reuses its page.
        int realid;
        PsTable tab = (PsTable) index.getTable();
        boolean persistAtEnd = getConfiguration().writeAtEnd();// write-at-end databases always write nodes to new pages
        int objid = persistAtEnd ? 0 : node.getObjectId();

        int pgn;
        if (0 == objid) {
            pgn = allocateLogicalPage();
            node.setObjectId(objectId(getLogicalPageNumber(pgn), (short)0));
        }
        else {
            // Locked with pave false: the page is not read from disk because every field is
            // rewritten below.
            pgn = lockForPave(pageNoFromObjectId(objid), false);
            markModified(pgn);
        }
        short child_count = node.getNumChildren();
        byte[] page = getCachedPage(pgn);
        Utility.packShort(page, BT_CHILD_COUNT, child_count);
        Utility.packByte(page, BT_LEAF, node.isLeaf() ? (byte)1 : (byte)0);
        for (int i = 0, offset = BT_CHILDREN; i < child_count; ++i, offset += 4) {
            if (node.isLeaf()) {
                JrRow prow = node.getRowReference(i);
                if (prow == JrIndex.BEFORE_ROWS) {
                    realid = PS_IDX_BEFORE;
                }
                else if (prow == JrIndex.AFTER_ROWS) {
                    realid = PS_IDX_AFTER;
                }
                else {
                    // A row with object id 0 is not in the store yet, so it is stored first to
                    // obtain the id written into the node.
                    realid = prow.getObjectId();
                    if (0 == realid) {
                        tab.storeRow((PsRow)prow);
                        realid = prow.getObjectId();
                    }
                }
            }
            else {
                PsIndex.BTNodePs cnode = (PsIndex.BTNodePs)node.getChild(i, index);
                realid = persistAtEnd ? 0 : cnode.getObjectId();
                if (0 == realid) {
                    storeBtNode(cnode, index);
                    realid = cnode.getObjectId();
                }
            }
            // Each child id is stored as a 4-byte int from offset 4; the child count and leaf flag
            // were written before the loop.
            Utility.packInt(page, offset, realid);
        }
        unlock(pgn);
    }

    /**
     * Swaps s bytes between two schema-data locations given as object ids. When both share a page,
     * lock returns the same slot twice and a single unlock releases it, since the lock bit is not
     * counted.
     */
    private void swapPageData(int idx1, int idx2, int s) throws ULjException {

        int pn1 = pageNoFromObjectId(idx1);
        short off1 = offsetFromObjectId(idx1);
        int pn2 = pageNoFromObjectId(idx2);
        short off2 = offsetFromObjectId(idx2);
        int pg1 = lock(pn1);
        int pg2 = lock(pn2);        
        byte[] page1 = getCachedPage(pg1);
        byte[] page2 = getCachedPage(pg2);
        
        for (int i=s; i>0;) {
            --i;
            byte tmp = page1[off1+i];
            page1[off1+i] = page2[off2+i];
            page2[off2+i] = tmp;
        }
        markModified(pg2);
        markModified(pg1);
        unlock(pg1);
        if (pg2 != pg1) {
            unlock(pg2);
        }
    }

    protected abstract void writeIfDirty(JrConfigPersistent config, int aln) throws ULjException;

    /**
     * Encrypts into a separate buffer so that the cached page stays plain text after the write.
     */
    protected void writeStore(JrConfigPersistent config, byte[] page, int off) throws ULjException {
        EncryptionControl ctrl = config.getEncryption();
        if (ctrl != null) { 
            byte[] encrypted_page = new byte[page.length];
            ctrl.encrypt(off, page, encrypted_page);
            _store.write(encrypted_page, off);
        }
        else {
            _store.write(page, off);
        }
    }

    protected int getAccessNumber() throws ULjException {
        // Returns a free slot index. While unused slots remain, the next one is taken; otherwise
        // an unlocked slot is chosen, and the caller sets its page number.
        int pgn = _pages.length;
        int i;

        if (_cache_count >= pgn) {
            int min_pgn = -1, min_clock = Integer.MAX_VALUE, pno;

            for (i = pgn; i > 0;) {
                pno = _log_page_no[--i];
                if (0 == (pno&PC_LOCKED)) {
                    byte state = _pt.getState(pno&PC_REMOVE_FLAGS);
                    // An unlocked page in state 1 or 3 is reused at once without writing;
                    // otherwise the unlocked slot with the oldest reference time is evicted.
                    if (state != 1 && state != 3) {
                        int c = _last_refed[i];
                        if (min_clock > c) {
                            min_clock = c;
                            min_pgn = i;
                        }
                    }
                    else {
                        return i; // no need to write free pages back to disk
                    }
                }
            }
            pgn = min_pgn;
            // The slot is marked locked while writeIfDirty runs, then unlocked, leaving its old
            // page number for the caller to replace.
            _log_page_no[pgn] |= PC_LOCKED;
            writeIfDirty((JrConfigPersistent)_db.getConfiguration(), pgn);
            _log_page_no[pgn] &= ~PC_LOCKED;
            i = pgn;
        }
        else {
            i = _cache_count++;
        }
        return i;
    }

    protected byte[] getCachedPage(int pno) {
        return _pages[pno];
    }

    protected int getLogicalPageNumber(int pgn) {
        // Strips the locked and dirty bits, leaving the 30-bit logical page number.
        return _log_page_no[pgn]&PC_REMOVE_FLAGS;
    }

    /**
     * Read the transaction log ring whose page is recorded at offset in
     * page 0 into roll_in_log.
     */
    protected void getTransactions(int offset, TransactionLogLoader roll_in_log) throws ULjException {
        // Reads a log ring into roll_in_log. The page recorded in page 0 is the last one written,
        // so reading starts at the page after it and ends with it; for a ring F→P2→P3→F recorded
        // as P3, the order is F, P2, P3. Each transaction row is followed by its getRowCount rows.
        PsUnpack unpack = new PsUnpack(_db);
        PsPersistentTransaction last_txn = null;
        int remaining_txn = 0; // next row of last_txn
        int remaining_rows = 0; // rows in last_txn
        int first_page = getP0Int(offset);
        int pno = first_page;
        boolean first = true;

        for (;;) {
            int pgn, pno_prev;

            pgn = lock(pno);
            byte[] page = getCachedPage(pgn);
            if (first) {
                // Start after the recorded page; it is read last.
                first = false;
                pno = Utility.unpackInt(page, OFFSET_ROW_LINK); // next pno
                unlock(pgn);
                continue;
            }
            unpack.setPage(page);
            for (int i = 0, offset_r = OFFSET_ROW_OFFSETS, cnt_to_go = Utility.unpackShort(page, OFFSET_ROW_COUNT); i < cnt_to_go; ++i, offset_r += ROW_OFFSET_SIZE) {
                short row_start = Utility.unpackShort(page, offset_r);
                unpack.setObjectId(objectId(pno, (short)offset_r));
                unpack.setOffset(row_start);
                int object_id;
                // Once the previous transaction's rows are used up, the next row is a transaction
                // header, whose first byte picks the class: 0 insert, 2 delete, 3 truncate,
                // anything else update.
                if (remaining_txn >= remaining_rows) { // time for a new transaction?
                    byte txn_type = Utility.unpackByte(page, row_start);
                    if (0 == txn_type) {
                    	last_txn = (PsPersistentTransaction) createTransactionInsert(null, null);
                    } else if (2 == txn_type) {
                    	last_txn = (PsPersistentTransaction) createTransactionDelete(null, null);
                    } else if (3 == txn_type) {
                    	last_txn = (PsPersistentTransaction) createTransactionTruncate(null, null, 0);
                    } else {
                    	last_txn = (PsPersistentTransaction) createTransactionUpdate(null, null, null);
                    }
                    last_txn.unpack(unpack);
                    roll_in_log.sortInsert((Transaction) last_txn);
                    remaining_txn = 0;
                    remaining_rows = last_txn.getRowCount();
                    continue;
                }
                PsRow br;
                object_id = 0;
                // Rows flagged old get object id 0; the others get back the id they held before
                // unpacking, whatever unpacking sets.
                boolean is_work_row = last_txn.isOldRow(remaining_txn);
                br = last_txn.getRow(remaining_txn++);
                if (!is_work_row) {
                    object_id = br.getObjectId();
                }
                unpack.setTable(((Transaction) last_txn).getTable());
                br.unpack(unpack);
                br.setObjectId(object_id);
                br.lockInMemory(); //all rows in log are locked in memory
            }
            pno_prev = pno;
            pno = Utility.unpackInt(page, OFFSET_ROW_LINK); // next pno
            unlock(pgn);
            // Stops after processing the recorded page, which closes the ring walk.
            if (pno_prev == first_page) {
                break;
            }
        }
    }

    protected int lock(int pno) throws ULjException {
        // Locks and reads the page from the store when it is not cached.
        return lockForPave(pno, true);
    }

    /**
     * Finds the page among the used slots, or loads it into a slot from getAccessNumber, then
     * locks it and refreshes its reference time. The lock is a single bit, so nested locks are
     * released by one unlock.
     */
    protected int lockForPave(int pno, boolean pave) throws ULjException {
        int i;
        boolean found = false;

        // Lock the page and return the physical page number in the cache.
        for (i = _cache_count; i > 0 && !found; ) {
            found = pno == (_log_page_no[--i]&PC_REMOVE_FLAGS);
        }
        if (!found) {
            i = getAccessNumber();
            int load_at = _pt.getPhysPageNumber(pno);
            // With pave false the slot keeps its previous bytes; only callers that overwrite the
            // whole page may pass false.
            if (pave) {
                readStore(
                    (JrConfigPersistent)_db.getConfiguration(), _pages[i], load_at);
            }
            // The plain assignment also clears a stale dirty bit left by the evicted page.
            _log_page_no[i] = pno;
        }
        _last_refed[i] = _clock++;
        _log_page_no[i] |= PC_LOCKED;
        return i;
    }

    /**
     * Same lookup as lockForPave with a read, but a page that is already locked comes back as a
     * negative slot so the caller knows it must not unlock it.
     */
    private int lockPsRowPage(int pno) throws ULjException {
        int i;
        boolean found = false;

        // Lock the page and return the physical page number in the cache.
        for (i = _cache_count; i > 0 && !found; ) {
            found = pno == (_log_page_no[--i]&PC_REMOVE_FLAGS);
        }
        if (!found) {
            i = getAccessNumber();
            int load_at = _pt.getPhysPageNumber(pno);
            readStore(
                (JrConfigPersistent)_db.getConfiguration(), _pages[i], load_at);
            _log_page_no[i] = pno;
        }
        _last_refed[i] = _clock++;
        if (PC_LOCKED != (_log_page_no[i]&PC_LOCKED)) {
            _log_page_no[i] |= PC_LOCKED;
            return i;
        }
        return -i;
    }

    /**
     * Sets the dirty bit, so writeIfDirty writes the page back before its slot is reused;
     * refreshes the reference time too.
     */
    protected void markModified(int pgn) {
        _last_refed[pgn] = _clock++;
        _log_page_no[pgn] |= PC_DIRTY;
    }

    protected void resetLastRefed(int pgn) {
        _last_refed[pgn] = 0;
    }

    /**
     * Clears the lock bit but keeps the dirty bit; the slot becomes eligible for eviction again.
     */
    protected void unlock(int pgn) {
        _log_page_no[pgn] &= ~PC_LOCKED;
        _last_refed[pgn] = _clock++;
    }

    /**
     * Writes back every used slot. Pages in state 1 are first dropped from the cache by clearing
     * their slot, then each slot is locked, passed to writeIfDirty, and has both its lock and
     * dirty bits cleared.
     */
    protected void writeDirtyCachePages(JrConfigPersistent config) throws ULjException {
        int i;

        // Do not write free pages. No point in retaining them in store, anyway.
        for(i = _cache_count; i > 0;) {
            if (1 == _pt.getState(getLogicalPageNumber(--i))) {
                _log_page_no[i] = 0;
                _last_refed[i] = 0; // purge free pages
            }
        }

        // Write back.
        for(i = _cache_count; i > 0;) {
            --i;
            _log_page_no[i] |= PC_LOCKED;
            writeIfDirty(config, i);
            _log_page_no[i] &= PC_REMOVE_FLAGS;
        }
    }

    /**
     * Saves _in_progress_blobs to a chain of list pages and records its head in page 0, or 0 when
     * the list is empty. Each page holds (page size - 8) / 4 entries: 254 for 1024-byte pages, so
     * 300 blobs fill one page with 254 and a second with 46.
     */
    protected void writeInProgressBlobs() throws ULjException {
        byte[] page = null;
        int first_pno = 0, count, new_page, i, svc;
        // Write the first page numbers of the in-progress blobs to a chain of
        // pages and record the first page of the chain in page 0.

        JrArray blobs = getInProgressBlobs();
        if (null != blobs && (count = blobs.count()) > 0) {
            int last_pno = -1, offset;
            int max_entries = (getPageSize() - OFFSET_BLOB_ENTRIES) / 4;

            for (i = 0; count > 0;) {
                new_page = allocateLogicalPage();
                int new_pno = getLogicalPageNumber(new_page);

                if (null == page) {
                    first_pno = new_pno;
                }
                else {
                    // The previous page is linked to the new one and only then marked dirty and
                    // unlocked; last_pno holds a cache slot, not a page number.
                    Utility.packInt(page, 0, new_pno);
                    markModified(last_pno);
                    unlock(last_pno);
                }
                last_pno = new_page;
                svc = count > max_entries ? max_entries : count;
                page = getCachedPage(new_page);
                Utility.packInt(page, OFFSET_BLOB_NUM_ENTRIES, svc);
                count -=  svc;
                offset = OFFSET_BLOB_ENTRIES;
                while (svc > 0) {
                    int pno = ((Integer)blobs.elementAt(i++)).intValue();
                    Utility.packInt(page, offset, pno);
                    offset += 4;
                    --svc;
                }
            }
            // The final page's link is 0, which ends the walk in releaseInProgressBlobs.
            Utility.packInt(page, 0, 0);
            markModified(last_pno);
            unlock(last_pno);
        }
        Utility.packInt(_page_0, P0_IN_PROGRESS_BLOBS, first_pno);
    }

    /**
     * Clears the flag at P0_IS_CORRUPT and refreshes the page count and list indicator before
     * writing page 0 at store offset 0.
     */
    protected void writePageZero(JrConfigPersistent config) throws ULjException {

        Utility.packByte(_page_0, P0_IS_CORRUPT, (byte)0);
        Utility.packInt(_page_0, P0_NUM_PAGES, _pt.getPageCount());
        Utility.packShort(_page_0, P0_LIST_INDICATOR, (short)_pt.getOldList());

        // Write page 0.
        writeStore(config, _page_0, 0);
    }

    /**
     * Rewrites the temp-table ring: it is emptied down to its first page, then each temp table is
     * checkpointed and written as an object, with its array index passed as misc, and the last
     * page written is recorded.
     */
    protected void writeTempTables() throws ULjException {

        int pno, first_pno;
        first_pno = pno = getP0Int(P0_TEMP_TABLES_START);
        releasePageRing(first_pno, true);

        JrArray tables = _db.getTempTables();
        for (int i=tables.count(); i > 0;) {
            PsTable loop_table =(PsTable) tables.elementAt(--i);
            loop_table.checkPoint(true);
            int object_id = writeNewObject(pno, loop_table, 0, i, true, null);
            pno = pageNoFromObjectId(object_id);
        }
        Utility.packInt(_page_0, P0_TEMP_TABLES_START, pno);
    }

    // Public interface for manipulating the committed and uncommitted logs.
    void commit() throws ULjException {
        // Committing flushes the whole store through the subclass.
        flushToDisk((JrConfigPersistent)_db.getConfiguration());
    }

    /**
     * Marks the row's slot deleted and closes the gap. The slot stays in the array for later reuse
     * and the row count is unchanged. Example: with A at 994 in slot 8 and B at 974 in slot 10 on
     * a 1024-byte page, deleting A moves 30 bytes, B's bytes go to 1004..1023 and slot 10 becomes
     * 1004.
     */
    void commitDelete(JrTable table, JrRow row) throws ULjException {
        int object_id = row.getObjectId();
        if (0 != object_id) {
            int pno = pageNoFromObjectId(object_id);
            short offset = offsetFromObjectId(object_id);

            int pgn = lock(pno);
            byte[] page = getCachedPage(pgn);

            short row_offset = Utility.unpackShort(page, offset);
            Utility.packShort(page, offset, (short)(row_offset | RP_DELETED)); // new row offset
            short rows_on_page = Utility.unpackShort(page, OFFSET_ROW_COUNT);
            short rows_deleted = Utility.unpackShort(page, OFFSET_NUM_DELETED);
            ++rows_deleted;
            // Need to transfer the rows on the page up.
            int row_end = findRowEnd(page, offset, rows_on_page);
            short how_much_to_move = (short)(row_end - row_offset);
            // When the deleted row was not the last live one, the rows below it slide up by its
            // length.
            if (rows_deleted < rows_on_page) {
                // This row is not the last row on the page - slide those rows up
                int row_start = findStartOfRowsInPage(page, rows_on_page);
                // Copies from high addresses down, since the destination is higher and overlaps
                // the source.
                for (int i = row_offset; --i >= row_start; ) {
                    page[i + how_much_to_move] = page[i];
                }
                int i, startOffsetTev = OFFSET_ROW_OFFSETS+rows_on_page*ROW_OFFSET_SIZE;
                // Increment row offsets so that we can
                // still find the rows.
                for (i=offset+ROW_OFFSET_SIZE; i < startOffsetTev; i += ROW_OFFSET_SIZE) {
                    row_offset = Utility.unpackShort(page, i);
                    if (0 == (row_offset & RP_DELETED)) {
                        Utility.packShort(page, i, (short)(row_offset+how_much_to_move));
                    }
                }
            }
            // Clear this object identifier, so that other code knows the row is not in the store.
            row.setObjectId(0);

            Utility.packShort(page, OFFSET_NUM_DELETED, rows_deleted);
            // The freed bytes are the row length only; the 2-byte slot stays in use.
            _pt.storeFreeSpace(pno, (short)(how_much_to_move + _pt.getFreeSpace(pno)));
            markModified(pgn);
            unlock(pgn);
        }
    }

    /**
     * Deletes each row in turn; rows already without an object id are skipped by commitDelete.
     */
    void commitTruncate(JrTable table, JrRow[] rows) throws ULjException {
        for (JrRow row : rows) {
            commitDelete(table, row);
        }
    }

    /**
     * Writes the row only if it has no object id yet, then makes the page it landed on the table's
     * row store so the next insert starts there. Tables with blobs or clobs then remove the row's
     * blobs from the in-progress list.
     */
    void commitInsert(JrTable table, JrRow row) throws ULjException {
        PsTable tab = (PsTable) table;
        int pno = tab.getRowStore();
        if (0 == row.getObjectId()) {
            int object_id = writeNewObject(pno, (PsRow)row, 0, 0, table);
            row.setObjectId(object_id);
            tab.setRowStore(pageNoFromObjectId(object_id));
        }
        if (tab.hasBlobOrClob())
            ((PsRow)row).removeInProgressBlobs((PsDatabase)tab.getDatabase());
    }

    /**
     * The same size check as createSpaceInRowPage, made before any page is chosen.
     */
    protected void verifyPageLargeEnough(JrTable table, short total_row_size) throws ULjException {
        if (_page_size < total_row_size + ROW_PAGE_OVERHEAD) {
            JrException.throwException(-1132, table.getName());
        }
    }

    /**
     * Complete the sync. insertion of a row into a table. Copy the row from the
     * stream into the persistent store.
     * 
     * @param orig_off:
     *            offset (in stream) of row data not including row size info and
     *            row count.
     */
    void completeBasicRowDownload(InputStream istm, JrTable table, JrRow row, int orig_off, int idx_cnt, int column_byte_count) throws ULjException {

        // The stream must support reset back to the start of the row data, set by the caller.
        // row_size is orig_off data bytes, the 2-byte slot and 4 bytes per index, and
        // column_byte_count is added only for the size check.
        try {
            istm.reset();
        } catch (IOException e) {
            JrException.communicationError(e);
        }

        short row_size = (short) (orig_off + ROW_OFFSET_SIZE + idx_cnt * 4);

        verifyPageLargeEnough(table, (short) (row_size + column_byte_count));
        PsTable tab = (PsTable) table;
        int pgn = findPageToContainObject(tab.getRowStore(), row_size, false);
        try {
            byte[] page = getCachedPage(pgn);

            int pno = getLogicalPageNumber(pgn);
            // Create a place for the row.
            short row_before_offset = createSpaceInRowPage(page, pno, row_size, table);

            int row_offset = Utility.unpackShort(page, row_before_offset);

            // Only the orig_off data bytes are copied from the stream into the new row's place;
            // the row gets its object id and the page becomes the table's row store.
            istm.read(page, row_offset, orig_off);
            ((PsRow) row).setObjectId(objectId(pno, row_before_offset));
            tab.setRowStore(pno);
        } catch (IOException e) {
            JrException.communicationError(e);
        } finally {
            markModified(pgn);
            unlock(pgn);
        }
    }

    /**
     * Complete the sync. insertion of blobs / clobs by storing the blob
     * object ID in the row's packed data.
     * 
     * @param id:
     *            the blob object ID to store
     * @param value_offset:
     *            offset within the packed row where the ID is stored
     */
    void completeBlobDownload(JrRow row, int id, int value_offset) throws ULjException {
        // Follows the row's slot to its start and writes the blob id as an int at value_offset
        // bytes into the row.
        int rbase = ((PsRow) row).getObjectId();
        int dbase = pageNoFromObjectId(rbase);
        short offset = offsetFromObjectId(rbase);
        int pgn = lock(dbase);
        byte[] page = getCachedPage(pgn);
        offset = Utility.unpackShort(page, offset);
        Utility.packInt(page, offset + (short) value_offset, id);
        markModified(pgn);
        unlock(pgn);
    }

    /**
     * Reuses an already active database of the same canonical name, closing and dropping this
     * instance's store, or else builds and opens a new one and registers it. Encryption is set up
     * before the database is built, and row limiting before openStore, because
     * createStoreInternals depends on it.
     */
    JrConnection connectDatabase(JrConfiguration config) throws ULjException {
        JrDatabase existentDatabase;
        JrConnection conn = null;
        _db_name = _store.getCanonicalName(config.getDatabaseName());
        _store.setDbName(_db_name);
        if (null == (existentDatabase = DbMgr.getActiveDatabase(_db_name))) {
            ((JrConfigPersistent)config).setupEncryption();
            _db = new PsDatabase(_db_name, this, config);
            conn = Factory.newConnection(_db);
            setRowLimiting();
            try {
                openStore(conn, (JrConfigPersistent) config);
            } catch (ULjException e) {
                // A failed open gives back the connection count the configuration had taken.
                config.decrementConnections();
                throw e;
            }
            DbMgr.addDatabase(_db);
        }
        else {
            _db = (PsDatabase)existentDatabase;
            conn = Factory.newConnection(_db);
            //close the file handler
            _store.close();
            _store = null;
        }
        return conn;
    }

    BlobValue createBlob() throws ULjException {
        return new PsBlob(this);
    }

    ClobValue createClob() throws ULjException {
        return new ClobValue(createBlob());
    }

    /**
     * Creates a new database file, failing with -664 when a database of the same canonical name is
     * already active; the setup order matches connectDatabase.
     */
    JrDatabase createDatabase(Configuration config) throws ULjException {

        _db_name = _store.getCanonicalName(config.getDatabaseName());
        _store.setDbName(_db_name);
        if (null == DbMgr.getActiveDatabase(_db_name)) {
            JrConfigPersistent pconf = (JrConfigPersistent) config;
            pconf.setupEncryption();
            _db = new PsDatabase(_db_name, this, config);
            setRowLimiting();
            createStore(pconf);
            DbMgr.addDatabase(_db);
        }
        else {
            JrException.throwException(-664);
        }
        return _db;
    }

    /**
     * Stored indexes get an 8-byte chunk from the free list when indexes are persistent, never for
     * write-at-end stores; indexes of system tables use the bump allocator when indexes are
     * persistent; all others get 0.
     */
    JrIndex createIndex(String name, JrTable table, Configuration config, boolean store_index) throws ULjException {
        int root_data;

        if (store_index) {
            boolean persistentIndexes = (this instanceof PsPersistAtEnd)
                                        ? false
                                        : ((JrConfigPersistent)config).hasPersistentIndexes();
            root_data = persistentIndexes ? allocateSchemaData(2*4) : 0;
        }
        else {
            root_data = table.isSystemTable() && ((JrConfigPersistent)config).hasPersistentIndexes() ? allocateSchemaDataObjectId(2*4) : 0;
        }

        return store_index ? (JrIndex)new PsIndex(name, table, (JrConfigPersistent)config, this, root_data) : (JrIndex)new PsIndex((PsTable)table, name, 0, root_data);
    }

    /**
     * Schema data for a table is 16 bytes, or 12 when the file's version is at or below the older
     * bound, since those files have no partition size. Altered tables take a free-list chunk (0
     * for write-at-end stores); other tables with an id use the bump allocator, and table_id -1
     * gets 0.
     */
    JrTable createTable(JrDatabase db, String name, boolean alter, int table_id) throws ULjException {
        int sz, root_data;

        sz = 4 * 4; // table info and partition size
        if (Utility.unpackInt(_page_0, P0_DB_VERSION) <= 20081119) {
            sz -= 4; // older versions have no partition size
        }

        if (alter) {
            root_data = (this instanceof PsPersistAtEnd) ? 0 : allocateSchemaData(sz);
        }
        else {
            root_data = table_id != -1 ? allocateSchemaDataObjectId(sz) : 0;
        }

        return new PsTable(db, name, alter, table_id, root_data);
    }

    JrTable createTempTable(JrDatabase db) throws ULjException {
        PsTable table = new PsTable(db);

        table.initializeAsTempTable();
        return table;
    }

    TransactionDelete createTransactionDelete(JrTable table, JrRow row) {
        return new PsTransactionDelete(table, (PsRow) row);
    }

    /**
     * Copies only the first count rows into a PsRow array; a null array gives a truncate without
     * rows, as getTransactions uses when reading the log.
     */
    TransactionTruncate createTransactionTruncate(JrTable table, JrRow[] rows, int count) {
        if (null != rows) {
            PsRow[] ps_rows = new PsRow[count];
            for (int i = count; --i >= 0;) {
                ps_rows[i] = (PsRow) rows[i];
            }
            return new PsTransactionTruncate(table, ps_rows);
        }
        else {
            return new PsTransactionTruncate(table, null);
        }
    }

    TransactionUpdate createTransactionUpdate(JrTable table, JrRow current, JrRow work) throws ULjException {
        return new PsTransactionUpdate(table, (PsRow)current, (PsRow)work);
    }

    boolean hasPersistentIndexes() {
        return _db.hasPersistentIndexes();
    }

    TransactionInsert createTransactionInsert(JrTable table, JrRow row) throws ULjException {
        return new PsTransactionInsert(table, row);
    }

    void dropDatabaseContents() throws ULjException {
        _store.dropDatabaseContents();
    }

    void dropDatabaseStore() throws ULjException {
        _store.dropDatabaseStore();
    }

    JrDatabase getDatabase() {
        return (JrDatabase)_db;
    }

    int getDatabaseId() {
        return Utility.unpackInt(_page_0, P0_DB_ID);
    }

    int getDatabasePartitionSize() {
        return Utility.unpackInt(_page_0, P0_PARTITION_SIZE);
    }

    String getDbName() {
        return _db_name;
    }

    int getNewRowId() {
        return 0;
    }

    /**
     * Load all rows of the table from the store and insert them into its
     * indexes.
     */
    void loadTableRows(JrTable table) throws ULjException {
        // Reads every live row of the table's ring, starting at its row store page and going
        // around to it again, and inserts each into the table's indexes before marking the table
        // loaded.
        byte[] page;
        int pno, first_pno;
        short row_start;
        PsUnpack unpack = new PsUnpack(_db);

        unpack.setTable(table);
        PsTable tab = (PsTable) table;
        first_pno = pno = tab.getRowStore();
        do {
            int pgn = lock(pno);
            page = getCachedPage(pgn);
            unpack.setPage(page);
            for (int i = 0, offset = OFFSET_ROW_OFFSETS, cnt_to_go = Utility.unpackShort(page, OFFSET_ROW_COUNT); i < cnt_to_go; ++i, offset += ROW_OFFSET_SIZE) {
                row_start = Utility.unpackShort(page, offset);
                if (0 == (row_start & RP_DELETED)) {
                    unpack.setObjectId(objectId(pno, (short)offset));
                    unpack.setOffset(row_start);
                    PsRow row = (PsRow) tab.createRow();
                    row.unpack(unpack);

                    tab.insertIntoIndexes(row);
                }
            }
            pno = Utility.unpackInt(page, OFFSET_ROW_LINK);
            unlock(pgn);
        } while (pno != first_pno);
        table.setLoaded();
    }

    /**
     * pno is a cache slot, as from packedRowPageLock; the row's end is found as in findRowEnd and
     * the length is its end minus its start.
     */
    int packedRowLength(JrRow row, int pno) throws ULjException {
        byte[] page = getCachedPage(pno);
        PsRow psrow = (PsRow)row;
        int off = packedRowOffset(row, pno);

        int row_end = RP_DELETED;
        for (int i = offsetFromObjectId(psrow.getObjectId()) - ROW_OFFSET_SIZE; (row_end & RP_DELETED) != 0; i -= ROW_OFFSET_SIZE) {
            if (i < OFFSET_ROW_OFFSETS) {
                row_end = _page_size;
                break;
            }
            row_end = Utility.unpackShort(page, i);
        }
        return row_end - off;
    }

    int packedRowOffset(JrRow row, int pno) throws ULjException {
        byte[] page = getCachedPage(pno);
        return (int)Utility.unpackShort(page, offsetFromObjectId(((PsRow)row).getObjectId()));
    }

    byte[] packedRowPage(int pno) throws ULjException {
        return getCachedPage(pno);
    }

    /**
     * Makes sure the row is stored first, so its id names a page, and returns the locked slot for
     * the packedRow methods.
     */
    int packedRowPageLock(JrRow row, JrTable table) throws ULjException {
        PsRow prow = (PsRow) row;
        int pno;

        prow.ensureStored(table);
        pno = pageNoFromObjectId(prow.getObjectId());
        return lock(pno);
    }

    void packedRowPageUnlock(int pgn) throws ULjException {
        unlock(pgn);
    }

    /**
     * Reads an int at the location named by an object id, locking the page only for the read.
     */
    final int readStoreInt(int object_id) throws ULjException {
        int pgn = lock(pageNoFromObjectId(object_id));
        byte[] page = getCachedPage(pgn);
        int v = Utility.unpackInt(page, offsetFromObjectId(object_id));
        unlock(pgn);
        return v;
    }

    final long readStoreLong(int object_id) throws ULjException {
        int pgn = lock(pageNoFromObjectId(object_id));
        byte[] page = getCachedPage(pgn);
        long v = Utility.unpackLong(page, offsetFromObjectId(object_id));
        unlock(pgn);
        return v;
    }

    /**
     * Same removal as at open, used when temp tables must be cleared while running.
     */
    void releaseTempTables() throws ULjException {
        deleteTempTables(new PsUnpack(_db));
    }

    abstract void rollback() throws ULjException;

    /**
     * Both values go into the in-memory page 0 only and reach disk with the next writePageZero.
     */
    void setDatabaseId(int id, int partition_size) {
        Utility.packInt(_page_0, P0_DB_ID, id);
        Utility.packInt(_page_0, P0_PARTITION_SIZE, partition_size);
    }

    void shutDown(boolean reopen) throws ULjException {
        // Close and release store resource.
        _store.close();
    }

    /**
     * Write the committed transaction log and record its checkpoint
     * information in page 0.
     */
    protected void storeTransactions(TransactionLogDb run_log, int offset) throws ULjException {
        // Offset 0 means the whole log is written, so the ring is emptied first; afterwards the
        // checkpoint count and ID are recorded in page 0.
        storeTransactionLog(run_log.getIterator(offset), P0_TRANS_LOG_START, offset == 0);
        // Transaction log high-water mark.
        Utility.packInt(_page_0, P0_CHECKPOINT_HWM, run_log.getCheckpointCount());
        Utility.packInt(_page_0, P0_CHECKPOINT_ID, run_log.getCheckpointID());
    }

    /**
     * Appends transactions from iter to the ring recorded at offset, each header followed by its
     * rows, which is the order getTransactions expects. Writes use rebuild true, so each new page
     * links right after the current one, and the last page written is recorded so reading starts
     * just after it.
     */
    protected void storeTransactionLog(
        TransactionLog.Iterator iter,
        int offset,
        boolean start_clean) throws ULjException {
        int first_pno = getP0Int(offset);
        int pno = first_pno;
        PsPersistentTransaction txn;
        boolean find_first_pno = false;

        if (start_clean)
            find_first_pno = true;

        if (find_first_pno) {
            releasePageRing(pno, true);
        }

        if (null != iter) {
            while (null != (txn = (PsPersistentTransaction) iter.next())) {
                int object_id = writeNewObject(pno, txn, 0, 0, true, null);
                pno = pageNoFromObjectId(object_id);
                int cnt = txn.getRowCount();
                JrTable table = ((Transaction) txn).getTable();
                for (int i=0; i < cnt; ++i) {
                    PsRow r = txn.getRow(i);
                    object_id = writeNewObject(pno, r, 0, 0, true, table);
                    // A row flagged old is written only as a log copy, so its object id is set
                    // back to 0.
                    if (txn.isOldRow(i)) {
                        // If old, zero out object id. Leave as zero
                        r.setObjectId(0);
                    }
                    pno = pageNoFromObjectId(object_id);
                }
            }
        }

        Utility.packInt(_page_0, offset, pno);
    }

    /**
     * The uncommitted log is always rewritten from an empty ring; with no log only the emptied
     * ring remains.
     */
    protected void storeUncommittedTransactions() throws ULjException {
        TransactionLog log = _db.populateUncommittedTransactions();
        TransactionLog.Iterator iter = null != log ? log.getIterator() : null;
        storeTransactionLog(iter, P0_UNCOMMIT_LOG_START, true);
    }

    void syncCompleted() {
        // Nothing persistent to do here
    }

    /**
     * Pack the transaction header at offset and return the offset after it.
     */
    static int transactionPersist(
        byte[] page,
        int offset,
        int work_and_current_id,
        Transaction txn) {

        // Header of 14 bytes: type and flags bytes, commit id, forward commit id and table id as
        // ints; starting at 20 it returns 34.
        offset += Utility.packByte(page, offset, txn.getType());
        offset += Utility.packByte(page, offset, txn.getFlags());
        offset += Utility.packInt(page, offset, txn.getCommitId());
        offset += Utility.packInt(page, offset, txn.getCommitIdForward());
        offset += Utility.packInt(page, offset, txn.getTable().getTableId());
        return offset;
    }

    /**
     * Read the transaction header, skipping the type byte, and return the
     * transaction's table.
     */
    static PsTable transactionUnpack(PsUnpack unpack, Transaction txn)
        throws ULjException {

        // The type byte is skipped because getTransactions already read it to choose the
        // transaction class.
        unpack.unpackByte();
        txn.setFlags(unpack.unpackByte());
        txn.setCommitId(unpack.unpackInt());
        txn.setCommitIdForward(unpack.unpackInt());
        int table_id = unpack.unpackInt();
        return unpack.getDatabase().getTable(table_id);
    }

    /**
     * Set an integer directly in the store without managing memory except for
     * locking and unlocking the page.
     */
    final void writeStoreInt(int object_id, int v) throws ULjException {
        // The page is marked dirty, so the value reaches disk with the next write-back.
        int pno = pageNoFromObjectId(object_id);
        short offset = offsetFromObjectId(object_id);
        int pgn = lock(pno);
        byte[] page = getCachedPage(pgn);
        Utility.packInt(page, offset, v);
        markModified(pgn);
        unlock(pgn);
    }

    /**
     * Set a long directly in the store without managing memory except for
     * locking and unlocking the page.
     */
    final void writeStoreLong(int object_id, long v) throws ULjException {
        int pno = pageNoFromObjectId(object_id);
        short offset = offsetFromObjectId(object_id);
        int pgn = lock(pno);
        byte[] page = getCachedPage(pgn);
        Utility.packLong(page, offset, v);
        markModified(pgn);
        unlock(pgn);
    }

    /**
     * The list is saved by writeInProgressBlobs and freed at the next open by
     * releaseInProgressBlobs.
     */
    void addInProgressBlob(int firstPageNo) throws ULjException {
        _in_progress_blobs.append(new Integer(firstPageNo));
    }

    JrArray getInProgressBlobs() {
        return _in_progress_blobs;
    }

    void removeInProgressBlob(Integer first_page_no) throws ULjException {
        _in_progress_blobs.delete(first_page_no);
    }

    /**
     * Searches from the end and returns the stored Integer object for the page number, or null
     * when none matches.
     */
    Integer findInProgressBlob(int firstPageNo) throws ULjException {
        Integer intPageNo;
        int n = _in_progress_blobs.count();
        while(n > 0){
            intPageNo = (Integer)(_in_progress_blobs.elementAt(--n));            
            if(firstPageNo == intPageNo.intValue()){  
                return intPageNo;
            }
        }
        return null;
    }

    void decrementRowValuesCached() {
        --_cached_row_values;
    }

    void decrementRowValuesCached(int array_size) {
        _cached_row_values -= array_size;
    }

    /**
     * Evicts rows from the LRU end until the count reaches the minimum threshold, stopping before
     * the two most recent rows. Unstored rows are stored, up to _cached_row_maximum value arrays
     * go to table caches, and the row becomes a proxy. Rows locked in memory are kept, relinked in
     * order at the LRU end. Limiting is off during the pass and restored in finally.
     */
    private void pruneLruRows() throws ULjException {

        try {
            _row_limiting = false; // no row limiting while pruning
            // Table caches are emptied first so the count of cached value arrays restarts at 0.
            purgeCachedRowValues();
            PsRow first_not_swept = _row_lru;
            PsRow count_up_from_here = null;
            int new_row_count = _rows_in_memory;
            int row_minimum =
                getConfiguration().getRowMinimumThreshold();
            // Stop marker: the row next to _row_mru; with fewer than two rows it is null and the
            // whole list is walked.
            PsRow row_mini_cache = _row_mru.getMru();

            while (first_not_swept != row_mini_cache) {
                PsRow next_not_swept = first_not_swept.getLru();
                if (first_not_swept.isLockedInMemory()) {
                    // Do not toss, but move towards mru end of list
                    first_not_swept.setMru(count_up_from_here);
                    if (null == count_up_from_here) { // this is the first entry
                        _row_lru = first_not_swept;
                    }
                    else {
                        count_up_from_here.setLru(first_not_swept);
                    }
                    count_up_from_here = first_not_swept;
                }
                else {
                    // Store the row if needed, cache its values and make it a proxy
                    PsTable table = first_not_swept.getTable();
                    first_not_swept.setLru(null);
                    first_not_swept.setMru(null);
                    if (0 == first_not_swept.getObjectId()) {
                        table.storeRow(first_not_swept);
                    }
                    if (_cached_row_values < _cached_row_maximum) {
                        table.cacheRowValues(first_not_swept.getValues());
                        ++_cached_row_values;
                    }
                    first_not_swept.setAsProxy();
                    --new_row_count;
                }
                first_not_swept = next_not_swept;
                // Example: with a minimum of 100 and a maximum of 150, pruning starts at 150 rows
                // and stops at 100.
                if (new_row_count <= row_minimum) {
                    break;
                }
            }

            // The kept chain is joined to the first row not visited, or becomes the whole list
            // when every row was visited.
            if (null == first_not_swept) {  // fixup the linked list ends
                _row_mru = count_up_from_here;
            }
            else {
                first_not_swept.setMru(count_up_from_here);
            }
            if (null == count_up_from_here) {
                _row_lru = first_not_swept;
            }
            else {
                count_up_from_here.setLru(first_not_swept);
            }
            _rows_in_memory = new_row_count;
        } finally {
            _row_limiting = true;
        }
    }

    /**
     * Remove the rows of the given table from the row limiting list.
     */
    final void pruneLruRows(PsTable table) throws ULjException {

        // Walks from _row_mru toward _row_lru and unlinks each row of the given table, joining its
        // neighbours and updating the list ends and the count. Does nothing when row limiting is
        // off.
        if (!_row_limiting)
            return;

        PsRow count_up_from_here = null;
        PsRow next = _row_mru;  // now walking the other way
        int new_rows_in_memory = _rows_in_memory;

        while (null != next) {
            PsRow dont_touch = next.getMru(); // going in reverse order
            if (next.getTable() == table) {
                if (null == count_up_from_here) { //clean references to this row
                    _row_mru = dont_touch;
                }
                else {
                    count_up_from_here.setMru(dont_touch);
                }
                if (null == dont_touch) {
                    _row_lru = count_up_from_here;
                }
                else {
                    dont_touch.setLru(count_up_from_here);
                }
                next.setMru(null);
                next.setLru(null);
                --new_rows_in_memory;
            }
            else {
                count_up_from_here = next;
            }
            next = dont_touch;
        }
        _rows_in_memory = new_rows_in_memory;
    }

    /**
     * Clears the cached row values of every table and resets the count, skipping the walk when
     * nothing is cached.
     */
    private void purgeCachedRowValues() {

        if (_cached_row_values <= 0)
            return;

        JrArray tables = _db.getTables();
        for (int i=tables.count(); i > 0;) {
            JrArray values = ((PsTable)tables.elementAt(--i)).getCachedRowValues();
            if (null != values) {
                values.clear();
            }
        }
        _cached_row_values = 0;
    }

    boolean rowLimiting() {
        return _row_limiting;
    }

    /**
     * Unlinks one row and fixes the list ends; a row with no links that is not the single list
     * entry is not in the list, so nothing changes.
     */
    void rowLimitingRemove(PsRow row) {
        PsRow prev = row.getMru();
        PsRow next = row.getLru();
        if (null == prev) {
            if (null == next) {
                if (_row_lru != row) {
                    return;
                }
                _row_lru = _row_mru = null;
            }
            else {
                _row_lru = next;
                next.setMru(null);
            }
        }
        else {
            if (null == next) {
                _row_mru = prev;
                prev.setLru(null);
            }
            else {
                prev.setLru(next);
                next.setMru(prev);
            }
        }
        --_rows_in_memory;
        row.setLru(null);
        row.setMru(null);
    }

    /**
     * Track a newly created row for row limiting.
     */
    private void rowUseFirst(PsRow row) throws ULjException {
        // Only tracks the row when row limiting is on.
        if (_row_limiting)
            rowUseMostRecent(row);
    }

    /**
     * Puts the row at the MRU end, unless it is a work row or already there, and prunes once the
     * count reaches the maximum threshold.
     */
    private void rowUseMostRecent(PsRow row) throws ULjException {
        if (row.isWorkRow())    // don't track work rows
            return;

        // It's already at the head of the LRU list.
        PsRow oldHead = _row_mru;
        if (oldHead == row)
            return;

        row.setLru(null);
        _row_mru = row;
        if (null == oldHead) {
            row.setMru(null);       
            _row_lru = row;
        } else {
            row.setMru(oldHead);
            oldHead.setLru(row);
        }

        if (++_rows_in_memory >= getConfiguration().getRowMaximumThreshold())
            pruneLruRows();
    }

    /**
     * Record a use of the row, loading its contents if needed.
     */
    void rowUseSubsequent(JrRow prow) throws ULjException {
        // Moves the row to the MRU end. A linked row is unlinked first, and a proxy row is loaded
        // with limiting off so the load cannot prune. Without row limiting, only rows with no
        // contents are loaded.
        if (null == prow || prow.isWorkRow()) {
            return;
        }

        final PsRow row = (PsRow) prow;
        row.getTable();

        if (_row_limiting) {
            if (prow != _row_mru) {
                PsRow mru = row.getMru();
                PsRow lru = row.getLru();

                if (null != mru || null != lru) {
                    if (null == mru) {
                        _row_lru = lru;
                    }
                    else {
                        mru.setLru(lru);
                    }

                    if (null == lru) {
                        _row_mru = mru;
                    }
                    else {
                        lru.setMru(mru);
                    }
                    --_rows_in_memory;
                }

                if (row.isProxy()) {
                    try {
                        _row_limiting = false;      // load the row without pruning
                        rowLoadContents(row);
                    }
                    finally {
                        _row_limiting = true;
                    }
                }
                rowUseMostRecent(row);
            }
        }
        else {
            if (null == row._contents) {
                rowLoadContents(row);
            }
        }
    }

    /**
     * Gives the row a fresh value array and reads it from the store through its table.
     */
    private void rowLoadContents(PsRow row) throws ULjException {
        PsTable tab = row.getTable();
        row.setValues(tab.createRowValues());
        tab.readRow(row);
    }

    /**
     * A nonzero minimum is raised to at least 100, and a maximum below the minimum becomes minimum
     * + 50. A minimum of 40 with maximum 0 gives 100 and 150, leaving room to cache 50 value
     * arrays.
     */
    protected void setRowLimiting() {
        final JrConfigPersistent config = getConfiguration();
        int row_limit = config.getRowMinimumThreshold();
        if (row_limit != 0) {
            if (row_limit < 100) {
                config._row_minimum_threshold = row_limit = 100;
            }
            int row_maximum =
                config.getRowMaximumThreshold();
            if (row_maximum < row_limit) {
                row_maximum = row_limit + 50;
                config._row_maximum_threshold = row_maximum;
            }
            _cached_row_maximum = row_maximum - row_limit;
            _row_limiting = true;
        }
    }

    /**
     * The three leaf-cache methods do nothing when the cache was not created, that is without row
     * limiting.
     */
    void consolidateIndexPageCache() throws ULjException {
        if (null != _index_leaf_cache)
            _index_leaf_cache.consolidateCache();
    }

    void referencePage(PsIndex index, PsIndex.BTNodePs node) throws ULjException {
        if (null != _index_leaf_cache)
            _index_leaf_cache.pageReference(index, node);
    }

    void removeFromCache(PsIndex.BTNodePs child) throws ULjException {
        if (null != _index_leaf_cache)
            _index_leaf_cache.removeFromCache(child);
    }

    void initializeRowMap() {
        // Created only with row limiting, with room for 1024 entries before the map grows.
        _row_map = new HashMap<Integer,PsRow>(1024);
    }

    /**
     * Registers the row under its object id; a different row already registered under that id
     * fails with -300.
     */
    void recordRowID(PsRow row) throws ULjException {
        if (null != _row_map) {
            Integer id = new Integer(row.getObjectId());
            PsRow present = _row_map.get(id);
            if (null != present && present != row) {
                JrException.throwException(-300, "recordRowID "+id);
            }
            _row_map.put(id, row);
        }
    }

    void removeRowID(PsRow row) throws ULjException {
        removeRowID(row, false);
    }

    /**
     * Unregisters the row if it is the one mapped to its id, optionally locking it in memory; a
     * different row under that id fails with -300.
     */
    private void removeRowID(PsRow row, boolean lock_it) throws ULjException {
        if (null != _row_map) {
            Integer id = new Integer(row.getObjectId());
            PsRow present = _row_map.get(id);
            if (null != present) {
                if (present == row) {
                    _row_map.remove(id);
                    if (lock_it)
                        row.lockInMemory();
                }
                else {
                    JrException.throwException(-300, "removeRowID "+id);
                }
            }
        }
    }

    // Re-register the row in the row map under a new object id.
    void replaceRowID(PsRow row, int replaceid) throws ULjException {
        // The row is removed under its old id and locked in memory, then registered under
        // replaceid unless that is 0; a different row already under replaceid fails with -300.
        if (null != _row_map) {
            removeRowID(row, true);
            if (0 != replaceid) {
                Integer id = new Integer(replaceid);
                PsRow present = _row_map.get(id);
                if (null != present && present != row) {
                    JrException.throwException(-300, "replaceRowID "+id);
                }
                _row_map.put(id, row);
            }
        }
    }

    /**
     * Returns null for id 0 or when there is no row map.
     */
    PsRow searchRowID(int id) {
        PsRow row = null;
        if (null != _row_map && 0 != id) {
            Integer ref = new Integer(id);
            row = _row_map.get(ref);
        }
        return row;
    }
}
