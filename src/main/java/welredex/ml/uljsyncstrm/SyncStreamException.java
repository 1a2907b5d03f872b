package welredex.ml.uljsyncstrm;

import java.io.IOException;

/**
 * SyncStreamException
 */
public class SyncStreamException extends IOException {

    /**
     * Creates a new instance of <code>SyncStreamException</code> without detail message.
     */
    public SyncStreamException() {
    }


    /**
     * Constructs an instance of <code>SyncStreamException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public SyncStreamException(String msg) {
        super(msg);
    }
}
