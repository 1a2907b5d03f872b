/*
 * Holds a time of day only: minutes are reduced modulo MINS_PER_DAY, and microseconds past the
 * minute are kept as given. Values arrive from strings, Java Dates, the current clock or other
 * temporal values, and copyToSelf strips the day part on each path. A static block registers a
 * converter in the shared _table, which routes TIME values to other types by destination type
 * code.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;
import welredex.ultralitej.Value;

import java.util.Calendar;
import java.util.Date;

class TimeValue extends TemporalValue
{
    TimeValue( DbPersistence persistence ) throws ULjException
    {
        super( persistence, JrDomain.makeDomain( 14 ) );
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
            // Example: 1500 minutes becomes 1500 % 1440 = 60, so only 01:00 survives and the date
            // part is dropped.
            _mins = other._mins % MINS_PER_DAY;             // we only want the micro second and minute portion
            setNotNull();
        }
    }
    
    public final Value duplicate()
        throws ULjException
    {
        TimeValue answer = new TimeValue( _persistence );
        
        // The null state is set before copying, because copyToSelf only marks null when the source
        // is null and otherwise takes the minutes and microseconds.
        answer.setNull( isNull() );
        answer.copyToSelf( this );
        
        return( answer );
    }
    
    protected String getTemporalFormatString( DbPersistence persistence )
        throws ULjException
    {
        return getTemporalFormatString( persistence, "time_format" );
    }

    public final void setCurrent() throws ULjException
    {
        // Uses the same lock on DbMgr._databases that TimestampValue takes in setCurrent and
        // setInternal(Date).
        synchronized( DbMgr._databases )
        {
            ExpandedTemporalValue temp = Factory.createExpandedTemporalValue( getPersistence() );
            temp.setCurrent( 14 );
            copyToSelf( temp );
            setNotNull();
        }
    }

    void setInternal( Date dateValue ) throws ULjException
    {
        ExpandedTemporalValue expField = 
                    Factory.createExpandedTemporalValue(getPersistence());
        Calendar myCal = Calendar.getInstance();
        myCal.setTime(dateValue);
        // The Calendar comes from Calendar.getInstance(), so its fields follow the default time
        // zone and locale.
        expField.setToCalendar( 14, myCal );
        copyToSelf( expField );
        setNotNull();    
    }

    void setInternal(String s) throws ULjException
    {
        super.setInternal(s);
        // The inherited parse ends in this class's copyToSelf, so the minutes are reduced modulo
        // MINS_PER_DAY there and again here.
        _mins %= MINS_PER_DAY;    // we only want the microsecond and minute portion
    }
    
    
    /**
     * This field is declared above the static block, so it is initialized first and the block
     * stores a non-null converter.
     */
    private static JrPrimitiveConverter _timeConverter = new JrPrimitiveTimeConverter();
    
    //=================================================================================
    // static initialization code
    //=================================================================================
    static //static initialization, register primitive converter for TIME
    {
        _table[13] = _timeConverter;
    }
    
    private final static class JrPrimitiveTimeConverter extends JrPrimitiveConverter
    {
        public final void convertPrimitive( JrValue source_, JrValue destination )
           throws ULjException
        {
            TimeValue time = (TimeValue)source_;
            saveSrcValue(time);
            boolean is_null = time.isNull();
            
            switch (destination.getType())
            {
                // the destination types to which TIME can be converted.
                case 10:
                    // This branch returns early, so it skips the final setNull below.
                    convertToLongVarcharInternal(source_, destination);
                    return;
                case 13:
                case 14:
                    if (!is_null )
                        ((TemporalValue)destination).copyToSelf( time );
                    break;
                case 9:
                    if (!is_null )
                    {
                        // The string is formatted with the time_format option before the
                        // destination parses it.
                        String s = source_.getStringInternal();
                        destination.setInternal( s );
                    }
                    break;
                default:
                    errorConversion();
            }
            // A null source leaves the destination's data untouched in every branch and only sets
            // its null flag here.
            destination.setNull( is_null );
        }
    }
}
