/*
 * Holds a signed 16-bit value behind the generic value interface, with range checks on every int
 * that is set. Rows store it as a row-packed magnitude with the sign kept in a separate flag bit,
 * which the unpack methods read back. The getters widen the short after a null check. A static
 * block registers a converter that copies the value into other value types, checking ranges where
 * the target is narrower or unsigned.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;
import welredex.ultralitej.Value;

import java.io.IOException;
import java.io.InputStream;

/**
 * Two-byte signed integer.
 *
 */
class Int16Value extends JrValue {
    /**
     * Meaningful only once setNotNull has run; a value made with the no-argument constructor stays
     * null until it is set.
     */
    private short _value;

    Int16Value()
    throws ULjException
    {
	super(JrDomain.makeDomain(1));
    }

    /**
     * The range is checked before the cast, so an out-of-range int is rejected by checkRange
     * instead of being truncated by the narrowing cast.
     */
    Int16Value(final int value)
    throws ULjException {
        this();
        checkRange(value);
        _value = (short)value;
        setNotNull();
    }

    /**
     * Any int outside -32768 to 32767 overflows; for example, 40000 fails here, while 32767
     * passes.
     */
    private void checkRange(final int value)
    throws ULjException {
        if (value < java.lang.Short.MIN_VALUE ||
            value > java.lang.Short.MAX_VALUE) {
            errorOverflow();
        }
    }

    //---------------------------------------------------------------- Utilities

    int pack(
	final byte[] buf,
	int offset,
        final int varbyte,       // bit offset to sign bit
        final int varbit)
    throws ULjException
    {
        // Since a negative number cannot be rowpacked,
        // set varbit flag and pack positive value.
        final boolean neg = _value < 0;
        Utility.setBit(buf, varbyte, varbit, neg);
        return offset + Utility.packRowpackedLong(buf,
                offset, _value, true);
    }

    int unpack(
        final byte[] buf,
	int offset,
        final int varbyte,       // bit offset to sign bit
        final int varbit)
    throws ULjException {
        // Reads the unsigned magnitude first, then applies the sign bit, so a stored 5 with the
        // bit set becomes -5; the return is the offset that Utility reports after the read.
        long lvalue = Utility.unpackRowpackedLong(buf, offset);
        boolean neg = Utility.getBit(buf, varbyte, varbit);
        // Set the sign
        if (neg) {
            lvalue = -lvalue;
        }
        _value = (short)lvalue;
        return Utility.getNextOffset();
    }

    int unpack(
        final InputStream in,
        final byte[] buf,
        final int varpos,
        final int varoffset)
    throws ULjException, IOException
    {
        long lvalue = Utility.unpackRowpackedLong(in);
        boolean neg = Utility.getBit(buf, varpos, varoffset);
        // Set the sign
        if (neg) {
            lvalue = -lvalue;
        }

	if (lvalue < java.lang.Short.MIN_VALUE ||
	    lvalue > java.lang.Short.MAX_VALUE)
        {
	    return varoffset+1;
	}

	_value = (short)lvalue;
	return varoffset+1;
    }

    /**
     * Copies only the number, so the caller handles the destination's null flag.
     */
    protected final void deepCopyNonNull(final JrValue destinationValue) {
        ((Int16Value) destinationValue)._value = _value;
    }

    // ========================================
    //
    // Inlined: JrValue
    //
    // ========================================
    //
    int compareValueSameType(final JrValue other) {
        // Returns -1, 0 or 1 rather than a difference; the cast means other must itself be an
        // Int16Value.
        int result;
        short value = _value;
        short otherv = ((Int16Value)other)._value;
        if ( value > otherv) {
            result = 1;
        } else if ( value < otherv) {
            result = -1;
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * The copy starts out null and becomes non-null only when this value is non-null.
     */
    public final Value duplicate() throws ULjException {
        Int16Value result = new Int16Value();
        if (!isNull()) {
            result._value = _value;
            result.setNotNull();
        }
	return result;
    }

    /**
     * Fails when the value is null, then builds the bytes through a BinaryValue sized by this
     * domain, so the byte layout follows BinaryValue's int conversion.
     */
    byte [] getBytesInternal()
	throws ULjException {

	verifyNotNull();
        JrDomain domain = JrDomain.makeDomain(11,
            (int)getDomainSize());
	BinaryValue bv = new BinaryValue(domain);
	bv.setInternal(_value);
	return bv.getBytesInternal();
    }

    double getDoubleInternal()
        throws ULjException {
        verifyNotNull();
        return (double) _value;
    }


    float getFloatInternal()
        throws ULjException {
        verifyNotNull();
        return (float) _value;
    }

    int getIntInternal()
        throws ULjException {
        verifyNotNull();
        return (int) _value;
    }

    public final long getLongInternal()
        throws ULjException {
        verifyNotNull();
        return (long) _value;
    }

    String getStringInternal()
	throws ULjException {
        verifyNotNull();
        return String.valueOf(_value);
    }

    void setInternal(final int value)
	throws ULjException {
        checkReadOnly();
        checkRange(value);
        _value = (short)value;
        setNotNull();
    }

    /**
     * The bytes are read as an int through a BinaryValue, and setInternal(int) then applies the
     * short range check.
     */
    void setInternal(final byte [] value)
	throws ULjException {
        checkReadOnly();
	JrDomain d = JrDomain.makeDomain(11,
            value.length);
	BinaryValue bv = new BinaryValue(d);
	bv.setInternal(value);
        // setInternal(smallint) will check range of value.
	setInternal(bv.getIntInternal());
    }

    static {
        // Registers the converter in slot 0 of the shared converter table when the class is
        // loaded.
        _table[0] =
            new JrPrimitiveInt16Converter();
    }

    private static class JrPrimitiveInt16Converter
	extends JrValue.JrPrimitiveConverter {

	/**
	 * Cases that return after setting a non-null value skip the final setNull. Every null case
	 * except the two large-object cases breaks out of the switch, so the destination is then
	 * marked null at the end.
	 */
	public final void convertPrimitive(final JrValue src, final JrValue dst)
	    throws ULjException {
	    Int16Value int16val = (Int16Value) src;
	    // Save in case we are converting in place.
            saveSrcValue( int16val );

            boolean isnull = int16val.isNull();
            short value = (short)int16val._value;

            switch (dst.getType()) {
                case 24: {
                    if (isnull) {
                        break;
                    }
                    // This destination type accepts only 0 or 1; for example, a source of 2
                    // overflows.
                    if (value != 0 && value != 1) {
                        errorOverflow();
                    }
                    dst.setInternal(value);
                    return;
                }

                // The same type is copied straight into the field, without the read-only or range
                // checks that setInternal applies; it then falls through to setNull(false).
                case 1: {
                    if (isnull) {
                        break;
                    }
                    ((Int16Value)dst)._value = value;
                    break;
                }

                case 19: {
                    if (isnull) {
                        break;
                    }
                    // Only 0 to 255 fits this destination, so -1 and 300 both overflow.
                    if (value < 0 || value > 255) {
                        errorOverflow();
                    }
                    dst.setInternal(value);
                    return;
                }

                case 22: {
                    if (isnull) {
                        break;
                    }
                    // Unsigned destinations reject any negative source before the value is set.
                    if (value < 0) {
                        errorOverflow();
                    }
                    ((UnsignedInt16Value)dst).setInternal(value);
                    return;
                }

                case 21:
                case 23: {
                    if (isnull) {
                        break;
                    }
                    if (value < 0) {
                        errorOverflow();
                    }
                    dst.setInternal(value);
                    return;
                }

                // These destinations take any short unchanged through setInternal.
                case 2:
                case 3:
                case 6:
                case 20: {
                    if (isnull) {
                        break;
                    }
                    dst.setInternal(value);
                    return;
                }

                case 4:
                case 5: {
                    if (isnull) {
                        break;
                    }
                    dst.setInternal(value);
                    return;
                }

                // Masking keeps the bit pattern as an unsigned 16-bit number, so -1 is stored as
                // 65535.
                case 11: {
                    if (isnull) {
                        break;
                    }
                    // treat as unsigned SMALL
                    ((BinaryValue)dst).setInternal(value & 0xffff);
                    return;
                }

                case 9: {
                    if (isnull) {
                        break;
                    }
                    dst.setInternal(value);
                    return;
                }

                // Delegated even when the source is null, so null handling is left to the shared
                // helper.
                case 10: {
                    JrValue.convertToLongVarcharInternal(
                        src, dst);
                    return;
                }

                case 12: {
                    JrValue.convertToLongBinaryInternal(
                        src, dst);
                    return;
                }

                default: {
                    errorConversion();
                }
	    }
	    // Marks the destination null only when the source was null; otherwise the direct copy
	    // above leaves it non-null.
	    dst.setNull(isnull);
	}
    }
}
