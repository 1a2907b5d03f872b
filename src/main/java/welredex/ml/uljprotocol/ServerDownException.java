package welredex.ml.uljprotocol;

import java.io.IOException;

/**
 * ServerDownException is thrown when the server ends the stream before a reply is complete.
 */
public class ServerDownException extends IOException {
    /**
     * Carries no message; the exception type alone says the reply was cut off.
     */
    public ServerDownException()
    {
    }
}
