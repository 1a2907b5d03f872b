package welredex.ultralitej;

import static org.junit.Assert.assertEquals;
import static welredex.ultralitej.SqlHelper.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Mistakes in SQL the code checks for give its error code, not a Java exception.
 */
public class SqlErrorTest {
    private Connection conn;

    @Before
    public void open() throws ULjException {
        conn = DatabaseManager.createDatabase(DatabaseManager.createConfigurationNonPersistent("sqlerrors"));
        exec(conn, "CREATE TABLE t (id INT PRIMARY KEY, name VARCHAR(10) NOT NULL)");
        // Changes of a table that is not synchronized are not kept for upload, so ALTER TABLE works.
        conn.disableSynchronization("t");
        exec(conn, "INSERT INTO t VALUES (1, 'a')");
    }

    @After
    public void close() throws ULjException {
        conn.dropDatabase();
    }

    @Test
    public void prepareErrors() {
        assertError(-131, () -> exec(conn, "SELEC * FROM t"));
        assertError(-131, () -> exec(conn, "SELECT id FROM t WHERE id < 1e"));
        assertError(-141, () -> exec(conn, "SELECT * FROM nowhere"));
        assertError(-143, () -> exec(conn, "SELECT nothing FROM t"));
        assertError(-143, () -> exec(conn, "UPDATE t SET nothing = 1"));
        assertError(-207, () -> exec(conn, "INSERT INTO t VALUES (2)"));
        assertError(-152, () -> exec(conn, "SELECT id FROM t ORDER BY 2"));
        assertError(-134, () -> exec(conn, "CREATE SYNCHRONIZATION PROFILE sp 'a=b'"));
        assertError(-830, () -> exec(conn, "SELECT id AS x, name AS x FROM t WHERE x = 1"));
    }

    @Test
    public void executeErrors() throws ULjException {
        // an ALTER TABLE refused for the uncommitted insert leaves that insert to be committed
        assertError(-755, () -> exec(conn, "ALTER TABLE t ADD x INT"));
        conn.commit();
        assertEquals("1,a;", rows(conn, "SELECT * FROM t"));
        assertError(-193, () -> exec(conn, "INSERT INTO t VALUES (1, 'b')"));
        exec(conn, "CREATE UNIQUE INDEX tn ON t (name)");
        assertError(-196, () -> exec(conn, "INSERT INTO t VALUES (2, 'a')"));
        assertError(-195, () -> exec(conn, "INSERT INTO t (id) VALUES (2)"));
        assertError(-195, () -> exec(conn, "UPDATE t SET name = NULL"));
        PreparedStatement ps = conn.prepareStatement("INSERT INTO t VALUES (?, ?)");
        ps.set(1, 3);
        // parameter 2 is not set
        assertError(-195, () -> ps.execute());
        ps.close();
        // a table that is there already leaves no schema change open
        PreparedStatement create = conn.prepareStatement("CREATE TABLE c (id INT PRIMARY KEY)");
        create.execute();
        assertError(-110, () -> create.execute());
        create.close();
        exec(conn, "DROP TABLE c");
    }

    @Test
    public void addUniqueFillsTheIndex() throws ULjException {
        exec(conn, "INSERT INTO t VALUES (2, 'a')");
        conn.commit();
        assertError(-196, () -> exec(conn, "ALTER TABLE t ADD UNIQUE (name)"));
        exec(conn, "DELETE FROM t WHERE id = 2");
        conn.commit();
        exec(conn, "ALTER TABLE t ADD UNIQUE (name)");
        assertError(-196, () -> exec(conn, "INSERT INTO t VALUES (3, 'a')"));
    }
}
