package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;
import welredex.ultralitej.Value;

import java.io.IOException;
import java.io.InputStream;

/**
 * _value keeps the 32 bits in a signed int. The long and string getters zero-extend, so 0xFFFFFFFF
 * reads as 4294967295.
 */
class UnsignedInt32Value extends JrValue {
    static {
        _table[20] = new JrPrimitiveUnsignedInt32Converter();
    }

    // Make an empty UnsignedInt32Value.
    UnsignedInt32Value() throws ULjException {
        super(JrDomain.makeDomain(21));
    }

    // Make a UnsignedInt32Value from the supplied 32-bit integer.
    UnsignedInt32Value(int v) throws ULjException {
        this();
        _value = v;
        setNotNull();
    }

    // Writes the zero-extended value as a rowpacked long.
    int pack(byte[] datarow, int offset, int longvar_chunk_size, int longvar_consumed)
            throws ULjException
    // assumes that buffer has enough space for maximum required size
    // (9 bytes)
    {
        int out_offset = offset + Utility.packRowpackedLong(
                datarow,
                offset,
                (long) _value & 0xFFFFFFFFl, // zero-extended
                false); // don't save potential length byte to buffer

        return out_offset;
    }

    // read the rowpacked data into the _value.
    int unpack(byte[] datarow, int offset, int longvar_chunk_size, int longvar_consumed)
            throws ULjException {
        int in_offset = offset;
        _value = (int) Utility.unpackRowpackedLong(datarow, in_offset);
        in_offset = Utility.getNextOffset();
        return in_offset;
    }

    int unpack(InputStream is, byte[] buffer, int input_offset, int consumed)
            throws ULjException, IOException {
        // preconditions: None.
        // _value gets the unpacked bytes.
        _value = (int) Utility.unpackRowpackedLong(is);
        return consumed; // All bytes have been retrieved, so no adjustment necessary.
    }

    private static class JrPrimitiveUnsignedInt32Converter extends JrPrimitiveConverter {
        public final void convertPrimitive(final JrValue src, final JrValue dst)
                throws ULjException {
            // WARNING:
            // src and dst could be the same object!!!
            // do not set destination until all source values have been gotten.
            UnsignedInt32Value s = (UnsignedInt32Value) src;
            saveSrcValue(s);

            boolean isnull = s.isNull();
            int value = 0;
            long lvalue = 0;
            if (!isnull) {
                value = s.getIntInternal();
                lvalue = s.getLongInternal();
            }

            // Null state is set before the switch. Reads happen first, since src and dst may be
            // the same object and the switch may write to dst.
            dst.setNull(isnull); // the destination takes the source's null state first.

            switch (dst.getType()) {
                // Most targets take the zero-extended long, so range checks fall to the target's
                // setInternal(long).
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 9:
                case 19:
                case 20:
                case 22:
                case 23:
                case 24:
                    if (!isnull)
                        dst.setInternal(lvalue);
                    break;
                // Same type copies the raw bits directly, with no read-only check.
                case 21:
                    if (!isnull) {
                        ((UnsignedInt32Value) dst)._value = value;
                    }
                    break;
                ///////////////////////////////////////////////////////////
                case 10:
                    convertToLongVarcharInternal(src, dst);
                    return;
                ///////////////////////////////////////////////////////////
                case 11:
                    if (!isnull) {
                        // The binary target takes the raw signed int, so its bytes are the same 32
                        // bits.
                        dst.setInternal(value);
                    }
                    break;
                case 12:
                    convertToLongBinaryInternal(src, dst);
                    return;
                ///////////////////////////////////////////////////////////
                default:
                    errorConversion();
            }
        }
    }

    protected final void deepCopyNonNull(final JrValue dst)
    // optimized copy - assume domains match
    {
        ((UnsignedInt32Value) dst)._value = _value;
    }

    int compareValueSameType(final JrValue right)
    // precondition: same data type, both non-null
    {
        final UnsignedInt32Value r = (UnsignedInt32Value) right;
        // This works because we want to upcast to a long.
        // The actual comparison is signed.
        long this_zero_extended = (long) _value & 0xFFFFFFFFl;
        long right_zero_extended = (long) r._value & 0xFFFFFFFFl;
        if (this_zero_extended == right_zero_extended) {
            return 0;
        } else if (this_zero_extended > right_zero_extended) {
            return 1;
        } else {
            return -1;
        }
    }

    // Returns a copy of this value.
    public final Value duplicate() throws ULjException {
        UnsignedInt32Value v = new UnsignedInt32Value();
        if (!isNull()) {
            v._value = _value;
            v.setNotNull();
        }
        return v;
    }

    byte[] getBytesInternal() throws ULjException {
        verifyNotNull();

        JrDomain d = JrDomain.makeDomain(11, getDomainSize());
        BinaryValue b = new BinaryValue(d);
        b.setInternal(_value);
        return b.getBytesInternal();
    }

    double getDoubleInternal() throws ULjException
    //precondtion: non-null
    {
        verifyNotNull();
        return getLongInternal();
    }

    float getFloatInternal() throws ULjException
    //precondtion: non-null
    {
        verifyNotNull();
        return getLongInternal();
    }

    int getIntInternal() throws ULjException
    //precondtion: non-null
    {
        verifyNotNull();
        // Returns the raw bits. Values at 2^31 and above come back negative, so use
        // getLongInternal for the numeric value.
        return _value;
    }

    long getLongInternal() throws ULjException
    //precondtion: non-null
    {
        verifyNotNull();
        long l = (long) _value & 0xFFFFFFFFL; // zero-extended
        return l;
    }

    String getStringInternal() throws ULjException {
        // Unlike the other getters, this one returns null for a null value instead of checking.
        if (isNull()) return null;
        return String.valueOf(getLongInternal());
    }

    void setInternal(byte[] value) throws ULjException
    // preconditions: 1) value non-null
    //                2) value is valid for datatype
    //                3) value is correct length for datatype
    {
        checkReadOnly();
        JrDomain d = JrDomain.makeDomain(11, value.length);
        BinaryValue b = new BinaryValue(d);
        b.setInternal(value);
        _value = b.getIntInternal();
        setNotNull();
    }

    void setInternal(int v) throws ULjException {
        checkReadOnly();
        _value = v;
        setNotNull();
    }

    private int _value;
}
