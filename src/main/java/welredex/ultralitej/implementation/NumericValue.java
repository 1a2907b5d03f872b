package welredex.ultralitej.implementation;

import welredex.ultralitej.DecimalNumber;
import welredex.ultralitej.ULjException;
import welredex.ultralitej.Value;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * An exact decimal value (DECIMAL / NUMERIC, domain type 3).
 * _value always has the domain's scale and at most the domain's precision in digits. Values set
 * into it and results of arithmetic are rounded half up to the scale; conversion to an integer
 * type truncates. A result that needs more digits than the precision raises -158.
 */
class NumericValue extends JrValue implements DecimalNumber {

    NumericValue(JrDomain domain) throws ULjException {
        super(domain);
        _value = BigDecimal.ZERO.setScale(domain.getScale());
    }

    NumericValue(int precision, int scale) throws ULjException {
        this(JrDomain.makeDomain(3, precision, scale));
    }

    // A value of the numeric domain that holds any value of src's type (Expr.getNumericDomain);
    // approximate and string types get the default precision and scale.
    static NumericValue allocNumericValue(JrValue src) throws ULjException {
        switch (src.getType()) {
            case 4:
            case 5:
            case 9:
            case 10:
                return new NumericValue(JrDomain.makeDomain(3));
        }
        return new NumericValue(Expr.getNumericDomain(null, src.getJrDomain()));
    }

    //---- DecimalNumber operations: the result is stored in this and returned

    public DecimalNumber add(DecimalNumber operand1, DecimalNumber operand2) throws ULjException {
        // The public operations hold DbMgr._databases for the whole call; the package-level
        // versions below take no lock themselves.
        synchronized (DbMgr._databases) {
            add((NumericValue) operand1, (NumericValue) operand2, false);
            return this;
        }
    }

    public DecimalNumber subtract(DecimalNumber minuend, DecimalNumber subtrahend) throws ULjException {
        synchronized (DbMgr._databases) {
            add((NumericValue) minuend, (NumericValue) subtrahend, true);
            return this;
        }
    }

    public DecimalNumber multiply(DecimalNumber multiplicand, DecimalNumber multiplier) throws ULjException {
        synchronized (DbMgr._databases) {
            multiplyNumeric((NumericValue) multiplicand, (NumericValue) multiplier);
            return this;
        }
    }

    public DecimalNumber divide(DecimalNumber dividend, DecimalNumber divisor) throws ULjException {
        synchronized (DbMgr._databases) {
            NumericValue l = (NumericValue) dividend;
            NumericValue r = (NumericValue) divisor;
            if (!nullResult(l, r)) {
                // Checked after nullResult, so a null operand gives a null result even when the
                // divisor is zero.
                if (r.isZero())
                    JrException.throwException(-628);   // divide by zero
                // Rounded half up at this value's scale, not an operand's: 1 / 3 into scale 2
                // gives 0.33, and 2 / 3 gives 0.67.
                storeResult(l._value.divide(r._value, _domain.getScale(), RoundingMode.HALF_UP));
            }
            return this;
        }
    }

    //---- operations for the expression evaluator

    // this = operand1 + operand2, or operand1 - operand2 when subtract is set.
    void add(NumericValue operand1, NumericValue operand2, boolean subtract) throws ULjException {
        if (!nullResult(operand1, operand2))
            storeResult(subtract ? operand1._value.subtract(operand2._value)
                                 : operand1._value.add(operand2._value));
    }

    void multiplyNumeric(NumericValue multiplicand, NumericValue multiplier) throws ULjException {
        if (!nullResult(multiplicand, multiplier))
            storeResult(multiplicand._value.multiply(multiplier._value));
    }

    // The remainder takes the sign of the dividend, as Java's % does.
    void remainder(JrValue dividend, JrValue divisor) throws ULjException {
        if (!nullResult(dividend, divisor)) {
            NumericValue r = (NumericValue) divisor;
            if (r.isZero())
                JrException.throwException(-628);   // divide by zero
            // As with BigDecimal.remainder, -7.5 remainder 2 is -1.5.
            storeResult(((NumericValue) dividend)._value.remainder(r._value));
        }
    }

    void negate() throws ULjException {
        _value = _value.negate();
    }

    // round and truncate take the given domain, and its scale, for this value.
    void round(JrDomain domain) throws ULjException {
        // The domain changes first, so storeResult rounds and checks against the new one: 2.345 at
        // scale 2 becomes 2.35.
        _domain = domain;
        if (!isNull())
            storeResult(_value);
    }

    void truncate(JrDomain domain) throws ULjException {
        _domain = domain;
        // DOWN cuts toward zero: 2.349 becomes 2.34 and -2.349 becomes -2.34.
        if (!isNull())
            storeResult(_value.setScale(domain.getScale(), RoundingMode.DOWN));
    }

    // Bytes of the stored number, without its length prefix.
    int dataLength() {
        // toByteArray keeps a sign bit, so 127 takes 1 byte, 128 takes 2, and zero takes 1.
        return _value.unscaledValue().toByteArray().length;
    }

    boolean isZero() {
        return _value.signum() == 0;
    }

    int getSign() {
        return _value.signum();
    }

    // Makes this null when either operand is null; tells whether it did.
    private boolean nullResult(JrValue operand1, JrValue operand2) throws ULjException {
        checkReadOnly();
        return coerceToNull(operand1, operand2);
    }

    // Rounds v to this domain's scale; false when it then has more digits than the precision.
    private boolean fit(BigDecimal v) {
        // For precision 5 and scale 2, 123.456 rounds to 123.46 and is stored, while 1234.567
        // rounds to 1234.57, six digits, and is refused with _value unchanged.
        v = v.setScale(_domain.getScale(), RoundingMode.HALF_UP);
        if (v.precision() > _domain.getPrecision())
            return false;
        _value = v;
        return true;
    }

    private void storeResult(BigDecimal v) throws ULjException {
        if (!fit(v))
            JrException.throwOverflowException(_domain);
        setNotNull();
    }

    // Stores a converted value; an overflow names the source of the conversion.
    private void storeConverted(BigDecimal v) throws ULjException {
        checkReadOnly();
        if (!fit(v))
            errorOverflow();
        setNotNull();
    }

    //---- setters called by the converters

    void setInternal(int i) throws ULjException {
        storeConverted(BigDecimal.valueOf(i));
    }

    void setInternal(long l) throws ULjException {
        storeConverted(BigDecimal.valueOf(l));
    }

    void setInternal(float f) throws ULjException {
        // Float.toString gives the shortest decimal that reads back as the same float, so 0.1f is
        // stored as 0.1. NaN and infinities make BigDecimal fail, which raises the conversion
        // error.
        setInternal(Float.toString(f));
    }

    void setInternal(double d) throws ULjException {
        setInternal(Double.toString(d));
    }

    void setInternal(String s) throws ULjException {
        if (s == null) {
            checkReadOnly();
            setNull();
            return;
        }
        BigDecimal v = null;
        try {
            v = new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            JrException.throwConvErrException(9, 3);
        }
        storeConverted(v);
    }

    String getStringInternal() throws ULjException {
        if (isNull())
            return null;
        return _value.toPlainString();
    }

    //---- JrValue overrides

    int compareValueSameType(JrValue val) {
        // compareTo ignores scale, so 2.0 and 2.00 compare equal.
        return _value.compareTo(((NumericValue) val)._value);
    }

    protected void deepCopyNonNull(JrValue v) throws ULjException {
        NumericValue n = (NumericValue) v;
        // Rounds this value into the target's domain. A copy to a smaller scale rounds half up,
        // and a value too wide for the target raises overflow for the target's domain.
        if (!n.fit(_value))
            JrException.throwOverflowException(n._domain);
    }

    public Value duplicate() throws ULjException {
        NumericValue v = new NumericValue(_domain);
        if (!isNull()) {
            v._value = _value;
            v.setNotNull();
        }
        return v;
    }

    // Stored as the two's complement bytes of the unscaled value after a rowpacked length; the
    // scale is the domain's. Uses no prefix bits.
    int pack(byte[] buf, int off, int len, int options) throws ULjException {
        // The scale is not written, so the bytes must be unpacked under the same scale. For
        // example, 12.34 at scale 2 is stored as unscaled 1234, in two bytes.
        return off + Utility.packBytes(buf, off, _value.unscaledValue().toByteArray());
    }

    int unpack(byte[] buf, int off, int len, int options) throws ULjException {
        byte[] b = new byte[(int) Utility.unpackRowpackedLong(buf, off)];
        int start = Utility.getNextOffset();
        System.arraycopy(buf, start, b, 0, b.length);
        _value = new BigDecimal(new BigInteger(b), _domain.getScale());
        return start + b.length;
    }

    int unpack(InputStream is, byte[] buf, int off, int len) throws ULjException, IOException {
        byte[] b = new byte[(int) Utility.unpackRowpackedLong(is)];
        for (int i = 0; i < b.length; i++) {
            int c = is.read();
            if (c < 0)
                throw new java.io.EOFException();
            b[i] = (byte) c;
        }
        _value = new BigDecimal(new BigInteger(b), _domain.getScale());
        return len;
    }

    private BigDecimal _value;

    //---- converter from numeric values to other types

    private static class JrPrimitiveNumericConverter extends JrPrimitiveConverter {
        public final void convertPrimitive(final JrValue src, final JrValue dst)
                throws ULjException {
            NumericValue s = (NumericValue) src;
            saveSrcValue(s);
            boolean isnull = s.isNull();
            BigDecimal v = s._value;
            // Integer targets take the value truncated toward zero.
            BigInteger whole = v.toBigInteger();
            int type = dst.getType();
            switch (type) {
                case 1:
                case 2:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                    if (isnull) break;
                    if (whole.compareTo(MIN[type]) < 0 || whole.compareTo(MAX[type]) > 0)
                        errorOverflow();
                    // The type 23 bound 2^64-1 passes the range check, and longValue then gives
                    // its low 64 bits, -1.
                    long l = whole.longValue();     // the raw bits for UNSIGNED BIGINT
                    if (type == 20 || type == 23)
                        dst.setInternal(l);
                    else if (type == 22)
                        ((UnsignedInt16Value) dst).set((short) l);
                    else
                        dst.setInternal((int) l);
                    break;
                case 3:
                    if (isnull) break;
                    ((NumericValue) dst).storeConverted(v);
                    break;
                case 4:
                    if (isnull) break;
                    // floatValue gives an infinity above Float.MAX_VALUE, and that is reported as
                    // overflow.
                    float f = v.floatValue();
                    if (Float.isInfinite(f))
                        errorOverflow();
                    dst.setInternal(f);
                    break;
                case 5:
                    if (isnull) break;
                    dst.setInternal(v.doubleValue());
                    break;
                case 9:
                    if (isnull) break;
                    dst.setInternal(v.toPlainString());
                    break;
                case 10:
                    // Returns before the setNull below, which this target never reaches.
                    convertToLongVarcharInternal(src, dst);
                    return;
                default:
                    errorConversion();
            }
            // Null sources skip every setter above and are marked null only here; values that were
            // set are marked not null.
            dst.setNull(isnull);
        }
    }

    // Ranges of the integer targets, by type code.
    private static final BigInteger[] MIN = new BigInteger[25];
    /**
     * Indexed by type code up to 24. Codes not set in the static block stay null.
     */
    private static final BigInteger[] MAX = new BigInteger[25];

    private static void range(int type, long min, BigInteger max) {
        MIN[type] = BigInteger.valueOf(min);
        MAX[type] = max;
    }

    static {
        range(1, Short.MIN_VALUE, BigInteger.valueOf(Short.MAX_VALUE));
        range(2, Integer.MIN_VALUE, BigInteger.valueOf(Integer.MAX_VALUE));
        range(19, 0, BigInteger.valueOf(0xff));
        range(20, Long.MIN_VALUE, BigInteger.valueOf(Long.MAX_VALUE));
        range(21, 0, BigInteger.valueOf(0xffffffffL));
        range(22, 0, BigInteger.valueOf(0xffff));
        range(23, 0, BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE));
        range(24, 0, BigInteger.ONE);
        _table[2] = new JrPrimitiveNumericConverter();
    }
}
