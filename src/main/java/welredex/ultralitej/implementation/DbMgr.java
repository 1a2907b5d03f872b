/*
 * Keeps the process-wide list of open databases and offers the public entry points: Connect opens
 * an existing store through its configuration, CreateDatabase builds a new one with its system
 * tables, and Release releases every listed database. Databases join the list through addDatabase
 * and leave through delete, and DateValue also uses the list as a lock.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.Configuration;
import welredex.ultralitej.Connection;
import welredex.ultralitej.ULjException;

public final class DbMgr {

    static JrArray _databases;
    static JrException _out_of_memory;
    static JrException _critical_error;

    static {
        try {
            _out_of_memory = new JrException(-876);
            _critical_error = new JrException(-300, "fatal", null, (ULjException) null);
            _databases = new JrArray();
        } catch (OutOfMemoryError | ULjException e) {
            // failures here leave the fields unset
        }
    }

    static void addDatabase(JrDatabase jdb) throws JrException {
        _databases.append(jdb);
    }

    static JrDatabase getActiveDatabase(String name) {
        JrDatabase retDb = null;
        // Scans from the last entry back, returning the first match by case-sensitive equals, or
        // null when none matches.
        for (int i = _databases.count(); i > 0;) {
            JrDatabase currDb = (JrDatabase) _databases.elementAt(--i);
            if (currDb.getName().equals(name)) {
                retDb = currDb;
                break;
            }
        }
        return retDb;
    }

    static void delete(JrDatabase bye_bye) throws ULjException {
        // A database not in the list is reported as error -300 with the text delete.
        if (!_databases.delete(bye_bye))
            JrException.throwException(-300, "delete");
    }// end funcion delete

    public static final Connection Connect(Configuration config)
        throws ULjException {
        Connection conn;

        if (config == null) {
            JrException.throwException(-735);
        }

        // The cast needs a JrConfiguration; any other Configuration implementation raises
        // ClassCastException.
        JrConfiguration conf = (JrConfiguration) config;

        conn = conf.createOldPersistence().connectDatabase(conf);

        if (conn == null) {
            JrException.throwException(-105,
                config.getDatabaseName());
        }

        JrConnection conn1 = (JrConnection) (conn);

        JrDatabase currDB = conn1.getDatabase();
        // Registers the connection with its database before handing it out.
        currDB.addConnection(conn1);

        return conn;
    }// end-function Connect

    public static final Connection CreateDatabase(
        Configuration config) throws ULjException {
        JrConnection conn;
        JrConfiguration conf = (JrConfiguration) config;

        JrDatabase newdb;
        newdb = conf.createNewPersistence().createDatabase(conf);
        conn = Factory.newConnection(newdb);
        // Registered before the system tables are built; if building fails the connection is
        // released and the error rethrown, so the state is set to 1 only on success.
        newdb.addConnection(conn);

        try {
            newdb.createSystemTables(conn);
        } catch (ULjException e) {
            conn.release();
            throw e;
        }
        conn.setState((byte) 1);

        return conn;
    }// end-function CreateDatabase

    public static final void Release() throws ULjException {
        for (int i = _databases.count(); i > 0;) {
            ((JrDatabase) (_databases.elementAt(--i))).release();
        }
    }// end function release
}
