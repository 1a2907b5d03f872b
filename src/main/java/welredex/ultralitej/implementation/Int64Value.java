/*
 * Holds a signed 64-bit integer and moves it between row storage, streams, other numeric, text,
 * binary and date forms. pack and unpack work as a pair: the sign goes into a separate bit slot,
 * and the packed long is negated on read when that bit is set. The getters refuse a null value
 * through verifyNotNull, except getDateInternal, which returns null instead. A nested converter is
 * registered in the shared _table when the class is initialized. It copies this value into a
 * destination of another type, range-checking the narrower ones.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;
import welredex.ultralitej.Value;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
   This class represents an integral value of size 8 bytes.
*/

class Int64Value extends JrValue
{
/**
 * A new value starts out null; only the long constructor, the setters and unpack-free copies mark
 * it not null.
 */
Int64Value() throws ULjException
{
    super(JrDomain.makeDomain(20));
}


/**
   Create an Int64Value with an initial (non-null) value.

   @param val initial value
*/
Int64Value(long val) throws ULjException
{
    this();
    _value = val;
    setNotNull();
}


/**
   Pack this into <code>buffer</code> at <code>offset</code>.  Write bit
   value into  <code>buffer</code> at <code>bit_offset</code> /
   <code>bit_index</code>

   @return offset to next pack location

   @see #unpack
*/
int pack(byte[] buffer, int offset, int bit_offset, int bit_index)
throws ULjException
{
    // The sign bit is recorded apart from the packed long, so it must be written to the same bit
    // slot that unpack later reads.
    Utility.setBit(buffer, bit_offset, bit_index, _value < 0);
    return offset + Utility.packRowpackedLong(buffer, offset, _value, true);
}


/**
   Unpack from <code>buffer</code> at <code>offset</code>. Read bit
   value from  <code>buffer</code> at <code>bit_offset</code> /
   <code>bit_index</code>

   @return offset to next value

   @see #pack
*/
int unpack(byte[] buffer, int offset, int bit_offset, int bit_index)
    throws ULjException
{
    long lval = Utility.unpackRowpackedLong(buffer, offset);
    boolean neg = Utility.getBit(buffer, bit_offset, bit_index);
    // When the sign bit is set, the value read back is negated, so a stored -5 comes back from a
    // packed 5 and a set bit.
    _value = neg ? -lval : lval;
    // The next offset is taken from Utility.getNextOffset() after the unpack call, not computed
    // here from a length.
    return Utility.getNextOffset();
}

/*
  unpack from an InputStream
*/
int unpack(InputStream istream, byte[] buffer, int bit_offset, int bit_index)
    throws ULjException, IOException
{
    long lval = Utility.unpackRowpackedLong(istream);
    boolean neg = Utility.getBit(buffer, bit_offset, bit_index);
    _value = neg ? -lval : lval;
    // The stream advances itself, so only the next sign-bit index is returned.
    return bit_index + 1;
}

/*
    Compare the values of this and a second object of the same type.
*/
int compareValueSameType(JrValue right)
{
    long l = _value;
    long r = ((Int64Value)right)._value;
    // Compares instead of subtracting, because l - r can overflow a long and give the wrong sign.
    return (l > r) ? 1 : ((l < r) ? -1 : 0);
}


protected final void deepCopyNonNull(JrValue dest)
{
    ((Int64Value)dest)._value = _value;
}


public final Value duplicate() throws ULjException
{
    // The copy begins null, so a null source stays null without any extra step.
    Int64Value ret = new Int64Value();

    if (!isNull())
    {
        ret._value = _value;
        ret.setNotNull();
    }
    return ret;
}


// getInternal methods

byte [] getBytesInternal() throws ULjException
{
    verifyNotNull();
    // Converts through a temporary BinaryValue whose length is this value's domain size.
    JrDomain dom = JrDomain.makeDomain(11, getDomainSize());
    BinaryValue tmp = new BinaryValue(dom);
    tmp.setInternal(_value);
    return tmp.getBytesInternal();
}

Date getDateInternal(DbPersistence pers)
throws ULjException
{
    // A null value yields a null Date rather than the exception the other getters raise.
    if (!isNull())
    {
        TemporalValue tmp = new TimestampValue(pers);
        // TimestampValue does the conversion, reading this long as its source.
        tmp.setInternal(this);
        return tmp.getDateInternal();
    }
    return null;
}


double getDoubleInternal() throws ULjException
{
    verifyNotNull();
    return (double)_value;
}


float getFloatInternal() throws ULjException
{
    verifyNotNull();
    return (float)_value;
}


long getLongInternal() throws ULjException
{
    verifyNotNull();
    return _value;
}


public final String getStringInternal() throws ULjException
{
    verifyNotNull();
    return String.valueOf(_value);
}


// set methods

void setInternal(int val) throws ULjException
{
    checkReadOnly();
    // The int is widened to a long, so every int fits without a check.
    _value = val;
    setNotNull();
}


void setInternal(long val) throws ULjException
{
    checkReadOnly();
    _value = val;
    setNotNull();
}


void setInternal(byte[] val) throws ULjException
{
    checkReadOnly();
    // The binary domain length follows the array length, and BinaryValue turns the bytes into the
    // long.
    JrDomain dom = JrDomain.makeDomain(11,val.length);
    BinaryValue tmp = new BinaryValue(dom);
    tmp.setInternal(val);
    _value = tmp.getLongInternal();
    setNotNull();
}


private long _value;

/**
*  Converter from 64-bit integer values to other types.
*/

private static class JrPrimitiveInt64Converter extends JrPrimitiveConverter
{
    public final void convertPrimitive ( final JrValue src, JrValue dest)
    throws ULjException
    {
        Int64Value src_int64 = (Int64Value)src;
        saveSrcValue( src_int64 );

        // The raw field is read even when the source is null, but only the non-null branches use
        // it.
        long    int64Src  = src_int64._value;

        boolean isnull_src  = src_int64.isNull();

        switch( dest.getType() )
        {
        // In each range-checked case the value is tested before it is narrowed. A non-null success
        // returns at once; a null source breaks to the final setNull.
        case 1:

            if (!isnull_src)
            {
            // Only values within the Short range pass; for example 40000 is rejected.
            if ((int64Src > Short.MAX_VALUE) || (int64Src < Short.MIN_VALUE) )
                errorOverflow();
            dest.setInternal((int)int64Src); return;
            }
            break;

        case 2:

            if (!isnull_src)
            {
            if ((int64Src > Integer.MAX_VALUE) || (int64Src < Integer.MIN_VALUE) )
                errorOverflow();
            dest.setInternal((int)int64Src); return;
            }
            break;

        case 3:

            if (!isnull_src)
            {
            dest.setInternal(int64Src); return;
            }
            break;

        case 4:

            if (!isnull_src)
            {
            dest.setInternal((float)int64Src); return;
            }
            break;

        case 5:

            if (!isnull_src)
            {
            dest.setInternal((double)int64Src); return;
            }
            break;

        case 9:

            if (!isnull_src)
            {
            dest.setInternal(String.valueOf(int64Src)); return;
            }
            break;

        // The long-varchar and long-binary helpers handle the null case themselves and return,
        // skipping the final setNull.
        case 10:

            convertToLongVarcharInternal(src, dest);
            return;

        case 11:

            if (!isnull_src)
            {
            dest.setInternal(int64Src); return;
            }
            break;

        case 12:

            convertToLongBinaryInternal(src, dest);
            return;

        case 19:

            if (!isnull_src)
            {
            if (int64Src < 0   || int64Src > 0xff)
                errorOverflow();
            else
                dest.setInternal((int)int64Src);
            return;
            }
            break;

        // The field of the Int64Value destination is written directly, and its null flag is then
        // set by the setNull call after the switch.
        case 20:    // dest zero

            if (!isnull_src)
            {
            ((Int64Value)dest)._value = int64Src;
            }
            break;

        case 21:

            if (!isnull_src)
            {
            // The range check allows 0 to 4294967295, and the int cast keeps only the low 32 bits;
            // for example 3000000000 is stored as -1294967296.
            if (int64Src > 0xffffffffl || int64Src < 0)
                errorOverflow();
            dest.setInternal((int)int64Src); return;
            }
            break;

        case 22:

            if (!isnull_src)
            {
            if ((int64Src > 0xffff) || (int64Src < 0) )
                errorOverflow();
            dest.setInternal((int)int64Src); return;
            }
            break;

        case 23:

            if (!isnull_src)
            {
            if (int64Src < 0)
                errorOverflow();
            dest.setInternal(int64Src); return;
            }
            break;

        case 24:

            if (!isnull_src)
            {
            // Only 0 and 1 are accepted here.
            if (int64Src != 0 && int64Src != 1)
                errorOverflow();
            else
                dest.setInternal((int)int64Src);
            return;
            }
            break;

        default:
        errorConversion();
        }
        // Reached only through a break, and so it copies the source's null state to the
        // destination.
        dest.setNull(isnull_src);
    }
}


private static JrPrimitiveConverter _int64Converter =
    new JrPrimitiveInt64Converter();


static
{
// The converter is registered in _table when the class loads, before any conversion from this type
// can look it up.
_table[19]          = _int64Converter;
}


}
