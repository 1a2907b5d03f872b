package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;
import welredex.ultralitej.Value;

import java.util.Calendar;
import java.util.Date;

/**
 * The timestamp information is stored like this:
 * _msecs: mmmmmm = # of micro-secnds of the current minute.
 * _mins: ddd     = # of minutes from Jan 1st of year 1 (not necessarily year 1 AD)
 * When storing TIME information only, days are set to zero.
 */

class TimestampValue extends TemporalValue
{
    /**
     * Starts null.
     */
    TimestampValue( DbPersistence persistence )
        throws ULjException
    {
        super( persistence, JrDomain.makeDomain( 13 ) );
    }

        
        /**
         * Loads the value and null fields with the passed timestamp.
         * @param persistence
         * @param minutes
         * @param microSeconds
         * @throws ULjException
         */
    TimestampValue( DbPersistence persistence, int minutes, int microSeconds )
        throws ULjException
    {
        // Fields are set as given, with no range check.
        this( persistence );
        _mins = minutes;
        _msecs = microSeconds;
        setNotNull();
    }
    
    // initialized result is date value including minutes
    void addDaysNumeric( TimestampValue initialized_result, NumericValue numericOperand, boolean subtract ) 
            throws ULjException
    {
        // This object is scratch space. expandTime overwrites its fields with the operand, and the
        // sum is written back into this, not into initialized_result. For 1.5 days the operand
        // becomes 2160 minutes and 0 µs.
        expandTime( numericOperand );   // add minutes and microsecs retrieved from the whole part of the numeric (minutes)
                                        // and the fractional part (fractions of a minute, then converted to micro seconds).
        
        int answer_microsecs;
        int answer_minutes;
        
        if ( subtract )
        {
            // Both parts are negated; addMicroSeconds borrows a minute for the negative remainder.
            answer_microsecs = -_msecs;      // minutes and microsecs from operand
            answer_minutes = -_mins;
        }
        else
        {
            // answers are a positive temp value
            answer_microsecs = _msecs;
            answer_minutes = _mins;
        }
        
        _msecs = initialized_result._msecs;  // use day and minute values of the timestamp
        _mins = initialized_result._mins;
        
        // Microseconds go first because addMicroSeconds rebuilds the minutes from the copied
        // timestamp, which addMins then adds to and range-checks.
        addMicroSeconds(answer_microsecs, this);
        addMins(answer_minutes, this);
        setNotNull();
        
    }
     
    void copyToSelf( ExpandedTemporalValue other )
    {
        copyToSelf( (TemporalValue)other );
    }
    
    void copyToSelf( TemporalValue other )
    {
        if( other.isNull() )
        {
            setNull(true);
        }
        else
        {
            _msecs = other._msecs;
            _mins = other._mins;
            setNotNull();
        }
    }
    
    public final Value duplicate()
        throws ULjException
    {
        TimestampValue answer = new TimestampValue( _persistence );
        
        answer.setNull( isNull() );
        answer.copyToSelf( this );
        
        return( answer );
    }
    
    /**
     * Expand the timestamp minute value, based on the number of days
     * from a numeric value.  
     * @param numericOperand The numeric value to be used in the expand operation.
     */
    private void expandTime(NumericValue numericOperand) throws ULjException
    {
        JrDomain default_numeric_domain = getDefaultNumericDomain();
        NumericValue multiplier = new NumericValue( default_numeric_domain );
        NumericValue hours = new NumericValue ( default_numeric_domain );
        NumericValue fraction = new NumericValue (default_numeric_domain);
        
        multiplier.setInternal( 1440 ); // days to mins
        hours.multiplyNumeric( multiplier, numericOperand );    // operand is days as fraction of days
        
        _mins = hours.getIntInternal(); // get minutes from the day value
        
        // get rid of hours and minutes - leaving fraction of minute
        multiplier.setInternal( _mins );        // mins
        multiplier.negate();    // mins to subtract
        fraction.add(multiplier, hours, false);   // get rid of hours and minutes - leaving just the fractional portion of the minute
        
        // 1,000,000 × 60 × 10 = 600,000,000 tenths of a microsecond per minute; the extra digit
        // lets the +5 below round half up.
        multiplier.setInternal( TIMESTAMP_FRACTION * 60L * 10 ); // tenths of microseconds per minute
        hours.multiplyNumeric(multiplier, fraction);    // number of tenths of microseconds
        // For example, 0.144 of a minute is 86,400,000 tenths, and (86,400,000 + 5) / 10 =
        // 8,640,000 µs.
        _msecs = (hours.getIntInternal() + 5) / 10;       // round to microseconds
        
        
    }

    private JrDomain getDefaultNumericDomain()
        throws ULjException
    {
        // The numeric domain uses the database's precision and scale options.
        return JrDomain.makeDomain( 3,
            getIntegralOptionValue( "precision" ), getIntegralOptionValue( "scale"   ) );
    }
    
    private int getIntegralOptionValue( String option )
        throws ULjException
    {
        int iOption;
        
        try
        {
            iOption = Integer.parseInt( _persistence.getDatabase().getOption( option ) );
        }
        catch( NumberFormatException nfe )
        {
            // A non-numeric option value is reported as error -201 naming the option; 0 is used
            // only if that call returns.
            JrException.throwException( -201, option );
            iOption = 0;
        }
        
        return iOption;
    }
    
    /**
     * Same layout as getLongInternalSync, but without the null check; setFromLong is its inverse.
     */
    long getAsLong()
    {
        long minHigh = (long)_mins;
        minHigh <<= 32;
        minHigh += (long)_msecs;
        return minHigh;        
    }
    
    protected String getTemporalFormatString( DbPersistence persistence ) 
            throws ULjException
    {
        return getTemporalFormatString( persistence, "timestamp_format" );
    }

    /**
     * Holds both this object's monitor and the DbMgr._databases lock while capturing the current
     * value.
     */
    public final synchronized void setCurrent() throws ULjException
    {
        synchronized (DbMgr._databases)
        {
            ExpandedTemporalValue temp = Factory.createExpandedTemporalValue( getPersistence() );
            temp.setCurrent( 13 );
            copyToSelf( temp );
            setNotNull();
        }
    }

    void setFromLong( long minHigh )
    {
        // The int cast keeps exactly the high 32 bits, so >> and >>> give the same result here.
        _mins = (int) (minHigh >> 32);
        _msecs = (int) minHigh; 
        setNotNull();
    }

    void setInternal( Date dateValue ) throws ULjException
    {
        synchronized (DbMgr._databases)
        {
            ExpandedTemporalValue expField =
                            Factory.createExpandedTemporalValue( getPersistence() );
            Calendar myCal = Calendar.getInstance();
            myCal.setTime( dateValue );
            expField.setToCalendar( 13, myCal );
            copyToSelf( expField );
            setNotNull();
        }
    }
        

    private static JrPrimitiveConverter _timestampConverter = new JrPrimitiveTimestampConverter();
    
    //=================================================================================
    // static initialization code
    //=================================================================================
    static //static initialization, register primitive converter for TIMESTAMP
    {
        // Runs when the class loads; slot 12 of _table holds the TIMESTAMP converter.
        _table[12] = _timestampConverter;
    }
    
    private final static class JrPrimitiveTimestampConverter extends JrPrimitiveConverter
    {
        public final void convertPrimitive( JrValue source_, JrValue destination )
           throws ULjException
        {
            TimestampValue timestamp = (TimestampValue)source_;
            saveSrcValue(timestamp);
            boolean is_null = timestamp.isNull();
            
            switch (destination.getType())
            {
                // the destination types to which TIMESTAMP can be converted.
                case 10:
                    convertToLongVarcharInternal(source_, destination);
                    // Returns early, so the null state at the end is not copied for this target.
                    return;
                // The date part becomes an integer of its digits through a DateValue with
                // microseconds zeroed. The null check comes first because convertDateToInteger
                // needs a non-null value.
                case 2:
                    if (is_null)
                        break;
                    // convert the date part to its digits as an integer
                    TemporalValue date = new DateValue( timestamp.getPersistence() );
		    // Must be non-null so that its string form is available.
		    date.setNotNull();
		    date._mins = timestamp._mins;
                    date._msecs = 0;
                    destination.setInternal( date.convertDateToInteger() );
                    break;
                case 6:
                case 13:
                case 14:
                    if (!is_null )
                        ((TemporalValue)destination).copyToSelf( timestamp );
                    break;
                case 9:
                    if (!is_null)
                    {
                        String s = source_.getStringInternal();
                        destination.setInternal( s );
                    }
                    break;
		default:
                    errorConversion();
            }
            destination.setNull( is_null );
        }
    }
}
