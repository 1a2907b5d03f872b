/*
 * Each test starts with a new non-persistent database holding four rows, and the database is
 * dropped afterwards. The rows test DECIMAL(10,2) rounding and UNSIGNED BIGINT above 2^63: id 1
 * has 12.35 and 2^64-1, id 2 has -3.50 and 5, id 3 has 7.00 and 10^19, and id 4 has 0.13 and null.
 * The rows helper appears to join columns with commas and to end each row with a semicolon.
 */
package welredex.ultralitej;

import static org.junit.Assert.*;
import static welredex.ultralitej.SqlHelper.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A table with DECIMAL(10,2) and UNSIGNED BIGINT columns, used through SQL. */
public class DecimalColumnsTest {
    /**
     * 2^64-1, the largest UNSIGNED BIGINT.
     */
    private static final String MAX_U64 = "18446744073709551615";
    private Connection conn;

    @Before
    public void createTable() throws ULjException {
        conn = DatabaseManager.createDatabase(DatabaseManager.createConfigurationNonPersistent("deccols"));
        conn.prepareStatement("CREATE TABLE t (id INT PRIMARY KEY, d DECIMAL(10,2), u UNSIGNED BIGINT)").execute();
        PreparedStatement ps = conn.prepareStatement("INSERT INTO t VALUES (?, ?, ?)");
        // A DECIMAL(6,3) value of 12.345 is stored at scale 2, where it rounds to 12.35; the
        // unsigned value is given as text.
        ps.set(1, 1); ps.set(2, conn.createDecimalNumber(6, 3, "12.345")); ps.set(3, MAX_U64);
        ps.execute();
        ps.set(1, 2); ps.set(2, "-3.5"); ps.set(3, 5L);
        ps.execute();
        // The double 1e19 is above 2^63 and is stored as exactly 10000000000000000000.
        ps.set(1, 3); ps.set(2, 7L); ps.set(3, 1e19);
        ps.execute();
        // 0.125 rounds to 0.13 at scale 2.
        ps.set(1, 4); ps.set(2, 0.125); ps.setNull(3);
        ps.execute();
        ps.close();
    }

    @After
    public void drop() throws ULjException {
        conn.dropDatabase();
    }

    @Test
    public void parametersAndGetters() throws ULjException {
        ResultSet rs = conn.prepareStatement("SELECT d, u FROM t WHERE id = 1").executeQuery();
        assertTrue(rs.next());
        assertEquals("12.35", rs.getDecimalNumber(1).getString());
        assertEquals(12.35, rs.getDouble(1), 1e-9);
        assertEquals(12L, rs.getLong(1));
        assertEquals(MAX_U64, rs.getString(2));
        // getLong returns the raw bits, so 2^64-1 reads as -1.
        assertEquals(-1L, rs.getLong(2));
        assertEquals(MAX_U64, rs.getDecimalNumber(2).getString());
        // 2^64-1 as a double is 2^64.
        assertEquals(1.8446744073709552E19, rs.getDouble(2), 0.0);
        rs.close();
        assertEquals("-3.50,5;", rows(conn, "SELECT d, u FROM t WHERE id = ?", 2));
        assertEquals("7.00,10000000000000000000;", rows(conn, "SELECT d, u FROM t WHERE id = ?", 3));
        assertEquals("0.13;", rows(conn, "SELECT d FROM t WHERE id = ?", 4));
    }

    @Test
    public void aggregatesAndOrder() throws ULjException {
        // SUM(d) is 12.35-3.50+7.00+0.13 = 15.98, and AVG(d) is 15.98/4 = 3.995; SUM(u) is
        // 18446744073709551615+5+10^19 = 28446744073709551620, larger than 64 bits, and the null
        // in row 4 is skipped.
        assertEquals("15.98,3.9950000000000,-3.50,12.35,5," + MAX_U64 + ",28446744073709551620;",
                rows(conn, "SELECT SUM(d), AVG(d), MIN(d), MAX(d), MIN(u), MAX(u), SUM(u) FROM t WHERE id > ?", 0));
        // The order is -3.50 (id 2), 0.13 (id 4), 7.00 (id 3), then 12.35 (id 1).
        assertEquals("2;4;3;1;", rows(conn, "SELECT id FROM t ORDER BY d"));
        // The null u of id 4 sorts first, then 5, 10^19 and 2^64-1.
        assertEquals("4;2;3;1;", rows(conn, "SELECT id FROM t ORDER BY u"));
        // Only ids 1 and 3 are above 2^63-1, so the comparison is unsigned.
        assertEquals("1;3;", rows(conn, "SELECT id FROM t WHERE u > 9223372036854775807"));
    }

    @Test
    public void arithmeticAndFunctions() throws ULjException {
        assertEquals("-2.50,-4.50,12.2500,-0.8750000000000,-1.50,-3.50,-3.50,3.50,-3.50;",
                rows(conn, "SELECT d + 1, d - 1, d * d, d / 4, d % 2, ROUND(d, 1), TRUNCATE(d, 1), ABS(d), d"
                + " FROM t WHERE id = ?", 2));
        // For 2^64-1, u - 1 is 18446744073709551614 and u % 2 is 1.
        assertEquals("18446744073709551614,1;", rows(conn, "SELECT u - 1, u % 2 FROM t WHERE id = ?", 1));
    }

    @Test
    public void castsAndOverflow() throws ULjException {
        // -3.5 cast to INT truncates to -3.
        assertEquals("-3,-3.5,-3.50,5;", rows(conn, "SELECT CAST(d AS INT), CAST(d AS DOUBLE), CAST(d AS VARCHAR(10)),"
                + " CAST(u AS DECIMAL(20,0)) FROM t WHERE id = ?", 2));
        // 12.5 rounds to 13 as DECIMAL(3,0), while 3.75 truncates to 3 as UNSIGNED BIGINT.
        assertEquals("13,3;", rows(conn, "SELECT CAST(12.5 AS DECIMAL(3,0)), CAST(3.75 AS UNSIGNED BIGINT)"
                + " FROM t WHERE id = ?", 1));
        // 2^64-1 does not fit in BIGINT.
        assertError(SQLCode.SQLE_OVERFLOW_ERROR, () -> rows(conn, "SELECT CAST(u AS BIGINT) FROM t WHERE id = 1"));
        // -3.50 cannot become an unsigned value.
        assertError(SQLCode.SQLE_OVERFLOW_ERROR, () -> rows(conn, "SELECT CAST(d AS UNSIGNED BIGINT) FROM t WHERE id = 2"));
        // 12.35 * 10000000 = 123500000.00 needs 11 digits, one more than DECIMAL(10,2) holds.
        assertError(SQLCode.SQLE_OVERFLOW_ERROR, () -> exec(conn, "UPDATE t SET d = d * 10000000 WHERE id = 1"));
    }
}
