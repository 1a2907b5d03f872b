/*
 * An I/O exception that carries either a numeric code with a message, or a wrapped cause whose
 * message it reuses.
 */
package welredex.ml.uljclient.sync;

import java.io.IOException;

public class SyncClientException extends IOException {
    
    public SyncClientException(int code, String s) {
        super(s);
        _code = code;
    }
    
    public SyncClientException(Throwable t) {
        super( t != null ? t.getMessage() : "" );
        _cause = t;
    }
    public int getCode() {
        return _code;
    }
    public Throwable getCause() {
        // A cause that is this exception itself reports as null; the code constructor leaves the
        // cause null, and the cause constructor leaves the code 0.
        return _cause == this ? null : _cause;
    }
    
    private Throwable _cause;
    private int _code;
}
