/*
 * Holds a single float column value. It packs and unpacks the float to page bytes or a stream,
 * compares and copies it, and returns it as a double, float or string; it accepts int, long and
 * float input. A static converter is placed in JrValue's shared converter table when the class
 * loads. The converter turns a float into each supported target type with range checks, and leaves
 * the target null when the source is null.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;
import welredex.ultralitej.Value;

import java.io.IOException;
import java.io.InputStream;

class RealValue extends JrValue
{
    RealValue() throws ULjException
    {
	super( JrDomain.makeDomain(4));
    }

    RealValue( float value) throws ULjException
    {
	this();
	_value = value;
	// Unlike the no-argument constructor, marks the value as present.
	setNotNull();
    }

    int pack( byte[] page, int offset, int row_size, int flags)
	throws ULjException
    {
	return offset + Utility.packFloat( page, offset, _value);
    }

    int unpack( byte[] page, int offset, int row_size, int flags)
	throws ULjException
    {
	_value = Utility.unpackFloat( page, offset);
	// The position after the float comes from Utility.getNextOffset rather than from arithmetic
	// here.
	return Utility.getNextOffset();
    }

    int unpack( InputStream istream, byte[] page, int offset, int flags)
	throws ULjException, IOException
    {
	// Four bytes, most significant first, holding the float bits
	_value = Float.intBitsToFloat(((istream.read() & 0xff) << 24) +
				      ((istream.read() & 0xff) << 16) +
				      ((istream.read() & 0xff) << 8) +
				      ((istream.read() & 0xff)));

	// Returns the flags argument unchanged, not an offset; each byte read is masked to 8 bits
	// before shifting, so the bytes 0x3F 0x80 0x00 0x00 build the bits 0x3F800000, which is 1.0f.
	return flags;
    }

    // Return -1 if this is less than other
    //         0 if this is equal to other
    //         1 if this is greater than other
    int compareValueSameType( JrValue other_val)
    {
	// Equal values fail both tests and give 0; NaN is neither greater nor less than anything, so
	// it also gives 0.
	if (_value > ((RealValue) other_val)._value)
	    return 1;
	else if (_value < ((RealValue) other_val)._value)
	    return -1;
	else
	    return 0;
    }

    protected final void deepCopyNonNull( JrValue target )
        throws ULjException
    {
	((RealValue) target)._value = _value;
    }

    public final Value duplicate() throws ULjException
    {
	RealValue v = new RealValue();
	// A null source leaves the copy null, since only this branch sets the value and marks it
	// present.
	if (! isNull() )
	{
	    v._value = _value;
            v.setNotNull();
	}
	return v;
    }

    double getDoubleInternal() throws ULjException
    {
	verifyNotNull();
	return _value;
    }

    float getFloatInternal() throws ULjException
    {
	verifyNotNull();
	return _value;
    }
    
    String getStringInternal() throws ULjException
    {
	verifyNotNull();
	return String.valueOf( _value );
    }
    
    void setInternal(int value) throws ULjException
    {
        checkReadOnly();
        // Ints widen to float and can lose precision: 16777217 is stored as 16777216.
        _value = value;
        setNotNull();
    }

    void setInternal(long value) throws ULjException
    {
        checkReadOnly();
        _value = value;
        setNotNull();
    }

    public final void setInternal(float value) throws ULjException
    {
        checkReadOnly();
        _value = value;
        setNotNull();
    }

    private float	_value;

    static private JrValue.JrPrimitiveConverter _realConverter =
        new JrPrimitiveRealConverter();

    static {
	// Runs when the class loads and puts this converter into the inherited _table at slot 3.
	_table[3] = _realConverter;
    }

    private static class JrPrimitiveRealConverter 
        extends JrValue.JrPrimitiveConverter 
   {
        public final void convertPrimitive(JrValue src_value,
        				    JrValue dst_value)
    	    throws ULjException
        {
            boolean src_is_null;
    
            RealValue src = (RealValue)src_value;
            saveSrcValue(src);
            src_is_null = src.isNull();
            // A null source converts as 0.0, but no case below sets a value for it, and the final
            // setNull marks the target null.
            float src_val = (src_is_null == true) ? 
        		    (float)0.0 : src_value.getFloatInternal();
            switch (dst_value.getType())
            {
            case 1: // short
                if (src_is_null == false)
                {
        	    // After the range check the value is truncated toward zero: 12.9 stores 12, while
        	    // 40000.0 fails the check.
        	    if (src_val > 32767 || src_val < -32768)
                        errorOverflow();
                    dst_value.setInternal((int)src_val);
                }
                break;
            case 2: // int
                if (src_is_null == false)
                {
        	    // Overflow range for int is -2^31 to 2^31-1
        	    if (src_val > 2147483647 || src_val < -2147483648)
                        errorOverflow();
                    dst_value.setInternal((int)src_val);
                }
                break;
    
            case 20: // bigint
                if (src_is_null == false)
                {
        	    // Overflow range for bigint is -2^63 to 2^63-1
        	    if (src_val > 9223372036854775807.0f || 
        		src_val < -9223372036854775808.0f)
                        errorOverflow();
                    dst_value.setInternal((long)src_val);
                }
                break;
    
            case 21: // unsigned int
                if (src_is_null == false)
                {
        	    // Overflow range for unsigned int is  0 to 2^32-1
        	    if (src_val > 4294967295.0f || src_val < 0.0)
                        errorOverflow();
        	    // The mask keeps only the low 32 bits of the long before it is set.
        	    long value = (long)src_val;
        	    value = (value & 0xffffffffL);
                    dst_value.setInternal(value);
                }
                break;
    
            case 22: // unsigned short
                if (src_is_null == false)
                {
        	    // Overflow range for unsigned short is  0 to 2^16-1
        	    if (src_val > 65535 || src_val < 0.0)
                        errorOverflow();
                    // Narrowing through short keeps the 16 bits, so 65535 is passed as the short
                    // -1 with the same bit pattern.
                    dst_value.setInternal( (short)((int)src_val ));
                }
                break;
    
            case 19: // unsigned tiny int
                if (src_is_null == false)
                {
        	    // Overflow range for unsigned tiny int is  0 to 2^8-1
        	    if (src_val > 255 || src_val < 0)
                        errorOverflow();
                    dst_value.setInternal((int)src_val);
                }
                break;
    
            case 9: // varchar
                if (src_is_null == false)
                    dst_value.setInternal(Float.toString(src_val));
                break;
    
            case 10: // long varchar
        	// The long varchar helper handles nulls itself, and this case returns before the final
        	// setNull.
        	convertToLongVarcharInternal(src_value, dst_value);
        	return;
    
            case 3: // floating point
                if (src_is_null == false)
                    dst_value.setInternal(src_val);
                break;
    
            case 5: // double
                if (src_is_null == false)
                    dst_value.setInternal((double) src_val);
                break;
    
            case 4: // floating point
                if (src_is_null == false)
                    dst_value.setInternal(src_val);
                break;
    
            case 23: // unsigned bigint
                if (src_is_null == false)
                {
        	    // Overflow range for unsigned bigint is  0 to 2^64-1
        	    if (src_val >= 18446744073709551616.0f || src_val < 0.0)
                        errorOverflow();
    		    // handling the overflow on long even if value > 64bits
    		    // However data is unsigned int so....
                    long l_value = (long)((double)src_val / (double)2);
    
                    // Halving first keeps the cast within long range, and the doubling may then
                    // wrap. For example 2^63 halves to 2^62 and doubles to Long.MIN_VALUE, whose
                    // bits equal 2^63 unsigned. An odd value such as 5 gives half 2, then 4 plus a
                    // remainder of 1.
                    l_value = l_value * (long)2 + 
        		    (long)(src_val - l_value * 2.0);
    
                    dst_value.setInternal(l_value);
                }
                break;
    
            case 24: // bit
                if (src_is_null == false)
                {
                    boolean bValue;
                    // Only exactly 0 and 1 are accepted; any other value, such as 0.5, reports
                    // overflow.
                    if (src_val == (float)0.0)
                        bValue = false;
                    else if (src_val == (float)1.0)
                        bValue = true;
                    else
                    {
                        errorOverflow();
                        bValue = false;
        	    }
                    dst_value.setInternal(bValue);
                }
                break;
    
            default:
                errorConversion();
            }
    	// Reached after every case except long varchar, so a null source gives a null target even
    	// though no value was set.
    	dst_value.setNull(src_is_null);
        }
    }
}
