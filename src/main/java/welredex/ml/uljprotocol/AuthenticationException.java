package welredex.ml.uljprotocol;

/**
 * A ConnectException sub-class for signalling an authentication failure
 * to the protocol.
 */
public class AuthenticationException extends ConnectException {

    /**
     * Both fields stay zero unless the two-argument constructor is used, so a zero status can mean
     * "not supplied" as well as a real zero.
     */
    private long _status = 0;
    private long _value = 0;

    /**
     * Authentication Exception with no message and zero status and value
     */
    public AuthenticationException() {
        super();
    }
    /**
     * Authentication Exception with a message field and no status or value field
     * @param s the text message string
     */
    public AuthenticationException(String s) {
        super(s);
    }
    /**
     * Authentication Exception without a message field but with a status or value field
     * @param status longword status passed to the client application
     * @param value   longword value passed to the client application
     */
    public AuthenticationException(final long status, final long value) {

        // This constructor calls the no-argument super constructor, so getMessage() returns null
        // for exceptions built this way.
        _status = status;
        _value = value;
    }

    /**
     * Get the status field of the exception
     * @return authentication status
     */
    public long getStatus() {
        return _status;
    }

    /**
     * Get the value field of the exception
     * @return authentication value
     */
    public long getValue() {
        return _value;
    }
}
