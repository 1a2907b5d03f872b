/*
 * Static helpers that encode values into byte arrays and decode them back, plus small argument
 * checks, comparisons and bit access. Each pack method writes at a given offset and returns the
 * bytes it wrote or, with a null buffer, only counts them. Pack and unpack methods also record the
 * position just past the value in one shared static field, read through getNextOffset. Callers
 * chain fields by reading that position before the next call overwrites it. Lengths use a variable
 * "rowpacked" form of 7 bits per byte, low group first, with the high bit marking that more bytes
 * follow.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * General utility routines.
 */
class Utility {

    // logging must be OFF for the shipping version of the jar.
    static final boolean LOG_ON = false;

    static final boolean LOG_DOWNLOAD = false;

    static StringBuffer allocateStringBuffer() {
        return new StringBuffer();
    }

    /**
     * Returns the index of key in an ascending array, or -(insertion point + 1) when it is absent.
     * For [2,5,9] and key 6: mid=1 gives low=2, mid=2 gives high=1, so it returns -3. An empty
     * array gives -1, and with duplicates any matching index may be returned.
     */
    static int binarySearch(int[] sortedArray, int key) {
        int low = 0;
        int high = sortedArray.length - 1;
        while (low <= high)  {
            int mid = (low + high) >> 1;
            int midVal = sortedArray[mid];
            if (key < midVal) {
                high = mid - 1;
            }
            else if (key > midVal) {
                low = mid + 1;
            }
            else {
                return mid; // key found
            }
        }
        return -(low + 1);  // key not found.
    }

    /**
     * Compares char by char, reading positions past the end of a string as char 0, so a prefix
     * sorts first. A difference counts only if it survives lowercasing. For "ab" against "ABC",
     * i=0 and i=1 match once lowercased, and i=2 gives 0 - 'c' = -99.
     */
    static int compareToIgnoreCase(String s1, String s2) {
        int len1 = s1.length();
        int len2 = s2.length();
        for (int i = 0; ; i++) {
            char c1 = (i < len1) ? s1.charAt(i) : (char)0;
            char c2 = (i < len2) ? s2.charAt(i) : (char)0;
            if (c1 != c2) {
                // try difference in case. This may cause difference in signs.
                int diff = Character.toLowerCase(c1) - Character.toLowerCase(c2);
                if (diff != 0) {
                    return diff;
                }
            }
            // Checked after the comparison, because once both strings are exhausted both chars are
            // 0 and equal.
            if (i >= len1 && i >= len2) {
                return 0;
            }
        }
    }

    // used for packing/unpacking byte arrays where the client needs to know what
    // the next offset is.
    private static int _next_offset;
    static int getNextOffset() { return _next_offset; }

    /**
     * Walks from the last char to the first. By operator precedence each step is ((h << 4) + c) ^
     * h ^ (h >> 12). An empty string hashes to 0.
     */
    static int hash(String s) {
        int h = 0;
        for (int i = s.length(); i > 0; ) {
            char c = s.charAt(--i);
            h = (h << 4) + c ^ h ^ h >> 12;
        }
        return h;
    }

    /**
     * Returns the name unchanged if it is non-null, non-empty and at most 128 chars, and raises a
     * library error otherwise.
     */
    static String validateIdentifier(int flags, String name) throws ULjException {
        verifyParameterNotNullOrEmpty(flags, name);
        if (name.length() > 128) {
            JrException.throwException(-250, name);
        }
        return name;
    }

    static void verifyNotZero(int flags, int n) throws ULjException {
        if (n == 0) {
            JrException.throwException(-735, flags);
        }
    }

    static void verifyParameterNotNull(int flags, Object o) throws ULjException {
        if (o == null) {
            JrException.throwException(-1277, flags);
        }
    }

    /**
     * The null check must run first, since s.length() on null would throw NullPointerException
     * instead of the library error.
     */
    static void verifyParameterNotNullOrEmpty(int flags, String s) throws ULjException {
        verifyParameterNotNull(flags, s);
        verifyNotZero(flags, s.length());
    }

    // All sizes are in bytes, all "pack" methods return the size of what was packed
    // (as well as set _next_offset). If the array given is null, we don't pack anything.
    // This enables putting any data type into a byte array without allocating a byte
    // array ahead of time.

    static int packByte(byte[] buff, int offset, byte b) {
        if (buff != null) {
            buff[offset] = b;
        }
        _next_offset = offset + 1;
        return 1;
    }

    /**
     * Sums the UTF-8 byte count of each char, not counting any length prefix.
     */
    static int getSize(String s) {
        int size = 0;
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            size += UTF8Support.Utf8Size(c);
        }
        return size;
    }

    /**
     * Writes a rowpacked length, then the bytes. Only the low 16 bits of the length are used. A
     * 200-byte array gets prefix C8 01 and returns 202.
     */
    static int packBytes(byte[] buff, int offset, byte[] bytes) {
        int size = bytes.length & 0xFFFF;
        int size_size = packRowpackedLong(buff, offset, size, false);
        if (buff != null) {
            // Depends on packRowpackedLong having just set _next_offset to the end of the prefix.
            System.arraycopy(bytes, 0, buff, _next_offset, size);
        }
        _next_offset += size;
        return size_size + size;
    }

    /**
     * Copies only the first len bytes (low 16 bits) and writes no length prefix.
     */
    static int packBytes(byte[] buff, int offset, byte[] bytes, int len) {
        int size = len & 0xFFFF;
        if (buff != null) {
            System.arraycopy(bytes, 0, buff, offset, size);
        }
        _next_offset = offset + size;
        return size;
    }

    /**
     * Big-endian, most significant byte first, unlike the little-endian packInt and packLong.
     * unpackDouble reads the same order.
     */
    static int packDouble(byte[] buff, int offset, double d) {
        if (buff != null) {
            long longbits = Double.doubleToLongBits(d);
            buff[offset] =   (byte)((longbits >> 56) & 0xffL);
            buff[offset+1] = (byte)((longbits >> 48) & 0xffL);
            buff[offset+2] = (byte)((longbits >> 40) & 0xffL);
            buff[offset+3] = (byte)((longbits >> 32) & 0xffL);
            buff[offset+4] = (byte)((longbits >> 24) & 0xffL);
            buff[offset+5] = (byte)((longbits >> 16) & 0xffL);
            buff[offset+6] = (byte)((longbits >> 8 ) & 0xffL);
            buff[offset+7] = (byte)(longbits & 0xffL);
        }
        _next_offset = offset + 8;
        return 8;
    }

    static int packFloat(byte[] buff, int offset, float f) {
        if (buff != null) {
            int intbits = Float.floatToIntBits(f);
            buff[offset]   = (byte)((intbits >> 24) & 0xff);
            buff[offset+1] = (byte)((intbits >> 16) & 0xff);
            buff[offset+2] = (byte)((intbits >> 8 ) & 0xff);
            buff[offset+3] = (byte)(intbits & 0xff);
        }
        _next_offset = offset + 4;
        return 4;
    }

    /**
     * Little-endian: 0x01020304 is written as 04 03 02 01.
     */
    static int packInt(byte[] buff, int offset, int n) {
        if (buff != null) {
            buff[offset] =   (byte)(n & 0xff);
            buff[offset+1] = (byte)((n >> 8) & 0xff);
            buff[offset+2] = (byte)((n >> 16) & 0xff);
            buff[offset+3] = (byte)((n >> 24) & 0xff);
        }
        _next_offset = offset + 4;
        return 4;
    }

    static int packLong(byte[] buff, int offset, long n) {
        if (buff != null) {
            buff[offset] =   (byte)(n & 0xffL);
            buff[offset+1] = (byte)((n >> 8) & 0xffL);
            buff[offset+2] = (byte)((n >> 16) & 0xffL);
            buff[offset+3] = (byte)((n >> 24) & 0xffL);
            buff[offset+4] = (byte)((n >> 32) & 0xffL);
            buff[offset+5] = (byte)((n >> 40) & 0xffL);
            buff[offset+6] = (byte)((n >> 48) & 0xffL);
            buff[offset+7] = (byte)((n >> 56) & 0xffL);
        }
        _next_offset = offset + 8;
        return 8;
    }

    static int packShort(byte[] buff, int offset, short s) {
        if (buff != null) {
            buff[offset] =   (byte)(s & 0xff);
            buff[offset+1] = (byte)((s >> 8) & 0xff);
        }
        _next_offset = offset + 2;
        return 2;
    }

  /**
   * Emits 7-bit groups, low first, setting 0x80 on every byte but the last. The shift is unsigned,
   * so a negative value without forceUnsigned takes 10 bytes. Returns the byte count. With
   * minBytes 3, the value 300 becomes AC 82 00: 44 + (2 << 7) = 300, and the padding byte adds
   * nothing.
   */
  public static int packRowpackedLong(byte[] buf, int offset, long val,
                                      boolean forceUnsigned, int minBytes) {
    int unpackedLen = 0;
    byte b;
    if (forceUnsigned && (val < 0)) {
      // The sign is dropped and only the magnitude is encoded.
      val = -val;
    }
    do {
      unpackedLen++;
      b =  (byte)(val & 0x7f);
      val = val >>>7;
      if (val != 0) {
        b |= (byte)0x80;
      }
      if (buf != null) {
        buf[offset] = b;
      }
      offset++;
    } while (val != 0);
    // Pads to minBytes by setting the continuation bit on the last byte and appending a zero
    // group. With a null buf, the padding is only counted.
    while (unpackedLen < minBytes) {
      unpackedLen++;
      if (buf != null) {
        b = buf[offset - 1];
        b = (byte)(b | 0x80);
        buf[offset - 1] = b;
        buf[offset] = 0;
      }
      offset++;
    }
    _next_offset = offset;
    return unpackedLen;
  }

    public static int packRowpackedLong(byte[] buf, int offset, long val,
                                        boolean forceUnsigned) {
        return packRowpackedLong(buf, offset, val, forceUnsigned, 0);
    }

    /**
     * Reserves 3 bytes, encodes the chars after them, then back-fills the payload byte count as a
     * rowpacked value padded to exactly 3 bytes. This fixes the header width before the size is
     * known. A 3-byte payload gets header 83 80 00 and returns 6, header included.
     */
    static int packString(byte[] buff, int offset, String str) {
        int len = str.length();           // number of characters
        int UtfSize = 0;          // number of utf-8 bytes
        int new_offset = offset;
        new_offset += 3;
        for (int i = 0; i < len; ++i) {
            char c = str.charAt(i);
            new_offset = UTF8Support.Utf8Encode(c, buff, new_offset);
        }
        UtfSize = new_offset - offset;
        new_offset = offset;
        // The cast keeps the low 16 bits. unpackString masks the decoded length with 0xFFFF.
        int strLen = ((short)(UtfSize - 3));
        packRowpackedLong(buff, offset, strLen, false, 3 ); // pack the string length into the 3 reserved bytes
        new_offset += UtfSize;
        // Overrides the offset+3 left by the length packing so the caller lands past the payload.
        _next_offset = new_offset;
        return UtfSize;
    }

    /**
     * Same layout as the String overload, taking the first len chars of the array.
     */
    static int packString(byte[] buff, int offset, char[] chars, int len) {
        int UtfSize = 0;          // number of utf-8 bytes
        int new_offset = offset;
        new_offset += 3;
        for (int i = 0; i < len; ++i) {
            char c = chars[i];
            new_offset = UTF8Support.Utf8Encode(c, buff, new_offset);
        }
        UtfSize = new_offset - offset;
        new_offset = offset;
        int strLen = ((short)(UtfSize - 3));
        packRowpackedLong(buff, offset, strLen, false, 3 ); // pack the string length into the 3 reserved bytes
        new_offset += UtfSize;
        _next_offset = new_offset;
        return UtfSize;
    }

    /**
     * Only the message is carried over; the ULjException is not attached as the cause.
     */
    static void throwIOException(ULjException e) throws IOException {
        throw new IOException(e.getMessage());
    }

    static byte unpackByte(byte[] buff, int offset) {
        _next_offset = offset + 1;
        return buff[offset];
    }

    static int unpackBytes(byte[] buff, int offset, byte[] bytes, int len) {
        System.arraycopy(buff, offset, bytes, 0, len);
        _next_offset = offset + len;
        return len;
    }

    /**
     * Rebuilds the big-endian layout of packDouble. The 0xFF mask stops sign extension of negative
     * bytes.
     */
    static double unpackDouble(byte[] buff, int offset) {
        long longbits = 0;

        for (int i = 0; i < 8; ++i) {
            longbits <<= 8;                  // shift in the most significant byte
            longbits += buff[offset + i] & 0xFF;  // mask, for unsigned issues
        }
        _next_offset = offset + 8;
        return Double.longBitsToDouble(longbits);
    }

    static float unpackFloat(byte[] buff, int offset) {
        _next_offset = offset + 4;
        return Float.intBitsToFloat(
        ((buff[offset]   & 0xFF) << 24) +              // don't shift in extra bits
        ((buff[offset+1] & 0xFF) << 16) +              // don't shift in extra bits
        ((buff[offset+2] & 0xFF) << 8) +               // don't shift in extra bits
        ((buff[offset+3] & 0xFF)));                    // don't shift at all
    }

    /**
     * Reverses packInt's little-endian order.
     */
    static int unpackInt(byte[] buff, int offset) {

        _next_offset = offset + 4;
            return (buff[offset]   & 0xFF) +
               ((buff[offset+1] & 0xFF) << 8) +
               ((buff[offset+2] & 0xFF) << 16) +
               ((buff[offset+3] & 0xFF) << 24);
    }

    static long unpackLong(byte[] buff, int offset) {
        long n = 0, v = 0;
        int i = 0;
        for (i = 0; i < 8; ++i) {
            // v is a long so that shifts up to 56 do not wrap as an int shift would.
            v =  (buff[offset + i] & 0xFF);
            n += v << (8 * i);
        }
        _next_offset = offset + 8;
        return n;
    }

    static short unpackShort(byte[] buff, int offset) {
        _next_offset = offset + 2;
        return (short)((buff[offset] & 0xFF) + ((buff[offset + 1] & 0xFF) << 8));
    }

  /**
   * Adds 7-bit groups, low first, until a byte with the high bit clear. A byte with the high bit
   * set is negative once widened, so it differs from its masked value and the loop continues. AC
   * 02 decodes to 44 + (2 << 7) = 300.
   */
  static long unpackRowpackedLong(byte[] buf, int offset) {
    byte b;
    int shiftby = 0;
    long result = 0;
    int i = offset;
    long bitMask;
    long lB;
    do {
      b = buf[i++];
      bitMask = b & (long) 0x7f;
      lB = b;
      result += bitMask << shiftby;
      shiftby += 7;
    } while (lB != (lB & (long) 0x7f));
    _next_offset = i;
    return result;
  }


  /**
   * read() yields 0 to 255, so comparing with the masked value tests the high bit. End of stream,
   * even mid-value, throws EOFException. This overload does not update _next_offset.
   */
  static long unpackRowpackedLong(InputStream is) throws IOException {
    int shiftby = 0;
    long result = 0;
    long bitMask;
    long lB;
    do {
      lB = is.read();
      if (lB < 0) {
        throw new EOFException();
      }
      bitMask = lB & 0x7f;
      result += bitMask << shiftby;
      shiftby += 7;
    } while (lB != bitMask);
    return result;
  }

    /**
     * The header holds the UTF-8 byte count. Decoding advances by the size of each decoded char
     * until that count is consumed.
     */
    static String unpackString(byte[] buff, int offset) {
        int len = (int) unpackRowpackedLong(buff, offset) & 0xFFFF;
        // Must be read right after the header decode to skip a header of whatever width was
        // written.
        offset = getNextOffset();
        StringBuffer value = null;
        value = new StringBuffer(len);
        char c;
        for (int pos = 0; pos < len; pos += UTF8Support.Utf8Size(c)) {
            c = UTF8Support.Utf8Decode(buff, offset + pos);
            value.append(c);
        }
        _next_offset = offset + len;
        return value.toString();
    }

    /**
     * Decodes into the CharValue's buffer and returns the number of chars produced. If getData
     * returns null, it still walks the bytes to count them.
     */
    static int unpackString(byte[] buff, int offset, CharValue chars) throws ULjException {
        int len = (int) unpackRowpackedLong(buff, offset) & 0xFFFF;
        chars.allocate(len);
        char[] value = chars.getData();
        offset = getNextOffset();
        char c;
        int pos, charpos;
        for (pos = 0, charpos = 0; pos < len; pos += UTF8Support.Utf8Size(c), charpos++) {
            c = UTF8Support.Utf8Decode(buff, offset + pos);
            if (null != value)
                value[charpos] = c;
        }
        _next_offset = offset + len;
        return charpos;
    }

    /**
     * For arraySize 10, offset 8 and size 3, 11 > 10 throws; size 2 passes.
     */
    static void validateArrayBounds(int arraySize, int offset, int size) {
        if (size < 0 || offset < 0 || (offset + size > arraySize)) {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Ordinals are 1-based: valid values run from 1 to maxOrdinal inclusive.
     */
    static void validateOrdinal(int ordinal, int maxOrdinal) throws ULjException {
        if (ordinal > maxOrdinal || ordinal < 1) {
            JrException.throwException(-735, ordinal);
        }
    }


    /**
     * Bits are numbered from the least significant bit of the byte at offset. Bit 10 is mask 0x04
     * in byte offset+1. A null array is ignored.
     */
    static void setBit(byte[] bits, int offset, int bitno, boolean value) {
        if (bits != null) {
            int arrayOffset = bitno / 8;
            int bitOffset = bitno & 7;

            if (value) {
                bits[offset + arrayOffset] |= 1 << bitOffset;
            }
            else {
                bits[offset + arrayOffset] &= ~(1 << bitOffset);
            }
        }
    }

    static boolean getBit(byte[] bits, int offset, int bitno) {
        return 0 != (bits[offset + (bitno / 8)] & (1 << (bitno & 7)));
    }

    /**
     * Counts the bytes of a rowpacked value by scanning to the first byte without 0x80; AC 82 00
     * gives 3. It leaves _next_offset unchanged.
     */
    static int packedLongLength(byte[] d, int offset) {
        int n = 0;
        int i = offset;
        for (;;) {
            n++;
            int x = d[i++];
            if ((x & 0x80) == 0) break;
        }
        return n;
    }


//////////////////////////////////////////////////////////////////////
// Logging hooks; they do nothing in this build.
//////////////////////////////////////////////////////////////////////


    static void log(String s) {
    }

    static void log(String s, int n, byte[] b, short len, int offset) {
    }


    /**
     * Log message fragments, left null because the log methods ignore their arguments.
     */
    static String ABOUT_TO_COMPLETE_DOWNLOAD = null;
    static String DOWNLOAD_COMPLETED = null;
    static String COL_ = null;
    static String _IN_NULL = null;
    static String BLOB_ID_ = null;
    static String _V__ = null;
    static String _V_BINARY = null;
    static String SQ = null;
    static String UPSERT = null;
    static String APPLYING_UPSERT_NEW = null;
    static String UPSERT_NO_OLD_ROW = null;
    static String UPSERT_OLD_ROW = null;

    static void log(String s, JrRow row) {
    }
}
