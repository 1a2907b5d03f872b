/*
 * Builds and changes a schema through the API calls between schemaCreateBegin and
 * schemaCreateComplete, then checks the result with SQL on the system tables. Other tests check
 * how the database id feeds a global autoincrement and the database id option, and how a TINY
 * value refuses an out-of-range number. They also check that error message text follows the error
 * language set on DatabaseManager. Each test gets its own in-memory database, dropped afterwards.
 */
package welredex.ultralitej;

import static org.junit.Assert.*;
import static welredex.ultralitej.SqlHelper.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The schema API (tables, keys, indexes, publications and their changes), the database id, values
 * made by a connection and the error language.
 */
public class SchemaApiTest {
    private Connection conn;

    @Before
    public void open() throws ULjException {
        conn = DatabaseManager.createDatabase(DatabaseManager.createConfigurationNonPersistent("schemaapi"));
    }

    @After
    public void close() throws ULjException {
        // The error language is set on DatabaseManager rather than on the connection, so it is put
        // back to English before the next test runs.
        DatabaseManager.setErrorLanguage("en");
        conn.dropDatabase();
    }

    @Test
    public void schemaApi() throws ULjException {
        conn.schemaCreateBegin();
        TableSchema dept = conn.createTable("dept");
        dept.createColumn("id", Domain.INTEGER);
        dept.createColumn("name", Domain.VARCHAR, 20);
        dept.createPrimaryIndex("pk").addColumn("id", IndexSchema.ASCENDING);
        dept.createUniqueKey("uk").addColumn("name", IndexSchema.ASCENDING);
        TableSchema emp = conn.createTable("emp");
        emp.createColumn("id", Domain.INTEGER);
        emp.createColumn("dept", Domain.INTEGER).setNullable(true);
        emp.createPrimaryIndex("pk").addColumn("id", IndexSchema.ASCENDING);
        emp.createIndex("ix").addColumn("dept", IndexSchema.DESCENDING);
        conn.createForeignKey("fk", "emp", "dept").addColumnReference("dept", "id");
        conn.createPublication("p", new String[] { "dept" });
        conn.schemaCreateComplete();
        assertEquals("dept;emp;", rows(conn, "SELECT table_name FROM systable WHERE table_id > 8 ORDER BY 1"));

        exec(conn, "INSERT INTO dept VALUES (1, 'x')");
        conn.commit();
        conn.disableSynchronization("emp");
        conn.enableSynchronization("emp");
        conn.renameTable("emp", "staff");
        // not while the schema is being changed
        conn.schemaCreateBegin();
        // assertError catches the refusal, so the schema change begun just above is still open and
        // schemaCreateComplete closes it.
        assertError(-1278, () -> conn.truncateTable("dept"));
        conn.schemaCreateComplete();
        assertEquals("x;", rows(conn, "SELECT name FROM dept"));
        conn.truncateTable("dept");
        conn.commit();
        assertEquals("", rows(conn, "SELECT name FROM dept"));
        // The renamed table is dropped as staff, leaving dept as the only table the filter below
        // finds.
        conn.dropTable("staff");
        assertEquals("dept;", rows(conn, "SELECT table_name FROM systable WHERE table_id > 8"));
    }

    @Test
    public void databaseIdValuesAndErrorLanguage() throws ULjException {
        conn.setDatabaseId(5, 100);
        exec(conn, "CREATE TABLE g (id BIGINT PRIMARY KEY DEFAULT GLOBAL AUTOINCREMENT (1000), v INT)");
        exec(conn, "INSERT INTO g (v) VALUES (1)");
        // With database id 5 and the column's partition size of 1000, the first id is 5 * 1000 + 1
        // = 5001.
        assertEquals("5001;", rows(conn, "SELECT id FROM g"));

        Value v = conn.createValue(conn.createDomain(Domain.TINY));
        v.set(200);
        assertEquals(200, v.getInt());
        // 200 is accepted and read back from the TINY value, while 300 is refused with an error
        // code.
        assertError(-158, () -> v.set(300));

        String english = message();
        DatabaseManager.setErrorLanguage("de");
        assertFalse(english.equals(message()));
    }

    @Test
    public void databaseIdOption() throws ULjException {
        conn.setDatabaseId(7, 500);
        assertEquals("7", conn.getOption(Connection.OPTION_DATABASE_ID));
        conn.setOption(Connection.OPTION_DATABASE_ID, "9");
        assertEquals(9, conn.getDatabaseId());
    }

    @Test
    public void foreignKeyAfterSqlForeignKey() throws ULjException {
        String[] sql = { "CREATE TABLE p (id INT PRIMARY KEY)", "CREATE TABLE c (id INT PRIMARY KEY, a INT, b INT)",
            "ALTER TABLE c ADD FOREIGN KEY (a) REFERENCES p (id)" };
        for (String s : sql)
            exec(conn, s);
        conn.schemaCreateBegin();
        conn.createForeignKey("fk", "c", "p").addColumnReference("b", "id");
        conn.schemaCreateComplete();
        // The key added through the API gets the id after the one ALTER TABLE gave, so ids 0 and 1
        // are both listed.
        assertEquals("0;1;", rows(conn, "SELECT foreign_key_id FROM sysforeignkey"));
    }

    /**
     * Returns the message of the error raised by preparing a query on a table that does not exist,
     * or null if prepare succeeds.
     */
    private String message() {
        try {
            conn.prepareStatement("SELECT * FROM nowhere");
            return null;
        } catch (ULjException e) {
            return e.getMessage();
        }
    }
}
