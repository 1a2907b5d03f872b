/*
 * Runs a range of SQL through a fresh in-memory database per test. It covers DDL that creates,
 * alters, renames and drops tables, indexes, constraints and publications. It covers inserts,
 * updates and deletes with positional and named parameters around commits and rollbacks, and
 * single-table queries, unions and column reads by index and by name. Results are compared as the
 * row text SqlHelper.rows builds.
 */
package welredex.ultralitej;

import static org.junit.Assert.*;
import static welredex.ultralitej.SqlHelper.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * DDL, DML with parameters, single-table queries and reading columns by name, through SQL.
 */
public class SqlTest {
    private Connection conn;

    @Before
    public void open() throws ULjException {
        conn = DatabaseManager.createDatabase(DatabaseManager.createConfigurationNonPersistent("sqltest"));
    }

    @After
    public void close() throws ULjException {
        conn.dropDatabase();
    }

    /**
     * Makes emp with four employees in departments 1, 1, 2 and 3; each row array fills the four ?
     * parameters in order.
     */
    private void emp() throws ULjException {
        exec(conn, "CREATE TABLE emp (eid INT PRIMARY KEY, ename VARCHAR(20), did INT, sal INT)");
        Object[][] emps = {{10, "Ann", 1, 3000}, {11, "Bob", 1, 2000}, {12, "Cid", 2, 2500}, {15, "Fay", 3, 4000}};
        for (Object[] row : emps)
            exec(conn, "INSERT INTO emp VALUES (?, ?, ?, ?)", row);
    }

    @Test
    public void ddl() throws ULjException {
        exec(conn, "CREATE TABLE t (id INT PRIMARY KEY DEFAULT AUTOINCREMENT, name VARCHAR(20) NOT NULL,"
            + " tiny TINYINT DEFAULT 7, small SMALLINT, big BIGINT, r REAL, d DOUBLE, b BIT,"
            + " dt DATE, tm TIME, ts TIMESTAMP DEFAULT CURRENT TIMESTAMP, bin BINARY(4),"
            + " lv LONG VARCHAR, lb LONG BINARY, u UNSIGNED INT, us UNSIGNED SMALLINT,"
            + " g UNIQUEIDENTIFIER DEFAULT NEWID(), UNIQUE (name))");
        exec(conn, "CREATE TABLE p (k INT NOT NULL, CONSTRAINT pk PRIMARY KEY (k))");
        exec(conn, "CREATE INDEX ix ON t (small DESC, big)");
        exec(conn, "CREATE UNIQUE INDEX ux ON t (big)");

        exec(conn, "ALTER TABLE t ADD extra INTEGER DEFAULT 5");
        exec(conn, "ALTER TABLE t ALTER us INTEGER NOT NULL DEFAULT 3");
        exec(conn, "ALTER TABLE t ADD CONSTRAINT fk FOREIGN KEY (extra) REFERENCES p (k)");
        exec(conn, "ALTER TABLE t DROP CONSTRAINT fk");
        exec(conn, "ALTER TABLE t RENAME big TO huge");
        exec(conn, "ALTER TABLE t DROP r");
        exec(conn, "ALTER TABLE t RENAME t2");
        exec(conn, "INSERT INTO t2 (name, small, huge, dt) VALUES ('a', 1, 10, '2020-01-02')");
        // id comes from autoincrement and tiny from its default 7, since the insert names neither.
        assertEquals("1,a,7,2020-01-02;", rows(conn, "SELECT id, name, tiny, dt FROM t2"));
        // extra takes the default 5 that ALTER TABLE ADD gave it, and huge is the column first
        // created as big.
        assertEquals("a,5,10;", rows(conn, "SELECT name, extra, huge FROM t2"));
        // The first index is named with its table, the second by its name alone.
        exec(conn, "DROP INDEX t2.ix");
        exec(conn, "DROP INDEX ux");
        exec(conn, "CREATE PUBLICATION pub (TABLE t2 WHERE huge > 5, TABLE p)");
        exec(conn, "ALTER PUBLICATION pub DELETE TABLE p");
        exec(conn, "ALTER PUBLICATION pub RENAME pub2");
        assertEquals("pub2;", rows(conn, "SELECT publication_name FROM syspublications WHERE publication_id > 0"));
        // Only t2's article is left after p is removed, and its predicate is kept as the text
        // written in CREATE PUBLICATION.
        assertEquals("huge > 5;", rows(conn, "SELECT predicate FROM sysarticles"));
        exec(conn, "DROP PUBLICATION pub2");
        assertEquals(1, exec(conn, "TRUNCATE TABLE t2"));
        assertEquals("", rows(conn, "SELECT * FROM t2"));
        conn.commit();
        exec(conn, "SET OPTION date_order = 'DMY'");
        assertEquals("DMY", conn.getOption("date_order"));
        exec(conn, "DROP TABLE t2");
        assertEquals("", rows(conn, "SELECT table_name FROM systable WHERE table_name = 't2'"));
    }

    @Test
    public void dmlWithParameters() throws ULjException {
        exec(conn, "CREATE TABLE emp (id INT PRIMARY KEY, name VARCHAR(30), salary INT)");
        exec(conn, "CREATE TABLE arch (id INT PRIMARY KEY, name VARCHAR(30))");
        // :sal is the third parameter, so set(3, ...) fills it.
        PreparedStatement ins = conn.prepareStatement("INSERT INTO emp VALUES (?, ?, :sal)");
        for (int i = 1; i <= 4; i++) {
            ins.set(1, i);
            ins.set(2, "n" + i);
            ins.set(3, i * 100);
            ins.execute();
            assertEquals(1, ins.getUpdateCount());
        }
        ins.close();
        conn.commit();
        PreparedStatement up = conn.prepareStatement("UPDATE emp SET salary = salary + ?, name = 'x' WHERE id >= ?");
        up.set(1, 5);
        up.set(2, 3);
        up.execute();
        assertEquals(2, up.getUpdateCount());
        up.close();
        // Rows 3 and 4 match id >= 3, and their salaries 300 and 400 each gain 5.
        assertEquals("3,x,305;4,x,405;", rows(conn, "SELECT * FROM emp WHERE name = 'x' ORDER BY id"));
        // The rollback undoes the update back to the commit after the inserts, so no name is x.
        conn.rollback();
        assertEquals("", rows(conn, "SELECT * FROM emp WHERE name = 'x'"));
        // Salaries are 100, 200, 300 and 400 again, so ids 1 and 2 are copied.
        assertEquals(2, exec(conn, "INSERT INTO arch SELECT id, name FROM emp WHERE salary < 300"));
        PreparedStatement del = conn.prepareStatement("DELETE FROM emp WHERE id IN (?, 2)");
        del.set(1, 1);
        del.execute();
        // With ? set to 1 the list is (1, 2), so both rows go.
        assertEquals(2, del.getUpdateCount());
        del.close();
        exec(conn, "COMMIT");
        exec(conn, "DELETE FROM emp");
        // The SQL ROLLBACK undoes the delete of all rows but not what the SQL COMMIT above kept,
        // so ids 3 and 4 remain.
        exec(conn, "ROLLBACK");
        conn.checkpoint();
        assertEquals("3;4;", rows(conn, "SELECT id FROM emp"));
        assertEquals("1,n1;2,n2;", rows(conn, "SELECT * FROM arch"));
    }

    @Test
    public void singleTableQuery() throws ULjException {
        exec(conn, "CREATE TABLE q (a INT PRIMARY KEY, b VARCHAR(10), c DOUBLE)");
        exec(conn, "INSERT INTO q VALUES (1, 'one', 1.5E0)");
        exec(conn, "INSERT INTO q VALUES (2, 'two', NULL)");
        exec(conn, "INSERT INTO q VALUES (3, 'three', 5E-1)");
        // AND binds tighter than OR, so the rows are a = 2 (a > 1 and c null) and a = 3 (tens 30,
        // the alias used in WHERE); word DESC puts two before three.
        PreparedStatement ps = conn.prepareStatement(
            "SELECT b AS word, a * 10 tens, c FROM q WHERE a > ? AND c IS NULL OR tens = 30 ORDER BY word DESC");
        ps.set(1, 1);
        ResultSet rs = ps.executeQuery();
        assertEquals(3, rs.getResultSetMetadata().getColumnCount());
        assertTrue(rs.next());
        assertEquals("two", rs.getString(1));
        assertEquals(20, rs.getInt(2));
        assertTrue(rs.isNull(3));
        assertTrue(rs.next());
        assertEquals("three", rs.getString(1));
        assertEquals(0.5, rs.getDouble(3), 0.0);
        assertFalse(rs.next());
        // After next() has passed the end, previous() returns to the last row, three, whose tens
        // is 30.
        assertTrue(rs.previous());
        assertEquals(30, rs.getInt(2));
        rs.close();
        assertTrue(ps.getPlan().startsWith("temp-table(filter(table-scan[q,"));
        ps.close();
        assertEquals("3;2;", rows(conn, "SELECT a FROM q WHERE b LIKE 't%' ORDER BY 1 DESC"));
        // Ordered by a the rows are 1, 2, 3; starting at the second and taking one gives 2.
        assertEquals("2;", rows(conn, "SELECT TOP 1 START AT 2 a FROM q ORDER BY a"));
        // c is 1.5 and 0.5 for rows 1 and 3; row 2 has a null c and also fails NOT a = 2.
        assertEquals("1;3;", rows(conn, "SELECT a FROM q WHERE c BETWEEN 0 AND 2 AND NOT a = 2"));
        // In the order 3, 2, 1, only a = 3 is above 2 and so gives small.
        assertEquals("small;big;big;", rows(conn, "SELECT CASE WHEN a > 2 THEN 'small' ELSE 'big' END FROM q ORDER BY a DESC"));
    }

    @Test
    public void readColumnsByName() throws ULjException {
        emp();
        PreparedStatement ps = conn.prepareStatement("SELECT ename, sal * 2 AS pay, eid FROM emp WHERE eid = 12");
        ResultSet rs = ps.executeQuery();
        assertTrue(rs.next());
        assertEquals("Cid", rs.getString("ename"));
        // The alias names the computed column: Cid's sal of 2500 doubled is 5000.
        assertEquals(5000, rs.getInt("pay"));
        // EID finds eid, so names are matched regardless of case.
        assertEquals(12, rs.getInt("EID"));
        assertError(-143, () -> rs.getString("nosuch"));
        rs.close();
        ps.close();
        ps = conn.prepareStatement("SELECT did, COUNT(*) AS n FROM emp GROUP BY did ORDER BY did");
        ResultSet groups = ps.executeQuery();
        assertTrue(groups.next());
        // Department 1 comes first by did and has Ann and Bob, so n is 2.
        assertEquals(2, groups.getInt("n"));
        groups.close();
        ps.close();
    }

    @Test
    public void unionOrderByName() throws ULjException {
        emp();
        // Department 1 gives Ann and Bob and department 3 gives Fay, sorted by ename over the
        // whole union.
        assertEquals("Ann;Bob;Fay;",
            rows(conn, "SELECT ename FROM emp WHERE did = 1 UNION SELECT ename FROM emp WHERE did = 3 ORDER BY ename"));
    }
}
