/*
 * Holds a binary value in a byte buffer sized by its domain, with _length counting the bytes in
 * use. Values come in as byte arrays, as integers written big-endian and cut to the domain size,
 * or as strings in hexadecimal ("x" or "0x" prefix) or bit form. They go out as a copy of the
 * bytes, a "0x" hex string or a 0/1 boolean. Packing writes the length followed by the bytes.
 * Comparison is unsigned byte-wise, with the shorter value padded with zeros. A converter stored
 * in _table[10] maps the value to other types by type code.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;
import welredex.ultralitej.Value;

//=============================================================================
class BinaryValue extends JrValue
{
    /**
     * Capacity is fixed at construction; only the first _length bytes hold the value.
     */
    private byte[] _data;
    /**
     * Count of bytes in use; it stays 0 until a setter or unpack sets it.
     */
    private int _length;

    //--------------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------------
    BinaryValue(JrDomain domain)
    {
        super(domain);
        // setInteger, setInternal(byte[]) and both string parsers keep their writes within this
        // capacity.
        _data = new byte[domain.getSize()];
    }

    //--------------------------------------------------------------------
    private final static short toShort(byte b) {
    //--------------------------------------------------------------------
        return (short) (b & 0xFF);
    }

    //--------------------------------------------------------------------
    private static char nibbleChar(
    //--------------------------------------------------------------------
        int i)
    {
        // Only the low four bits matter, so callers may pass a sign-extended shifted byte;
        // (byte)0xAB >> 4 is -6, which masks to 0xA.
        i &= 0x0F;
        // 0–9 map to '0'–'9' and 10–15 to 'a'–'f'; for 11, 11 + 'a' - 10 gives 'b'.
        return (char)(i + (i < 10 ? '0' : 'a' - 10));
    }

    //--------------------------------------------------------------------
    // Stores a single byte; writing at the current end extends the length.
    //--------------------------------------------------------------------
    synchronized void set(byte b, int i)
    {
        synchronized(DbMgr._databases)
        {
            _data[i] = b;
            // Only a write exactly at index _length grows the value; a write inside the value or
            // past its end leaves _length as it was.
            if (_length == i)
                _length++;
        }
    }

    //--------------------------------------------------------------------
    void setDataLength(int len)
    //--------------------------------------------------------------------
    {
        // The bytes are not touched, so the caller must already have filled the buffer from
        // getDataBytes.
        _length = len;
        setNotNull();
    }

    /**
     * Returns the live buffer, not a copy, so callers write into it directly and then call
     * setDataLength.
     */
    byte[] getDataBytes()
    {
        return _data;
    }

    //--------------------------------------------------------------------
    void set(short precision)
        throws ULjException
    {
        // Stores the number big-endian in as many bytes as domain type 1 occupies, capped at this
        // domain's size.
        setInteger(precision, (short) 1);
    }

    //--------------------------------------------------------------------
    private long getConversionLong(
    //--------------------------------------------------------------------
        short domainType)
        throws ULjException
    {
        // Reads the first min(type size, _length) bytes as an unsigned big-endian number; with
        // bytes {01,02,03} and a 4-byte type, the count drops to 3, shift starts at 16 and the
        // result is 0x010203.
        int intsize = JrDomain.getConstantDomainSize(domainType);
        if (intsize > _length)
        {
            intsize = _length;
        }
        long x = 0;
        int shift = (intsize-1)*8;    // highest byte first (left-justified)
        for (int i = 0;i < intsize; ++i, shift-= 8)
        {
            long y = _data[i];
            // Masking removes the byte's sign extension before the shift, so 0x80 contributes 128
            // and not -128.
            y = (y & 0xFF) << shift;
            x |= y;
        }
        return x;
    }

    //--------------------------------------------------------------------
    void setInteger(
    //--------------------------------------------------------------------
        long    value,
        short   domaintype)
        throws ULjException
    {
        // Writes the low intsize bytes of value from the last index backwards; value 0x1234 with
        // intsize 2 gives _data[0]=0x12 and _data[1]=0x34, and any higher bytes are dropped.
        short newsize = _domain.getSize();
        int intsize = JrDomain.getConstantDomainSize(domaintype);
        if (intsize > newsize)
            intsize = newsize;
        _length = intsize;

        long mandatory = 0x00000000000000FF;
        for (int i = intsize; i > 0; )
        {
            _data[--i] = (byte) (mandatory & value);
            // The shift is arithmetic, so a negative value fills the higher bytes with 0xFF.
            value = value >> 8;
        }
        setNotNull();
    }

    //--------------------------------------------------------------------
    // Parses hexadecimal digits starting at inpos into the data buffer.
    //--------------------------------------------------------------------
    private void setHexadecimal(
    //--------------------------------------------------------------------
        String in,
        int inpos)
        throws ULjException
    {
        int inlen = in.length();
        int index = 0, shift;
        byte v=0;
        short domain_size = _domain.getSize();

        // With an odd digit count, the first digit fills a byte on its own as the low nibble;
        // "abc" gives bytes 0x0a and 0xbc.
        shift = ((inlen - inpos) & 0x01) == 1 ? 0 : 4;
        while (inpos < inlen)
        {
            // A negative shift means both nibbles are filled, so the byte is flushed before the
            // next digit.
            if (shift < 0)
            {
                // Once the last slot is reached, the remaining digits are not read; the byte being
                // built is stored after the loop.
                if (index == domain_size-1) // last byte?
                    break;
                _data[index++] = (byte)v;
                v = 0;
                shift =  4;
            }
            char c = in.charAt(inpos++);
            byte b = 0;
            if (c >= '0' && c <= '9')
                b = (byte) ((c - '0'));
            else if (c >= 'a' && c <= 'f')
                b = (byte) ((c - 'a' + 0xa));
            else if (c >= 'A' && c <= 'F')
                b = (byte) ((c - 'A' + 0xA));
            else {
                errorIllegalValue();
            }
            v = (byte)(v | (b << shift));
            shift -= 4;
        }
        // Stores the final, possibly partial byte and counts it in the length.
        _data[index] = (byte)v;
        _length = index+1;
    }

    //--------------------------------------------------------------------
    protected final void deepCopyNonNull(JrValue value)
    //--------------------------------------------------------------------
    {
        // Copies into the target, keeping at most the target domain's capacity; the target's null
        // flag is not touched here.
        BinaryValue bint = (BinaryValue)value;
        int srclen = _length;
        int tgtlen = bint._domain.getSize();
        if (tgtlen > srclen) tgtlen = srclen;
        System.arraycopy(_data, 0, bint._data, 0, tgtlen);
        bint._length = tgtlen;
    }

    //--------------------------------------------------------------------
    boolean getBooleanInternal()
        throws ULjException
    //--------------------------------------------------------------------
    {
        verifyNotNull();
        int maxlen = 8;
        long value = 0x0;

        // getSize is the used length, so more than 8 used bytes cannot fit a long and is an
        // overflow.
        if (maxlen < getSize()) // if the buffer len is too large.. error
            errorOverflow();

        // The bytes are read big-endian and only 0 or 1 is accepted; {00,01} gives true, while
        // {02} is an overflow.
        int intsize = maxlen > _length ? _length : maxlen;
        int shift = (intsize-1)*8;    // highest byte first (left-justified)
        for (int i=0;i < intsize; ++i, shift-= 8)
        {
            long b = (long)(_data[i]);
            b = (b & 0xFF) << shift;
            value |= b;
        }
        // A negative value happens only with 8 bytes and the top bit set.
        if ((value < 0) || (value > 1))
            errorOverflow();
        return value == 1;
    }

    //--------------------------------------------------------------------
    byte[] getBytesInternal()
        throws ULjException
    //--------------------------------------------------------------------
    {
        verifyNotNull();
        // Returns a copy of the used bytes only, so callers cannot change the stored value.
        byte [] temparr = new byte[_length];
        System.arraycopy(_data, 0, temparr, 0, _length);
        return temparr;
    }

    //--------------------------------------------------------------------
    String getStringInternal()
        throws ULjException
    //--------------------------------------------------------------------
    {
        if (isNull())
            return null; // special case because user can get NULL in getString

        // hexadecimal form, prefixed with 0x
        StringBuffer buffer = Utility.allocateStringBuffer();
        // A zero-length value yields an empty string, with no "0x" prefix.
        if (_length > 0)
        {
            buffer.append("0x");
            for(int i = 0, x = _length; i < x; ++i)
            {
                byte b = _data[i];
                // Byte 0xF0 appends "f0"; the sign extension from b >> 4 is masked off in
                // nibbleChar.
                buffer.append(nibbleChar(b >> 4)); // Hi Byte
                buffer.append(nibbleChar(b));      // Lo Byte
            }
        }
        return buffer.toString();
    }

    //------------------------------------------------------------------------
    int pack(
    //------------------------------------------------------------------------
        byte[] buffer,
        int offset,
        int index,
        int bit)
        throws ULjException
    {
        short shlen = (short) _length;

        // Layout is the length as a row-packed long followed by the raw bytes; the offset past
        // both is returned.
        int i = Utility.packRowpackedLong(buffer, offset, shlen, false);
        offset += i;
        offset += Utility.packBytes(buffer, offset, _data, _length);
        return offset;
    }

    //------------------------------------------------------------------------
    int unpack(
    //------------------------------------------------------------------------
        byte[] buffer,
        int offset,
        int index,
        int bitnum)
    {
        // After the length is read, copying continues from the offset Utility.getNextOffset
        // reports; the offset after the bytes is returned.
        _length = (int) Utility.unpackRowpackedLong(buffer, offset);
        int start = Utility.getNextOffset();
        start += Utility.unpackBytes(buffer, start, _data, _length);
        return start;
    }

    //------------------------------------------------------------------------
    int unpack(
    //------------------------------------------------------------------------
        java.io.InputStream stream,
        byte[] buffer,
        int rowSize,
        int start)
        throws ULjException, java.io.IOException
    {
        // Both the length and the bytes come straight from the stream, so start is returned
        // unchanged.
        int len = _length = (int) Utility.unpackRowpackedLong(stream);
        stream.read(_data, 0, len);
        return start;
    }

    //------------------------------------------------------------------------
    int compareValueSameType(JrValue value)
    //------------------------------------------------------------------------
    {
        BinaryValue bin = (BinaryValue)value;
        int slen = _length;
        int olen = bin._length;
        // Loops to the longer length, reading missing bytes as 0; {01} equals {01,00}, and {80}
        // beats {7F} because 128 > 127.
        int len = slen > olen ? slen : olen;
        for (int i = 0; i < len; i++)
        {
            int v1 = i < slen ? 0xFF & _data[i] : 0;
            int v2 = i < olen ? 0xFF & bin._data[i] : 0;
            if (v1 != v2)
                return v1 > v2 ? 1 : -1;
        }
        return 0;
    }

    //--------------------------------------------------------------------
    void setInternal(byte value[])
        throws ULjException
    //--------------------------------------------------------------------
    {
        checkReadOnly();
        int inlen = value.length;
        int domsize = getDomainSize();
        // Extra bytes are cut off; a 10-byte array in an 8-byte domain keeps its first 8.
        if (inlen > domsize)
            inlen = domsize;
        for (int i = 0; i < inlen; i++)
            _data[i] = value[i];
        _length = inlen;
        setNotNull();
    }

    //--------------------------------------------------------------------
    void setInternal(long value)
        throws ULjException
    //--------------------------------------------------------------------
    {
        checkReadOnly();
        // Uses the byte size of domain type 20, still capped at this domain's size.
        setInteger(value, (short) 20);
    }

    //--------------------------------------------------------------------
    void setInternal(int value)
        throws ULjException
    //--------------------------------------------------------------------
    {
        checkReadOnly();
        // Uses the byte size of domain type 2, capped the same way.
        setInteger((long)value, (short) 2);
    }

    //--------------------------------------------------------------------
    void setInternal(String inpObj)
        throws ULjException
    //--------------------------------------------------------------------
    {
        checkReadOnly();
        if (inpObj == null)
        {
            // A null string makes the value SQL null rather than failing.
            setNull();
            return;
        }

        int inlen = inpObj.length();
        int inpos = 0;

        // "x…" needs at least 2 characters and "0x…" at least 3; anything else, such as "0x"
        // alone, is parsed as bits.
        if (inlen > 1)
        {
            char c = inpObj.charAt(0);
            if (c == 'x' || c == 'X')
                inpos = 1;
            else if (inlen > 2 && c == '0')
            {
                c = inpObj.charAt(1);
                if (c == 'x' || c == 'X')
                    inpos = 2;
            }
        }

        if (inpos == 0) // if not hexadecimal, then bit format
        {
            int index = 0, shift;
            byte v=0;
            short domain_size = _domain.getSize();

            // Bits are right-aligned so the last character lands in bit 0 of the last byte; for
            // "101", shift starts at 5 and the byte becomes 0x05.
            shift = 7 - (inlen-1)%8;
            while (inpos < inlen)
            {
                // A shift above 7 means 8 bits are in, so the byte is flushed.
                if (shift > 7)
                {
                    if (index == domain_size-1) // last byte?
                        break;
                    _data[index++] = (byte)v;
                    v = 0;
                    shift =  0;
                }
                char c = inpObj.charAt(inpos++);
                // '1' sets the bit that is shift places below the most significant bit; '0' leaves
                // it clear.
                if (c == '1')
                    v |= 0x80 >> shift;
                else if (c != '0')
                    errorIllegalValue();
                shift++;
            }

            // An empty string skips the loop with shift 8, so one zero byte is stored and _length
            // is 1.
            _data[index] = (byte)v;
            _length = index+1;
        }
        else // hexadecimal
            setHexadecimal(inpObj, inpos);

        setNotNull();
    }

    //--------------------------------------------------------------------
    // Duplicates the value by copying the data bytes directly.
    //--------------------------------------------------------------------
    public final Value duplicate()
    //--------------------------------------------------------------------
    {
        synchronized(DbMgr._databases)
        {
            // A null source skips the copy and setNotNull, leaving the new value as constructed.
            boolean isnull = isNull();
            BinaryValue newval = new BinaryValue(_domain);
            if (!isnull)
            {
                // Only the used bytes are copied; the new buffer already has the same domain
                // capacity.
                System.arraycopy(_data, 0, newval._data, 0, _length);
                newval._length = this._length;
                newval.setNotNull();
            }
            return newval;
        }
    }

    //--------------------------------------------------------------------
    public final int getSize()
    //--------------------------------------------------------------------
    {
        // Returns the used length, not the domain capacity.
        int size;
        size = _length;
        return size;
    }

//=============================================================================
    static private class JrPrimitiveBinaryConverter extends JrValue.JrPrimitiveConverter
//=============================================================================
    {
        //-----------------------------------------------------------------
        public final void convertPrimitive(
        //-----------------------------------------------------------------
            JrValue  sourceValue,
            JrValue  targetValue)
            throws ULjException
        {
            BinaryValue val = (BinaryValue)sourceValue;
            BinaryValue bval;
            BlobValue blobVal;

            JrValue.saveSrcValue(val);

            boolean isNull = val.isNull();
            // Numeric targets return directly, skipping the final setNull; the other cases break
            // so the target's null flag is set from the source. A null source breaks without
            // converting.
            switch(targetValue.getType())
            {
              case 1:
                if (isNull) break;
                // The leading bytes are read as an integer of the target type's size and then
                // narrowed by the cast.
                targetValue.setInternal((short)val.getConversionLong((short) 1));
                return;
              case 2:
                if (isNull) break;
                targetValue.setInternal((int)val.getConversionLong((short) 2));
                return;

              case 9:
                if (isNull) break;
                // The target receives the "0x" hexadecimal text.
                String str = val.getStringInternal();
                targetValue.setInternal(str);
                break;

              case 11:
              {
                if (isNull) break;
                bval = (BinaryValue)targetValue;
                int srcsize = val._length;
                int tgtsize = bval._domain.getSize();
                // Truncates to the target's capacity, as deepCopyNonNull does.
                if (srcsize > tgtsize) srcsize = tgtsize;
                for (int i = 0; i < srcsize; ++i)
                     bval._data[i] = val._data[i];
                bval._length = srcsize;
                break;
              }

              case 12:
              {
                int size;
                if (isNull) break;
                blobVal = (BlobValue)targetValue;
                size = val._length;
                try
                {
                    // All used bytes go through the blob's output stream, which is closed
                    // afterwards; an IOException is passed to BlobValue.blobError.
                    BlobBinaryOutputStream os = (BlobBinaryOutputStream)blobVal.getBlobOutputStream();
                    os.write(val._data, 0, size);
                    os.close();
                } catch (java.io.IOException e)
                {
                    BlobValue.blobError(e);
                }
                break;
              }

              case 19:
                if (isNull) break;
                targetValue.setInternal((int)val.getConversionLong((short) 19));
                return;
              case 20:
                if (isNull) break;
                targetValue.setInternal(val.getConversionLong((short) 20));
                return;
              case 21:
                if (isNull) break;
                targetValue.setInternal(val.getConversionLong((short) 21));
                return;
              case 23:
                if (isNull) break;
                targetValue.setInternal(val.getConversionLong((short) 23));
                return;

              case 24:
                if (isNull) break;
                // Length over 1 or a byte other than 0 or 1 is an overflow; a zero length is
                // reported as underflow.
                byte b = val._data[0];
                if (val._length > 1 || b > 1 || b < 0)
                    errorOverflow();
                if (val._length == 0)
                    errorUnderflow();
                targetValue.setInternal(b == 1 ? true : false);
                break;

              case 29:
              {
                if (isNull) break;
                // A UUID needs exactly 16 bytes.
                if (val._length != 16)
                    errorConversion();
                ((UUIDValue)targetValue).setFromBytes(val._data);
                break;
              }

              default:
                errorConversion();
            }
            // the null status of the target is set last
            targetValue.setNull(isNull);
        }
    }

    private static JrPrimitiveConverter _binaryConverter =
        new JrPrimitiveBinaryConverter();

    static
    {
        // Registers the converter in slot 10 of the shared table when the class initializes.
        _table[10] = _binaryConverter;
    }
}
