/*
 * Holds UNSIGNED BIGINT values as raw 64 bits in a long, and reads them as unsigned when
 * comparing, printing or converting. The static block registers a converter at the slot one below
 * the domain type, as UnsignedInt8Value does. The converter range-checks each target type and
 * leaves the destination null for a null source. Rows store the bits as a rowpacked long, and
 * reading them back restores the same bits, negatives included.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;
import welredex.ultralitej.Value;

import java.io.IOException;
import java.io.InputStream;

/**
 * An unsigned integral value of eight bytes (UNSIGNED BIGINT, domain type 23).
 * _value keeps the 64 bits in a signed long; compare, string and floating conversions read them
 * as unsigned, so -1L stands for 18446744073709551615. getLongInternal returns the raw bits.
 */
class UnsignedInt64Value extends JrValue {
    static {
        // Slot 22 serves domain type 23.
        _table[22] = new JrPrimitiveUnsignedInt64Converter();
    }

    // Make an empty UnsignedInt64Value.
    UnsignedInt64Value() throws ULjException {
        super(JrDomain.makeDomain(23));
    }

    // Writes the bits as a rowpacked long; values of 2^63 and above take ten bytes.
    int pack(byte[] datarow, int offset, int longvar_chunk_size, int longvar_consumed)
            throws ULjException {
        return offset + Utility.packRowpackedLong(datarow, offset, _value, false);
    }

    int unpack(byte[] datarow, int offset, int longvar_chunk_size, int longvar_consumed)
            throws ULjException {
        // The raw bits come back as they were packed, so 18446744073709551615 unpacks as -1L.
        _value = Utility.unpackRowpackedLong(datarow, offset);
        return Utility.getNextOffset();
    }

    int unpack(InputStream is, byte[] buffer, int input_offset, int consumed)
            throws ULjException, IOException {
        _value = Utility.unpackRowpackedLong(is);
        // Reading from the stream uses no prefix bits, so the consumed count is passed through
        // unchanged.
        return consumed; // no prefix bits used
    }

    private static class JrPrimitiveUnsignedInt64Converter extends JrPrimitiveConverter {
        public final void convertPrimitive(final JrValue src, final JrValue dst)
                throws ULjException {
            UnsignedInt64Value s = (UnsignedInt64Value) src;
            saveSrcValue(s);

            // A null source still goes through the switch: most cases break and then set the
            // destination null.
            boolean isnull = s.isNull();
            long value = s._value;
            // Values of 2^63 and above are negative here, and overflow every signed target.
            switch (dst.getType()) {
                case 1:
                    if (isnull) break;
                    // Type 1 is bounded by Short.MAX_VALUE, so 40000 overflows.
                    if (value < 0 || value > Short.MAX_VALUE)
                        errorOverflow();
                    dst.setInternal((int) value);
                    break;
                case 2:
                    if (isnull) break;
                    if (value < 0 || value > Integer.MAX_VALUE)
                        errorOverflow();
                    dst.setInternal((int) value);
                    break;
                case 19:
                    if (isnull) break;
                    if (value < 0 || value > 0xff)
                        errorOverflow();
                    dst.setInternal((int) value);
                    break;
                case 21:
                    if (isnull) break;
                    // The cast to int keeps the low 32 bits, so 4294967295 is passed on as -1.
                    if (value < 0 || value > 0xffffffffL)
                        errorOverflow();
                    dst.setInternal((int) value);
                    break;
                case 22:
                    if (isnull) break;
                    if (value < 0 || value > 0xffff)
                        errorOverflow();
                    ((UnsignedInt16Value) dst).set((short) value);
                    break;
                case 24:
                    if (isnull) break;
                    // Only 0 and 1 are accepted.
                    if (value != 0 && value != 1)
                        errorOverflow();
                    dst.setInternal((int) value);
                    break;
                case 20:
                    if (isnull) break;
                    if (value < 0)
                        errorOverflow();
                    // After the sign check only 0 to 2^63-1 reach the long setter.
                    dst.setInternal(value);
                    break;
                case 11:
                    if (isnull) break;
                    // Type 11 gets the raw bits with no check, so the maximum value arrives as
                    // -1L.
                    dst.setInternal(value);
                    break;
                case 3:
                case 9:
                    if (isnull) break;
                    // Types 3 and 9 get the unsigned decimal text, for example
                    // "18446744073709551615".
                    dst.setInternal(Long.toUnsignedString(value));
                    break;
                case 4:
                    if (isnull) break;
                    // The float comes from the unsigned double, not from the signed bits.
                    dst.setInternal((float) s.getDoubleInternal());
                    break;
                case 5:
                    if (isnull) break;
                    dst.setInternal(s.getDoubleInternal());
                    break;
                case 23:
                    if (isnull) break;
                    ((UnsignedInt64Value) dst)._value = value;
                    break;
                case 10:
                    // The long varchar and long binary helpers return before the setNull below.
                    convertToLongVarcharInternal(src, dst);
                    return;
                case 12:
                    convertToLongBinaryInternal(src, dst);
                    return;
                default:
                    errorConversion();
            }
            // Gives the destination the source's null state once the switch breaks.
            dst.setNull(isnull);
        }
    }

    protected final void deepCopyNonNull(final JrValue dst) {
        ((UnsignedInt64Value) dst)._value = _value;
    }

    int compareValueSameType(final JrValue right) {
        // Unsigned comparison makes -1L sort above Long.MAX_VALUE.
        return Long.compareUnsigned(_value, ((UnsignedInt64Value) right)._value);
    }

    // Returns a copy of this value.
    public final Value duplicate() throws ULjException {
        UnsignedInt64Value v = new UnsignedInt64Value();
        // The bits are copied and the copy marked not null only when this value is set.
        if (!isNull()) {
            v._value = _value;
            v.setNotNull();
        }
        return v;
    }

    double getDoubleInternal() throws ULjException {
        // For -1L, >>>1 gives 2^63-1, the low bit is already 1, and the conversion rounds that to
        // 2^63, so doubling gives 1.8446744073709552E19; keeping the low bit lets odd values round
        // correctly.
        verifyNotNull();
        // Halve to a positive long, keeping the low bit for rounding, then double it back.
        return (_value >= 0) ? (double) _value : ((_value >>> 1) | (_value & 1)) * 2.0;
    }

    float getFloatInternal() throws ULjException {
        return (float) getDoubleInternal();
    }

    long getLongInternal() throws ULjException {
        // The raw bits are returned, so values of 2^63 and above come back negative.
        verifyNotNull();
        return _value;
    }

    String getStringInternal() throws ULjException {
        // A null value gives null here rather than an error.
        if (isNull()) return null;
        return Long.toUnsignedString(_value);
    }

    void setInternal(int v) throws ULjException {
        checkReadOnly();
        // A negative int would set the high bits, so it is rejected; the long setter below takes
        // any bits.
        if (v < 0)
            errorOverflow();
        _value = v;
        setNotNull();
    }

    // Takes the 64 bits as they are, so -1L sets 18446744073709551615.
    void setInternal(long v) throws ULjException {
        checkReadOnly();
        _value = v;
        setNotNull();
    }

    /**
     * All 64 bits, read as unsigned.
     */
    private long _value;
}
