/*
 * Holds TINYINT values from 0 to 255 in one signed byte and masks with 0xFF on every read, so
 * stored -1 means 255. The static block registers a converter that passes non-null values to int,
 * long, text or helper targets. Only the 0-or-1 target and unknown types can fail. Setters check
 * the 0 to 255 range before narrowing. A row stores the zero-extended value as a rowpacked long,
 * and unpacking keeps its low 8 bits.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;
import welredex.ultralitej.Value;

import java.io.IOException;
import java.io.InputStream;

/**
 * An unsigned integral value of one byte (TINYINT, domain type 19).
 * _value holds the 8 bits in a signed byte. Every read masks with 0xFF, so 0xFF reads as 255.
 */
class UnsignedInt8Value extends JrValue {
    static {
        // Slot 18 serves domain type 19.
        _table[18] = new JrPrimitiveUnsignedInt8Converter();
    }

    // Make an empty UnsignedInt8Value.
    UnsignedInt8Value() throws ULjException {
        super(JrDomain.makeDomain(19));
    }

    // Writes the zero-extended value as a rowpacked long.
    int pack(byte[] datarow, int offset, int longvar_chunk_size, int longvar_consumed)
            throws ULjException {
        return offset + Utility.packRowpackedLong(datarow, offset, _value & 0xFF, false);
    }

    // read the rowpacked data into the _value.
    int unpack(byte[] datarow, int offset, int longvar_chunk_size, int longvar_consumed)
            throws ULjException {
        // The byte cast keeps the low 8 bits: 200 is stored as -56 and reads back as 200 through
        // the mask.
        _value = (byte) Utility.unpackRowpackedLong(datarow, offset);
        return Utility.getNextOffset();
    }

    int unpack(InputStream is, byte[] buffer, int input_offset, int consumed)
            throws ULjException, IOException {
        _value = (byte) Utility.unpackRowpackedLong(is);
        return consumed; // All bytes have been retrieved, so no adjustment necessary.
    }

    private static class JrPrimitiveUnsignedInt8Converter extends JrPrimitiveConverter {
        public final void convertPrimitive(final JrValue src, final JrValue dst)
                throws ULjException {
            UnsignedInt8Value s = (UnsignedInt8Value) src;
            saveSrcValue(s);

            boolean isnull = s.isNull();
            // Stays 0 for a null source, where it is never passed on.
            int value = 0;
            if (!isnull) {
                value = s._value & 0xFF; // zero-extended
            }

            // Non-null results return directly; null results fall through to set the null state.
            switch (dst.getType()) {
                case 24:
                    if (!isnull) {
                        // A boolean-like target takes only 0 or 1.
                        if (value != 0 && value != 1) // overflow
                            errorOverflow();
                        dst.setInternal(value);
                        return;
                    }
                    break;
                // These targets take the zero-extended int.
                case 1:
                case 2:
                case 11:
                case 19:
                    if (!isnull) {
                        dst.setInternal(value);
                        return;
                    }
                    break;
                // These targets are given the value widened to long, for example 255 as 255L.
                case 3:
                case 4:
                case 5:
                case 20:
                case 21:
                case 22:
                case 23:
                    if (!isnull) {
                        dst.setInternal((long) value);
                        return;
                    }
                    break;
                // Type 9 gets the decimal text, for example "255".
                case 9:
                    if (!isnull) {
                        dst.setInternal(Integer.toString(value));
                        return;
                    }
                    break;
                // The helpers return before the null state is set below.
                case 10:
                    convertToLongVarcharInternal(src, dst);
                    return;
                case 12:
                    convertToLongBinaryInternal(src, dst);
                    return;
                default:
                    // Any other target type is a conversion error.
                    errorConversion();
            }

            // set null status
            dst.setNull(isnull);
        }
    }

    protected final void deepCopyNonNull(final JrValue dst)
    // optimized copy - assume domains match
    {
        ((UnsignedInt8Value) dst)._value = _value;
    }

    int compareValueSameType(final JrValue right)
    // precondition: same data type, both non-null
    {
        // The masks make 200 compare above 100, although its stored byte -56 is below 100.
        int valueLeft = _value & 0xFF;
        int valueRight = ((UnsignedInt8Value) right)._value & 0xFF;
        if (valueLeft == valueRight) {
            return 0;
        }
        return valueLeft > valueRight ? 1 : -1;
    }

    // Returns a copy of this value.
    public final Value duplicate() throws ULjException {
        UnsignedInt8Value v = new UnsignedInt8Value();
        if (!isNull()) {
            v._value = _value;
            v.setNotNull();
        }
        return v;
    }

    byte[] getBytesInternal() throws ULjException {
        verifyNotNull();
        // Builds a binary value of this value's domain size from the masked int and returns that
        // binary value's bytes.
        JrDomain d = JrDomain.makeDomain(11, getDomainSize());
        BinaryValue b = new BinaryValue(d);
        b.setInternal(_value & 0xFF);
        return b.getBytesInternal();
    }

    double getDoubleInternal() throws ULjException {
        // Each numeric getter goes through getIntInternal, so the null check and the mask always
        // apply.
        return getIntInternal();
    }

    float getFloatInternal() throws ULjException {
        return getIntInternal();
    }

    int getIntInternal() throws ULjException {
        verifyNotNull();
        return _value & 0xFF;
    }

    public final long getLongInternal() throws ULjException {
        return getIntInternal();
    }

    String getStringInternal() throws ULjException {
        // A null value raises an error here through verifyNotNull, unlike UnsignedInt64Value,
        // which returns null.
        return String.valueOf(getIntInternal());
    }

    void setInternal(int value) throws ULjException {
        checkReadOnly();
        // Range for unsigned tiny int is 0 to 2^8-1.
        if (value < 0 || value > 0xFF)
            errorOverflow();
        // After the range check, 255 is stored as -1.
        _value = (byte) value;
        setNotNull();
    }

    void setInternal(long value) throws ULjException {
        // The range is checked before narrowing to int; otherwise 4294967296L would become 0 and
        // pass.
        if (value < 0 || value > 0xFF)
            errorOverflow();
        setInternal((int) value);
    }

    void setInternal(byte[] value) throws ULjException {
        checkReadOnly();
        // The bytes are read as an integer through a binary value, then range-checked by the int
        // setter.
        JrDomain d = JrDomain.makeDomain(11, value.length);
        BinaryValue b = new BinaryValue(d);
        b.setInternal(value);
        setInternal(b.getIntInternal());
    }

    /**
     * The 8 bits, read as unsigned through & 0xFF.
     */
    private byte _value;
}
