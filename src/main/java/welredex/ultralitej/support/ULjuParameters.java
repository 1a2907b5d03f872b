package welredex.ultralitej.support;

/**
 * The ULjuParameters class is reponsible for interpreting the command line
 * parameters.
 */
public class ULjuParameters
{
    /**
     * A utility class for storing the values that represent various
     * switches in the command line parameters.
     */
    UtArray _switches;
    /**
     * A utility class for storing the values that define the command
     * line parameters.
     */
    UtArray _values;
    /**
     * Switches should not be used twice, so we keep track of the ones that
     * have been used.
     */
    boolean[] _isSwitchUsed;
    /**
     * Values should not be used twice, so we keep track of the ones that
     * have been used.
     */
    boolean[] _isValueUsed;
    /**
     * Stores the index value of the most recently used bare value.
     */
    int bareValueCount;
    /**
     * Creates a class for storing and searching parameter values.
     * @param args is the array of the input command line arguments.
     * @exception UtException may occur if illegal values are present.
     */
    public ULjuParameters(String[] args) throws UtException
    {
        // _switches and _values are kept parallel: index i of each describes the same argument
        // position, with null in whichever slot does not apply.
        _switches = new UtArray();
        _values = new UtArray();

        for( int ii = 0; ii < args.length; ii++ )
        {
            if( isSwitch( args[ii] ) )
            {
                // The leading '-' or '/' is stripped, so lookups use the bare switch name.
                _switches.append( args[ii].substring( 1, args[ii].length() ) );
                if( ii + 1 == args.length ) //no more args
                {
                    // A switch as the last argument gets a null value, keeping both lists the same
                    // length.
                    _values.append( null );
                    break;
                }
                else if( isSwitch( args[ii + 1] ) )
                {//next arg is a new switch
                    _values.append( null );
                }
                else
                {//next arg is the value for the previous switch
                    _values.append( args[ii + 1] );
                    // The value argument is consumed here so the loop does not treat it as a bare
                    // value.
                    ii++;
                }
            }
            else
            {//is bare value - need to check for backwards compatibility
                // A bare value is stored with a null switch; "a -x v b" gives switches [null, "x",
                // null] and values ["a", "v", "b"].
                _values.append( args[ii] );
                _switches.append( null );
            }
        }
        //create the bool arrays of same length as values and switches
        _isSwitchUsed = new boolean[_switches.count()];
        _isValueUsed = new boolean[_values.count()];
        //set used null switches as True, all other values are set to false.
        int ii = 0;
        while( ii < _switches.count() )
        {
            if( _switches.elementAt( ii ) == null )
            {
                // Null switch slots start as used so validateSwitches ignores them, and
                // findNextBareValue uses this flag to recognise bare values.
                _isSwitchUsed[ii] = true;
            }
            else
            {
                _isSwitchUsed[ii] = false;
            }
            ii++;
        }
        //set used indexes as True, all other values are set to false.
        ii = 0;
        while( ii < _values.count() )
        {
            if( _values.elementAt( ii ) == null )
            {
                // Null value slots start as used so they are never reported as unused or returned
                // as bare values.
                _isValueUsed[ii] = true;
            }
            else
            {
                _isValueUsed[ii] = false;
            }
            ii++;
        }
    }

    /**
     * Retrieves a REQUIRED switch's value.
     * @param name is the switch's value that will be compared and returned.
     * @exception UtException is thrown if the value for a
     * REQUIRED switch is not specified
     * @return Returns a value associated with the switch.
     */
    public String getRequiredValue( String name ) throws UtException
    {
        // This also marks the switch as used, even if the method then throws.
        int index = isSwitchDefined( name );
        if( index > -1 )
        {
            if( _values.elementAt( index ) == null )
            {
                UtException.throwException( UtException.VALUE_REQUIRED, name );
            }
            _isValueUsed[index] = true;
            return (String)_values.elementAt( index );
        }
        else
        {
            UtException.throwException( UtException.REQUIRED_SWITCH_MISSING, name );
        }
        // Unreachable in practice since throwException always throws; present only to satisfy the
        // compiler.
        return "";
    }

    /**
     * Verifies a switch exists without a value attached to it.
     * @param name is the switch value that will be compared
     * @exception UtException is thrown if
     * a switch was sepcified with a value
     * @return Returns true if switch was specified without a value
     */
    public boolean switchExists( String name ) throws UtException
    {
        int index = isSwitchDefined( name );
        if( index == -1 )
        {
            return false;
        }
        else
        {
            // A switch given with no following value counts as present; a value given with it is
            // rejected.
            if( _values.elementAt( index ) == null )
            {
                return true;
            }
            else
            {
                UtException.throwException( UtException.UNEXPECTED_SWITCH_VALUE,
                    (String)_switches.elementAt( index ) );
                return false;
            }
        }
    }

    /**
     * Returns switch values that are not REQUIRED.
     * @param name is the switch value that will be compared
     * @return Returns a value associated with the switch.  If switch is
     * defined without a value, or is not defined, then null is returned.
     */
    public String getSwitchValue( String name )
    {
        int index = isSwitchDefined( name );
        if( index == -1 )
        {
            return null;
        }
        else //switch was specified
        {
            // A switch with no value also returns null here, so callers cannot tell "absent" from
            // "present without value".
            _isValueUsed[index] = true;
            return (String)_values.elementAt( index );
        }
    }

     /**
     * Finds the next bare value that has not been read yet and remembers
     * its index.
     * @return Returns an untyped bare value to the calling program, or null
     * if there is none left.
     */
    public String getNextBareValue()
    {
        String value = "";
        // Each call consumes one bare value in argument order, so repeated calls walk through them
        // until null.
        bareValueCount = findNextBareValue(_values, _isSwitchUsed, _isValueUsed);
        if( bareValueCount == -1)
        {
            value = null;
        }
        else
        {
            value = (String)_values.elementAt(bareValueCount);
        }
        return value;
    }

    /**
     * A static method that returns true if there is an immediate
     * '-' or '/' prefix.
     * @param arg is the switch value that will be compared
     * @return Returns true if there is a switch.
     */
    private static boolean isSwitch(String arg)
    {
        boolean isSwitchFound = false;
        // An empty argument is never a switch, which also keeps charAt(0) from throwing.
        if (arg.length() == 0)
        {
            return isSwitchFound;
        }
        char subString = arg.charAt(0);
        // A value starting with '-' or '/', such as an absolute path on some systems, is read as a
        // switch.
        if (subString == '-' || subString == '/')
        {
            isSwitchFound = true;
        }
        return isSwitchFound;
    }

    /**
     * Identifies if there is a switch defined in the array of switches
     * and marks it as used.
     * @param name is the switch value that will be compared
     * @return Returns the index of where the switch is stored in the
     * array or -1 if no switch was found.
     */
    public int isSwitchDefined(String name)
    {
        int index = -1;
        int existingIndex;
        for( existingIndex = 0; existingIndex < _switches.count();
            existingIndex++ )
        {
            // The loop does not break, so if a switch is repeated the last occurrence wins and
            // earlier ones stay unused. name must not be null.
            if( name.equals( (String)_switches.elementAt( existingIndex ) ) )
            {
                index = existingIndex;
            }
        }
        if (index > -1)
        {
            _isSwitchUsed[index] = true;
        }
        return index;
    }

    /**
     * A static method that returns the index of a bare value
     * that has been found and not completely processed.
     * @param values is the array of values to look in
     * @param switchUsed is the array of switches that have been previously read
     * @param valueUsed is the array containing information on which values have already been processed
     * @return Returns the index of the next unused bare value, or -1 if there is none.
     */
    private static int findNextBareValue(UtArray values, boolean[] switchUsed, boolean[] valueUsed)
    {
        //check for bare values (-a xxx /a xxx). Theose switches that have been read
        //before and appear at other indexes should not be considered.
        //Also, bare value should have Values at the same index that have
        //been used.
        int index = -1;
        for( int existingIndex = 0; existingIndex < values.count();
            existingIndex++ )
        {
            // A slot whose switch is used but whose value is not used is taken as bare. A switch
            // that was looked up but whose value was never read also matches this test, so it can
            // be returned as a bare value.
            if ( !valueUsed[existingIndex] && switchUsed[existingIndex])
            {
                index = existingIndex;
                valueUsed[index] = true;
                break;
            }
        }
        return index;
    }

    /**
     * Checks if all switches present in parameter value were used
     * @return Returns true if all switches have been used.
     */
    private boolean validateSwitches() throws UtException
    {
        boolean usedSwitches = false;
        int switchCount = 0;
        int usedSwitchCount = 0;
        int numSwitches = _switches.count();
        for( int existingIndex = 0; existingIndex < numSwitches;
            existingIndex++ )
        {
            if( (String)_switches.elementAt( existingIndex ) != null )
            {
                switchCount++;
                if( _isSwitchUsed[existingIndex] )
                {
                    usedSwitchCount++;
                }
                else
                {
                    // The first unused switch throws, so the false return is only reached when
                    // counts differ without throwing, which cannot happen.
                    UtException.throwException( UtException.ILLEGAL_SWITCH,
                        (String)_switches.elementAt( existingIndex ) );
                }
            }
        }
        if( usedSwitchCount == switchCount )
        {
            usedSwitches = true;
        }
        return usedSwitches;
    }

    /**
     * Checks if all the values present in the parameter value were used
     * @return Returns true if all values have been used.
     */
    private boolean validateValues() throws UtException
    {
        boolean usedValues = false;
        int valueCount = 0;
        int usedValueCount = 0;
        int numValues = _values.count();
        for( int existingIndex = 0; existingIndex < numValues;
            existingIndex++ )
        {
            if( (String)_values.elementAt( existingIndex ) != null )
            {
                valueCount++;
                if( _isValueUsed[existingIndex] )
                {
                    usedValueCount++;
                }
                else
                {
                    UtException.throwException( UtException.ILLEGAL_VALUE,
                        (String)_values.elementAt( existingIndex ) );
                }
            }
        }
        if( usedValueCount == valueCount )
        {
            usedValues = true;
        }
        return usedValues;
    }

    /**
     * Checks that all switches and values on the command line were used.
     */
    public boolean validateCommand() throws UtException
    {
        // Switches are checked before values, so an unused switch is reported ahead of an unused
        // value.
        boolean validSwitches = validateSwitches();
        boolean validValues = validateValues();
        if( validSwitches && validValues )
        {
            return true;
        }
        return false;
    }
}
