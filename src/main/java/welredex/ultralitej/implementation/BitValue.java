/*
 * Holds a boolean in one field under domain type 24. Reading it as a number, string or byte gives
 * 1 or 0, and numeric or byte-array input must work out to exactly 0 or 1. Packing stores it as
 * one bit in a bitmap, addressed by index and bit, without moving the data offset. A converter
 * stored in _table[23] maps it to numeric, character, binary and bit targets.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;
import welredex.ultralitej.Value;

//=============================================================================
class BitValue extends JrValue
{
    private boolean _value;

    //-----------------------------------------------------------------
    BitValue() throws ULjException
    //-----------------------------------------------------------------
    {
        // A new value is not null and holds false until set.
        super(JrDomain.makeDomain(24));
        setNotNull();
    }

    //-----------------------------------------------------------------
    BitValue(boolean value) throws ULjException {
    //-----------------------------------------------------------------
        this();
        _value = value;
        setNotNull();
    }

    //--------------------------------------------------------------------
    boolean getBooleanInternal()
        throws ULjException
    //--------------------------------------------------------------------
    {
        verifyNotNull();
        return _value;
    }

    //--------------------------------------------------------------------
    byte[] getBytesInternal()
        throws ULjException
    //--------------------------------------------------------------------
    {
        verifyNotNull();
        byte [] b = new byte[1];
        // One byte of 1 or 0, which BinaryValue's boolean reading accepts back.
        b[0] = _value ? (byte) 1 : (byte) 0;
        return b;
    }

    //--------------------------------------------------------------------
    double getDoubleInternal()
        throws ULjException
    //--------------------------------------------------------------------
    {
        verifyNotNull();
        return _value ? 1.0 : 0.0;
    }

    //--------------------------------------------------------------------
    float getFloatInternal()
        throws ULjException
    //--------------------------------------------------------------------
    {
        verifyNotNull();
        return (float)(_value ? 1.0 : 0.0);
    }

    //--------------------------------------------------------------------
    int getIntInternal()
        throws ULjException
    //--------------------------------------------------------------------
    {
        verifyNotNull();
        return _value ? 1 : 0;
    }

    //--------------------------------------------------------------------
    long getLongInternal()
        throws ULjException
    //--------------------------------------------------------------------
    {
        verifyNotNull();
        return _value ? 1 : 0;
    }

    //--------------------------------------------------------------------
    String getStringInternal()
        throws ULjException
    //--------------------------------------------------------------------
    {
        verifyNotNull();
        // Text form is "1" or "0", not "true" or "false".
        return _value ? "1" : "0";
    }


    //-----------------------------------------------------------------
    int pack(
    //-----------------------------------------------------------------
        byte[] data,
        int offset,
        int index,
        int bit)
        throws ULjException
    {
        // Sets bit (bit & 7) of byte index + bit/8; bit 10 sets mask 0x04 in byte index+1. A false
        // value leaves the bit as found, so the bitmap must start cleared. The offset is unchanged
        // because nothing goes into the data area.
        if (_value && data != null)
            data[index + bit/8] |= 1 << (bit & 7);
        return offset;
    }

    //-----------------------------------------------------------------
    int unpack(
    //-----------------------------------------------------------------
        byte[] data,
        int offset,
        int index,
        int bit)
        throws ULjException
    {
        // Reads the same bit position that pack writes.
        _value = (data[index + bit/8] & 1 << (bit & 7)) != 0;
        return offset;
    }

    //-----------------------------------------------------------------
    int unpack(
    //-----------------------------------------------------------------
        java.io.InputStream stream,
        byte[] buffer,
        int offset,
        int index)
        throws ULjException, java.io.IOException
    {
        // Here index is the bit number within the bitmap at offset; index 9 tests buffer[offset+1]
        // & 0x02. The next bit number is returned.
        _value = (buffer[offset + index/8] & 1 << (index & 7)) != 0;
        return ++index;
    }

    //-----------------------------------------------------------------
    int compareValueSameType(JrValue value)
    //-----------------------------------------------------------------
    {
        // Orders false before true; equal flags give 0.
        if (_value)
        {
            if (! ((BitValue)value)._value)
                return 1;
        }
        else
        {
            if (((BitValue)value)._value)
                return -1;
        }
        return 0;
    }

    //--------------------------------------------------------------------
    void setInternal(boolean value)
        throws ULjException
    //--------------------------------------------------------------------
    {
        checkReadOnly();
        _value = value;
        setNotNull();
    }

    //--------------------------------------------------------------------
    void setInternal(int value)
        throws ULjException
    //--------------------------------------------------------------------
    {
        // Delegates to the long setter so the same 0-or-1 check applies.
        setInternal((long)value);
    }

    //-----------------------------------------------------------------
    void setInternal(long value)
        throws ULjException
    //-----------------------------------------------------------------
    {
        checkReadOnly();
        // Any value other than 0 or 1, such as 2 or -1, is an overflow.
        if (value != 0 && value != 1)
            errorOverflow();
        _value = value == 1;
        setNotNull();
    }

    //-----------------------------------------------------------------
    void setInternal(byte arr[])
        throws ULjException
    //-----------------------------------------------------------------
    {
        checkReadOnly();
        // A temporary binary value sized to the array is read with BinaryValue's boolean rules: at
        // most 8 bytes, big-endian, equal to 0 or 1. {0,0,1} gives true.
        JrDomain domain =
            JrDomain.makeDomainCheck(11, arr.length, 0);
        BinaryValue value2 = new BinaryValue(domain);
        saveSrcValue(value2);
        value2.setInternal(arr);
        _value = value2.getBooleanInternal();
        setNotNull();
    }

    //--------------------------------------------------------------------
    protected final void deepCopyNonNull(JrValue value)
    //--------------------------------------------------------------------
    {
        ((BitValue)value)._value = _value;
    }

    //--------------------------------------------------------------------
    public final Value duplicate()
        throws ULjException
    //--------------------------------------------------------------------
    {
        synchronized(DbMgr._databases)
        {
            // A null source gives a copy explicitly marked null.
            BitValue newval = new BitValue();
            if (!isNull()) {
                newval._value = this._value;
                newval.setNotNull();
            } else {
                newval.setNull(true);
            }
            return newval;
        }
    }

    static private class JrPrimitiveBitConverter
        extends JrValue.JrPrimitiveConverter
    {
        public final void convertPrimitive(
            JrValue  sourceValue,
            JrValue  targetValue)
            throws ULjException
        {
            BitValue val = (BitValue)sourceValue;
            JrValue.saveSrcValue(val);

            boolean isNull = val.isNull();
            // Numeric, character and binary targets receive the flag as 0 or 1.
            int value = val._value ? 1 : 0;
            switch(targetValue.getType())
            {
              case 1:
              case 2:
              case 3:
              case 4:
              case 5:
              case 9:
              case 19:
              case 20:
              case 21:
              case 22:
              case 23:
                // These targets take 0 or 1 through setInternal(int) and return before the final
                // setNull.
                if (isNull) break;
                targetValue.setInternal(value);
                return;

              case 10:
                // Long varchar conversion, null included, is delegated and returns at once.
                convertToLongVarcharInternal(sourceValue, targetValue);
                return;

              case 24:
                // The flag is copied directly; setNull below then sets the target's null state.
                if (isNull) break;
                ((BitValue)targetValue)._value = val._value;
                break;

              case 11:
                if (isNull) break;
                BinaryValue bval = (BinaryValue)targetValue;
                // Written big-endian in the byte size of type 24, capped at the target domain.
                bval.setInteger(value, (short) 24);
                return;

              case 12:
                // handles null
                convertToLongBinaryInternal(sourceValue, targetValue);
                return;

              default:
                // Any other target type raises a conversion error naming both domains.
                JrException.throwConvErrException(sourceValue.getDomain(), targetValue.getDomain());
            }
            // the null status of the target is set last
            targetValue.setNull(isNull);
        }
    }

    static
    {
        // Registers the converter in slot 23 of the shared table when the class initializes.
        _table[23] = new JrPrimitiveBitConverter();
    }
}
