/*
 * Rebuilds the in-memory schema of a file-backed database from its system tables, and hands log,
 * commit-count and checkpoint work to the log, connections, persistence and tables.
 * loadSystemTables works in a fixed order: the system schema first, then systable rows become user
 * tables, and syscolumn, sysindex and sysindexcolumn rows fill them in. After that come prefix
 * bits and primary indexes, then foreign keys and their columns, options and publications. Rows
 * are tied to tables through getTable, which searches _tables by stored table id.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.Configuration;
import welredex.ultralitej.ULjException;

/**
 * A database kept in a file: the tables, indexes and system tables that PsPersist stores.
 */
class PsDatabase extends JrDatabase {
    PsDatabase(String name, PsPersist persist, Configuration config) throws ULjException {
        super(name, persist, config);
    }

    /**
     * Rebuilds the schema of an existing database: the system tables first, from the schema data
     * stored in their creation order, then the user tables, their columns, indexes and foreign keys,
     * the options and the publications, from the rows of the system tables.
     */
    void loadSystemTables(JrConnection conn, int db_version) throws ULjException {
        // The state stays at loading for the whole rebuild; the finally block sets it back to
        // running even when a step throws.
        _state = STATE_LOADING;
        try {
            createSystemSchema();
            // Each system table is given i, its position in _tables after createSystemSchema, so
            // that order must match the order in which their schema data was stored.
            for (int i = 0, n = _tables.count(); i < n; ++i) {
                ((PsTable)_tables.elementAt(i)).loadSystemTable(i);
            }

            JrTableUsage tu = conn.createTableUse("systable");
            try {
                while (tu.nextInternal()) {
                    int flags = tu.getInt(3);
                    // System tables already exist from createSystemSchema; creating them again
                    // from their systable rows would add duplicates.
                    if (0 == (flags & 0x8000)) { // not a system table
                        PsTable table = new PsTable(this, tu.getString(2), false, tu.getInt(1), (int)tu.getLong(4));
                        // Clears TABLE_IN_CREATION from the new table's own flags, then ORs in the
                        // stored flags.
                        table.setFlags((short)((table.getFlags() & ~JrTable.TABLE_IN_CREATION) | flags));
                        addTable(table);
                    }
                }
            } finally {
                tu.releaseInternal();
            }

            tu = conn.createTableUse("syscolumn");
            try {
                int col_default_value = tu.getOrdinal("column_default_value");
                while (tu.nextInternal()) {
                    // getTable returns null for an unknown id; rows for such tables and for system
                    // tables are skipped.
                    PsTable table = getTable(tu.getInt(1));
                    if (table != null && !table.isSystemTable()) {
                        JrColumn column = new JrColumn(tu.getInt(2), tu.getString(3), tu.getInt(5), tu.getInt(6), tu.getInt(4));
                        column.setDefault((byte)tu.getInt(7));
                        // A default value is stored as a string and turned into a value of the
                        // column's own domain.
                        if (!tu.isNull(col_default_value)) {
                            JrValue value = Factory.createValue(column.getDomain(), this);
                            value.set(tu.getString(col_default_value));
                            column.setDefaultValue(value);
                        }
                        table.addColumn(column);
                    }
                }
            } finally {
                tu.releaseInternal();
            }

            tu = conn.createTableUse("sysindex");
            try {
                while (tu.nextInternal()) {
                    PsTable table = getTable(tu.getInt(1));
                    if (table != null && !table.isSystemTable()) {
                        PsIndex index = new PsIndex(table, tu.getString(3), tu.getInt(4), (int)tu.getLong(5));
                        index.setId(tu.getInt(2));
                        table.addIndex(index);
                    }
                }
            } finally {
                tu.releaseInternal();
            }

            tu = conn.createTableUse("sysindexcolumn");
            try {
                while (tu.nextInternal()) {
                    PsTable table = getTable(tu.getInt(1));
                    if (table != null && !table.isSystemTable()) {
                        int index_id = tu.getInt(2);
                        // Every index of the table whose id matches gets the column, not just the
                        // first one found.
                        for (int i = table.getIndexCount(); i > 0; ) {
                            JrIndex index = table.getIndex(--i);
                            if (index.getId() == index_id) {
                                index.addColumn(table.getColumn(tu.getInt(4)), tu.getInt(5));
                            }
                        }
                    }
                }
            } finally {
                tu.releaseInternal();
            }

            // Runs only after every column and index row has been added to its table.
            for (int i = 0, n = _tables.count(); i < n; ++i) {
                PsTable table = (PsTable)_tables.elementAt(i);
                if (!table.isSystemTable()) {
                    table.computePrefixBits();
                    table.setExistingPrimaryIndex();
                }
            }

            // Foreign keys are kept by position in their table; key_ids maps (table, stored id) to
            // that position.
            JrArray key_ids = new JrArray();
            tu = conn.createTableUse("sysforeignkey");
            try {
                while (tu.nextInternal()) {
                    int table_id = tu.getInt(1);
                    PsTable table = getTable(table_id);
                    PsTable parent = getTable(tu.getInt(2));
                    JrForeignKey fkey = new JrForeignKey(table, parent, tu.getString(4));
                    fkey.setRiIndex(parent.findIndex(tu.getString(5)));
                    // Takes the new key's position as the table's key count minus one, so the
                    // constructor is assumed to have appended the key; for example, table 7's
                    // third key with stored id 12 gives {7, 12, 2}.
                    key_ids.append(new int[] {table_id, tu.getInt(3), table.getNumForeignKeys() - 1});
                }
            } finally {
                tu.releaseInternal();
            }

            tu = conn.createTableUse("sysfkcol");
            try {
                while (tu.nextInternal()) {
                    int table_id = tu.getInt(1);
                    int key_id = tu.getInt(2);
                    // Linear search of key_ids for the (table, stored id) pair; key[2] is the
                    // key's position in its table.
                    for (int i = key_ids.count(); i > 0; ) {
                        int[] key = (int[])key_ids.elementAt(--i);
                        if (key[0] == table_id && key[1] == key_id) {
                            getTable(table_id).addForeignKeyColumn(key[2], tu.getInt(4), tu.getInt(5));
                        }
                    }
                }
            } finally {
                tu.releaseInternal();
            }

            tu = conn.createTableUse("sysinternal");
            try {
                while (tu.nextInternal()) {
                    // Each sysinternal row is a name and value pair that becomes a database
                    // option.
                    createDbOption(tu.getString(1), tu.getString(2));
                }
            } finally {
                tu.releaseInternal();
            }

            getPublications().load(conn, this);
        } finally {
            _state = STATE_RUNNING;
        }
    }

    JrTable getLogicalTable(int i) {
        // Looks up by position, not by table id; an index at or past the count gives null.
        return i < _tables.count() ? (JrTable)_tables.elementAt(i) : null;
    }

    PsTable getTable(int table_id) {
        // Scans from the last table backwards and returns the first table whose id matches, or
        // null when none does.
        for (int i = _tables.count(); i > 0; ) {
            JrTable table = (JrTable)_tables.elementAt(--i);
            if (table.getTableId() == table_id) {
                return (PsTable)table;
            }
        }
        return null;
    }

    void coalesceDuplicateRows(TransactionLogDb log, int checkpoint_id) throws ULjException {
        // The log coalesces its rows for the checkpoint id and then becomes the database's log.
        log.coalesceDuplicateRows(checkpoint_id);
        _transaction_log = log;
    }

    boolean cleanLogUpOnStartup() throws ULjException {
        TransactionLogDb log = _transaction_log.cleanUpLogOnStartup();
        // Cleanup may return a new log object; a different object counts as a change, and the
        // database takes it in either case.
        boolean changed = log != _transaction_log;
        _transaction_log = log;
        return changed;
    }

    JrArray getTempTables() {
        return _temp_tables;
    }

    TransactionLog populateUncommittedTransactions() throws ULjException {
        TransactionLog log = null;
        // Each connection receives the log built so far and returns it, so the result gathers all
        // connections; with no connections it is null.
        for (int i = 0, n = _connections.count(); i < n; ++i) {
            log = ((JrConnection)_connections.elementAt(i)).populateUncommittedTransactions(log);
        }
        return log;
    }

    /**
     * The commit count is kept in page 0 as well, so commit ids go on from it after reopening.
     */
    void setCommitCount(int commit_count) {
        super.setCommitCount(commit_count);
        ((PsPersist)_persistence).setCommitCount(commit_count);
    }

    /**
     * Writes the changed index nodes and schema data of the tables; write at end stores them only
     * when the file is rebuilt.
     */
    void checkPointTables(boolean force) throws ULjException {
        // Under write at end nothing is checkpointed here.
        if (((JrConfigPersistent)_config).writeAtEnd()) {
            return;
        }
        // Every table finishes checkPoint before any table starts checkPointComplete.
        for (int i = _tables.count(); i > 0; ) {
            ((PsTable)_tables.elementAt(--i)).checkPoint(force);
        }
        for (int i = _tables.count(); i > 0; ) {
            ((PsTable)_tables.elementAt(--i)).checkPointComplete(force);
        }
    }
}
