/*
 * Navigates, reads and modifies one table's rows in the order of one of its indexes, as a cursor
 * whose place is the path array _position plus a state byte, kept in the index's physical order.
 * The index notifies every cursor registered by the constructor, calling adjustBeforeChangingIndex
 * and then adjustAfterChangingIndex around a change, so that cursors still on a row can find their
 * place again after rows move or vanish. Updates go through updateBegin, then set or stream calls,
 * then updateComplete, using _update_row and the _copy flags. delete and truncate record their
 * changes as transactions. Public methods synchronize on DbMgr._databases.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.DecimalNumber;
import welredex.ultralitej.ULjException;
import welredex.ultralitej.Value;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Date;

class JrTableUsage extends JrCursor {

    private JrTable _table;
    /**
     * Index that defines row order and lookups; this cursor registers with it in the constructor
     * and unregisters in releaseInternal.
     */
    private JrIndex _index;
    // 1: forward, -1: backward
    private byte _direction;
    /**
     * Path to the current entry, one int per index level, filled in by the index's navigation
     * calls; it is allocated lazily and an all-zero array means before the first row.
     */
    private int[] _position;
    // -1: before rows, 0: on a row, 1: after rows
    private byte _state;
    /**
     * Set by adjustBeforeChangingIndex when the row it is tracking is removed and was not already
     * deleted; adjustAfterChangingIndex consumes and clears it.
     */
    private boolean _current_deleting;
    /**
     * True once the current row is gone while _row still refers to it; reads throw -197, and a
     * forward next uses the already advanced _position without stepping again.
     */
    private boolean _current_deleted;
    /**
     * Current row object; after delete it still points at the deleted row's data.
     */
    private JrRow _row;
    /**
     * Row being built between updateBegin and updateComplete; null outside an update, which is
     * what verifyRowUpdateable checks.
     */
    private JrRow _update_row;
    /**
     * Row saved by adjustBeforeChangingIndex so that adjustAfterChangingIndex can re-find this
     * cursor's place; cleared after every use.
     */
    private JrRow _posn_row;
    /**
     * True when adjustBeforeChangingIndex itself locked _posn_row in memory, because the row was
     * not locked yet.
     */
    private boolean _posn_mustUnlock;
    /**
     * One flag per column; true means the caller has not set that column, so updateComplete copies
     * it from the current row.
     */
    private boolean[] _copy;

    JrTableUsage(final JrConnection connection, final String tableName,
            final String indexName, final int direction)
            throws ULjException {
        // Resolves the table by name, then defers to the index-name constructor.
        this(connection, connection.getDatabase().findTableExisting(tableName),
                indexName, direction);
    }

    protected JrTableUsage(final JrConnection connection, final JrTable table,
            final String indexName, final int direction)
            throws ULjException {
        // findIndexRequired resolves the index by name before the main constructor registers with
        // it.
        this(connection, table, table.findIndexRequired(indexName), direction);
    }

    JrTableUsage(final JrConnection conn, final JrTable table,
            final JrIndex index, final int direction)
            throws ULjException {
        super(conn);
        _table = table;
        _index = index;
        _direction = (byte)direction;
        // Registration is what lets the index call the adjust methods on this cursor when rows
        // change.
        _index.addCursor(this);
        // A forward cursor starts at physical before-rows and a backward one at physical
        // after-rows, so the first next reads from the end matching the direction; _position stays
        // null until the first move.
        _state = (direction == 1) ? (byte) -1 : (byte) 1;
    }
    
    /**
     * Runs after an index change. It re-finds the saved position row to rebuild _position, then
     * settles a pending removal of the tracked row: with current_deleting_saved it steps back one
     * place, and otherwise it marks the current row deleted.
     */
    final void adjustAfterChangingIndex(final boolean current_deleting_saved)
            throws ULjException {
        //
        // Current_deleted could be a row in the before or after list - that is
        // because if you delete then move prev/next the position stays the
        // same.
        // Determine what state to use...
        JrRow poss_state_row = _posn_row;
        boolean unlock = false;
        try {
            // Only the case where the cursor was on a row has a position row to restore.
            if (poss_state_row != null) {
                DbPersistence persistence = _connection.getDatabase()
                        .getPersistence();
                // Make sure table page is dirty....
                persistence.rowUseSubsequent(poss_state_row);
                if (poss_state_row instanceof PsRow) {
                    PsRow psRow = (PsRow)poss_state_row;
                    // Equals !locked || _posn_mustUnlock, so the row is locked for the re-lookup
                    // when it was unlocked or when this cursor locked it earlier, and that lock is
                    // dropped in the finally block.
                    unlock = !(psRow.isLockedInMemory() && !_posn_mustUnlock);
                    if (unlock) {
                        psRow.lockInMemory();
                    }
                }
                // reLookupRow works on _row, so the position row is swapped in for the lookup and
                // the real current row restored afterwards; only _position changes.
                JrRow save_row = _row;
                _row = poss_state_row;
                reLookupRow();
                _row = save_row;
            }
        }
        finally {
            if (unlock) {
                ((PsRow)poss_state_row).unlockInMemory();
            }
            // Cleared even when the lookup throws, so a stale row is never reused by a later
            // adjust.
            _posn_row = null;
        }
        // Example: rows A, B, C with the cursor on B when B is removed. The before step moved
        // _position to C; without saving, _current_deleted makes the next forward call return C
        // instead of skipping it.
        if (_current_deleting) {
            if (current_deleting_saved) {
                // Undoes the forward step taken in adjustBeforeChangingIndex, reloading _row if
                // that lands on a row.
                _state = _index.getPrevPos(_position);
                if (_state == 0) {
                    _row = _index.getRow(_position);
                }
            }
            else {
                _current_deleted = true;
            }
            _current_deleting = false;
        }
    }

    /**
     * Runs before the index changes for row. It works out which row the cursor really sits on and,
     * if that row is the one being removed, moves _position one step forward. The result goes into
     * _posn_row and is held in memory so that adjustAfterChangingIndex can look it up again.
     */
    final void adjustBeforeChangingIndex(final JrRow row) throws ULjException {
        JrRow poss_state_row = null;
        //
        // Determine what the 'real' position of the cursor is... if there
        // is an existing col copy set in the row, then the row at the
        // current position may be something different...
        if (_state != 1 && _state != -1) {
            poss_state_row = _row;
            if (_current_deleted) {
                //
                // If the current is deleted then we need to find the
                // original position. We cannot use postion [] since it
                // has been adjusted.
                poss_state_row = _index.getRow(_position);
            }
            // The tracked row is the one leaving the index, so the cursor moves on to its
            // successor, or to after-rows, and tracks that instead.
            if (poss_state_row == row) {
                //
                // This row that we are tracking is about to be removed from
                // the list using this index. It will only be ref counted
                // as "before" rows after it is deleted so we need to make
                // sure the state of this cursor is correct and not hand
                // back a deleted row as "after".
                _state = _index.getNextPos(_position);
                poss_state_row = null;
                if (_state == 0) {
                    poss_state_row = _index.getRow(_position);
                }
                if (!_current_deleted) {
                    _current_deleting = true;
                }
            }
        }
        //
        // If the cursor state will ever need to be before/after rows
        // save off the row. When it goes before/after rows count will drop
        // to zero and the row may delete (unless it does not have be deleted).
        // When adjustAfterChangingIndex is invoked it rebuilds the ref
        // count. By having the original hold it, it will remain.
        _posn_row = poss_state_row;
        // Proxy rows are brought into memory before locking; _posn_mustUnlock records whether the
        // lock taken here must be released later.
        if (poss_state_row != null && poss_state_row instanceof PsRow) {
            PsRow psRow = (PsRow)poss_state_row;
            if (psRow.isProxy()) {
                psRow.ensureInMemory();
            }
            _posn_mustUnlock = !psRow.isLockedInMemory();
            if (_posn_mustUnlock) {
                psRow.lockInMemory();
            }
        }
    }

    /**
     * Scans _position from the last level down and returns false at the first nonzero entry.
     * Example: [0,0,3] gives false at once, while [0,0,0] or an empty array gives true; _position
     * must already be allocated.
     */
    private boolean atBeforeRows() {
        boolean before_rows = true;
        int position_len = _position.length;
        while (position_len > 0) {
            before_rows = (0 == _position[--position_len]);
            if (!before_rows) {
                break;
            }
        }
        return before_rows;
    }

    /**
     * Only PsPersist persistence has an index page cache; any other persistence makes this a
     * no-op.
     */
    void consolidateIndexPageCache() throws ULjException {
        DbPersistence persistence = _table.getPersistence();
        if (persistence instanceof PsPersist) {
            ((PsPersist)persistence).consolidateIndexPageCache();
        }
    }

    /**
     * Replaces the current row with a fresh createRow result and marks the cursor as on a row,
     * leaving _position untouched.
     */
    void makeRowNull() throws ULjException {
        _row = _table.createRow();
        _state = 0;
    }

    /**
     * Grows _position to level+1 entries and keeps the existing entries; it never shrinks.
     * Example: level 2 with a length-2 array becomes length 3 with the first two entries copied.
     */
    private void ensurePositionAllocated() {
        final int n = _index.getLevel();
        if (_position == null || _position.length <= n) {
            int[] newPosition = new int[n + 1];
            if (_position != null) {
                System.arraycopy(_position, 0, newPosition, 0,
                        _position.length);
            }
            _position = newPosition;
        }
    }

    /**
     * Raw physical state in index order; getUserState maps it through _direction.
     */
    final byte getPhysicalState() {
        return _state;
    }

    final JrRow getRow() {
        return _row;
    }

    /**
     * Same raw physical _state as getPhysicalState.
     */
    final byte getStateOfTableUse() {
        return _state;
    }

    final JrTable getTable() {
        return _table;
    }

    /**
     * Returns the array itself, so changes made by a caller move this cursor.
     */
    final int[] getPosition() {
        return _position;
    }

    final JrRow getUpdateRow() {
        return _update_row;
    }

    /**
     * Returns the update row's value for a 1-based column after checking that an update is in
     * progress and that 1 <= columnIndex <= column count (else -735). The check applies
     * checkReadOnly, and updateBegin made the primary index columns read-only. Clearing the copy
     * flag stops updateComplete from overwriting the new value with the old one.
     */
    private JrValue getUpdateValue(final int columnIndex)
            throws ULjException {
        verifyRowUpdateable();
        if (columnIndex <= 0 || columnIndex > _copy.length) {
            JrException.throwException(-735, columnIndex);
        }
        final JrValue value = _update_row.getValueInternal(columnIndex - 1);
        value.checkReadOnly();
        _copy[columnIndex - 1] = false;
        return value;
    }

    void insert(final JrConnection connection, final JrRow row,
            final boolean[] isValueSet)
            throws ULjException {
        // For temporary tables both the lock check and the transaction record are skipped; only
        // the table insert happens.
        JrDatabase database = connection.getDatabase();
        if (!_table.isTemporary()) {
            database.verifyRowNotLocked(_connection, row, false, _table);
        }
        _table.insert(row, isValueSet);
        if (!_table.isTemporary()) {
            database.addTransactionInsert(connection, _table, row);
        }
    }

    /**
     * Moves one row in user order. A forward cursor starts from getStartingRow when before rows
     * and steps with getNextPos; it does not step while _current_deleted is set, because _position
     * already points at the successor. A backward cursor starts from getEndingRow when after rows
     * and steps with getPrevPos. It returns true and loads _row only when the index reports state
     * 0.
     */
    final boolean nextInternal() throws ULjException {
        ensurePositionAllocated();
        if (_direction == 1) {
            if (!_current_deleted && _state != 1) {
                if (_state == -1) {
                    _state = _index.getStartingRow(_position);
                }
                _state = _index.getNextPos(_position);
            }
        }
        else {
            if (_state != -1) {
                if (_state == 1) {
                    _state = _index.getEndingRow(_position);
                }
                _state = _index.getPrevPos(_position);
            }
        }
        _current_deleted = false;
        boolean result = false;
        if (_state == 0) {
            _row = _index.getRow(_position);
            result = true;
        }
        return result;
    }

    final boolean positionInternal(final Value[] columns, final byte lowHigh)
            throws ULjException {
        // lowHigh times the cursor direction gives the physical search direction; position()
        // passes 1, so a backward cursor searches with -1.
        final byte dir = (byte)(lowHigh * _direction);
        final JrRow row = _table.createRow();
        int[] columnOffsets = _index.createColumnNumberArray();
        final int cs = columnOffsets.length;
        int vs = columns.length;
        // Only as many values as the index has key columns are used. Example: a 2-column index
        // given 3 values uses 2, and given 1 value it does a partial-key search on the first
        // column.
        vs = (vs > cs) ? cs : vs;
        for (int i = 0, position_len = cs; i < position_len && i < vs; i++) {
            ((JrValue)row.getValueInternal(columnOffsets[i])).set(columns[i]);
        }

        ensurePositionAllocated();
        // lookUpRow fills _position and returns the found row, or null when no entry is found in
        // the search direction.
        _row = _index.lookUpRow(row, _position, dir, vs);
        _current_deleted = false;
        boolean result;
        if (_row == null) {
            _state = (dir == 1) ? (byte) 1 : (byte) -1;
            result = false;
            // With no row found, the cursor is put past the end in the search direction; next() or
            // previous() may still land on a row, but the result stays false.
            if (dir == 1) {
                _state = 1;
                if (atBeforeRows() && next()) {
                    _state = 0;
                }
            }
            else {
                _state = -1;
                if (!atBeforeRows() && previous()) {
                    _state = 0;
                }
            }
        }
        else {
            _state = 0;
            result = true;
            // Compares only the key values that were copied into the search row. A positive or
            // negative result means the row found is not an exact
            // match.
            int compare_res = _index.compareRows(row, _row, columnOffsets,
                    vs);
            // An inexact match moves the cursor one place back toward the search direction so that
            // it sits on the other side of the key; if no such row exists, the state goes to
            // before or after rows.
            if (compare_res > 0) {
                if (dir == 1) {
                    if (!previous()) {
                        _state = -1;
                    }
                }
                result = false;
            }
            else if (compare_res < 0) {
                if (dir == -1) {
                    if (!next()) {
                        _state = 1;
                    }
                }
                result = false;
            }
        }
        return result;
    }

    /**
     * Mirror image of nextInternal. A backward cursor moves physically forward with getNextPos. If
     * the current row was deleted it steps back with getPrevPos, since _position had already been
     * advanced, and a before-rows result there becomes after-rows. A forward cursor moves with
     * getPrevPos, starting from getEndingRow when after rows.
     */
    final boolean previousInternal() throws ULjException {
        ensurePositionAllocated();
        if (_direction == -1) {
            if (_state != 1) {
                if (_state == -1) {
                    _state = _index.getStartingRow(_position);
                }
                _state = _index.getNextPos(_position);
                if (_current_deleted) {
                    _state = _index.getPrevPos(_position);
                    if (_state == -1) {
                        _state = 1;
                    }
                }
            }
        }
        else {
            if (_state != -1) {
                if (_state == 1) {
                    _state = _index.getEndingRow(_position);
                }
                _state = _index.getPrevPos(_position);
            }
        }
        _current_deleted = false;
        boolean result = false;
        if (_state == 0) {
            _row = _index.getRow(_position);
            result = true;
        }
        return result;
    }

    final void releaseInternal() throws ULjException {
        // Unregisters first so that the index stops calling the adjust methods on a cursor whose
        // fields are being cleared.
        if (_index != null) {
            _index.removeCursor(this);
        }
        _table = null;
        _index = null;
        _position = null;
        _row = null;
        if (_update_row != null) {
            _update_row = null;
            _copy = null;
        }
        super.release();
    }

    /**
     * Rebuilds _position by looking up _row with all of the index's key columns; the returned row
     * is ignored, and with a null _row nothing happens.
     */
    private void reLookupRow() throws ULjException {
        if (_row != null) {
            byte dir = _direction;
            _index.lookUpRow(_row, _position, dir, _index.getNumberColumns());
        }
    }

    /**
     * Adopts the caller's array directly as this cursor's path.
     */
    final void setPosition(final int[] strm) {
        _position = strm;
    }

    /**
     * Replaces the current row and returns the previous one so that the caller can restore it.
     */
    JrRow swapRow(final JrRow row) {
        JrRow old = _row;
        _row = row;
        return old;
    }

    public final void delete() throws ULjException {
        synchronized (DbMgr._databases) {
            // Requires a current, not yet deleted row; _row stays set afterwards, so a second
            // delete fails at this check.
            verifyCanBeRead();
            JrDatabase database = _connection.getDatabase();
            database.verifyRowNotLocked(_connection, _row, true, _table);
            JrRow row = _row;
            // The delete is what triggers the index adjust callbacks, which move _position past
            // this row.
            _table.delete(_row);
            row.setObjectId(0);
            // Leave row and _row pointing to the same object so we can still
            // have access to the current data in the rose even though the
            // current is marked deleted.
            _current_deleted = true;
            database.addTransactionDelete(_connection, _table, row);
        }
    }

    public final int truncate() throws ULjException {
        synchronized (DbMgr._databases) {
            verifyCanBeUsed();
            // Temporary tables are emptied row by row with no lock checks or transactions; setting
            // _current_deleted keeps nextInternal from skipping the successor that _position
            // already points at.
            if (_table.isTemporary()) {
                int rows = 0;
                while (nextInternal()) {
                    _table.deleteTempRow(_row);
                    _current_deleted = true;
                    ++rows;
                }
                return rows;
            }

            int rows = 0;
            // Rows are grouped so that each TransactionTruncate fits in a page. Example: maxRows 3
            // and 7 rows give batches of 3, 3 and 1, so three transactions.
            final int maxRows = getTruncateMaxRows();
            final JrRow[] batchRows = new JrRow[maxRows];
            int batchRowCount = 0;
            JrArray truncateTransactions = new JrArray();
            JrDatabase database = _connection.getDatabase();
            try {
                while (nextInternal()) {
                    database.verifyRowNotLocked(_connection, _row,
                            true, _table);
                    // A full batch is turned into a transaction before the next row is added, so a
                    // batch never goes past maxRows.
                    if (batchRowCount == maxRows) {
                        Transaction trans = database.createTransactionTruncate(
                                _table, batchRows, batchRowCount);
                        truncateTransactions.append(trans);
                        batchRowCount = 0;
                    }
                    _table.delete(_row);
                    _row.setObjectId(0);
                    _current_deleted = true;
                    batchRows[batchRowCount++] = _row;
                    ++rows;
                }
                if (batchRowCount > 0) {
                    Transaction trans = database.createTransactionTruncate(
                            _table, batchRows, batchRowCount);
                    truncateTransactions.append(trans);
                    batchRowCount = 0;
                }
                // Transactions are handed to the connection in the reverse of their creation
                // order.
                for (int i = truncateTransactions.count() - 1; i >= 0; --i) {
                    _connection.addTransaction(
                        (Transaction)truncateTransactions.elementAt(i));
                }
            }
            catch (ULjException ex) {
                // On failure, rows of the batch not yet in a transaction go back into the indexes,
                // and batches already made are rolled back newest first before the exception is
                // rethrown.
                while (batchRowCount > 0) {
                    _table.insertIntoIndexes(batchRows[--batchRowCount]);
                }
                for (int i = truncateTransactions.count() - 1; i >= 0; --i) {
                    Transaction trans = (Transaction)truncateTransactions.
                        elementAt(i);
                    trans.rollback(database);
                }
                throw ex;
            }
            // Runs only after a successful truncate, since the exception path rethrows before
            // reaching it.
            consolidateIndexPageCache();
            return rows;
        }
    }
    
    /** Truncate all rows while applying a download.
    * <p>This method is similar to truncate, but the truncate transactions
    * are added to the database as downloaded transactions.</p>
    *
    * @return number of rows truncated.
    * @exception ULjException
    */
    public int truncateDownload() throws ULjException {
        // Unlike truncate, this neither deletes rows nor calls verifyCanBeUsed: it only collects
        // rows into truncate transactions, marks them downloaded and passes them to the database.
        // Because _current_deleted is never set, nextInternal advances normally.
        synchronized (DbMgr._databases) {
            int rows = 0;
            final int maxRows = getTruncateMaxRows();
            final JrRow[] batchRows = new JrRow[maxRows];
            int batchRowCount = 0;
            JrArray truncateTransactions = new JrArray();
            JrDatabase database = _connection.getDatabase();
            try {
                while (nextInternal()) {
                    // Rows that are locked or being uploaded are rejected with the check used for
                    // downloads.
                    database.verifyRowNotLockedOrUploading(_connection, _table, _row, false);
                    if (batchRowCount == maxRows) {
                        Transaction trans = database.createTransactionTruncate(
                                _table, batchRows, batchRowCount);
                        truncateTransactions.append(trans);
                        batchRowCount = 0;
                    }
                    batchRows[batchRowCount++] = _row;
                    ++rows;
                }
                if (batchRowCount > 0) {
                    Transaction trans = database.createTransactionTruncate(
                            _table, batchRows, batchRowCount);
                    truncateTransactions.append(trans);
                    batchRowCount = 0;
                }
                // Downloaded transactions are added newest first, like truncate's.
                for (int i = truncateTransactions.count() - 1; i >= 0; --i) {
                    Transaction trans = (Transaction)truncateTransactions.
                        elementAt(i);
                    trans.setDownloaded();
                    database.addDownloadedTransaction(trans);
                }
            }
            catch (ULjException ex) {
                throw ex;
            }
            return rows;
        }
    }

    /**
     * Commits _update_row as it stands, without copying unset columns from the current row as
     * updateComplete does, and without clearing _update_row afterwards.
     */
    final void update() throws ULjException {
        JrDatabase database = _connection.getDatabase();
        database.verifyRowNotLocked(_connection, _row, true, _table);

        verifyRowUpdateable();
        _update_row.endBlobUpdatePhase();
        // Marks the current row's page dirty before the table replaces the row.
        database.getPersistence().rowUseSubsequent(_row);
        JrRow old_row = _row;
        JrRow row = _table.update(old_row, _update_row);
        row.setObjectId(0);
        database.addTransactionUpdate(_connection, _table, row,
                _update_row);
        consolidateIndexPageCache();
    }

    /**
     * Starts an update of the current row. It needs a readable row, creates an empty update row
     * and marks every column writable and still to be copied; the primary index columns are then
     * made read-only because the original row is found again through them.
     */
    final void updateBegin() throws ULjException {
        verifyCanBeRead();
        int n = 0;
        _update_row = _table.createRow();

        // We need an array - one bit per column...
        if (_copy == null) {
            // Allocated once per cursor and reused by later updates; every flag is reset to true
            // below.
            _copy = new boolean[_table.getNumCols()];
        }

        // This is rather expensive... We need to go through and make sure that
        // every change as actually reflected as a 'change'. This is done by
        // ensuring that the row being copied into is readonly and therefore
        // must allocate a NEW instance of the JrValue object.
        n = _copy.length;
        while (n > 0) {
            JrValue pValue = (JrValue)_update_row.getValueInternal(--n);
            pValue.setReadOnly(false);
            _copy[n] = true;
        }

        // Finally, make sure the primary index values are readonly. These
        // columns are used to lookup the original row so they need to be
        // reset as needed.
        _table.markPrimaryIndexColumnsReadOnly(_update_row);
    }

    /**
     * Commit a list of updates for a set of column.
     * 
     * @throws ULjException
     */
    final void updateComplete() throws ULjException {
        // Copies each column still flagged from the current row into the update row, then makes
        // every value read-only before the table update. Example: 4 columns with only column 2 set
        // gives _copy [T,F,T,T], so columns 1, 3 and 4 keep their old values.
        try {
            verifyRowUpdateable();
            JrDatabase database = _connection.getDatabase();
            database.verifyRowNotLocked(_connection, _row, true, _table);

            // Be sure associated page is now dirty...
            database.getPersistence().rowUseSubsequent(_row);
            _update_row.endBlobUpdatePhase();
            int n = _copy.length;
            while (n > 0) {
                JrValue pvalue = (JrValue)_row.getValueInternal(--n);
                JrValue pSrcValue = (JrValue)_update_row.getValueInternal(n);
                if (_copy[n]) {
                    pSrcValue.setReadOnly(false);
                    pSrcValue.setInternal(pvalue);
                }
                pSrcValue.setReadOnly(true);
            }

            JrRow old_row = _row;
            JrRow row = _table.update(_row, _update_row);
            row.setObjectId(0);
            database.addTransactionUpdate(_connection, _table, row, _update_row);
        }
        finally {
            // Cleared even on failure, so after an error the next update must begin again with
            // updateBegin.
            _update_row = null;
        }
    }

    final boolean hasDeletedRow() {
        return _current_deleted;
    }

    /**
     * Resets the cursor to the start for userDir: before-rows when userDir matches the cursor
     * direction, otherwise after-rows. Example: a backward cursor (-1) restarted with userDir 1
     * gets physical state 1. Nulling _position makes the next move allocate it again.
     */
    final byte restart(final byte userDir) throws ULjException {
        _current_deleted = false;
        _position = null;
        _row = null;
        _state = (_direction == userDir) ? (byte) -1 : (byte) 1;
        return _state;
    }

    // *****************************************************
    // ******************** JrCursor ***********************
    // *****************************************************

    @Override
    final byte getUserState() {
        // Converts the physical state into the state as seen in this cursor's direction.
        return getUserStateFromPhysicalState(_state, _direction);
    }

    /**
    * {@inheritDoc}
    */
    public final boolean next() throws ULjException {
        // Every public method takes the DbMgr._databases monitor, so that cursor work is
        // serialized with everything else that locks it.
        synchronized (DbMgr._databases) {
            verifyCanBeUsed();
            return nextInternal();
        }
    }

    /**
    * {@inheritDoc}
    */
    public final boolean position(final Value[] values) throws ULjException {
        synchronized (DbMgr._databases) {
            verifyCanBeUsed();
            return positionInternal(values, (byte) 1);
        }
    }

    /**
    * {@inheritDoc}
    */
    public final void positionAfterRows() throws ULjException {
        synchronized (DbMgr._databases) {
            verifyCanBeUsed();
            // Stores the physical state that appears as after-rows in this cursor's direction.
            _state = getPhysicalStateFromUserState((byte) 1, _direction);
        }
    }

    /**
    * {@inheritDoc}
    */
    public final void positionBeforeRows() throws ULjException {
        synchronized (DbMgr._databases) {
            verifyCanBeUsed();
            _state = getPhysicalStateFromUserState((byte) -1,
                    _direction);
        }
    }

    /**
    * {@inheritDoc}
    */
    public final boolean previous() throws ULjException {
        synchronized (DbMgr._databases) {
            verifyCanBeUsed();
            return previousInternal();
        }
    }

    /**
    * {@inheritDoc}
    */
    public final OutputStream getBlobOutputStream(final int columnIndex)
            throws ULjException {
        synchronized (DbMgr._databases) {
            // Needs no current-row check: getUpdateValue requires an update in progress and clears
            // the column's copy flag.
            return getUpdateValue(columnIndex).getBlobOutputStream();
        }
    }

    /**
    * {@inheritDoc}
    */
    public final Writer getClobWriter(final int columnIndex)
            throws ULjException {
        synchronized (DbMgr._databases) {
            return getUpdateValue(columnIndex).getClobWriter();
        }
    }

    /**
    * {@inheritDoc}
    */
    public final void set(final int columnIndex, final boolean value)
            throws ULjException {
        synchronized (DbMgr._databases) {
            // Each set overload goes through getUpdateValue, so the range, update-mode and
            // read-only checks apply to all of them alike.
            getUpdateValue(columnIndex).set(value);
        }
    }

    /**
    * {@inheritDoc}
    */
    public final void set(final int columnIndex, final DecimalNumber value)
            throws ULjException {
        synchronized (DbMgr._databases) {
            getUpdateValue(columnIndex).set(value);
        }
    }

    /**
    * {@inheritDoc}
    */
    public final void set(final int columnIndex, final int value)
            throws ULjException {
        synchronized (DbMgr._databases) {
            getUpdateValue(columnIndex).set(value);
        }
    }

    /**
    * {@inheritDoc}
    */
    public final void set(final int columnIndex, final long value)
            throws ULjException {
        synchronized (DbMgr._databases) {
            getUpdateValue(columnIndex).set(value);
        }
    }

    /**
    * {@inheritDoc}
    */
    public final void set(final int columnIndex, final float value)
            throws ULjException {
        synchronized (DbMgr._databases) {
            getUpdateValue(columnIndex).set(value);
        }
    }

    /**
    * {@inheritDoc}
    */
    public final void set(final int columnIndex, final double value)
            throws ULjException {
        synchronized (DbMgr._databases) {
            getUpdateValue(columnIndex).set(value);
        }
    }

    /**
    * {@inheritDoc}
    */
    public final void set(final int columnIndex, final byte[] value)
            throws ULjException {
        synchronized (DbMgr._databases) {
            getUpdateValue(columnIndex).set(value);
        }
    }

    /**
    * {@inheritDoc}
    */
    public final void set(final int columnIndex, final String value)
            throws ULjException {
        synchronized (DbMgr._databases) {
            getUpdateValue(columnIndex).set(value);
        }
    }

    /**
    * {@inheritDoc}
    */
    public final void set(final int columnIndex, final Date value)
            throws ULjException {
        synchronized (DbMgr._databases) {
            getUpdateValue(columnIndex).set(value);
        }
    }

    /**
    * {@inheritDoc}
    */
    public final void set(final int columnIndex, final Value value)
            throws ULjException {
        synchronized (DbMgr._databases) {
            getUpdateValue(columnIndex).set(value);
        }
    }

    /**
    * {@inheritDoc}
    */
    public final void setNull(final int columnIndex) throws ULjException {
        synchronized (DbMgr._databases) {
            getUpdateValue(columnIndex).setNull();
        }
    }

    /**
    * {@inheritDoc}
    */
    public final boolean isNull(final int columnIndex) throws ULjException {
        synchronized (DbMgr._databases) {
            verifyCanBeRead();
            // Reads come from _row, not the pending update row, so values set during an update are
            // not visible here.
            return getValue(columnIndex).isNull();
        }
    }

    /**
    * {@inheritDoc}
    */
    public final boolean isNull(final String name) throws ULjException {
        synchronized (DbMgr._databases) {
            verifyCanBeRead();
            return getValue(name).isNull();
        }
    }

    /**
    * {@inheritDoc}
    */
    public final boolean getBoolean(final int columnIndex) throws ULjException {
        synchronized (DbMgr._databases) {
            verifyCanBeRead();
            return getValue(columnIndex).getBoolean();
        }
    }

    /**
    * {@inheritDoc}
    */
    public final boolean getBoolean(final String name) throws ULjException {
        synchronized (DbMgr._databases) {
            verifyCanBeRead();
            return getValue(name).getBoolean();
        }
    }

    /**
    * {@inheritDoc}
    */
    public final byte[] getBytes(final int columnIndex) throws ULjException {
        synchronized (DbMgr._databases) {
            verifyCanBeRead();
            return getValue(columnIndex).getBytes();
        }
    }

    /**
    * {@inheritDoc}
    */
    public final byte[] getBytes(final String name) throws ULjException {
        synchronized (DbMgr._databases) {
            verifyCanBeRead();
            return getValue(name).getBytes();
        }
    }

    /**
    * {@inheritDoc}
    */
    public final InputStream getBlobInputStream(final int columnIndex)
            throws ULjException {
        synchronized (DbMgr._databases) {
            verifyCanBeRead();
            return getValue(columnIndex).getBlobInputStream();
        }
    }

    /**
    * {@inheritDoc}
    */
    public final InputStream getBlobInputStream(final String name)
            throws ULjException {
        synchronized (DbMgr._databases) {
            verifyCanBeRead();
            return getValue(name).getBlobInputStream();
        }
    }

    /**
    * {@inheritDoc}
    */
    public final Reader getClobReader(final int columnIndex)
            throws ULjException {
        synchronized (DbMgr._databases) {
            verifyCanBeRead();
            return getValue(columnIndex).getClobReader();
        }
    }

    /**
    * {@inheritDoc}
    */
    public final Reader getClobReader(final String name) throws ULjException {
        synchronized (DbMgr._databases) {
            verifyCanBeRead();
            return getValue(name).getClobReader();
        }
    }

    /**
    * {@inheritDoc}
    */
    public final Date getDate(final String name) throws ULjException {
        synchronized (DbMgr._databases) {
            verifyCanBeRead();
            return getValue(name).getDate();
        }
    }

    /**
    * {@inheritDoc}
    */
    public final Date getDate(final int columnIndex) throws ULjException {
        synchronized (DbMgr._databases) {
            verifyCanBeRead();
            return getValue(columnIndex).getDate();
        }
    }

    /**
    * {@inheritDoc}
    */
    public final DecimalNumber getDecimalNumber(final int columnIndex)
            throws ULjException {
        synchronized (DbMgr._databases) {
            verifyCanBeRead();
            return getValue(columnIndex).getDecimalNumber();
        }
    }

    /**
    * {@inheritDoc}
    */
    public final DecimalNumber getDecimalNumber(final String name)
            throws ULjException {
        synchronized (DbMgr._databases) {
            verifyCanBeRead();
            return getValue(name).getDecimalNumber();
        }
    }

    /**
    * {@inheritDoc}
    */
    public final double getDouble(final int columnIndex) throws ULjException {
        synchronized (DbMgr._databases) {
            verifyCanBeRead();
            return getValue(columnIndex).getDouble();
        }
    }

    /**
    * {@inheritDoc}
    */
    public final double getDouble(final String name) throws ULjException {
        synchronized (DbMgr._databases) {
            verifyCanBeRead();
            return getValue(name).getDouble();
        }
    }

    /**
    * {@inheritDoc}
    */
    public final float getFloat(final int columnIndex) throws ULjException {
        synchronized (DbMgr._databases) {
            verifyCanBeRead();
            return getValue(columnIndex).getFloat();
        }
    }

    /**
    * {@inheritDoc}
    */
    public final float getFloat(final String name) throws ULjException {
        synchronized (DbMgr._databases) {
            verifyCanBeRead();
            return getValue(name).getFloat();
        }
    }

    /**
    * {@inheritDoc}
    */
    public final int getInt(final int columnIndex) throws ULjException {
        synchronized (DbMgr._databases) {
            verifyCanBeRead();
            return getValue(columnIndex).getInt();
        }
    }

    /**
    * {@inheritDoc}
    */
    public final int getInt(final String name) throws ULjException {
        synchronized (DbMgr._databases) {
            verifyCanBeRead();
            return getValue(name).getInt();
        }
    }

    /**
    * {@inheritDoc}
    */
    public final long getLong(final int columnIndex) throws ULjException {
        synchronized (DbMgr._databases) {
            verifyCanBeRead();
            return getValue(columnIndex).getLong();
        }
    }

    /**
    * {@inheritDoc}
    */
    public final long getLong(final String name) throws ULjException {
        synchronized (DbMgr._databases) {
            verifyCanBeRead();
            return getValue(name).getLong();
        }
    }

    /**
    * {@inheritDoc}
    */
    public final int getOrdinal(final String qualifiedName) throws ULjException {
        synchronized (DbMgr._databases) {
            // Only the first dot splits the name. Example: "T.c" on table T gives column "c" and
            // returns its 0-based number plus 1, "X.c" throws -141, and a name with no dot is used
            // whole.
            int start = 0;
            int length = qualifiedName.length();
            for (int i = 0; i < length; ++i) {
                if (qualifiedName.charAt(i) == '.') {
                    start = i + 1;
                    String tableName = qualifiedName.substring(0, i);
                    if (!JrDatabase
                            .equalsName(tableName, _table.getName())) {
                        JrException.throwException(-141, tableName);
                    }
                    break;
                }
            }
            String columnName = qualifiedName.substring(start, length);
            return _table.findColumnNumberRequired(columnName) + 1;
        }
    }

    /**
    * {@inheritDoc}
    */
    public final String getString(final int columnIndex) throws ULjException {
        synchronized (DbMgr._databases) {
            verifyCanBeRead();
            return getValue(columnIndex).getString();
        }
    }

    /**
    * {@inheritDoc}
    */
    public final String getString(final String name) throws ULjException {
        synchronized (DbMgr._databases) {
            verifyCanBeRead();
            return getValue(name).getString();
        }
    }

    /**
    * {@inheritDoc}
    */
    public final Value getValue(final int columnIndex) throws ULjException {
        synchronized (DbMgr._databases) {
            verifyCanBeRead();
            // Public column indexes are 1-based and row storage is 0-based.
            return _row.getValue(columnIndex - 1);
        }
    }

    /**
    * {@inheritDoc}
    */
    public final Value getValue(final String name) throws ULjException {
        synchronized (DbMgr._databases) {
            verifyCanBeRead();
            // getOrdinal returns a 1-based number, so 1 is subtracted again.
            int ordinal = getOrdinal(name);
            return _row.getValue(ordinal - 1);
        }
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public final void release() throws ULjException {
        synchronized (DbMgr._databases) {
            releaseInternal();
        }
    }

    private int getTruncateMaxRows() throws ULjException {
        // Page capacity for one truncate transaction: page size minus 2, minus 8 bytes of
        // saved-transaction header, minus the fixed size of an empty TransactionTruncate and one
        // packed int, divided by the size of one packed int per row. Example: page 4096, fixed
        // size F, packed int P gives (4086 - F - P) / P rows.
        int usableSpace = getJrConnection().getDatabaseInfo().getPageSize() - 2;

        //Minus the size when saving the transaction.
        usableSpace -= (4 + 4);
        // Passing a null buffer makes transactionPersist and packInt report sizes without writing
        // anything.
        int fixedTransSize = PsPersist.transactionPersist(null, 0, 0,
            new TransactionTruncate(_table, null));
        usableSpace -= fixedTransSize;

        usableSpace -= Utility.packInt(null, 0, 0);
        int perRowSize = Utility.packInt(null, 0, 0);
        int maxRows = usableSpace / perRowSize;
        return maxRows;
    }

    private void verifyCanBeRead() throws ULjException {
        verifyCanBeUsed();
        // Reading needs a cursor on a row (state 0) whose row has not been deleted; anything else
        // throws -197.
        if (_state != 0 || _current_deleted) {
            JrException.throwException(-197);
        }
    }

    final void verifyRowUpdateable() throws ULjException {
        // Updating needs an update begun with updateBegin and a current row that has not been
        // deleted.
        if (_update_row == null || _current_deleted) {
            JrException.throwException(-197);
        }
    }
}
