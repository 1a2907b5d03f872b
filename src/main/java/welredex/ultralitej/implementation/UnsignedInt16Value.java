/*
 * Holds an unsigned 16-bit integer in a short and masks it with 0xFFFF whenever it is read,
 * compared, packed or converted, so the bit pattern of short -1 means 65535. Rows store it as a
 * rowpacked long, and unpacking narrows it back to a short. The nested converter, registered in
 * the shared _table at class load, widens the value to int or long for numeric targets, renders it
 * as decimal text, or passes long-varchar and long-binary targets to base-class helpers.
 * Byte-array access goes through a temporary BinaryValue.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;
import welredex.ultralitej.Value;

import java.io.IOException;
import java.io.InputStream;

class UnsignedInt16Value extends JrValue {
    static {
        _table[21] = new JrPrimitiveUnsignedInt16Converter();
    }

    // Make an empty UnsignedInt16Value.
    UnsignedInt16Value() throws ULjException {
        super(JrDomain.makeDomain(22));
    }

    // Make a UnsignedInt16Value from the supplied 16-bit integer.
    UnsignedInt16Value(short v) throws ULjException {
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
                _value & 0xFFFF,
                false); // don't save potential length byte to buffer

        return out_offset;
    }

    // read the rowpacked data into the _value.
    int unpack(byte[] datarow, int offset, int longvar_chunk_size, int longvar_consumed)
            throws ULjException {
        int in_offset = offset;
        // The cast keeps only the low 16 bits, so a stored 65535 comes back as short -1, which the
        // masks read as 65535 again. The next offset comes from Utility.getNextOffset rather than
        // from a fixed width.
        _value = (short) Utility.unpackRowpackedLong(datarow, in_offset);
        in_offset = Utility.getNextOffset();
        return in_offset;
    }

    int unpack(InputStream is, byte[] buffer, int input_offset, int consumed)
            throws ULjException, IOException {
        // preconditions: None.
        // _value gets the unpacked bytes.
        _value = (short) Utility.unpackRowpackedLong(is);
        return consumed; // All bytes have been retrieved, so no adjustment necessary.
    }

    private static class JrPrimitiveUnsignedInt16Converter extends JrPrimitiveConverter {
        /**
         * Zero-extended int and long copies are taken before the switch, so the destination can be
         * written without reading the source again.
         */
        public final void convertPrimitive(final JrValue src, final JrValue dst)
                throws ULjException {
            UnsignedInt16Value s = (UnsignedInt16Value) src;
            saveSrcValue(s);

            boolean isnull = s.isNull();
            int value = 0;
            long lvalue = 0;
            if (!isnull) {
                value = s.getIntInternal(); // zero-extended
                lvalue = s.getLongInternal(); // zero-extended
            }

            // Non-null results return directly; null results fall through to set the null state.
            switch (dst.getType()) {
                case 1:
                    if (!isnull) {
                        if (value < 0) // overflow
                            errorOverflow();
                        dst.setInternal(value);
                        return;
                    }
                    break;
                case 2:
                    if (!isnull) {
                        dst.setInternal(value);
                        return;
                    }
                    break;
                case 24:
                    if (!isnull) {
                        // A type 24 target takes only 0 or 1; for example, 2 raises an overflow.
                        if (value != 0 && value != 1) // overflow
                            errorOverflow();
                        else
                            dst.setInternal(value);
                        return;
                    }
                    break;
                ///////////////////////////////////////////////////////////
                case 3:
                case 4:
                case 5:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                    if (!isnull) {
                        dst.setInternal(lvalue);
                        return;
                    }
                    break;
                ///////////////////////////////////////////////////////////
                case 9:
                    if (!isnull) {
                        // Text is built from the zero-extended long, so short -1 becomes "65535"
                        // and not "-1".
                        dst.setInternal(Long.toString(lvalue));
                        return;
                    }
                    break;
                // Returns without the setNull below, leaving the null state to the helper.
                case 10:
                    convertToLongVarcharInternal(src, dst);
                    return;
                ///////////////////////////////////////////////////////////
                case 11:
                    if (!isnull) {
                        dst.setInternal(value);
                        return;
                    }
                    break;
                case 12:
                    convertToLongBinaryInternal(src, dst);
                    return;
                ///////////////////////////////////////////////////////////
                default:
                    errorConversion();
            }

            // set null status
            dst.setNull(isnull);
        }
    }

    /**
     * Copies only the raw bits; the caller sets the destination's null flag.
     */
    protected final void deepCopyNonNull(final JrValue dst)
    // optimized copy - assume domains match
    {
        ((UnsignedInt16Value) dst)._value = _value;
    }

    int compareValueSameType(final JrValue right)
    // precondition: same data type, both non-null
    {
        final UnsignedInt16Value r = (UnsignedInt16Value) right;
        // Masking first makes the comparison unsigned: -1 (65535) against 1 gives 1.
        int valueLeft = _value & 0xFFFF;
        int valueRight = r._value & 0xFFFF;
        if (valueLeft == valueRight) {
            return 0;
        } else if (valueLeft > valueRight) {
            return 1;
        } else {
            return -1;
        }
    }

    // Returns a copy of this value.
    public final Value duplicate() throws ULjException {
        // A null source yields a fresh value with no setNotNull call.
        UnsignedInt16Value v = new UnsignedInt16Value();
        if (!isNull()) {
            v._value = _value;
            v.setNotNull();
        }
        return v;
    }

    void set(short value) throws ULjException {
        // Writes happen under the lock on DbMgr._databases, and only after checkReadOnly.
        synchronized (DbMgr._databases) {
            checkReadOnly();
            _value = value;
            setNotNull();
        }
    }

    byte[] getBytesInternal() throws ULjException {
        verifyNotNull();
        // The byte encoding is whatever a BinaryValue of this value's domain size produces from
        // _value.
        JrDomain d = JrDomain.makeDomain(11, getDomainSize());
        BinaryValue b = new BinaryValue(d);
        b.setInternal(_value);
        return b.getBytesInternal();
    }

    double getDoubleInternal() throws ULjException
    //precondtion: non-null
    {
        verifyNotNull();
        // The result is built from the zero-extended long, so bits 0xFFFF read as 65535.0 in both
        // the double and float getters.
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
        return _value & 0xFFFF;
    }

    public final long getLongInternal() throws ULjException
    //precondtion: non-null
    {
        verifyNotNull();
        long l = _value & 0xFFFFL; // zero-extended
        return l;
    }

    String getStringInternal() throws ULjException
    //precondtion: non-null
    {
        verifyNotNull();
        return String.valueOf(getIntInternal());
    }

    void setInternal(byte[] value) throws ULjException
    // preconditions: 1) value non-null
    //                2) value is valid for datatype
    //                3) value is correct length for datatype
    {
        checkReadOnly();
        // Decodes through a BinaryValue sized to the input, then keeps the low 16 bits of its int.
        JrDomain d = JrDomain.makeDomain(11, value.length);
        BinaryValue b = new BinaryValue(d);
        b.setInternal(value);
        _value = (short) b.getIntInternal();
        setNotNull();
    }

    /**
     * Signed storage for an unsigned value; every reader must mask it with 0xFFFF.
     */
    private short _value;
}
