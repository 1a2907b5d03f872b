package welredex.ultralitej;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * What the tests share: a statement with its ? parameters set, a query's rows as text (read
 * forwards or backwards), and a check that a call raises an error code.
 */
public class SqlHelper {
    /** A call that is to raise an error. */
    public interface Action {
        void run() throws ULjException;
    }

    /** Prepares sql with args for its parameters: null, an Integer, a byte[] or a String. */
    public static PreparedStatement prepare(Connection conn, String sql, Object... args) throws ULjException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            // Parameters are numbered from 1; any type other than null, Integer or byte[] is cast
            // to String and throws ClassCastException if it is not one.
            if (args[i] == null)
                ps.setNull(i + 1);
            else if (args[i] instanceof Integer)
                ps.set(i + 1, ((Integer) args[i]).intValue());
            else if (args[i] instanceof byte[])
                ps.set(i + 1, (byte[]) args[i]);
            else
                ps.set(i + 1, (String) args[i]);
        }
        return ps;
    }

    /** Executes sql with args and returns its update count. */
    public static int exec(Connection conn, String sql, Object... args) throws ULjException {
        PreparedStatement ps = prepare(conn, sql, args);
        ps.execute();
        // The count is read before close, because the statement is no longer used after it.
        int count = ps.getUpdateCount();
        ps.close();
        return count;
    }

    /** The rows of a query as "a,b;c,d;", a NULL as "null". */
    public static String rows(Connection conn, String sql, Object... args) throws ULjException {
        return read(conn, false, sql, args);
    }

    /** The rows of a query as rows() gives them, read back with previous() after next() has read them all. */
    public static String backwards(Connection conn, String sql, Object... args) throws ULjException {
        return read(conn, true, sql, args);
    }

    private static String read(Connection conn, boolean backwards, String sql, Object... args) throws ULjException {
        PreparedStatement ps = prepare(conn, sql, args);
        ResultSet rs = ps.executeQuery();
        StringBuffer sb = new StringBuffer();
        int cols = rs.getResultSetMetadata().getColumnCount();
        // next() runs to past the last row, so previous() then reads from the last row to the
        // first and the string lists the rows in reverse order.
        while (backwards && rs.next())
            ;
        while (backwards ? rs.previous() : rs.next()) {
            for (int i = 1; i <= cols; i++)
                sb.append(i == 1 ? "" : ",").append(rs.isNull(i) ? "null" : rs.getString(i));
            sb.append(';');
        }
        rs.close();
        ps.close();
        return sb.toString();
    }

    /** Checks that action raises the error code. */
    public static void assertError(int code, Action action) {
        try {
            action.run();
            // fail throws an AssertionError, which the catch below does not take, so a call that
            // raises nothing fails the test.
            fail("expected error " + code);
        } catch (ULjException e) {
            // A different error code fails the test too.
            assertEquals(code, e.getErrorCode());
        }
    }
}
