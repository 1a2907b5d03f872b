/*
 * An I/O exception for a sync in an unexpected state, with messages built from the actual and
 * expected values, or wrapping a cause.
 */
package welredex.ml.uljclient.sync;

import java.io.IOException;

public class SyncException extends IOException {
    
    public SyncException() { }
    public SyncException(String s) { super(s); }
    public SyncException(int actual, int expected) {
        // The actual value comes first, so `SyncException(3, 5)` reads "Bad state: expected 5 not
        // 3".
        super("Bad state: expected " + expected + " not " + actual);
    }
    public SyncException(int actual, int min, int max) {
        super("Bad state: expected between " + min + " and " + max + ", not " + actual);
    }
    public SyncException(Throwable t) {
        super( t != null ? t.getMessage() : "" );
        _cause = t;
    }
    public Throwable getCause() {
        return _cause == this ? null : _cause;
    }
    
    private Throwable _cause;
}
