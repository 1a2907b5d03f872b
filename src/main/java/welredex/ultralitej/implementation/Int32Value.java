package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;
import welredex.ultralitej.Value;

import java.io.IOException;
import java.io.InputStream;

/**
   This class represents an integral value of size four bytes.
*/

class Int32Value extends JrValue {
    /**
       Default constructor.
    */
    Int32Value() throws ULjException {
        // Domain type 2 is the type this class answers to; the converter switch below stores
        // straight into the field of an Int32Value for that type.
        super(JrDomain.makeDomain(2));
    }

    /**
       Create an <code>Int32Value</code> with the supplied initial
       value.

       @param v The value.
    */
    Int32Value(int v) throws ULjException {
        // The value is set before setNotNull, so the object is never non-null holding an unset
        // value.
        this();
        _value = v;
        setNotNull();
    }

    /**
       Increment this by the value. Does not handle overflow.

       @param diff The amount to be added to this. Can be negative.
    */
    final void add(int diff) {
        // Plain int addition wraps on overflow: 2147483647 + 1 gives -2147483648.
        _value += diff;
    }

    /**
       Pack this into <code>buffer</code> at <code>offset</code>; write
       bit value into <code>buffer</code> at <code>bit_offset</code>/<code>
       bit_index</code>.

       @return offset to next pack location
    */
    int pack(byte[] buffer, int offset, int bit_offset, int bit_index)
      throws ULjException {
        // The sign goes into the separate bit and the long is packed after it; unpack reads both
        // back and negates when the bit is set.
        Utility.setBit(buffer, bit_offset, bit_index, _value < 0);
        return offset + Utility.packRowpackedLong(buffer, offset, (long)_value, true);
    }

    /**
       Unpack from <code>buffer</code> at <code>offset</code>; read bit
       value from <code>buffer</code> at <code>bit_offset</code>/
       <code>bit_index</code>.

       @return offset to next value
    */
    int unpack(byte[] buffer, int offset, int bit_offset, int bit_index)
      throws ULjException {
        // Unpacking sets the shared next offset in Utility, so getNextOffset must be read before
        // any other unpack call.
        final long lval = Utility.unpackRowpackedLong(buffer, offset);
        boolean neg = Utility.getBit(buffer, bit_offset, bit_index);
        // The cast keeps the low 32 bits, so a stored magnitude above the int range wraps rather
        // than failing.
        _value = (int)(neg ? -lval : lval);
        return Utility.getNextOffset();
    }

    /**
       Unpack from an <code>InputStream</code>; read the sign bit from
       <code>buffer</code> at <code>bit_offset</code>/<code>bit_index</code>.

       @return index of the next bit
    */
    int unpack(InputStream istream, byte[] buffer, int bit_offset, int bit_index)
      throws ULjException, IOException {
        long lval = Utility.unpackRowpackedLong(istream);
        boolean neg = Utility.getBit(buffer, bit_offset, bit_index);
        final long neg_one = 1;
        if(neg)
            lval = -lval;
        // The trailing semicolon closes the if with an empty body, so the assignment below runs
        // whatever the range check gives.
        if(lval < (-(neg_one << 31)) || lval > ((neg_one << 31) - 1));
            _value = (int)lval;
        // The stream form returns the next bit index, not a byte offset, because the stream itself
        // holds the byte position.
        return bit_index + 1;
    }

    /**
       Deep-copy the value of this into the specified value.

       @param val <code>JrValue</code> (Referenced object only)
    */
    protected final void deepCopyNonNull(JrValue val) {
        ((Int32Value)val)._value = _value;
    }

    /**
       Compare the values of this and a second object.

       @param val <code>JrValue</code> (Referenced object only)
    */
    int compareValueSameType(JrValue val) {
        final int left = _value;
        final int right = ((Int32Value)val)._value;
        // This compares rather than subtracting, because left - right can overflow, as with
        // MIN_VALUE - 1.
        return (left > right) ? 1 : ((left < right) ? -1 : 0);
    }

    /**
       Duplicate this.
    */
    public final Value duplicate() throws ULjException {
        // A null source gives a fresh value that stays null, since the default constructor does
        // not call setNotNull.
        Int32Value retval = new Int32Value();
        if (!isNull()) {
            retval._value = _value;
            retval.setNotNull();
        }
        return retval;
    }

    /**
       Get raw bytes.
       Convert between internal and public types.
    */
    byte[] getBytesInternal() throws ULjException {
        verifyNotNull();
        // Type 11 is the binary domain here, sized to this value's domain size, so the int is
        // turned into bytes through BinaryValue.
        JrDomain d = JrDomain.makeDomain(11, getDomainSize());
        BinaryValue temp = new BinaryValue(d);
        temp.setInternal(_value);
        return temp.getBytesInternal();
    }

    /**
       Get a Double value.
       Convert between internal and public types.

       @return <code>double</code>
    */
    double getDoubleInternal() throws ULjException {
        verifyNotNull();
        return (double)_value;
    }

    /**
       Get a Float value.
       Convert between internal and public types.

       @return <code>float</code>
    */
    float getFloatInternal() throws ULjException {
        verifyNotNull();
        return (float)_value;
    }

    /**
       Get a 32-bit integer value.
       Convert between internal and public types.

       @return <code>int</code>
    */
    int getIntInternal() throws ULjException {
        verifyNotNull();
        return _value;
    }

    /**
       Get a 64-bit integer value.
       Convert between internal and public types.

       @return <code>long</code>
    */
    long getLongInternal() throws ULjException {
        verifyNotNull();
        return (long)_value;
    }

    /**
       Get a 32-bit integer value, converted to a string.
       Convert between internal and public types.

       @return <code>String</code>
    */
    String getStringInternal() throws ULjException {
        verifyNotNull();
        return String.valueOf(_value);
    }

    /**
       Set a 32-bit integer value.
       Convert between internal and public types.
    */
    void setInternal(int val) throws ULjException {
        checkReadOnly();
        _value = val;
        setNotNull();
    }

    /**
       Set the value of the Int32 from a binary array.
       Convert between internal and public types.
    */
    void setInternal(byte[] val) throws ULjException {
        checkReadOnly();
        // The binary domain takes the length of the array given, and BinaryValue reads the int
        // back from it.
        JrDomain d = JrDomain.makeDomain(11, val.length);
        BinaryValue temp = new BinaryValue(d);
        temp.setInternal(val);
        _value = (int)temp.getIntInternal();
        setNotNull();
    }

    private int _value; /* the value */

    /**
       Converter from 32-bit integer values to other types.
    */
    private static class JrPrimitiveInt32Converter extends JrPrimitiveConverter {
        /**
         * Most branches return once they have set a value; those that break fall through to the
         * setNull call at the end, which copies the source's null state.
         */
        public final void convertPrimitive(JrValue src, JrValue dest)
          throws ULjException {
            Int32Value src_int32 = (Int32Value)src;
            saveSrcValue(src_int32);
            boolean isnull_src = src_int32.isNull();
            int int_src = src_int32._value;
            int type = dest.getType();
            switch(type) {
              case 1:
              case 4:
              case 5:
              case 11:
              case 19:
                if(!(isnull_src)) {
                    dest.setInternal(int_src);
                    return;
                }
                break;
              // Same type: the field is copied directly, so the destination's read-only check is
              // skipped.
              case 2:
                if(!(isnull_src)) {
                    ((Int32Value)dest)._value = int_src;
                }
                break;
              case 3:
                if(!(isnull_src)) {
                    dest.setInternal(int_src);
                }
                break;
              case 6:
              case 9:
              case 13:
                {
                    if(!(isnull_src)) {
                        dest.setInternal(String.valueOf(int_src));
                        return;
                    }
                }
                break;
              case 10:
                {
                    // Long varchar and long binary targets handle nulls themselves, so these
                    // branches return before setNull.
                    convertToLongVarcharInternal(src, dest);
                }
                return;
              case 12:
                {
                    convertToLongBinaryInternal(src, dest);
                }
                return;
              case 20:
                if(!(isnull_src)) {
                    dest.setInternal((long)int_src);
                    return;
                }
                break;
              case 21:
              case 23:
                {
                    if(!(isnull_src)) {
                        // A negative source raises an overflow error before any store.
                        if (int_src < 0)
                            errorOverflow();
                        dest.setInternal(int_src);
                        return;
                    }
                }
                break;
              case 22:
                if(!(isnull_src)) {
                    // The range is 0 to 0xffff: 65535 passes and is stored as the short -1 bit
                    // pattern, while 65536 raises an error.
                    if(int_src < 0 || (int_src) > 0xffff)
                        errorOverflow();
                    ((UnsignedInt16Value)dest).set((short)int_src);
                    return;
                }
                break;
              case 24:
                {
                    if(!(isnull_src)) {
                        // Only 0 and 1 are allowed.
                        if(int_src != 0 && int_src != 1)
                            errorOverflow();
                        dest.setInternal(int_src);
                        return;
                    }
                }
                break;
              default:
                errorConversion(); break;
            }
            dest.setNull(isnull_src);
        }
    }

    static {
        // Slot 1 of the shared converter table holds this converter.
        _table[1] = new JrPrimitiveInt32Converter();
    }
}
