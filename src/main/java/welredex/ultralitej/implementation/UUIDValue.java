/*
 * Holds one 16-byte UUID in _data and moves it between forms: built from the clock plus random
 * bytes, parsed from 36-character dashed hex text, copied from byte arrays, and stored as a fixed
 * 16-byte slot in a packed row. The nested converter is registered in the shared _table when the
 * class loads. It copies the bytes into text, binary or UUID destinations of a matching size and
 * reports a conversion error for anything else. Comparison ranks values by unsigned bytes from the
 * first to the last.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

class UUIDValue extends JrValue {

    static {
        _table[28] = new JrPrimitiveUuidConverter();
    }

    UUIDValue() throws ULjException {
        super(JrDomain.makeDomain(29, 16, 0), true);
    }

    private static class JrPrimitiveUuidConverter extends JrValue.JrPrimitiveConverter {
        /**
         * A null source still goes through the size checks, so a wrongly sized type 9 or 11
         * destination is an error even for null. The destination's null flag is copied from the
         * source only after the switch.
         */
        public final void convertPrimitive(JrValue src, JrValue dst) throws ULjException {
            saveSrcValue(src);
            boolean isnull = src.isNull();

            boolean convert_error = false;
            UUIDValue s = (UUIDValue) src;

            switch (dst.getType()) {
                case 9: {
                    int dst_char_length = dst.getDomainSize();
                    CharValue dst_char = (CharValue) dst;
                    // A text destination must be exactly 36 characters wide, which is the only
                    // length setFromString accepts.
                    if (dst_char_length != 36)
                        convert_error = true;
                    else if (!isnull)
                        dst_char.setUUID(s._data);
                    break;
                }
                // Long-varchar and long-binary targets go to base-class helpers and return early,
                // which skips the final setNull.
                case 10:
                    convertToLongVarcharInternal(src, dst);
                    return;
                case 11: {
                    int dst_binary_length = dst.getDomainSize();
                    BinaryValue dst_binary = (BinaryValue) dst;
                    // A binary destination must be exactly 16 bytes, so the raw bytes fit with no
                    // padding or truncation.
                    if (dst_binary_length != 16)
                        convert_error = true;
                    else if (!isnull)
                        dst_binary.setInternal(s._data);
                    break;
                }
                case 12:
                    convertToLongBinaryInternal(src, dst);
                    return;
                case 29:
                    if (!isnull) {
                        UUIDValue u = (UUIDValue) dst;
                        u.setFromBytes(s._data);
                    }
                    break;
                default:
                    convert_error = true;
                    break;
            }

            if (convert_error) {
                errorConversion();
            }

            dst.setNull(isnull);
        }
    }

    ///////////////////////////////////////////////////
    // UUID
    private byte[] _data = new byte[16];
    /**
     * All instances share this value. It holds the last stamp issued, so stamps keep rising within
     * the class loader even when the clock repeats or steps back.
     */
    private static long _last_time = 0;
    static Random uuid_generator = new Random();

    /**
     * Decodes length bytes from pairs of hex digits starting at character i into _data starting at
     * index j, high nibble first. For example, format(s, 9, 4, 2) reads characters 9 to 12 into
     * bytes 4 and 5. It stops at the first non-hex character and returns true only if all length
     * bytes were written; bytes decoded before a failure stay in _data.
     */
    private boolean format(String value, int i, int j, int length) {
        boolean success = false;
        int done = j + length;
        char hi;
        char low;
        while (j < done) {
            hi = value.charAt(i++);
            int nibble;
            nibble = getNibble(hi);
            if (nibble == -1)
                break;
            int nibble_b;
            low = value.charAt(i++);
            nibble_b = getNibble(low);
            if (nibble_b == -1)
                break;
            _data[j++] = (byte) ((nibble << 4) + nibble_b);
        }
        if (j >= done) {
            success = true;
        }
        return success;
    }


    void generateNewUUID(JrDatabase db) {
        long time = System.currentTimeMillis() * 1000 + 122192928000000000l;
        // If the clock has not moved past the last stamp, the stamp is bumped by one instead, so
        // two calls that see the same stamp T yield T and then T + 1.
        if (time > _last_time) {
            _last_time = time;
        } else {
            ++_last_time;
            time = _last_time;
        }

        // The stamp's low 32 bits go to the top half of w, bits 32 to 47 go to bits 16 to 31, and
        // bits 48 to 59 go to the low 12 bits, which leaves bits 12 to 15 clear for the version
        // bit. Bytes 0 to 7 then take w most significant byte first.
        long w = time << 32;
        w |= (((long) (time >> 16)) & 0xffff0000L);
        w |= (((long) (time >> 48)) & 0x0fff);
        w |= 0x1000; // UUID version 1
        setFromLong(w, 0, 7);
        setFromLong(w, 8, 6);
        setFromLong(w, 16, 5);
        setFromLong(w, 24, 4);
        setFromLong(w, 32, 3);
        setFromLong(w, 40, 2);
        setFromLong(w, 48, 1);
        setFromLong(w, 56, 0);

        // Bytes 8 to 15 come from the shared Random, also most significant byte first.
        long r = uuid_generator.nextLong();
        setFromLong(r, 0, 15);
        setFromLong(r, 8, 14);
        setFromLong(r, 16, 13);
        setFromLong(r, 24, 12);
        setFromLong(r, 32, 11);
        setFromLong(r, 40, 10);
        setFromLong(r, 48, 9);
        setFromLong(r, 56, 8);
        setNotNull();
    }

    void setFromLong(long w, int shift, int array_index) {
        _data[array_index] = (byte) (w >> shift);
    }

    /**
     * Maps one hex digit of either case to 0 to 15, and any other character to -1, which format
     * treats as failure.
     */
    private int getNibble(char hi) {
        int nibble;
        if (hi >= '0' && hi <= '9') {
            nibble = hi - '0';
        } else if (hi >= 'a' && hi <= 'f') {
            nibble = hi - 'a' + 10;
        } else if (hi >= 'A' && hi <= 'F') {
            nibble = hi - 'A' + 10;
        } else {
            nibble = -1;
        }
        return nibble;
    }

    void setFromBytes(byte[] value) {
        System.arraycopy(value, 0, _data, 0, 16);
        setNotNull();
    }

    /**
     * Accepts only the 8-4-4-4-12 layout. The length and the four dash positions are checked
     * first, then the hex groups fill bytes 0-3, 4-5, 6-7, 8-9 and 10-15. The && chain stops at
     * the first bad group, any mismatch takes the conversion-error path with codes 9 and 29, and
     * only success marks the value non-null.
     */
    void setFromString(String value) throws ULjException {
        boolean format_ok = false;
        if ((value.length() == 36) &&
                (value.charAt(8) == '-') &&
                (value.charAt(13) == '-') &&
                (value.charAt(18) == '-') &&
                (value.charAt(23) == '-')) {
            format_ok = true;
            format_ok = format_ok && format(value, 0, 0, 4);
            format_ok = format_ok && format(value, 9, 4, 2);
            format_ok = format_ok && format(value, 14, 6, 2);
            format_ok = format_ok && format(value, 19, 8, 2);
            format_ok = format_ok && format(value, 24, 10, 6);
        }
        if (!format_ok) {
            JrException.throwConvErrException
                    (9, 29);
        } else {
            setNotNull();
        }
    }

    protected final void deepCopyNonNull(JrValue dst)
    // optimized copy - assume domains match
    {
        UUIDValue u = (UUIDValue) dst;
        byte[] internal_dst = u._data;
        System.arraycopy(_data, 0, internal_dst, 0, 16);
    }

    /**
     * The first differing byte decides, compared unsigned. For example, 0x80 against 0x7F gives 1
     * because the masks give 128 and 127, whereas signed bytes would rank -128 lower.
     */
    int compareValueSameType(final JrValue value)
    // precondition: same data type, both non-null
    {
        final UUIDValue right_v = (UUIDValue) value;

        int Return_value = 0;
        byte[] left_ptr = _data;
        byte[] right_ptr = right_v._data;
        byte temp_var1;
        byte temp_var2;

        for (int i = 0; i < 16; ++i) {
            temp_var1 = left_ptr[i];
            temp_var2 = right_ptr[i];
            if (temp_var1 != temp_var2) {
                Return_value = ((temp_var1 & 0xFF) > (temp_var2 & 0xFF)) ? 1 : -1;
                break;
            }
        }
        return Return_value;
    }

    byte[] getBytesInternal() {
        return _data;
    }

    /**
     * Copies at most 16 bytes and zero-fills the rest. A 10-byte input leaves bytes 10 to 15 at 0,
     * and a longer input is cut to its first 16 bytes.
     */
    void setInternal(byte[] value)
    // precondition: 'value' is correct length
    {
        int size;
        if (value.length > 16) {
            size = 16;
        } else {
            size = value.length;
        }
        System.arraycopy(value, 0, _data, 0, size);
        for (int i = size; i < 16; ++i)
            _data[i] = 0;
        setNotNull();
    }

    /**
     * The slot is always 16 bytes with no length prefix. A null datarow only advances the offset,
     * so offset 4 returns 20.
     */
    int pack(byte[] datarow, int offset, int longvar_chunk_size, int longvar_consumed)
    // assumes that buffer has enough space for maximum required size
    // (16 bytes)
    {
        int out_offset = offset;

        // no length here.
        if (datarow != null) {
            // Null value still gets written into the buffer. This will
            // not cause problems because all fixed-width values have
            // fixed location so the buffer is not undersized.
            System.arraycopy(_data, 0, datarow, out_offset, 16);
        }
        out_offset += 16;
        return out_offset;
    }

    int unpack(byte[] datarow, int offset, int longvar_chunk_size, int longvar_consumed) {
        int in_offset = offset;
        System.arraycopy(datarow, in_offset, _data, 0, 16);
        in_offset += 16;
        return in_offset;
    }

    int unpack(InputStream is, byte[] buffer, int input_offset, int consumed) throws IOException {
        is.read(_data);
        return consumed;
    }
}
