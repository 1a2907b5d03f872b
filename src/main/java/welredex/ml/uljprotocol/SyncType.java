package welredex.ml.uljprotocol;

/**
 * SyncType describes the type of a column: its name, domain,
 * flags and size.
 */
public final class SyncType {
    /* flags what the type does */
    public static final int TYPE_FLAG_SIGNED = 0x1;
    /**
     * Single-bit flags that are ORed together. The highest, 0x200, fits in the short _flags.
     */
    public static final int TYPE_FLAG_INTEGER = 0x2;
    public static final int TYPE_FLAG_STRING = 0x4;
    public static final int TYPE_FLAG_TIMESTAMP = 0x8;
    public static final int TYPE_FLAG_BINARY = 0x10;
    public static final int TYPE_FLAG_BLOB = 0x20;
    public static final int TYPE_FLAG_UUID = 0x40;
    public static final int TYPE_FLAG_NUMERIC = 0x80;
    public static final int TYPE_FLAG_BIT = 0x100;
    public static final int TYPE_FLAG_FLOATING = 0x200;

    /**
     * Name, domain, flags and size of the type.
     */
    private final String _name;
    /**
     * The constructor narrows these. A size above 32767 wraps: 40000 becomes -25536, and then
     * hasSize is false.
     */
    private final byte _domain;
    private final short _flags;
    private final short _size;

    /**
     * Define the Type object based on a constant domain
     * type.
     */
    public SyncType(String name, int domain, int flags) {
        this(name, domain, flags, 0);
    }

    /**
     * Allow the definition of the domain, flags, and size.
     */
    public SyncType(String name, int domain, int flags, int size)
    {
        _name = name;
        _domain = (byte)domain;
        _flags = (short)flags;
        _size = (short)size;
    }

    /**
     * BINARY returns a binary type with the specified size limit.
     */
    public static SyncType BINARY(int size)
    {
        // Unlike STRING(int), the size is not capped here.
        return new SyncType(DOMAIN_BINARY_NAME, DOMAIN_BINARY_TYPE,
            TYPE_FLAG_BINARY, size);
    }

    /**
     * Create a copy of the type, but with a different size.
     */
    public final SyncType copy(int size)
    {
        // A size of zero or less keeps the current size.
        if (size <= 0) {
            size = _size;
        }
        return new SyncType(_name, _domain, _flags, size);
    }

    /**
     * getDomain returns the domain identifier of the type.
     */
    public final byte getDomain()
    {
        return _domain;
    }

    /**
     * getName returns the name of the type descriptor.
     */
    public final String getName()
    {
        return _name;
    }

    /**
     * getSize returns the defined size of the type descriptor.
     */
    public final short getSize()
    {
        return _size;
    }

    /**
     * hasSize tells if size information is available.
     */
    public final boolean hasSize()
    {
        // A zero or negative size means no size is available.
        return _size > 0;
    }

    /**
     * isBinary returns true if the type is binary.
     */
    public final boolean isBinary()
    {
        return (_flags & TYPE_FLAG_BINARY) != 0;
    }

    /**
     * isBit returns true if the type is a bit.
     */
    public final boolean isBit()
    {
        return (_flags & TYPE_FLAG_BIT) != 0;
    }

    /**
     * isBlob returns true if the type is a blob type.
     */
    public final boolean isBlob()
    {
        return (_flags & TYPE_FLAG_BLOB) != 0;
    }

    /**
     * isFloatingPoint returns true if the type is a floating pt type.
     */
    public final boolean isFloatingPoint()
    {
        return (_flags & TYPE_FLAG_FLOATING) != 0;
    }

    /**
     * isInteger returns true if the type is an integer.
     */
    public final boolean isInteger()
    {
        return (_flags & TYPE_FLAG_INTEGER) != 0;
    }

    /**
     * isNumeric returns true if the type is numeric.
     */
    public final boolean isNumeric()
    {
        return (_flags & TYPE_FLAG_NUMERIC) != 0;
    }

    /**
     * isSigned returns true if the type is signed.
     */
    public final boolean isSigned()
    {
        return (_flags & TYPE_FLAG_SIGNED) != 0;
    }

    /**
     * isString returns true if the type is a string type.
     */
    public final boolean isString()
    {
        return (_flags & TYPE_FLAG_STRING) != 0;
    }

    /**
     * isTimestamp returns true if the type is a timestamp or date/time.
     */
    public final boolean isTimestamp()
    {
        return (_flags & TYPE_FLAG_TIMESTAMP) != 0;
    }

    /**
     * isUUID.
     */
    public final boolean isUUID()
    {
        return (_flags & TYPE_FLAG_UUID) != 0;
    }

    /**
     * NUMERIC returns a numeric type with the precision and scale.
     */
    public static SyncType NUMERIC(byte precision, byte scale)
    {
        // This is a 16-bit word
        int size = (((int)scale << 8) + (int)(precision & 0xff)) & 0xffff;
        // Precision is in the low byte and scale in the high byte: precision 10 and scale 2 give
        // 0x020A, which is 522. Once narrowed to short, a scale of 128 or more makes the size
        // negative.
        return new SyncType(DOMAIN_NUMERIC_NAME, DOMAIN_NUMERIC_TYPE,
            TYPE_FLAG_NUMERIC, size);
    }

    /**
     * STRING returns a string type with the specified size limit.
     */
    public static SyncType STRING(int size)
    {
        // Capped at the same 32000 as DOMAIN_STRING_SIZE, which keeps the size within short range.
        if (size > 32000) {
            size = 32000;
        }
        return new SyncType(
            DOMAIN_STRING_NAME, DOMAIN_STRING_TYPE,
            TYPE_FLAG_STRING, size);
    }

	/**
     * toPrettyPrinter
     */
    public final Debug.PrettyPrinter toPrettyPrinter(Debug.PrettyPrinter pp)
    {
        if (pp == null) {
            pp = new Debug.PrettyPrinter();
        }
        // The numeric, bit and floating flags are not printed.
        pp.print("type(");
        pp.print(_name);
        pp.print(',');
        pp.print(_domain);
        if (_size > 0) {
            pp.print(',');
            pp.print(_size);
        }
        if ((_flags & TYPE_FLAG_SIGNED) != 0) {
            pp.print(",signed");
        }
        if ((_flags & TYPE_FLAG_INTEGER) != 0) {
            pp.print(",integer");
        }
        if ((_flags & TYPE_FLAG_STRING) != 0) {
            pp.print(",string");
        }
        if ((_flags & TYPE_FLAG_TIMESTAMP) != 0) {
            pp.print(",timestamp");
        }
        if ((_flags & TYPE_FLAG_BINARY) != 0) {
            pp.print(",binary");
        }
        if ((_flags & TYPE_FLAG_BLOB) != 0) {
            pp.print(",blob");
        }
        if ((_flags & TYPE_FLAG_UUID) != 0) {
            pp.print(",uuid");
        }
        pp.print(')');
		return pp;
    }

    /**
     * Convenience function that prints the type, and returns
     * the result as a string.
     */
    public final String toString()
    {
        Debug.PrettyPrinter pp = toPrettyPrinter(null);
        return pp.toString();
    }

    /* SQL Domain descriptions. */
    private static final byte DOMAIN_SHORT_TYPE = 1;
    /**
     * Domain codes are narrowed into the byte _domain, so they must stay within -128 to 127.
     */
    private static final String DOMAIN_SHORT_NAME = "short";
    private static final byte DOMAIN_INT_TYPE = 2;
    private static final String DOMAIN_INT_NAME = "int";
    private static final byte DOMAIN_NUMERIC_TYPE = 3;
    private static final String DOMAIN_NUMERIC_NAME = "numeric";
    private static final byte DOMAIN_REAL_TYPE = 4;
    private static final String DOMAIN_REAL_NAME = "real";
    private static final byte DOMAIN_DOUBLE_TYPE = 5;
    private static final String DOMAIN_DOUBLE_NAME = "double";
    private static final byte DOMAIN_DATE_TYPE = 6;
    private static final String DOMAIN_DATE_NAME = "date";
    private static final byte DOMAIN_STRING_TYPE = 9;
    private static final String DOMAIN_STRING_NAME = "varchar";
    private static final int DOMAIN_STRING_SIZE = 32000;
    private static final byte DOMAIN_LONGSTRING_TYPE = 10;
    private static final String DOMAIN_LONGSTRING_NAME = "longvarchar";
    private static final byte DOMAIN_BINARY_TYPE = 11;
    private static final String DOMAIN_BINARY_NAME = "binary";
    private static final int DOMAIN_BINARY_SIZE = 32000;
    private static final byte DOMAIN_LONGBINARY_TYPE = 12;
    private static final String DOMAIN_LONGBINARY_NAME = "longbinary";
    private static final byte DOMAIN_TIMESTAMP_TYPE = 13;
    private static final String DOMAIN_TIMESTAMP_NAME = "timestamp";
    private static final byte DOMAIN_TIME_TYPE = 14;
    private static final String DOMAIN_TIME_NAME = "time";
    private static final byte DOMAIN_TINY_TYPE = 19;
    private static final String DOMAIN_TINY_NAME = "tiny";
    private static final byte DOMAIN_LONG_TYPE = 20;
    private static final String DOMAIN_LONG_NAME = "long";
    private static final byte DOMAIN_UINT_TYPE = 21;
    private static final String DOMAIN_UINT_NAME = "unsignedint";
    private static final byte DOMAIN_USHORT_TYPE = 22;
    private static final String DOMAIN_USHORT_NAME = "unsignedshort";
    private static final byte DOMAIN_ULONG_TYPE = 23;
    private static final String DOMAIN_ULONG_NAME = "unsignedlong";
    private static final byte DOMAIN_BIT_TYPE = 24;
    private static final String DOMAIN_BIT_NAME = "bit";
    private static final byte DOMAIN_UUID_TYPE = 29;
    private static final String DOMAIN_UUID_NAME = "uuid";
    private static final int DOMAIN_UUID_SIZE = 16;

    /* fixed size domains. */
    public static final SyncType REAL = new SyncType(DOMAIN_REAL_NAME,
        DOMAIN_REAL_TYPE, TYPE_FLAG_FLOATING);
    public static final SyncType DOUBLE = new SyncType(DOMAIN_DOUBLE_NAME,
        DOMAIN_DOUBLE_TYPE, TYPE_FLAG_FLOATING);
    /**
     * Not signed, but getPKeyPrefixSize still gives bit key columns a prefix bit.
     */
    public static final SyncType BIT = new SyncType(DOMAIN_BIT_NAME,
        DOMAIN_BIT_TYPE, TYPE_FLAG_BIT);
    /**
     * Flagged as an integer, not a timestamp, so isTimestamp is false for DATE.
     */
    public static final SyncType DATE = new SyncType(DOMAIN_DATE_NAME,
        DOMAIN_DATE_TYPE, TYPE_FLAG_INTEGER);
    /* variable size domains, with maximum size check only. */
    public static final SyncType BINARY = new SyncType(DOMAIN_BINARY_NAME,
        DOMAIN_BINARY_TYPE, TYPE_FLAG_BINARY, (int) DOMAIN_BINARY_SIZE);
    /* integer types. */
    public static final SyncType TINY = new SyncType(DOMAIN_TINY_NAME,
        DOMAIN_TINY_TYPE, TYPE_FLAG_INTEGER);
    /**
     * The unsigned types carry no SIGNED flag, so they take no sign bit in the row prefixes.
     */
    public static final SyncType UINT = new SyncType(DOMAIN_UINT_NAME,
        DOMAIN_UINT_TYPE, TYPE_FLAG_INTEGER);
    public static final SyncType USHORT = new SyncType(DOMAIN_USHORT_NAME,
        DOMAIN_USHORT_TYPE, TYPE_FLAG_INTEGER);
    public static final SyncType ULONG = new SyncType(DOMAIN_ULONG_NAME,
        DOMAIN_ULONG_TYPE, TYPE_FLAG_INTEGER);
    public static final SyncType INT = new SyncType(DOMAIN_INT_NAME,
        DOMAIN_INT_TYPE, TYPE_FLAG_SIGNED|TYPE_FLAG_INTEGER);
    public static final SyncType SHORT = new SyncType(DOMAIN_SHORT_NAME,
        DOMAIN_SHORT_TYPE, TYPE_FLAG_SIGNED|TYPE_FLAG_INTEGER);
    public static final SyncType LONG = new SyncType(DOMAIN_LONG_NAME,
        DOMAIN_LONG_TYPE, TYPE_FLAG_SIGNED|TYPE_FLAG_INTEGER);
    /**
     * The BLOB flag makes these columns count in SyncTable and SyncRowImpl blob counts.
     */
    public static final SyncType LONGBINARY = new SyncType(
        DOMAIN_LONGBINARY_NAME, DOMAIN_LONGBINARY_TYPE,
        TYPE_FLAG_BLOB|TYPE_FLAG_BINARY);
    public static final SyncType LONGSTRING = new SyncType(
        DOMAIN_LONGSTRING_NAME, DOMAIN_LONGSTRING_TYPE,
        TYPE_FLAG_BLOB|TYPE_FLAG_STRING);
    public static final SyncType STRING = new SyncType(
        DOMAIN_STRING_NAME, DOMAIN_STRING_TYPE, TYPE_FLAG_STRING,
        (int)DOMAIN_STRING_SIZE);
    /* other fixed size domains. */
    public static final SyncType TIMESTAMP = new SyncType(
        DOMAIN_TIMESTAMP_NAME, DOMAIN_TIMESTAMP_TYPE, TYPE_FLAG_TIMESTAMP);
    public static final SyncType TIME = new SyncType(DOMAIN_TIME_NAME,
        DOMAIN_TIME_TYPE, TYPE_FLAG_TIMESTAMP);
    /**
     * Fixed at DOMAIN_UUID_SIZE bytes.
     */
    public static final SyncType UUID = new SyncType(DOMAIN_UUID_NAME,
        DOMAIN_UUID_TYPE, TYPE_FLAG_UUID, DOMAIN_UUID_SIZE);
}
