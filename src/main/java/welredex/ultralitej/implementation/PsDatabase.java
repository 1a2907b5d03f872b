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

    void loadSystemTables(JrConnection conn, int db_version) throws ULjException {
        throw new RuntimeException("not written yet");
    }

    JrTable getLogicalTable(int i) {
        throw new RuntimeException("not written yet");
    }

    PsTable getTable(int table_id) {
        throw new RuntimeException("not written yet");
    }

    void coalesceDuplicateRows(TransactionLogDb log, int checkpoint_id) throws ULjException {
        throw new RuntimeException("not written yet");
    }

    boolean cleanLogUpOnStartup() throws ULjException {
        throw new RuntimeException("not written yet");
    }

    JrArray getTempTables() {
        throw new RuntimeException("not written yet");
    }

    TransactionLog populateUncommittedTransactions() throws ULjException {
        throw new RuntimeException("not written yet");
    }
}
