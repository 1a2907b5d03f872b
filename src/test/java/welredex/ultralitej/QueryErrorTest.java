package welredex.ultralitej;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Issue 4 job 9: the query errors the code raises (an ORDER BY ordinal out of range is in
 * SqlErrorTest).
 */
public class QueryErrorTest {
    private Connection conn;

    @Before
    public void open() throws ULjException {
        conn = DatabaseManager.createDatabase(DatabaseManager.createConfigurationNonPersistent("queryerrors"));
        conn.prepareStatement("CREATE TABLE a (id INT PRIMARY KEY, v INT)").execute();
        conn.prepareStatement("CREATE TABLE b (id INT PRIMARY KEY, v INT)").execute();
    }

    @After
    public void close() throws ULjException {
        conn.dropDatabase();
    }

    private int code(String sql) {
        try {
            conn.prepareStatement(sql).close();
        } catch (ULjException e) {
            return e.getErrorCode();
        }
        return 0;
    }

    @Test
    public void queryErrors() {
        assertEquals(-144, code("SELECT v FROM a, b WHERE a.id = b.id"));
        assertEquals(-862, code("SELECT id FROM a WHERE SUM(v) > 1"));
        assertEquals(-862, code("SELECT v FROM a GROUP BY MAX(v)"));
        assertEquals(-150, code("CREATE PUBLICATION pub (TABLE a WHERE MAX(v) > 1)"));
        assertEquals(-863, code("SELECT COUNT(DISTINCT id), COUNT(DISTINCT v) FROM a"));
    }

    @Test
    public void groupingErrors() {
        assertEquals(-149, code("SELECT id, v, COUNT(*) FROM a GROUP BY id"));
    }

    @Test
    public void failedStatement() throws ULjException {
        conn.prepareStatement("CREATE TABLE s (id INT PRIMARY KEY, n SMALLINT)").execute();
        PreparedStatement ps = conn.prepareStatement("INSERT INTO s (n, id) VALUES (CAST(? AS INT), ?)");
        ps.set(1, 70000);
        ps.set(2, 1);
        try {
            ps.execute();
            fail();
        } catch (ULjException e) {
            assertEquals(-158, e.getErrorCode());
        }
        ps.close();
    }
}
