package welredex.ml.uljprotocol;

/**
 * A ConnectException sub-class for signalling any error condition to the
 * protocol.
 */
public class ConnectException extends Exception {

    /**
     * Empty constructor
     */
    public ConnectException() {
        // Both constructors pass straight through to Exception; subclasses such as
        // AuthenticationException add their own data.
        super();
    }
    /**
     * Create a connection exception with a given message
     * @param s   the exception message
     */
    public ConnectException(String s) {
        super(s);
    }
}
