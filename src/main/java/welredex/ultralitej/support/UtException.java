package welredex.ultralitej.support;

/**
 * Exception used by the UltraLiteJ utilities
 * welredex.ultralitej.support.UtException
 */
public class UtException extends java.lang.Exception
{
    //Private member variables
    private int _code;



    /**
     * One shared instance is thrown for every out-of-memory case so no new object must be
     * allocated then; its stack trace is from class initialisation.
     */
    private static UtException _out_of_memory = new UtException(UtException.OUT_OF_MEMORY);

    //Public member variables
    //Specific runtime exceptions
    /**
     * Out of memory exception
     */
    public static final int OUT_OF_MEMORY = -1;

    public static final int ILLEGAL_SWITCH = -2;

    public static final int NO_VALUE_FOR_SWITCH = -3;

    public static final int UNEXPECTED_SWITCH_VALUE = -4;

    public static final int VALUE_REQUIRED = -5;

    public static final int REQUIRED_SWITCH_MISSING = -6;

    public static final int MISSING_OUTPUT_FILE = -7;

    public static final int CONFLICTING_SWITCHES = -8;

    public static final int ILLEGAL_VALUE = -9;

    public static final int FILE_ALREADY_EXISTS = -10;

    public static final int TYPE_NOT_FOUND = -11;

    public static final int INPUT_FILE_NOT_FOUND = -12;

    public static final int MISSING_INPUT_FILE = -13;



    /**
     * Chains further exceptions for callers that walk getNextException.
     */
    private UtException _next;

    /**
     * Constructs an exception with the given message.
     * @param s the string that contains error reason
     */
    public UtException( String s )
    {
        // An exception built from a string has error code 0 and no next exception.
        super(s);
    }
    /**
     * Constructs an exception whose message is looked up from the error code.
     * @param code the error code
     */
    public UtException( int code )
    {
        // The message is looked up with no arguments, so any placeholder for an argument is
        // formatted from null.
        super( UtMsgs.getErrorMessage( code, null, null ) );
        _code = code;
        _next = null;
    }
   //****************************************************************

    /**
     * Constructs an exception from an error code, its message arguments
     * and the next exception in the sequence.
     * @param code
     * @param s
     * @param vendorCode
     * @param next
     */
    public UtException(int code, String s, String vendorCode, UtException next) throws UtException
    {
        // The declared throws clause is never exercised by the body.
        super(UtMsgs.getErrorMessage(code, s, vendorCode));
        _code = code;
        _next = next;
    }

    //Normal methods
    /**
     * Tells the caller which code of error is stored in the exception.
     * The code can be matched against the predefined constants.
     * @return Returns the error code.
     */
    public int getErrorCode()
    {
        return _code;
    }

     /**
     * Allows obtaining error sequence.
     * @return Next exception in the sequence or null if there is none.
     */
    public UtException getNextException()
    {
        return _next;
    }
//**********************************************************************
    /**
     * Produces an exception out of some error code and throws it
     * @param code
     * @throws UtException
     */
     static public void throwException(int code) throws UtException
    {
        throwException(code, null, null, null);
    }
    static public void throwException(int code, int intArg) throws UtException
    {
        // The int is passed as its decimal text for message substitution.
        throwException(code, Integer.toString(intArg), null, null);
    }

    static public void throwException(int code, String s) throws UtException
    {
        throwException(code, s, null, null);
    }

    static public void throwException(int code, String s, String vendorCode) throws UtException
    {
        throwException(code, s, vendorCode, null);
    }

    static public void throwException(int code, UtException parent) throws UtException
    {
        throwException(code, null, null, parent);
    }

    static public void throwException(int code, String s, UtException parent) throws UtException
    {
        throwException(code, s, null, parent);
    }

    static public void throwException(int code, String s, String vendorCode, UtException parent) throws UtException
    {
        // Every overload ends here, so all of them always throw and never return normally.
        throw new UtException(code, s, vendorCode, parent);
    }

    static public void outOfMemory() throws UtException
    {
        throw _out_of_memory;
    }
}
