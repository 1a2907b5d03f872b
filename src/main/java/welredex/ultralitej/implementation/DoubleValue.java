/*
 * Holds one nullable double of domain type 5. It packs and unpacks the value, compares it, copies
 * it and sets it from numeric primitives. When the class loads it registers a converter that turns
 * a double into other value types, checking each target's range.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;
import welredex.ultralitej.Value;

import java.io.IOException;
import java.io.InputStream;

class DoubleValue extends JrValue
{
	//---- initialization
	DoubleValue() throws ULjException { super( JrDomain.makeDomain( 5 ) );}

	DoubleValue( double val ) throws ULjException {
		this();
		_value = val;
		setNotNull();
	}

	final void add( double val ) {
		// The null flag is left as it is.
		_value += val;
	}

	//---- overrides of JrValue
	private double _value;

	@Override
	int pack( byte [] buffer, int off, int max, int emit_flags )
			throws ULjException {
		return off + Utility.packDouble( buffer, off, _value );
	}

	@Override
	int unpack( byte[] buffer, int off, int total, int flags ) throws ULjException {
		_value = Utility.unpackDouble( buffer, off );
		return Utility.getNextOffset();
    }


	@Override
	int unpack( InputStream is, byte [] tmpbuf, int foff, int offset )
		throws ULjException, IOException
	{
		// Easier for doubles to just read each byte.  Count on read buffering
		long value = 0;
		// Reads eight bytes, most significant first, as the raw IEEE bit pattern; the stream
		// advances but the returned offset is unchanged.
		for ( int i=0; i<8; ++i ) value = (value << 8) + (is.read()&0xff);
		_value = Double.longBitsToDouble(value);
		return offset;
	}


	@Override
	int compareValueSameType( JrValue other )
	{
		// A NaN on either side fails both tests, so it compares as equal.
		if ( _value > ((DoubleValue)other)._value ) return 1;
		if ( _value < ((DoubleValue)other)._value ) return -1;
		return 0;
	}

	@Override
	protected final void deepCopyNonNull( JrValue dest )
	{
		((DoubleValue)dest)._value = _value;
	}

	@Override
	public final Value duplicate() throws ULjException
	{
		DoubleValue dest = new DoubleValue();
		if( !isNull() ) {
			dest._value = _value;
			dest.setNotNull();
		}
		return dest;
	}

	@Override
	double getDoubleInternal() throws ULjException
	{
		verifyNotNull();
		return _value;
	}

	@Override
	String getStringInternal() throws ULjException
	{
		verifyNotNull();
		return String.valueOf( _value );
	}

	@Override
	void setInternal( int n ) throws ULjException
	{
		checkReadOnly();
		_value = n;
		setNotNull();
	}

	@Override
	void setInternal( long n ) throws ULjException {
		checkReadOnly();
		_value = n;
		setNotNull();
	}

	@Override
	void setInternal( float f ) throws ULjException
	{
		checkReadOnly();
		_value = f;
		setNotNull();
	}

	@Override
	void setInternal( double d ) throws ULjException
	{
		checkReadOnly();
		_value = d;
		setNotNull();
	}

	/**
	 * Stored into slot 4 of the shared _table when the class loads.
	 */
	static private JrPrimitiveConverter _doubleConverter = new JrPrimitiveDoubleConverter();

	//--- static initializer
	static {
		// register the converter
		_table[4] = _doubleConverter;
	}

	//---- double Converter class
	static private class JrPrimitiveDoubleConverter extends JrPrimitiveConverter
	{
		@Override
		public final void convertPrimitive( JrValue source, JrValue dest ) throws ULjException
		{
			DoubleValue src = (DoubleValue)source;
			saveSrcValue( src );
			// A null source still selects a destination branch but skips the store; dest.setNull
			// then marks the destination null, except in the branch that calls
			// convertToLongVarcharInternal, which returns first.
			boolean source_is_null = src.isNull();
			double d = 0;
			if ( !source_is_null )
				d = source.getDoubleInternal();
			switch ( dest.getType() ) {
			default:
				JrException.throwConvErrException( 5, dest.getType() );
				break;
			case 1:
				if ( source_is_null ) break;
				// Range checks use the destination's limits; 40000.0, for example, exceeds
				// Short.MAX_VALUE and reports overflow.
				if ( d > Short.MAX_VALUE ||
					 d < Short.MIN_VALUE )
					errorOverflow();
				dest.setInternal( (int)d );
				break;
			case 2:
				if ( source_is_null ) break;
				if ( d > Integer.MAX_VALUE ||
					 d < Integer.MIN_VALUE ) {
					errorOverflow();
				} else {
					dest.setInternal( (int) d );
				}
				break;
			case 20:
				if ( source_is_null ) break;
				if ( d > Long.MAX_VALUE ||
					 d < Long.MIN_VALUE )
					errorOverflow();
				dest.setInternal( (long)d );
				break;
			case 3:
				if ( source_is_null ) break;
				dest.setInternal( d );
				break;
			case 4:
				if ( source_is_null ) break;
				// Magnitudes above Float.MAX_VALUE report overflow; nonzero magnitudes below
				// Float.MIN_VALUE, such as 1e-50, report underflow.
				if ( d > Float.MAX_VALUE ||
					 d < -Float.MAX_VALUE ) {
					errorOverflow();
				} else if ( (d < Float.MIN_VALUE && d > -Float.MIN_VALUE) &&
							(d != 0) ) {
					errorUnderflow();
				} else {
					dest.setInternal( (float)d );
				}
				break;
			case 5:
				if ( source_is_null ) break;
				dest.setInternal( d );
				break;
			case 9:
				if ( source_is_null ) break;
				dest.setInternal( String.valueOf( d ) );
				break;
			case 22:
				if ( source_is_null ) break;
				if ( d > 0xffff || d < 0 )
					errorOverflow();
				dest.setInternal( (short)d );
				break;
			case 21:
				if ( source_is_null ) break;
				if ( d > 0xffffffffL || d < 0 )
					errorOverflow();
				dest.setInternal( (long)d );
				break;
			case 23:
				if ( source_is_null ) break;
				// The bound is 2^64. A cast to long saturates at Long.MAX_VALUE, so the value is
				// halved first. For d = 2^63: k = 2^62, k * 2 wraps to Long.MIN_VALUE, and d - k *
				// 2.0 is 0. That stores the bit pattern of 2^63 read as unsigned.
				if ( d >= 18446744073709551616.0 || d < 0 )
					errorOverflow();
				// don't let target overflow
				long k = (long)( d / 2 );
				dest.setInternal( k * 2 + (long)(d - k * 2.0) );
				break;
			case 24:
				if ( source_is_null ) break;
				// Only 0 and 1 map to false and true; 0.5, for example, reports overflow.
				boolean b = false;
				if ( d == 0 )
					b = false;
				else if ( d == 1 )
					b = true;
				else 
					errorOverflow();
				dest.setInternal( b );
				break;
			case 19:
				if ( source_is_null ) break;
				if ( d > 0xff || d < 0 )
					errorOverflow();
				dest.setInternal( (int)d );
				break;
			case 10:
				convertToLongVarcharInternal( source, dest );
				return;
			}
			dest.setNull( source_is_null );
		}
	}

}
