package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/*
 * Holds an unexpanded date, time, or timestamp value stored
 * as the number of minutes since Jan 01 0001 plus the
 * number of microseconds of the current minute.
 * In other words, the time value is stored as (ddd,mmmmmm).
 */

abstract class TemporalValue extends JrValue
{
    /**
     * _mins is treated as an unsigned 32-bit count wherever it is compared or packed, so values
     * above Integer.MAX_VALUE are stored as negative ints and still order after smaller ones.
     */
    protected int                   _mins;      // including days
    protected int                   _msecs;     // microseconds 
				    // past the minute, max: 60000000

    protected DbPersistence         _persistence;

    /**
     * Widens an int to long without sign extension; for example int -1 becomes 4294967295.
     */
    static final long  INT_TO_LONG_MASK                     = 0xffffffffl;
    static final int   BIG_DATE_MASK                        = 0xf8000000;
    
    static final byte YMD                  = 1;
    static final byte MDY                  = 2;
    static final byte DMY                  = 3;

    static final int                TIMESTAMP_FRACTION      = 1000000;
    /**
     * Despite the name, this is microseconds per minute: 60 * 1,000,000 = 60,000,000. _msecs stays
     * below it after addMicroSeconds.
     */
    static final long              TIMESTAMP_MAX_SECOND     = 60000000l;
    static final long              DATE_SHIFT               = 841518720l;
    static final long              MSECS_IN_MIN             = 60000l;
    
    static final int               MAX_YEAR_WITH_TIME       = 7910;

    /**
     * LARGE_DATE_MASK is exactly MAX_DATE_WITH_TIME + 1, and read as an unsigned int it has the
     * same bits as BIG_DATE_MASK (0xF8000000 = 4160749568).
     */
    static final long              MAX_DATE_WITH_TIME       = 4160749567l;
    static final long              LARGE_DATE_MASK          = 4160749568l;
    static final long              MAX_SHIFTED_DATE_WITH_TIME = 3319230847l;
    static final long              MIN_SHIFTED_DATE_WITH_TIME = -841518720l; // date 1/1/1
    /**
     * Same value as FIRST_DAY_AD; addMins rejects results below it.
     */
    static final long              MIN_DATE                   = 442080l; // date 1/1/1
    static final long              MAX_DATE                   = 4164401932l;
    static final int               INITIAL_DAY_OF_WEEK        = 2;   // Saturday
    static final int               MINS_PER_DAY               = 24*60;
    static final int               SECS_PER_DAY               = 24*60*60;
    static final int               INVALID_DATE               = 0;
    
    // TDS TYPES:
    static final int TDS_SMALL_ENDIAN       = 0x00;
    static final int TDS_BIG_ENDIAN         = 0x01;
    
    static final long FIRST_DAY_AD          = 442080;         // 0001/01/01
    static final long JAVA_TO_DB_DATETIME_CONVERSION    = 62162286720000l;

    /**
     * Day number from split date parts. 146097 is the day count of 400 years and 1461 that of 4
     * years, so dividing by 4 spreads the leap days. The month term gives offsets 0, 31, 61 for
     * months 0, 1, 2; dayNo(0, 0, 1, 1) = 32.
     */
    static final long dayNo( long century, long yearInCentury, long month, long day )
    {
	return (146097*century)/4 + (1461*yearInCentury)/4 + (153*month + 2)/5 + day;
    }

    /**
     * Non-null value in the domain built from code 13.
     */
    TemporalValue( DbPersistence persistence, int mins,int msecs)
        throws ULjException
    {
        this( persistence, JrDomain.makeDomain( 13 ), mins, msecs, false );
    }

    /**
     * Starts null with both fields zero.
     */
    TemporalValue( DbPersistence persistence, JrDomain domain )
        throws ULjException
    {
        this( persistence, domain, 0, 0, true );
    }

    TemporalValue( DbPersistence persistence, JrDomain domain,int mins,int msecs) 
        throws ULjException
    {
        this( persistence, domain, mins, msecs, false );
    }

    TemporalValue(DbPersistence persistence, JrDomain domain, int mins, int msecs, boolean isNull)
    {
        super(domain, isNull);
        _mins = mins;
        _msecs = msecs;
        _persistence = persistence;
    }
    
    abstract void copyToSelf( ExpandedTemporalValue other );
    abstract void copyToSelf( TemporalValue other );
    
    /**
     * Concatenates every digit of the default string form and skips all other characters, so
     * "1-2-3" yields 123. More than nine digits can overflow the int. getStringInternal returns
     * null for a null value, so callers must check isNull first.
     */
    protected int convertDateToInteger() throws ULjException
    {
        String str = getStringInternal();
        
        int i = 0;
        int strLen = str.length();
        int num = 0;
        
        for( i = 0; i < strLen; i++)
        {
            char digit = str.charAt( i );
            
            if( Character.isDigit( digit) )
            {
                num = (num *10) + (digit - '0');
            }
        }
        
        return num;
    }
    
    /*
     * Calculate the difference between two dates, in days.
     * Ignore the time value, if present.
     * Results:
     * Return number of days between two dates. 
     */
    int
    dateDiff (TemporalValue t1)
    {
        // Only the day part counts. The result is the argument's day minus this value's day, so it
        // is positive when t1 is later.
        int date1 = DateValue.jDate_DateComponent(_mins);     // date of first date
        int date2 = DateValue.jDate_DateComponent(t1._mins);  // date of second
        
        return (int) ( date2 - date1 );
    }
    
    /**
     * Add the minute and microsecond values of another date to an initialized temporal value. 
     * @param firstOperand The temporal value containing the values of the operand to add to another
     * temporal value already specified.
     * @param initializedResult The temporal value that has already had another temporal value added to it
     * @throws ULjException
     */
    public void addDate( TemporalValue firstOperand, JrValue initializedResult )
        throws ULjException
    {
        // Microseconds go first because addMicroSeconds writes the result's minutes from this
        // value's minutes. addMins on the result then adds the operand's minutes to that and keeps
        // the result's own microseconds.
        addMicroSeconds( firstOperand.getMicSecs(), initializedResult);
        ((TemporalValue)initializedResult).addMins( firstOperand.getMins(), initializedResult );
    }
    
    /**
     * Add the specified number of days to an already initialized temporal value.
     * @param n  The number of days to add.
     * @param initializedResult The temporal value that has already had another temporal value added to it
     * @throws ULjException
     */
    public void addDays( long n, JrValue initializedResult )
        throws ULjException
    {
        // One day is 1440 minutes; n = 2 adds 2880.
        addMins( n*1440, initializedResult );
    }
    
    /**
     * Add the specified number of microseconds to an already initialized temporal value.
     * @param microseconds The number of microseconds to add to the specified initialized temporal value.
     * @param initializedResult The temporal value that will receive the result.
     */
    public void addMicroSeconds( long microseconds, JrValue initializedResult )
       throws ULjException 
    {
        // Only the part below one minute is applied here; whole minutes must go through addMins.
        // Java's % keeps the sign of the dividend, so a negative remainder borrows one minute: -1
        // µs gives 59,999,999 µs and one minute less.
        long moduloSecond = microseconds % TIMESTAMP_MAX_SECOND;
        int addOnMinutes = _mins;
        int itsMilliSeconds = _msecs;
        
        if( moduloSecond < 0 )
        {
            moduloSecond += TIMESTAMP_MAX_SECOND;
            addOnMinutes -= 1;
        }
        
        itsMilliSeconds += (int)moduloSecond;
        // Carry into the next minute. For example, 59,000,000 + 2,000,000 leaves 1,000,000 and one
        // more minute.
        if(itsMilliSeconds >= TIMESTAMP_MAX_SECOND)
        {
            itsMilliSeconds -= TIMESTAMP_MAX_SECOND;
            addOnMinutes += 1;
        }
        
        // The result may be this same object; both fields were read into locals before any write.
        TemporalValue resultTemp = (TemporalValue)initializedResult;
        resultTemp._mins = addOnMinutes;
        resultTemp._msecs = itsMilliSeconds;
        resultTemp.setNotNull();
    }
    /**
     * Add the specifed number of minutes to an already initialized temporal value.
     * @param minutes The number of minutes to add to the already initialized temporal value.
     * @param initializedResult The already initialized temporal value that receives the result.
     * @throws ULjException
     */
    public void addMins( long minutes, JrValue initializedResult )
        throws ULjException
    {
        // Read _mins as unsigned so values stored as negative ints keep their full range.
        long itsMins = _mins & INT_TO_LONG_MASK;
        
        if( _mins > MAX_DATE_WITH_TIME )   
            // account for bit pack in ints that can cause overflow
            // check for positioning first and if necessary subtract 
            // the a value that underflows to 0 at date
            // 1/1/1 when 8 bit pack.
        {
            itsMins -= LARGE_DATE_MASK;
        }

        itsMins += minutes;
        
        if( itsMins > MAX_DATE_WITH_TIME )
        {
            // account for bit pack - see comment above.
            // underflowed result that is greater than max 
            // pos integer -- add to account for math.
            itsMins += LARGE_DATE_MASK;
        }
        
        // Both bounds are inclusive; anything outside is reported as an overflow for the result's
        // domain. The result keeps this value's microseconds.
        if( itsMins > MAX_DATE || itsMins < MIN_DATE )
        {
            JrException.throwOverflowException( (JrDomain)initializedResult.getDomain() );
        }

        ((TemporalValue)initializedResult)._mins = (int) itsMins;
        ((TemporalValue) initializedResult)._msecs= this._msecs;
        
        ( (TemporalValue)initializedResult ).setNotNull();
        
    }
    
    /**
     * With forServer, only the field order is returned: "MDY", "YMD", "DMY" or the database's
     * date_order option. Otherwise a full pattern is returned. Codes from 100 up mostly use
     * four-digit years where the code 100 lower uses two, e.g. 1 gives mm/dd/yy and 101 gives
     * mm/dd/yyyy. Unknown codes go to error -735.
     */
    String getFormatString( int styleCode, boolean forServer ) 
        throws ULjException
    {
        if (forServer)
        {
            switch (styleCode)
            {
                case  0: 
                case  1: 
                case  7: 
                case  9: 
                case 10: 
                case 100: 
                case 101: 
                case 107: 
                case 109: 
                case 110:
                    return "MDY";
                    
                case  2: 
                case 11: 
                case 12: 
                case 20: 
                case 21: 
                case 102: 
                case 111: 
                case 112: 
                case 120: 
                case 121:
                    return "YMD";
                    
                case  3: 
                case  4: 
                case  5:
                case  6:
                case 13: 
                case 103: 
                case 104: 
                case 105: 
                case 106: 
                case 113:
                    return "DMY";
                    
                case  8: 
                case 14: 
                case 108: 
                case 114:
                    // These styles show only a time, so they carry no field order and the database
                    // option decides.
                    return getPersistence().getDatabase().getOption( "date_order" );
                    
                default: 
                    JrException.throwException( -735, styleCode );
                    // Reached only if throwException returns.
                    return null;
            }
        }
        
        switch (styleCode)
        {
            case  0: 
                // Style 0 and style 100 give the same pattern.
                return "Mmm dd yyyy hh:nnAA";
            case  1: 
                return "mm/dd/yy";
            case  2: 
                return "yy.mm.dd";
            case  3: 
                return "dd/mm/yy";
            case  4: 
                return "dd.mm.yy";
            case  5: 
                return "dd-mm-yy";
            case  6: 
                return "dd Mmm yy";
            case  7: 
                return "Mmm dd, yy";
            case  8: 
            case 108: 
                return "hh:nn:ss";
            case  9: 
            case 109: 
                return "Mmm dd yyyy hh:nn:ss:sssAA";
            case 10: 
                return "mm-dd-yy";
            case 11: 
                return "yy/mm/dd";
            case 12: 
                return "yymmdd";
            case 13: 
            case 113: 
                return "dd Mmm yyyy hh:nn:ss:sss";
            case 14: 
            case 114: 
                return "hh:nn:ss:sss";
            case 20: 
            case 120: 
                return "yyyy-mm-dd hh:nn:ss";
            case 21: 
            case 121: 
                return "yyyy-mm-dd hh:nn:ss.sss";
            case 100: 
                return "Mmm dd yyyy hh:nnAA";
            case 101: 
                return "mm/dd/yyyy";
            case 102: 
                return "yyyy.mm.dd";
            case 103: 
                return "dd/mm/yyyy";
            case 104: 
                return "dd.mm.yyyy";
            case 105: 
                return "dd-mm-yyyy";
            case 106: 
                return "dd Mmm yyyy";
            case 107: 
                return "Mmm dd, yyyy";
            case 110: 
                return "mm-dd-yyyy";
            case 111: 
                return "yyyy/mm/dd";
            case 112: 
                return "yyyymmdd";
            default: 
                JrException.throwException( -735, styleCode ); 
                return null;
        }
    }
    
    /**
     * Get the number of microseconds for the date stored in the _mins buffer. 
     * @return Number of microseconds stored as part of the date in the _msecs field.
     */
    int getMicSecs()
    {
        return _msecs;
    }
    /**
     * Get the number of minutes for the date stored in the _mins buffer.
     * @return Number of minutes stored as part of the date in the _mins field.
     */
    
    int getMins()
    {
        return _mins;
    }
    
    /**
     * Get the database persistence object attached to this temporal value.
     */
    DbPersistence getPersistence()
    {
        return _persistence;
    }
    
    /**
     * Get the number of days for any temporal value.
     * @return The number of days as an int.
     */
    final int getNumberOfDays()
    {
        // Integer division drops the time of day; 2880 and 4319 minutes both give 2.
        return _mins / MINS_PER_DAY;
    }
    
    /**
     * Get the number of weeks for any temporal value.
     */
    final int getNumberOfWeeks()
    {
        return getNumberOfDays() / 7;
    }
    
    /**
     * Does nothing here; TimeValue and TimestampValue override it.
     */
    void setCurrent() throws ULjException
    {
        
    }
    
    // JrValue methods

    int pack(byte[] data, int start, int lengthBuffer, int mark_start) throws ULjException
    {
        // Microseconds are written before minutes, each widened unsigned, and both unpack methods
        // read them back in that order. Returns the end offset, not the length.
        int len = Utility.packRowpackedLong(data, start, (_msecs & INT_TO_LONG_MASK), false);
        len += Utility.packRowpackedLong(data, (start+len), (_mins & INT_TO_LONG_MASK), false);
        return start + len;
    }

    int unpack(byte[] src, int startOffset, int lengthOfIntData, int length) throws ULjException
    {
        _msecs = (int) Utility.unpackRowpackedLong(src, startOffset);
        _mins  = (int) Utility.unpackRowpackedLong(src, Utility.getNextOffset());
        return Utility.getNextOffset();
    }
    
    int unpack(InputStream inStream, byte[] data, int usageWidth, int length)
        throws ULjException, IOException
    {
        _msecs = (int) Utility.unpackRowpackedLong(inStream);
        _mins  = (int) Utility.unpackRowpackedLong(inStream); 
        // Returns the length passed in, not a count of bytes read.
        return length;
    }

    protected final void deepCopyNonNull(JrValue destination)
    {
        TemporalValue dest = (TemporalValue)destination;
        dest._mins = _mins;
        dest._msecs = _msecs; 
        // The null state is not copied here.
        dest._persistence = _persistence;
    }

    int compareValueSameType( JrValue other )
    {
        TemporalValue t2 = (TemporalValue)other;

        byte compareValue = 0;
        
        // Minutes decide first and microseconds break ties; both compare as unsigned.
        if( 0 == (compareValue = unsignedCompare( _mins, t2._mins ))) // if minutes/days are equivalent... we look at the microseconds.
        {
            compareValue = unsignedCompare( _msecs, t2._msecs );          
        }
        
        return compareValue;
    }
    
    boolean getBooleanInternal() throws ULjException
    {
        // A null value fails the null check before reaching the conversion error.
        verifyNotNull();
        errorConversion();

        return (false);
    }
    
    Date getDateInternal()
        throws ULjException
    {
        verifyNotNull();
        ExpandedTemporalValue etv = Factory.createExpandedTemporalValue( getPersistence() );
        etv.setInternal( this );
        return etv.getJavaDate();
    }
    
    long getLongInternal()
        throws ULjException
    {
        verifyNotNull(); 
        errorConversion();
        return 0;
    }
    
    /**
     * A null value gives null here instead of an error.
     */
    String getStringInternal( String formatString )
        throws ULjException
    {
        if ( isNull() )
            return null;
        
        ExpandedTemporalValue etv = Factory.createExpandedTemporalValue( getPersistence() );
        etv.setInternal( this );
        return etv.getString( formatString );
    }

    String getStringInternal()
        throws ULjException
    {

        if ( isNull() )
            return null;
            
        DbPersistence dbPer = getPersistence();
        ExpandedTemporalValue etv = Factory.createExpandedTemporalValue( dbPer );
        etv.setInternal( this );
        // Each subclass picks the database option that names its format.
        String formatString = getTemporalFormatString( dbPer );
        return etv.getString( formatString );
    }
        
    void setInternal( long val )
        throws ULjException
    {
        checkReadOnly();
        errorConversion();
    }
    
    /**
     * The string is parsed with the default format, then the subclass's copyToSelf decides which
     * parts are kept.
     */
    void setInternal( String str )
        throws ULjException
    {
        checkReadOnly();
                
        if( str == null )
        {
            setNull();
            return;
        }
            
        ExpandedTemporalValue etv = Factory.createExpandedTemporalValue( getPersistence() );    // default format
        
        etv.expandString( str );
        copyToSelf( etv );
    }
    
    void setInternal( String str, String formatString )				
        throws ULjException
    {
        checkReadOnly();
        
        if ( str == null )
        {
            setNull();
            return;
        }
            
        ExpandedTemporalValue etv = Factory.createExpandedTemporalValue( getPersistence() );	
        etv.expandString( str, formatString );
        copyToSelf( etv );
    }
    
    boolean setTestInternal( String str ) throws ULjException
    {
        // Only tests whether the string parses; this value is not changed.
        checkReadOnly();
        
        if( str == null )
            return false;       // then we eventually would try to copy something
            
        ExpandedTemporalValue etv = Factory.createExpandedTemporalValue( getPersistence() );
        return etv.expandStringTest( str ); 
    }

    /**
     * Minutes go in the high 32 bits and microseconds in the low 32; 1 minute and 5 µs give
     * 4294967301. This round-trips through setInternalSync only while _msecs is non-negative,
     * since a negative value borrows from the minutes half.
     */
    long getLongInternalSync()
        throws ULjException
    {
        verifyNotNull();

        long minHigh = (long) _mins;
        minHigh <<= 32;
        minHigh += (long)_msecs;
        return minHigh;
      
        }

    
    void setInternalSync( long sync )
        throws ULjException
    {
        checkReadOnly();

        long mHigh = sync;
        set( (int) (mHigh >>> 32) , (int) mHigh );
    }
    
    /**
     * Sets the fields without the read-only check that setInternalSync makes.
     */
    void set( int mins, int msecs )
        throws ULjException
    {
        _mins = mins;
        _msecs = msecs;
        setNotNull();
    }
    
    /**
     * Arguments are ints sign-extended to long, so the high half is 0 for non-negative ints and
     * all ones for negative ones. A negative int therefore ranks above any non-negative one, which
     * is unsigned order; -1 compares greater than 5.
     */
    private byte unsignedCompare( long i1, long i2 )
    {
        long l1 = i1 >>> 32;
        long l2 = i2 >>> 32;
        
        int comp = 0;
        
        if( l1 == l2 )
        {
            l1 = i1 & INT_TO_LONG_MASK;
            l2 = i2 & INT_TO_LONG_MASK;
            
            if( l1 > l2 )
                comp = 1;
            else if( l1 < l2 )
                comp = -1;
        }
        else if( l1 > l2 )
            comp = 1;
        else
            comp = -1;
            
        return (byte) comp; 
    }

}
