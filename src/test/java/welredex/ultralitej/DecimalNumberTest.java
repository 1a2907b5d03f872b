/*
 * Checks decimal arithmetic on values made by an in-memory connection. r has precision 12 and
 * scale 4 and takes each result, so every sum, difference, product and quotient of 12.34 and -0.5
 * is shown with four decimals. A null operand gives a null result, and a zero divisor raises the
 * division error code.
 */
package welredex.ultralitej;

import static org.junit.Assert.*;
import static welredex.ultralitej.SqlHelper.assertError;

import org.junit.Test;

/** DecimalNumber values made by a connection, and their arithmetic. */
public class DecimalNumberTest {
    @Test
    public void arithmeticStringsAndNulls() throws ULjException {
        Connection conn = DatabaseManager.createDatabase(
                DatabaseManager.createConfigurationNonPersistent("decimalnumber"));
        try {
            DecimalNumber a = conn.createDecimalNumber(10, 2, "12.34");
            DecimalNumber b = conn.createDecimalNumber(10, 2, "-0.5");
            DecimalNumber r = conn.createDecimalNumber(12, 4);
            assertTrue(r.isNull());
            assertEquals("11.8400", r.add(a, b).getString());
            assertEquals("12.8400", r.subtract(a, b).getString());
            assertEquals("-6.1700", r.multiply(a, b).getString());
            assertEquals("-24.6800", r.divide(a, b).getString());
            // 12.34 / 3 is 4.1133 followed by more threes, and r's scale of 4 shows it as 4.1133.
            assertEquals("4.1133", r.divide(a, conn.createDecimalNumber(1, 0, "3")).getString());

            b.setNull();
            assertTrue(r.add(a, b).isNull());
            assertError(SQLCode.SQLE_DIV_ZERO_ERROR, () -> r.divide(a, conn.createDecimalNumber(5, 2, "0")));
        } finally {
            conn.dropDatabase();
        }
    }
}
