package welredex.ml.uljclient.sync;

import java.io.IOException;

/**
 * The <code>AuthenticationException</code> class is thrown when the
 * synchronization server returns an authentication error for some reason.
 *
 */

public class AuthenticationException extends IOException {

    /**
     * No message reaches IOException, so getMessage() returns null; callers read status and value
     * instead.
     */
    public AuthenticationException(int status,  int value) {
	_status = status;  _value = value;
    }

    public int getStatus() { return _status; }
    public int getValue() { return _value; }

    private int _status;
    private int _value;

}
