/*
 * Checks that statements the engine refuses fail when prepared, each with its own error code, and
 * that an insert whose value overflows its column fails only when executed. Every test starts from
 * a fresh in-memory database with tables a and b, each with columns id and v, and drops it
 * afterwards.
 */
package welredex.ultralitej;

import static welredex.ultralitej.SqlHelper.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The query errors the code raises (an ORDER BY ordinal out of range is in SqlErrorTest), and a
 * statement that fails midway.
 */
public class QueryErrorTest {
    private Connection conn;

    @Before
    public void open() throws ULjException {
        conn = DatabaseManager.createDatabase(DatabaseManager.createConfigurationNonPersistent("queryerrors"));
        exec(conn, "CREATE TABLE a (id INT PRIMARY KEY, v INT)");
        exec(conn, "CREATE TABLE b (id INT PRIMARY KEY, v INT)");
    }

    @After
    public void close() throws ULjException {
        conn.dropDatabase();
    }

    private void assertPrepareError(int code, final String sql) {
        // If prepare succeeds, the statement is closed and assertError then fails the test, since
        // no error was raised.
        assertError(code, () -> conn.prepareStatement(sql).close());
    }

    @Test
    public void queryErrors() {
        // v is a column of both a and b, and of the derived table d, so the unqualified name is
        // refused.
        assertPrepareError(-144, "SELECT v FROM a, b WHERE a.id = b.id");
        assertPrepareError(-144, "SELECT v FROM a, (SELECT v FROM b) d");
        assertPrepareError(-862, "SELECT id FROM a WHERE SUM(v) > 1");
        assertPrepareError(-862, "SELECT v FROM a GROUP BY MAX(v)");
        assertPrepareError(-150, "CREATE PUBLICATION pub (TABLE a WHERE MAX(v) > 1)");
        assertPrepareError(-863, "SELECT COUNT(DISTINCT id), COUNT(DISTINCT v) FROM a");
    }

    @Test
    public void groupingErrors() {
        assertPrepareError(-149, "SELECT id, v, COUNT(*) FROM a GROUP BY id");
        assertPrepareError(-149, "SELECT id, COUNT(*) FROM a");
        assertPrepareError(-149, "SELECT id, IF id > ? THEN v ENDIF FROM a GROUP BY id");
        assertPrepareError(-149, "SELECT id, (SELECT COUNT(*) FROM b WHERE b.v = a.v) FROM a GROUP BY id");
    }

    @Test
    public void failedStatement() throws ULjException {
        exec(conn, "CREATE TABLE s (id INT PRIMARY KEY, n SMALLINT)");
        // 70000 passes the cast to INT but is too large for the SMALLINT column n, so the error
        // comes at execute, not at prepare.
        final PreparedStatement ps = conn.prepareStatement("INSERT INTO s (n, id) VALUES (CAST(? AS INT), ?)");
        ps.set(1, 70000);
        ps.set(2, 1);
        assertError(-158, () -> ps.execute());
        ps.close();
    }
}
