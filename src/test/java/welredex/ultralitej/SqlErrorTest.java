package welredex.ultralitej;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 7: mistakes the code checks for give its error code, not a Java exception.
 */
public class SqlErrorTest {
    private Connection conn;

    @Before
    public void open() throws ULjException {
        conn = DatabaseManager.createDatabase(DatabaseManager.createConfigurationNonPersistent("sqlerrors"));
        PreparedStatement ps = conn.prepareStatement(
            "CREATE TABLE t (id INT PRIMARY KEY, name VARCHAR(10) NOT NULL)");
        ps.execute();
        ps.close();
        // Changes of a table that is not synchronized are not kept for upload, so ALTER TABLE works.
        conn.disableSynchronization("t");
        ps = conn.prepareStatement("INSERT INTO t VALUES (1, 'a')");
        ps.execute();
        ps.close();
    }

    @After
    public void close() throws ULjException {
        conn.dropDatabase();
    }

    private int code(String sql) {
        try {
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.execute();
            ps.close();
        } catch (ULjException e) {
            return e.getErrorCode();
        }
        return 0;
    }

    @Test
    public void prepareErrors() {
        assertEquals(-131, code("SELEC * FROM t"));
        assertEquals(-131, code("SELECT id FROM t WHERE"));
        assertEquals(-131, code("INSERT INTO t VALUES (1, 'a'"));
        assertEquals(-141, code("SELECT * FROM nowhere"));
        assertEquals(-143, code("SELECT nothing FROM t"));
        assertEquals(-143, code("UPDATE t SET nothing = 1"));
        assertEquals(-207, code("INSERT INTO t VALUES (2)"));
        assertEquals(-152, code("SELECT id FROM t ORDER BY 2"));
        assertEquals(-134, code("CREATE SYNCHRONIZATION PROFILE sp 'a=b'"));
        assertEquals(-830, code("SELECT id AS x, name AS x FROM t WHERE x = 1"));
    }

    @Test
    public void executeErrors() throws ULjException {
        assertEquals(-193, code("INSERT INTO t VALUES (1, 'b')"));
        assertEquals(0, code("CREATE UNIQUE INDEX tn ON t (name)"));
        assertEquals(-196, code("INSERT INTO t VALUES (2, 'a')"));
        assertEquals(-195, code("INSERT INTO t (id) VALUES (2)"));
        assertEquals(-195, code("UPDATE t SET name = NULL"));
        PreparedStatement ps = conn.prepareStatement("INSERT INTO t VALUES (?, ?)");
        ps.set(1, 3);
        try {
            ps.execute();
            fail("parameter 2 was not set");
        } catch (ULjException e) {
            assertEquals(-195, e.getErrorCode());
        }
        ps.close();
    }

    @Test
    public void addUniqueFillsTheIndex() throws ULjException {
        assertEquals(0, code("INSERT INTO t VALUES (2, 'a')"));
        conn.commit();
        assertEquals(-196, code("ALTER TABLE t ADD UNIQUE (name)"));
        assertEquals(0, code("DELETE FROM t WHERE id = 2"));
        conn.commit();
        assertEquals(0, code("ALTER TABLE t ADD UNIQUE (name)"));
        assertEquals(-196, code("INSERT INTO t VALUES (3, 'a')"));
    }
}
