package welredex.ultralitej.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static welredex.ultralitej.SqlHelper.assertError;

import org.junit.Test;
import welredex.ultralitej.DecimalNumber;
import welredex.ultralitej.ULjException;
import welredex.ultralitej.Value;

/** Conversion, overflow and storage rules of DECIMAL and UNSIGNED BIGINT values. */
public class ValueConversionRulesTest {

    /**
     * 2^64 - 1, the largest UNSIGNED BIGINT.
     */
    private static final String MAX_U64 = "18446744073709551615";

    private static NumericValue dec(int p, int s, String v) throws ULjException {
        // Precision first, then scale.
        NumericValue n = new NumericValue(p, s);
        n.set(v);
        return n;
    }

    private static UnsignedInt64Value u64(String v) throws ULjException {
        UnsignedInt64Value u = new UnsignedInt64Value();
        u.set(v);
        return u;
    }

    @Test
    public void decimalRoundsToScaleAndRejectsExtraDigits() throws ULjException {
        // 123.455 at scale 2 rounds up to 123.46. 1234.5 needs four integer digits where precision
        // 5 with scale 2 allows three.
        assertEquals("123.46", dec(5, 2, "123.455").getString());
        assertError(-158, () -> dec(5, 2, "1234.5"));
        assertError(-157, () -> dec(5, 2, "12x"));
        NumericValue n = new NumericValue(4, 1);
        // A double is rounded to the scale too: 2.25 becomes 2.3.
        n.set(2.25);
        assertEquals("2.3", n.getString());
    }

    @Test
    public void decimalArithmeticIsExactAndChecksItsResult() throws ULjException {
        NumericValue r = new NumericValue(10, 2);
        // Decimal addition is exact: 0.1 + 0.2 is 0.30, with the result's scale.
        assertEquals("0.30", r.add(dec(10, 2, "0.1"), dec(10, 2, "0.2")).getString());
        assertEquals("0.6667", new NumericValue(10, 4).divide(dec(5, 0, "2"), dec(5, 0, "3")).getString());
        // Division by zero fails with -628. 100 * 10 = 1000 exceeds precision 3.
        assertError(-628, () -> r.divide(dec(5, 0, "2"), dec(5, 0, "0")));
        assertError(-158, () -> new NumericValue(3, 0).multiply(dec(3, 0, "100"), dec(3, 0, "10")));
        // the result may be an operand, as SUM does
        NumericValue sum = dec(10, 2, "1.25");
        sum.add(sum, dec(10, 2, "2.5"));
        assertEquals("3.75", sum.getString());
        DecimalNumber nul = new NumericValue(10, 2);
        // A null operand gives a null result.
        assertTrue(r.subtract(sum, nul).isNull());
        NumericValue m = new NumericValue(10, 1);
        // The remainder takes the dividend's sign: -7.5 mod 2 = -1.5.
        m.remainder(dec(10, 1, "-7.5"), dec(10, 0, "2"));
        assertEquals("-1.5", m.getString());
    }

    @Test
    public void roundAndTruncateTakeTheNewScale() throws ULjException {
        NumericValue n = dec(10, 3, "2.345");
        // Rounding uses the domain's scale, 2 here: 2.345 becomes 2.35.
        n.round(JrDomain.makeDomain(3, 10, 2));
        assertEquals("2.35", n.getString());
        NumericValue t = dec(10, 3, "-2.349");
        // Truncation goes toward zero: -2.349 becomes -2.34.
        t.truncate(JrDomain.makeDomain(3, 10, 2));
        assertEquals("-2.34", t.getString());
    }

    @Test
    public void decimalToIntegersTruncatesAndChecksRange() throws ULjException {
        // -2.99 truncates toward zero, to -2.
        assertEquals(-2, dec(5, 2, "-2.99").getInt());
        Int16Value s = new Int16Value();
        // 40000 is above SMALLINT's 32767.
        assertError(-158, () -> s.set((DecimalNumber) dec(10, 0, "40000")));
        UnsignedInt64Value u = new UnsignedInt64Value();
        u.set((DecimalNumber) dec(30, 0, MAX_U64));
        assertEquals(MAX_U64, u.getString());
        // One above 2^64 - 1 overflows.
        assertError(-158, () -> u.set((DecimalNumber) dec(30, 0, "18446744073709551616")));
    }

    @Test
    public void unsignedBigintReadsItsBitsAsUnsigned() throws ULjException {
        UnsignedInt64Value big = u64(MAX_U64);
        // All 64 bits set read as a signed long give -1, yet compare and double treat the value as
        // unsigned. As a double it rounds to 2^64.
        assertEquals(-1L, big.getLong());
        assertTrue(big.compareValue(u64("1")) > 0);
        assertEquals(1.8446744073709552E19, big.getDouble(), 0.0);
        assertEquals(MAX_U64, big.getDecimalNumber().getString());
        // The value does not fit a signed BIGINT, and -1 does not fit an unsigned one.
        assertError(-158, () -> new Int64Value().set(big));
        assertError(-158, () -> u64("1").set(-1));
    }

    @Test
    public void textTooLargeForBigintOverflows() throws ULjException {
        Int64Value b = new Int64Value();
        // Long.MIN_VALUE is accepted, while one past Long.MAX_VALUE overflows.
        b.set("-9223372036854775808");
        assertEquals(Long.MIN_VALUE, b.getLong());
        assertError(-158, () -> b.set("9223372036854775808"));
        assertError(-158, () -> u64("18446744073709551616"));
    }

    @Test
    public void uuidDuplicateKeepsTheValue() throws ULjException {
        UUIDValue u = new UUIDValue();
        u.set("12345678-9abc-def0-1234-56789abcdef0");
        assertEquals("12345678-9abc-def0-1234-56789abcdef0", u.duplicate().getString());
    }

    @Test
    public void otherTypesConvertIntoUnsignedTargets() throws ULjException {
        UnsignedInt64Value u = new UnsignedInt64Value();
        // 1e19 is below 2^64 (about 1.8e19) and 2e19 is not. The float nearest 1e19 is
        // 9999999980506447872.
        u.set(1e19);
        assertEquals("10000000000000000000", u.getString());
        assertError(-158, () -> u.set(2e19));
        u.set(1e19f);
        assertEquals("9999999980506447872", u.getString());
        u.set(new Int16Value((short) 7));
        assertEquals("7", u.getString());
        u.set(new UnsignedInt16Value((short) -1));
        // The short -1 read as unsigned 16 bits is 65535.
        assertEquals("65535", u.getString());
        // the low 32 bits of this BIGINT would fit a TINYINT
        assertError(-158, () -> new UnsignedInt8Value().set(new Int64Value(4294967301L)));
    }

    @Test
    public void packedRowsKeepSignAndUnsignedBits() throws ULjException {
        byte[] buf = new byte[64];
        NumericValue n = dec(40, 5, "-12345678901234567890.12345");
        // pack returns the offset past the value, and the next value is packed from there. unpack
        // must return the same offsets.
        int end = n.pack(buf, 0, 0, 0);
        UnsignedInt64Value u = u64(MAX_U64);
        int end2 = u.pack(buf, end, 0, 0);
        NumericValue n2 = new NumericValue(40, 5);
        n2.setNotNull();
        assertEquals(end, n2.unpack(buf, 0, 0, 0));
        UnsignedInt64Value u2 = new UnsignedInt64Value();
        u2.setNotNull();
        assertEquals(end2, u2.unpack(buf, end, 0, 0));
        assertEquals(n.getString(), n2.getString());
        assertEquals(MAX_U64, u2.getString());
        // A duplicate compares equal to its source.
        Value copy = n.duplicate();
        assertEquals(0, n.compareValue(copy));
    }
}
