/*
 * Holds a character string as a char array plus a separate logical length, capped by the size of
 * its domain, and converts it to and from other value kinds. allocate is the one growth point: it
 * clamps the requested length to the domain size, replaces the array only when the length changes,
 * marks the value non-null and returns the previous array so append and copy paths can move old
 * characters across. Numeric text is parsed by parseIntegral, which the nested converter calls
 * with a range for each target. Text enters through setters, UTF-8 stream unpacking or UUID
 * formatting, and leaves through pack, getStringInternal or conversion.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;
import welredex.ultralitej.Value;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

class CharValue extends JrValue {
	private char[] _data;
	/**
	 * Only the first _length characters of _data are meaningful; getStringInternal, pack and
	 * compareValueSameType read just that prefix.
	 */
	private int _length;
	static final private int EOS_CHAR = 0x1000; // Signifies end of string

	static {
		// Registers the converter in the shared table when the class loads, so conversions from
		// this value kind can find it.
		_table[8] = new JrPrimitiveCharConverter();
	}

	CharValue(String string) throws ULjException {
		// A null string still gets a domain of size 1, and copyStr is skipped.
		this(string == null ? 1 : string.length());
		if (string != null) {
			copyStr(string);
		}
	}
	CharValue(JrDomain domain) throws ULjException {
		super(domain);
	}
	CharValue(int length) throws ULjException {
		super(JrDomain.makeDomain(9, length));
	}

	/**
	 * Clamps the request to the domain size; for example, asking for 12 in a size-10 domain gives
	 * a 10-char array and _length 10. The old array is returned, not copied, so callers that keep
	 * old contents copy them across themselves, as the append methods do.
	 */
	char[] allocate(int length) {
		char[] old = _data;
		short size = _domain.getSize();
		if (length > size) length = size;
		if (_data == null || length != _data.length) {
			_data = new char[length];
		}
		_length = length;
		setNotNull();
		return old;
	}

	void append(char data) throws ULjException {
		int old_length = _length;
		// When the value already fills its domain, allocate clamps back to the old length and the
		// char is dropped without error.
		char[] old = allocate(_length + 1);
		if (old_length > 0) {
			System.arraycopy(old, 0, _data, 0, old_length);
		}
		if (old_length < _length) {
			_data[old_length] = data;
		}
	}

	void append(char data, int repeat) throws ULjException {
		int old_length = _length;
		// Fills only up to the clamped length; for example, a size-5 domain holding 3 chars takes
		// just 2 of repeat 4.
		char[] old = allocate(_length + repeat);
		if (old_length > 0) {
			System.arraycopy(old, 0, _data, 0, old_length);
		}
		while (old_length < _length) {
			_data[old_length++] = data;
		}
	}

	/**
	 * Copies at most length chars of string from offset, limited both by what remains in the
	 * source and by the room left in the domain. A null target is first treated as empty.
	 */
	void append(CharValue string, int offset, int length) throws ULjException {
		int copy_length = length;
		char[] old;
		if (copy_length < 0) copy_length = 0;
		if (isNull()) {
			setNotNull();
			_length = 0;
		}
		short size = _domain.getSize();
		// Characters left in the source after offset; for example, source length 6 and offset 4
		// leave 2, even when 5 were requested.
		int src_length = string._length - offset;
		if (src_length < copy_length) {
			copy_length = src_length;
			if (copy_length < 0) copy_length = 0;
		}
		int target_length = _length + copy_length;
		if (target_length > size) target_length = size;
		int old_length = _length;
		int extra_space = target_length - old_length;
		// When the domain is already full or nothing is to be copied, the target stays unchanged.
		if (extra_space > 0) {
			old = allocate(target_length);
			if (old_length > 0) {
				System.arraycopy(old, 0, _data, 0, old_length);
			}
			System.arraycopy(string._data, offset, _data, old_length, extra_space);
			_length = target_length;
		}
	}

	static private void conversionError(int type) throws ULjException {
		JrException.throwConvErrException(9, type);
	}

	private void copyStr(String str) throws ULjException {
		// getChars copies up to the allocated length, so a string longer than the domain keeps
		// only its first size chars.
		allocate(str.length());
		str.getChars(0, _data.length, _data, 0);
		setNotNull();
	}

	private void formatHex(byte[] data, int offset, int length, int destOffset)
			throws ULjException {
		int index;
		// Writes two hex digits per byte, high nibble first; for example, byte 0x3F gives '3' then
		// 'f'.
		for (index = offset, offset += length; index < offset; index++) {
			byte d = data[index];
			_data[destOffset++] = hexDigit(d >> 4);
			_data[destOffset++] = hexDigit(d);
		}
	}

	char[] getData() {
		return _data;
	}
	
	private int getNextChar(int index) {
		// Past _length this yields EOS_CHAR, which is outside the space, sign and digit ranges, so
		// every parser loop stops there.
		return index >= _length ? EOS_CHAR : (int) _data[index];
	}

	static char hexDigit(int number) {
		int n = number & 0xf;
		// 'W' plus 10 is 'a', so 10 to 15 map to 'a' to 'f' and 0 to 9 map to '0' to '9'.
		return (char) (n + (n < 10 ? '0' : 'W'));
	}

	private static boolean isspace(int ch) {
		return ch == ' ' || ch == '\n' || ch == '\t';
	}

	static JrDomain makeVarcharDomain(int logical_size)
			throws ULjException {
		return JrDomain.makeDomain(9, JrDomain.getVarcharSize(logical_size));
	}
	/**
	 * Accepts blanks (space, newline, tab) around an optional sign and decimal digits; a sign must
	 * be followed by another character, and any other character is a conversion error. Empty or
	 * all-blank text parses as 0. The magnitude is built unsigned and negated at the end.
	 */
	private long parseIntegral(int type) throws ULjException {
		long res = 0;
		boolean is_neg = false;
		int data;
		int index = 0;
		data = getNextChar(index++);
		while (data != EOS_CHAR && isspace(data)) {
			data = getNextChar(index++);
		}
		if (data == '-') {
			// unsigned types reject a leading minus sign
			switch (type) {
				case 19:
				case 21:
				case 22:
				case 23:
					conversionError(type);
				default: { }
			}
			is_neg = true;
			data = getNextChar(index++);
			if (data == EOS_CHAR) {
				conversionError(type);
			}
		} else if (data == '+') {
			data = getNextChar(index++);
			if (data == EOS_CHAR) {
				conversionError(type);
			}
		}
		// Digits accumulate as unsigned up to the largest 64-bit value (2^63 for a negative); past
		// it the text overflows.
		long max = type == 23 ? -1L : is_neg ? Long.MIN_VALUE : Long.MAX_VALUE;
		while (data != EOS_CHAR && data >= '0' && data <= '9') {
			// Checks before multiplying that res does not exceed (max - digit) / 10, unsigned.
			// With max -1L (2^64-1 unsigned), res 1844674407370955161 may still take digit 5.
			// Long.MIN_VALUE read unsigned is 2^63, so "-9223372036854775808" parses and its
			// negation stays Long.MIN_VALUE.
			if (Long.compareUnsigned(res, Long.divideUnsigned(max - (data - '0'), 10)) > 0) {
				JrException.throwOverflowException(JrDomain.getName(type));
			}
			res = res * 10 + (data - '0');
			data = getNextChar(index++);
		}
		while (data != EOS_CHAR && isspace(data)) {
			data = getNextChar(index++);
		}
		if (data != EOS_CHAR) {
			conversionError(type);
		}
		if (is_neg) {
			res = -res;
		}
		return res;
	}

	private long parseIntegral(int type, long minVal, long maxVal)
			throws ULjException {
		long res = parseIntegral(type);
		// The range is compared as signed longs; for example, "300" checked against 0 to 0xFF
		// throws an overflow.
		if (res < minVal || res > maxVal) {
			JrException.throwOverflowException(JrDomain.getName(type));
		}
		return res;
	}

	private void setChars(char[] chars, int length) throws ULjException {
		// Truncates to the domain size, so chars needs at least that many entries.
		int actualLength = length;
		short size = _domain.getSize();
		if (actualLength > size) {
			actualLength = size;
		}
		allocate(actualLength);
		System.arraycopy(chars, 0, _data, 0, actualLength);
	}

	void setSize(int length) {
		_length = length;
	}

	void setStringBuffer(StringBuffer str) throws ULjException {
		// The numeric setInternal overloads pass the shared _conv_buf here; text beyond the domain
		// size is cut off.
		short size = _domain.getSize();
		int length = str.length();
		if (length > size) {
			length = size;
		}
		allocate(length);
		str.getChars(0, length, _data, 0);
		_length = length;
		setNotNull();
	}

	void setUUID(byte[] uuid) throws ULjException {
		// Lays out 16 bytes as 8-4-4-4-12 hex digits with dashes at 8, 13, 18 and 23, 36 chars in
		// all; the domain needs size 36 or more, since allocate clamps to it.
		allocate(36);
		formatHex(uuid, 0, 4, 0);
		_data[8] = '-';
		formatHex(uuid, 4, 2, 9);
		_data[13] = '-';
		formatHex(uuid, 6, 2, 14);
		_data[18] = '-';
		formatHex(uuid, 8, 2, 19);
		_data[23] = '-';
		formatHex(uuid, 10, 6, 24);
	}
	
	@Override
	protected final void deepCopyNonNull(JrValue copy_val) throws ULjException {
		// Truncates to the target's domain size; for example, a 10-char string copied into a
		// size-4 domain keeps its first 4 chars.
		CharValue char_val = (CharValue) copy_val;
		int str_len = _length;
		int resize = char_val._domain.getSize();
		
		if (resize > str_len) resize = str_len;
		char_val.allocate(resize);
		System.arraycopy(_data, 0, char_val._data, 0, resize);
		char_val._length = resize;
	}

	@Override
	int compareValueSameType(JrValue value2) {
		int res = 0;
		CharValue val2 = (CharValue) value2;
		int len1 = _length;
		int len2 = val2._length;
		char[] str1 = _data;
		char[] str2 = val2._data;
		int longestLen = len1;
		if (len2 > longestLen) {
			longestLen = len2;
		}
		char char1, char2;
		for (int i = 0; i < longestLen; i++) {
			char1 = len1 > i ? str1[i] : 0;
			char2 = len2 > i ? str2[i] : 0;
			res = char1 - char2;
			if (res != 0) {
				// characters that differ only in case compare equal
				res = Character.toLowerCase(char1) - Character.toLowerCase(char2);
				if (res != 0) {
					return res;
				}
			}
		}
		return res;
	}

	@Override
	public final Value duplicate() throws ULjException {
		short size = _domain.getSize();
		// The copy gets a domain of this value's size, so the copied length never needs clamping;
		// allocate marks a non-null copy.
		CharValue copy = new CharValue(size);

		if (isNull()) {
			copy.setNull();
		} else {
			int length = _length;
			copy.allocate(length);
			System.arraycopy(_data, 0, copy._data, 0, length);
		}
		return copy;
	}

	Date getDate(DbPersistence parent) throws ULjException {
		if (isNull()) {
			return null;
		}

		// Parsing is delegated to a temporary timestamp value built on parent.
		TemporalValue dt = new TimestampValue(parent);
		dt.setInternal(this);
		return dt.getDate();
	}

	@Override
	public final int getSize() {
		return _length;
	}

	@Override
	String getStringInternal() {
		String str = null;
		if (!isNull()) {
			str = new String(_data, 0, _length);
		}
		return str;
	}

	int getUTF8Size() {
		int len = 0;
		int i = _length;
		// Adds the UTF-8 byte count of each char within the logical length.
		while (i > 0) {
			len += UTF8Support.Utf8Size(_data[--i]);
		}
		return len;
	}

	@Override
	int pack(byte[] buffer, int offset, int link, int domain_type)
			throws ULjException {
		offset += Utility.packString(buffer, offset, _data, _length);
		return offset;
	}

	/**
	 * Static scratch buffer shared by every instance; each numeric setInternal clears it before
	 * appending.
	 */
	private static StringBuffer _conv_buf = new StringBuffer();

	@Override
	void setInternal(int value) throws ULjException {
		checkReadOnly();
		_conv_buf.setLength(0);
		_conv_buf.append(value);
		setStringBuffer(_conv_buf);
	}

	@Override
	void setInternal(long value) throws ULjException {
		checkReadOnly();
		_conv_buf.setLength(0);
		_conv_buf.append(value);
		setStringBuffer(_conv_buf);
	}

	@Override
	void setInternal(float value) throws ULjException {
		checkReadOnly();
		_conv_buf.setLength(0);
		_conv_buf.append(value);
		setStringBuffer(_conv_buf);
	}

	@Override
	void setInternal(double value) throws ULjException {
		checkReadOnly();
		_conv_buf.setLength(0);
		_conv_buf.append(value);
		setStringBuffer(_conv_buf);
	}

	@Override
	void setInternal(String value) throws ULjException {
		checkReadOnly();
		if (value == null) {
			setNull();
		} else {
			int length = value.length();
			short size = _domain.getSize();
			if (length > size) {
				length = size;
			}
			allocate(length);
			value.getChars(0, length, _data, 0);
		}
	}

	@Override
	int unpack(byte[] buffer, int offset, int link, int domain_type)
			throws ULjException {
		// unpackString fills this value and returns the length; the next offset is read afterwards
		// from Utility.getNextOffset.
		_length = Utility.unpackString(buffer, offset, this);
        return Utility.getNextOffset();
	}

	/**
	 * The prefix counts bytes, not chars. That many bytes of 1- to 3-byte UTF-8 are decoded, and
	 * chars beyond the domain size are read but dropped, so the stream ends just after the string.
	 * With unpackData false the bytes are only skipped. Returns 2 for a length of at most 127, 1
	 * for at most 0x3fff, else 0.
	 */
	int unpack(InputStream stream, boolean unpackData)
			throws IOException, ULjException {
		int strLen = (int) Utility.unpackRowpackedLong(stream);
		int count = 0;
		int sizeInfo = 0;
		if (unpackData) {
			allocate(strLen);
			short domainSize = _domain.getSize();
			int offset = 0;
			char currentChar;
			while (count < strLen) {
				currentChar = (char) (stream.read() & 0xff);
				count++;
				// A lead byte up to 0xDF carries 5 bits and the next byte 6; for example, 0xC3
				// 0xA9 gives (3<<6)|0x29 = 0xE9.
				if (currentChar > 127) {
					char nextChar = (char) (stream.read() & 0xff);
					count++;
					if (currentChar < 224) { // two-byte encoding
						currentChar = (char) (((currentChar & 0x1f) << 6) | (nextChar & 63));
					} else { // three-byte encoding
						currentChar = (char) (((currentChar & 0xf) << 12) | ((nextChar & 63) << 6) | (stream
								.read() & 63));
						count++;
					}
				}
				if (offset < domainSize) {
					_data[offset++] = currentChar;
				}
			}
			if (strLen <= 127) {
				sizeInfo = 2;
			} else if (strLen <= 0x3fff) {
				sizeInfo = 1;
			}
			_length = offset;
		} else {
			for (int i = 0; i < strLen; i++) {
				stream.read();
			}
			if (strLen <= 127) {
				sizeInfo = 2;
			} else if (strLen <= 0x3fff) {
				sizeInfo = 1;
			}
		}
		return sizeInfo;
	}

	@Override
	int unpack(InputStream stream, byte[] buffer, int start_offset, int link)
			throws ULjException, IOException {
		return 0;
	}

	/**
	 * Converts to the kind given by dst.getType(). Text targets receive the string; integral
	 * targets go through parseIntegral with the range named in each case. Float and double use
	 * Java parsing, with empty text as 0. A null source skips conversion and reaches the final
	 * setNull(true).
	 */
	private static class JrPrimitiveCharConverter extends JrPrimitiveConverter {
		@Override
		public final void convertPrimitive(JrValue src, JrValue dst)
				throws ULjException {
			CharValue srcval = (CharValue) src;
			saveSrcValue(srcval);
			boolean is_null = srcval.isNull();
			int type = dst.getType();
			switch (type) {
				case 3:
				case 6:
				case 11:
				case 13:
				case 14:
					if (is_null) break;
					dst.setInternal(srcval.getStringInternal());
					return;
				case 24:
					if (is_null) break;
					// Only 0 or 1 passes the range check, and 1 becomes true.
					dst.setInternal(1 == srcval.parseIntegral(
						24, 0, 1));
					return;
				case 2:
					if (is_null) break;
					dst.setInternal(srcval.parseIntegral(2,
							Integer.MIN_VALUE, Integer.MAX_VALUE));
					return;
				case 22:
					if (is_null) break;
					dst.setInternal(srcval.parseIntegral(22,
							0, 0xFFFF));
					return;
				case 21:
					if (is_null) break;
					dst.setInternal(srcval.parseIntegral(21, 0,
							0x00000000FFFFFFFFL));
					return;
				case 20:
				// The parse itself checks the range of these two types.
				case 23:
					if (is_null) break;
					dst.setInternal(srcval
							.parseIntegral(type));
					return;
				case 19:
					if (is_null) break;
					dst.setInternal(srcval.parseIntegral(19,
							0, 0xFF));
					return;
				case 1:
					if (is_null) break;
					dst.setInternal(srcval.parseIntegral(1,
							Short.MIN_VALUE, Short.MAX_VALUE));
					return;
				case 4:
					if (is_null) break;
					// Malformed text raises NumberFormatException, which is turned into a
					// conversion error.
					try {
						dst.setInternal(srcval._length == 0 ? 0.0f
								: Float.parseFloat(srcval.getStringInternal()));
					} catch (NumberFormatException e) {
						conversionError(4);
					}
					return;
				case 5:
					if (is_null) break;
					try {
						dst.setInternal(srcval._length == 0 ? 0.0
								: Double.parseDouble(srcval.getStringInternal()));
					} catch (NumberFormatException e) {
						conversionError(5);
					}
					return;
				// These cases break rather than return, so setNull(false) runs after the write.
				case 29: {
					if (is_null) break;
					UUIDValue uuidval = (UUIDValue) dst;
					uuidval.setFromString(srcval.getStringInternal());
				}
					break;
				case 10: {
					if (is_null) break;
					try {
						ClobWriter writer = new ClobWriter((ClobValue) dst);
						writer.write(srcval.getStringInternal());
						writer.close();
					} catch (IOException e) {
						conversionError(10);
					}
					break;
				}
				case 9: {
					if (is_null) break;
					CharValue dstval = (CharValue) dst;
					int length = dstval._domain.getSize();
					if (length > srcval._length) {
						length = srcval._length;
					}
					dstval.allocate(length);
					System.arraycopy(srcval._data, 0, dstval._data, 0, length);
				}
					break;
				default:
					conversionError(type);
			}
			// Reached by null sources, which makes dst null, and by the cases that break.
			dst.setNull(is_null);
		}
	}
}
