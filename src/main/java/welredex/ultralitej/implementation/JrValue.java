/*
 * Holds the behaviour shared by all typed database values: a flag byte that tracks null, nullable
 * and read-only state, and a static table of converters, indexed by source type code, that moves
 * data between values of different types. The public getters and setters take the lock on
 * DbMgr._databases, open a conversion context with conversionPrologue, and call the matching
 * package-private Internal method. They close the context with conversionEpilogue in a finally
 * block. The base Internal getters convert this value into a fresh temporary of the wanted type
 * and read it back, while the setters wrap the argument in a temporary and convert it into this
 * value. Static context fields remember the outermost source and target so that errorConversion,
 * errorOverflow and errorUnderflow can name the domains in their messages.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.DecimalNumber;
import welredex.ultralitej.Domain;
import welredex.ultralitej.ULjException;
import welredex.ultralitej.Value;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Date;

abstract class JrValue implements welredex.ultralitej.Value
{
    /**
     * The three flags are independent bits of _flags, so a value can be nullable, null and
     * read-only at once; 0x07 means all three are set, and 0x02 means nullable but holding data.
     */
    protected static final byte    IS_NULLABLE           = 0x02;
    protected static final byte    IS_NULL               = 0x01;
    protected static final byte    IS_READ_ONLY          = 0x04;
    /**
     * Supplies the type code used to pick a converter and the size reported by getDomainSize; the
     * no-argument constructor leaves it null, and getType, getDomainSize and duplicate would throw
     * NullPointerException while it stays null.
     */
    protected JrDomain             _domain;
    protected byte                 _flags;
        
    //==========================================================================
    private static class JrPrimitiveErrorConverter
                           extends JrPrimitiveConverter
    {
        //======================================================================
        void convertPrimitive( JrValue src, JrValue tgt)
           throws ULjException
        {
            // The message names come from the static conversion context, not from src and tgt, so
            // they describe the outermost conversion rather than this nested step.
            errorConversion();
        }
    }
    
    //==========================================================================
    abstract static class JrPrimitiveConverter
    {
        //======================================================================
        abstract void convertPrimitive( JrValue src, JrValue tgt)
           throws ULjException;
    }
    
    //==========================================================================
    static JrPrimitiveConverter []  _table                = new JrPrimitiveConverter[30];
    /**
     * One stateless instance is shared by every slot that the static block fills; the table above
     * holds type codes 1 to 30, with slot index = type code - 1.
     */
    private static JrPrimitiveConverter  _errorConverter         = new JrPrimitiveErrorConverter();
    
    static
    {
        int i;
        // Counts down from the table length (30) to 1 and fills slot i-1, which covers indices 29
        // down to 0, so no slot is left null and a lookup for an unset type raises a conversion
        // error instead of a NullPointerException.
        for( i = _table.length; i>0; i--)
        {
            _table[i-1] = _errorConverter;
        }
    }
    
    //==========================================================================
    JrValue()
    {
        // Starts nullable and null (0x03), so a new value reads as null until content is stored
        // and setNotNull clears bit 0x01.
        _domain = null;
        _flags = IS_NULLABLE | IS_NULL;
    }
    
    //==========================================================================
    JrValue(JrDomain  domain)
    {
        _domain = domain;
        _flags = (IS_NULLABLE | IS_NULL);
    }
    
    //==========================================================================
    JrValue(JrDomain  domain,
            boolean   isNullValue)
    {
        _domain = domain;
        // The conditional yields an int, hence the cast; true gives 0x03 and false gives 0x02, so
        // a value built here is always nullable unless setNotNullable is called afterwards.
        _flags = (byte)((isNullValue) ? IS_NULLABLE | IS_NULL : IS_NULLABLE);
    }
    
    //==========================================================================
    boolean blobIdCopied()
    {
        // Default answer at this level.
        return false;
    }
    
    //==========================================================================
    void checkReadOnly()
       throws ULjException
    {
        // The setInternal overloads that write through a converter call this first and raise error
        // -121 when bit 0x04 is set; setInternal(byte[]) and setInternal(Date) at this level fail
        // with a conversion error without reaching it.
        if ( 0 != (_flags & IS_READ_ONLY))
            JrException.throwException(-121, "set read-only");
    }
    
    //==========================================================================
    // Marks this value null when either operand is null.
    protected boolean   coerceToNull(JrValue v1, JrValue v2)
       throws ULjException
    {
        // Parameter positions 1 and 2 are passed so that the argument error can say which operand
        // was missing; these checks test Java references, not SQL nulls.
        Utility.verifyParameterNotNull(1, v1);
        Utility.verifyParameterNotNull(2, v2);
        boolean coerced = false;
        // Only sets the null bit and never clears it, so a value that is already null stays null
        // even when both operands hold data; the return value tells the caller whether a null
        // result was forced.
        if (v1.isNull() || v2.isNull())
        {
            _flags |= (IS_NULL);
            coerced = true;
        }
        return coerced;
    }

    /**
     * Called only from compareValueInternal, after both sides are known to be non-null; the
     * argument has been cast to JrValue, but its type code is not compared with this one
     * beforehand.
     */
    abstract int    compareValueSameType( JrValue val);
    
    //==========================================================================
    protected static void convertToLongBinaryInternal( JrValue src, JrValue tgt)
       throws ULjException
    {
        // Converts in two hops through a temporary BinaryValue whose domain uses type code 11 and
        // the source's domain size. The first hop looks up the converter for src's type, and the
        // second looks up the one for type 11. This links a source and target that have no direct
        // converter between them.
        JrDomain dst_type = (JrDomain)Factory.createDomain( 11, src.getJrDomain().getSize());
        welredex.ultralitej.implementation.BinaryValue dst_blob = new welredex.ultralitej.implementation.BinaryValue(dst_type);
        JrValue.convertInternal( src, dst_blob);
        JrValue.convertInternal( dst_blob, tgt);
    }
    
    //==========================================================================
    protected static void convertToLongVarcharInternal( JrValue src, JrValue tgt)
       throws ULjException
    {
        // Uses the same two-hop scheme as the binary case, but goes through a CharValue whose
        // domain uses type code 9 and the source's character count rather than its byte size.
        JrDomain dst_type = (JrDomain)Factory.createDomain( 9, src.getJrDomain().CharCount());
        CharValue dst_clob = new CharValue(dst_type);
        JrValue.convertInternal( src, dst_clob);
        JrValue.convertInternal( dst_clob, tgt);
    }

    //==========================================================================
    void deepCopy(JrValue v)
       throws ULjException
    {
        // Copies from this into v. A null source makes v null through the public setNull, which
        // throws -1050 when v is not nullable.
        if (isNull())
            v.setNull();
        else
        {
            // The content is copied before the null bit is cleared, so if deepCopyNonNull throws,
            // v keeps whatever null state it had.
            deepCopyNonNull(v);
            v.setNotNull();
        }
    }
    
    //==========================================================================
    protected abstract void deepCopyNonNull(JrValue v)
       throws ULjException;

    //==========================================================================
    void endUpdatePhase()
       throws ULjException
    {
    }

    //==========================================================================
    protected static void errorConversion()
       throws ULjException
    {
        // Error -157 receives the source and target domain names, each taken from the recorded
        // value when there is one and from the recorded type code otherwise.
        JrException.throwException(-157, getDomainNameSrc(), getDomainNameTgt());
    }

    //==========================================================================
    protected static void errorIllegalValue()
       throws ULjException
    {
        // Error -735 carries no domain names, so it does not depend on the conversion context.
        JrException.throwException(-735);
    }

    //==========================================================================
    protected static void errorOverflow()
       throws ULjException
    {
        // With no saved source value, the overflow error is built from the source type code name.
        // Otherwise the source domain object itself is passed. Setters that open the context with
        // a type code therefore report by code unless saveSrcValue has filled _src_value.
        if (_src_value == null)
            JrException.throwOverflowException(JrDomain.getName(_src_type));
        else
            JrException.throwOverflowException(_src_value.getJrDomain());
    }
    
    //==========================================================================
    protected static void errorUnderflow()
       throws ULjException
    {
        // Only the source domain name is reported for an underflow.
        JrException.throwUnderflowException( getDomainNameSrc());
    }
    
    //==========================================================================
    protected String getTemporalFormatString(DbPersistence dbp)
       throws ULjException
    {
        // Returns null at this level; the two-argument form below is the one that reads a database
        // option.
        return null;
    }
    
    //==========================================================================
    protected  String getTemporalFormatString(DbPersistence dbp, String str )
       throws ULjException
    {
        // Reads the option named str from the database reached through dbp, so dbp must be
        // non-null.
        return dbp.getDatabase().getOption( str );
    }
    
    //==========================================================================
    boolean isNullable()
    {
        return (0 != (_flags & IS_NULLABLE));
    }
    
    //==========================================================================
    abstract int pack( byte buf[], int off, int len, int options)
       throws ULjException;
    
    //==========================================================================
    // use in object reuse.
    void setForReuse()
       throws ULjException
    {
    }
    
    //==========================================================================
    void setNotNull() {_flags &= ~(IS_NULL);}
    
    //==========================================================================
    void setNotNullable() 
    {
        // Clears only the nullable bit. A value that is already null keeps its null bit, and later
        // calls to the public setNull raise -1050.
        _flags &= ~(IS_NULLABLE);
    }
    
    //==========================================================================
    void setNull( boolean isNull)
    {
        // Package-private, and unlike the public setNull it neither checks nullability nor takes
        // the lock.
        if (isNull)
            _flags |= (IS_NULL);
        else
            _flags &= ~(IS_NULL);
    }
    
    //==========================================================================
    void setReadOnly( boolean readonly)
    {
        // Toggles only bit 0x04; the flag takes effect where checkReadOnly is called.
        if (readonly)
            _flags |= (IS_READ_ONLY);
        else
            _flags &= ~(IS_READ_ONLY);
    }
    
    //==========================================================================
    void shallowCopy(JrValue v)
      throws ULjException
    {
        // At this level a shallow copy is the same as a deep one, so the target always gets its
        // own copy of the content.
        deepCopy(v);
    }
    
    //==========================================================================
    abstract int    unpack( byte buf[], int off, int len, int options)
       throws ULjException;
    
    //==========================================================================
    abstract int    unpack( InputStream is, byte buf[], int off, int len)
       throws ULjException,
              IOException;
    
    //==========================================================================
    void verifyNotNull()
       throws ULjException
    {
        // The numeric getters call this before converting, so a null value raises -1050 before it
        // reaches a converter.
        if (isNull())
            JrException.throwException(-1050);    // cannot use null value
    }

    //==========================================================================
    public  int     compareValueInternal(Value s)
    {
        // Nulls sort first: both null gives 0, only this null gives -1, and only s null gives 1.
        // Only when both hold data does the typed comparison run, with s cast to JrValue, so a
        // Value from another implementation would cause a ClassCastException.
        if( isNull())
        {
            if( s.isNull())
                return 0;
            else
                return -1;
        }
        else if( s.isNull())
            return 1;
        else
            return compareValueSameType( (JrValue)s);
    }
        
    //==========================================================================
    public  Value duplicate()
       throws ULjException
    {
        // The new value gets the same type code and domain size, and the content of a non-null
        // value.
        JrDomain domain = Factory.createDomain(_domain.getType(), getDomainSize());
        // The factory builds the concrete subclass from the domain. Content is copied only when
        // this holds data; for a null original, the new value is returned as the factory built it.
        JrValue v = (JrValue)Factory.createValue( domain, null);
        if (!isNull())
            deepCopy(v);
        return v;
    }
    
    //==========================================================================
    public  int     compareValue(Value s)
    {
        // Takes the global lock shared by the typed getters and setters; compareValueInternal
        // itself takes no lock.
        synchronized(DbMgr._databases)
        {
            return compareValueInternal(s);
        }
    }
    
    //==========================================================================
    public final Domain getDomain()
    {
        return _domain;
    }
    
    //==========================================================================
    public final synchronized int getDomainSize()
    {
        // Synchronizes on this object, not on DbMgr._databases as the accessors do.
        return _domain.getSize();
    }
    
    //==========================================================================
    public final JrDomain getJrDomain()
    {
        return _domain;
    }
    
    //==========================================================================
    public int getSize()
       throws ULjException
    {
        // At this level the reported size is the domain size.
        return getDomainSize();
    }
    
    //==========================================================================
    public final int getType()
    {
        // When this value is a conversion source, this type code selects its converter, from slot
        // getType() - 1 of _table.
        return _domain.getType();
    }
    
    //==========================================================================
    public void release()
       throws ULjException
    {
    }
    
    //==========================================================================
    void setNullInternal()
    {
        // Marks the value null with no lock and no nullability check, unlike the public setNull.
        _flags |= (IS_NULL);
    }
    
    //==========================================================================
    public final InputStream getBlobInputStream()
       throws ULjException
    {
        synchronized(DbMgr._databases)
        {
            try
            {
                // The getters open the context with this value as source and a type code as
                // target, so a failed conversion names this domain and the requested type; the
                // finally block closes the context even when the Internal method throws.
                JrValue.conversionPrologue( this, 12);
                return getBlobInputStreamInternal();
            }
            finally
            {
                JrValue.conversionEpilogue();
            }
        }
    }
    
    //==========================================================================
    public final Reader getClobReader()
       throws ULjException
    {
        synchronized(DbMgr._databases)
        {
            try
            {
                JrValue.conversionPrologue( this, 10/*DT_LONGVARCHAR*/);
                return getClobReaderInternal();
            }
            finally
            {
                JrValue.conversionEpilogue();
            }
        }
    }
    
    //==========================================================================
    public final boolean getBoolean()
       throws ULjException
    {
        synchronized(DbMgr._databases)
        {
            try
            {
                // The boolean is read by converting to a 64-bit integer in getBooleanInternal;
                // type code 24 only labels the target in error messages.
                JrValue.conversionPrologue( this, 24);
                return getBooleanInternal();
            }
            finally
            {
                JrValue.conversionEpilogue();
            }
        }
    }
    
    //==========================================================================
    public final byte []  getBytes()
       throws ULjException
    {
        synchronized(DbMgr._databases)
        {
            try
            {
                JrValue.conversionPrologue( this, 11);
                return getBytesInternal();
            }
            finally
            {
                JrValue.conversionEpilogue();
            }
        }
    }
    
    //==========================================================================
    public final Date getDate()
       throws ULjException
    {
        synchronized(DbMgr._databases)
        {
            try
            {
                // The base getDateInternal raises a conversion error, so this succeeds only where
                // a subclass provides a date.
                JrValue.conversionPrologue( this, 6);
                return getDateInternal();
            }
            finally
            {
                JrValue.conversionEpilogue();
            }
        }
    }
    
    //==========================================================================
    public final DecimalNumber getDecimalNumber()
       throws ULjException
    {
        synchronized(DbMgr._databases)
        {
            try
            {
                // A null value does not throw here; getDecimalNumberInternal returns an
                // unconverted NumericValue instead.
                JrValue.conversionPrologue( this, 3);
                return getDecimalNumberInternal();
            }
            finally
            {
                JrValue.conversionEpilogue();
            }
        }
    }
    
    //==========================================================================
    public final double getDouble()
       throws ULjException
    {
        synchronized(DbMgr._databases)
        {
            try
            {
                JrValue.conversionPrologue( this, 5);
                return getDoubleInternal();
            }
            finally
            {
                JrValue.conversionEpilogue();
            }
        }
    }
    
    //==========================================================================
    public final int getInt()
       throws ULjException
    {
        synchronized(DbMgr._databases)
        {
            try
            {
                JrValue.conversionPrologue( this, 2);
                return getIntInternal();
            }
            finally
            {
                JrValue.conversionEpilogue();
            }
        }
    }
    
    //==========================================================================
    public final float getFloat()
       throws ULjException
    {
        synchronized(DbMgr._databases)
        {
            try
            {
                JrValue.conversionPrologue( this, 4);
                return getFloatInternal();
            }
            finally
            {
                JrValue.conversionEpilogue();
            }
        }
    }
    
    //==========================================================================
    public final long getLong()
       throws ULjException
    {
        synchronized(DbMgr._databases)
        {
            try
            {
                JrValue.conversionPrologue( this, 20);
                return getLongInternal();
            }
            finally
            {
                JrValue.conversionEpilogue();
            }
        }
    }
    
    //==========================================================================
    public final long getSyncLong()
      throws ULjException
    {
        synchronized(DbMgr._databases)
        {
            try
            {
                JrValue.conversionPrologue( this, 20);
                
                // The cast means only TemporalValue instances support this call; any other
                // subclass throws ClassCastException, and the finally block still closes the
                // context.
                long v = ((TemporalValue) this).getLongInternalSync();
                return v;
            }
            finally
            {
                JrValue.conversionEpilogue();
            }
        }          
    }

    //==========================================================================
    public final void  setSyncTemporal( long l)
       throws ULjException
    {
        synchronized(DbMgr._databases)
        {
            try
            {
                // This runs in the setter direction: the context records type code 20 as the
                // source and this value as the target before the temporal value is written.
                JrValue.conversionPrologue( 20, this);
                
                ((TemporalValue) this).setInternalSync( l);
            }
            finally
            {
                JrValue.conversionEpilogue();
            }
        }          
        
    } 
    
    //==========================================================================
    public final String getString()
       throws ULjException
    {
        synchronized(DbMgr._databases)
        {
            try
            {
                JrValue.conversionPrologue( this, 9);
                // Unlike the numeric getters, this returns Java null for a SQL null instead of
                // raising -1050.
                return getStringInternal();
            }
            finally
            {
                JrValue.conversionEpilogue();
            }
        }
    }
    
    //==========================================================================
    public final Value getValue()
       throws ULjException
    {
        // Returns a new, independent value rather than this one, so later changes to either object
        // do not affect the other.
        return duplicate();
    }
    
    //==========================================================================
    public final boolean isNull()
    {
        return 0 != (_flags & IS_NULL);
    }
    
    //==========================================================================
    public final OutputStream getBlobOutputStream()
       throws ULjException
    {
        synchronized(DbMgr._databases)
        {
            try
            {
                // Opening a writer records type code 12 as the source and this value as the
                // target, the same direction the setters use.
                JrValue.conversionPrologue( 12, this);
                return getBlobOutputStreamInternal();
            }
            finally
            {
                JrValue.conversionEpilogue();
            }
        }
    }
    
    //==========================================================================
    public final Writer getClobWriter()
       throws ULjException
    {
        synchronized(DbMgr._databases)
        {
            try
            {
                JrValue.conversionPrologue( 10/*DT_LONGVARCHAR*/, this);
                return getClobWriterInternal();
            }
            finally
            {
                JrValue.conversionEpilogue();
            }
        }
    }
    
    //==========================================================================
    public final void set(boolean b)
       throws ULjException
    {
        synchronized(DbMgr._databases)
        {
            try
            {
                // Each setter opens the context with the argument's type code as source and this
                // value as target; setInternal then converts a temporary holding the argument into
                // this value.
                JrValue.conversionPrologue( 24, this);
                setInternal(b);
            }
            finally
            {
                JrValue.conversionEpilogue();
            }
        }
    }
    
    //==========================================================================
    public final void set(DecimalNumber d)
        throws ULjException
    {
        set( (welredex.ultralitej.Value) d);
    }
    
    //==========================================================================
    public final void set(Date d)
       throws ULjException
    {
        synchronized(DbMgr._databases)
        {
            try
            {
                JrValue.conversionPrologue( 6, this);
                setInternal(d);
            }
            finally
            {
                JrValue.conversionEpilogue();
            }
        }
    }
    
    //==========================================================================
    public final void set(int i)
       throws ULjException
    {
        synchronized(DbMgr._databases)
        {
            try
            {
                JrValue.conversionPrologue( 2, this);
                setInternal(i);
            }
            finally
            {
                JrValue.conversionEpilogue();
            }
        }
    }
    
    //==========================================================================
    public final void set(long l)
       throws ULjException
    {
        synchronized(DbMgr._databases)
        {
            try
            {
                JrValue.conversionPrologue( 20, this);
                setInternal(l);
            }
            finally
            {
                JrValue.conversionEpilogue();
            }
        }
    }
    
    //==========================================================================
    public final void set(float f)
       throws ULjException
    {
        synchronized(DbMgr._databases)
        {
            try
            {
                JrValue.conversionPrologue( 4, this);
                setInternal(f);
            }
            finally
            {
                JrValue.conversionEpilogue();
            }
        }
    }
    
    //==========================================================================
    public final void set(double d)
       throws ULjException
    {
        synchronized(DbMgr._databases)
        {
            try
            {
                JrValue.conversionPrologue( 5, this);
                setInternal(d);
            }
            finally
            {
                JrValue.conversionEpilogue();
            }
        }
    }
    
    //==========================================================================
    public final void set(byte b[])
       throws ULjException
    {
        synchronized(DbMgr._databases)
        {
            try
            {
                JrValue.conversionPrologue( 11, this);
                // The base setInternal(byte[]) raises a conversion error, so storing bytes
                // succeeds only where a subclass handles it.
                setInternal(b);
            }
            finally
            {
                JrValue.conversionEpilogue();
            }
        }
    }
    
    //==========================================================================
    public final void set(String s)
       throws ULjException
    {
        synchronized(DbMgr._databases)
        {
            try
            {
                JrValue.conversionPrologue( 9, this); 
                setInternal(s);
            }
            finally
            {
                JrValue.conversionEpilogue();
            }
        }
    }
    
    //==========================================================================
    public void set(Value v)
        throws ULjException
    {
        synchronized(DbMgr._databases)
        {
            try
            {
                // The cast requires v to be a JrValue. The context records both actual values, so
                // a conversion error names both domains.
                JrValue jv = (JrValue) v;
                JrValue.conversionPrologue( jv, this);
                setInternal(jv);
            }
            finally
            {
                JrValue.conversionEpilogue();
            }
        }
    }
    
    //==========================================================================
    public void setNull()
       throws ULjException
    {
        synchronized(DbMgr._databases)
        {
            // Nullability is tested under the lock; the read-only flag is not consulted before the
            // null bit is set.
            if( !isNullable())
                JrException.throwException(-1050);  // cannot use null value

            _flags |= (IS_NULL);
        }
    }
    
    //==========================================================================
    static int                      _conversion_depth;
    /**
     * These fields form a conversion context shared by all values. Each prologue fills one field
     * of the source pair (_src_value or _src_type) and one of the target pair, and clears the
     * other to null or -1.
     */
    static JrValue                  _src_value;
    static JrValue                  _tgt_value;
    static int                      _src_type;
    static int                      _tgt_type;
    
    //==========================================================================
    static
    {
        // The value -1 marks that no type code was recorded; getDomainName consults the type code
        // only when the matching value is null.
        _src_type = -1;
        _tgt_type = -1;
    }
    
    //==========================================================================
    static void conversionEpilogue()
       throws ULjException
    {
        // Only the depth counter changes. The context fields keep their last values until the next
        // outermost prologue overwrites them.
        if( 0 == --_conversion_depth)
        {
        }
    }

    //==========================================================================
    static void conversionPrologue( JrValue src, JrValue tgt)
       throws ULjException
    {
        // Only the outermost call (depth going from 0 to 1) records its operands. For example,
        // getDouble opens depth 1, and a nested convert raises the depth to 2 and back without
        // touching the fields, so errors still name the user-visible operands.
        if( 0 == _conversion_depth++)
        {
             _src_value = src;
             _tgt_value = tgt;
             _src_type = -1;
             _tgt_type = -1;
        }
    }
    
    //==========================================================================
    static void conversionPrologue( JrValue src, int tgt_type)
       throws ULjException
    {
        // Getter form: records the source value and the requested type code, and clears the target
        // value.
        if( 0 == _conversion_depth++)
        {
             _src_value = src;
             _src_type = -1;
             _tgt_value = null;
             _tgt_type = tgt_type;
        }
    }
    
   //==========================================================================
    static void conversionPrologue( int src_type, JrValue tgt)
       throws ULjException
    {
        // Setter form: records the target value and the source type code, and clears the source
        // value, which saveSrcValue may later fill.
        if( 0 == _conversion_depth++)
        {
             _tgt_value = tgt;
             _tgt_type = -1;
             _src_value = null;
             _src_type = src_type;
        }
    }
    
    //////////////////////////////////////////////////////////////////////
    //
    //  Define static worker methods.
    //
    //////////////////////////////////////////////////////////////////////
    //==========================================================================
    static void convert( JrValue src, JrValue tgt)
       throws ULjException
    {
        try
        {
            // Gives convertInternal its own context for callers outside the public accessors; when
            // a context is already open, only the depth changes.
            JrValue.conversionPrologue( src, tgt);
            convertInternal( src, tgt);
        }
        finally
        {
            JrValue.conversionEpilogue();
        }
    }

    //==========================================================================
    static void convertInternal( JrValue src, JrValue tgt)
       throws ULjException
    {
        int src_type;
        src_type = src.getType();
        // The converter is chosen by the source type alone, from slot type - 1: type 9 uses
        // _table[8]. A type code below 1 or above 30 throws ArrayIndexOutOfBoundsException.
        JrValue._table[src_type-1].convertPrimitive(src, tgt);
    }
    
    //////////////////////////////////////////////////////////////////////
    //
    //  Define JrValue methods for get and set
    //
    //////////////////////////////////////////////////////////////////////
    //==========================================================================
    InputStream getBlobInputStreamInternal()
       throws ULjException
    {
        // At this level, the stream, reader, writer, byte and date accessors only raise a
        // conversion error that names the current context.
        JrValue.errorConversion();
        return null;
    }
    
    //==========================================================================
    OutputStream getBlobOutputStreamInternal()
       throws ULjException
    {
        JrValue.errorConversion();
        return null;
    }
    
    //==========================================================================
    Reader getClobReaderInternal()
       throws ULjException
    {
        JrValue.errorConversion();
        return null;
    }
    
    //==========================================================================
    Writer getClobWriterInternal()
       throws ULjException
    {
        JrValue.errorConversion();
        return null;
    }

    //==========================================================================
    boolean  getBooleanInternal()
       throws ULjException
    {
        Int64Value tgt;
        verifyNotNull();
        tgt = new Int64Value(0);
        JrValue.convertInternal( this, tgt);
        // Converts through a 64-bit temporary: any nonzero result, such as 5 or -1, gives true,
        // and 0 gives false. A null value has already raised -1050 at verifyNotNull.
        return (0 == tgt.getLongInternal()) ? false : true;
    }

    //==========================================================================
    byte [] getBytesInternal()
       throws ULjException
    {
        JrValue.errorConversion();
        return null;
    }

    //==========================================================================
    Date  getDateInternal()
       throws ULjException
    {
        JrValue.errorConversion();
        return null;
    }
    
    //==========================================================================
    DecimalNumber  getDecimalNumberInternal()
       throws ULjException
    {
        // There is no null check here. For a null source, the allocated NumericValue is returned
        // without conversion, and the conversion runs only when there is data.
        NumericValue val = NumericValue.allocNumericValue( this );
        if (!isNull())
        {
            JrValue.convertInternal( this, val);
        }
        return val;
    }
    
    //==========================================================================
    double getDoubleInternal()
       throws ULjException
    {
        verifyNotNull();
        DoubleValue tgt;
        tgt = new DoubleValue(0.0);
        JrValue.convertInternal( this, tgt);
        // The double is read back from the DoubleValue temporary after the source's converter has
        // written it.
        return tgt.getDoubleInternal();
    }

    //==========================================================================
    private static String getDomainName(JrValue value, int type)
    {
        // Prefers the recorded value's domain text and falls back to the name for the recorded
        // type code when only a code is known.
        return (value != null) ? value.getJrDomain().getString() : JrDomain.getName(type);
    }

    //==========================================================================
    private static String getDomainNameSrc()
    {
        return getDomainName(_src_value, _src_type);
    }

    //==========================================================================
    private static String getDomainNameTgt()
    {
        return getDomainName(_tgt_value, _tgt_type);
    }
    
    //==========================================================================
    int getIntInternal()
       throws ULjException
    {
        verifyNotNull();
        Int32Value tgt = new Int32Value( 0);
        JrValue.convertInternal( this, tgt);
        // Reads the int back from the Int32Value temporary after the source's converter has filled
        // it.
        return tgt.getIntInternal();
    }
    
    //==========================================================================
    float getFloatInternal()
       throws ULjException
    {
        verifyNotNull();
        RealValue tgt;
        tgt = new RealValue(0.0f);
        JrValue.convertInternal( this, tgt);
        // Reads the float back from the RealValue temporary, following the same pattern as the
        // other numeric getters.
        return tgt.getFloatInternal();
    }
    
    //==========================================================================
    long getLongInternal()
       throws ULjException
    {
        verifyNotNull();
        Int64Value tgt = new Int64Value( 0);
        JrValue.convertInternal( this, tgt);
        // Reads the long back from the Int64Value temporary, whose converter slot is chosen by
        // this value's type.
        return tgt.getLongInternal();
    }
    
    //==========================================================================
    String getStringInternal()
       throws ULjException
    {
        CharValue tgt;
        if (isNull())
            return null;
        // The temporary is sized to this domain's character count, not its byte size.
        tgt = new CharValue(_domain.CharCount());
        JrValue.convertInternal( this, tgt);
        return tgt.getStringInternal();
    }
    
    //==========================================================================
    static void saveSrcValue(JrValue savedValue)
    {
        // Only save topmost JrValue!
        if (_src_value == null)
            _src_value = savedValue;
    }
    
    //==========================================================================
    void setInternal(boolean b)
       throws ULjException
    {
        checkReadOnly();
        // The argument is wrapped in a BitValue and converted into this value, so the converter
        // comes from the BitValue's type slot, not from this value's type.
        JrValue.convertInternal( new BitValue(b), this);
    }
    
    //==========================================================================
    void setInternal(byte b[])
       throws ULjException
    {
        // The base class cannot store a byte array; the conversion error is raised before any
        // read-only check.
        JrValue.errorConversion();
    }
    
    //==========================================================================
    void setInternal(Date d)
       throws ULjException
    {
        JrValue.errorConversion();
    }
    
    //==========================================================================
    void setInternal(int i)
       throws ULjException
    {
        checkReadOnly();
        // For example, set(7) on a 64-bit value builds Int32Value(7), and the Int32Value's
        // converter slot writes it into this value.
        JrValue.convertInternal( new Int32Value(i), this);
    }
    
    //==========================================================================
    void setInternal(long l)
       throws ULjException
    {
        checkReadOnly();
        JrValue.convertInternal( new Int64Value(l), this);
    }
    
    //==========================================================================
    void setInternal(float f)
       throws ULjException
    {
        checkReadOnly();
        JrValue.convertInternal( new RealValue(f), this);
    }
    
    //==========================================================================
    void setInternal(double d)
       throws ULjException
    {
        checkReadOnly();
        JrValue.convertInternal( new DoubleValue(d), this);
    }
    
    //==========================================================================
    void setInternal(String s)
       throws ULjException
    {
        checkReadOnly();
        // The string is wrapped in a CharValue, so the character converter decides how the text is
        // parsed into this value's type.
        JrValue.convertInternal( new CharValue(s), this);
    }
    
    //==========================================================================
    void setInternal(JrValue jval)
       throws ULjException
    {
        checkReadOnly();
        // The converter is chosen by jval's type, and this value is its target.
        JrValue.convertInternal( jval, this);
    }
}
