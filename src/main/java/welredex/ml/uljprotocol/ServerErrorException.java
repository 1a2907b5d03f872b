package welredex.ml.uljprotocol;

import java.io.IOException;

/**
 * ServerErrorException is thrown when the server replies with an error.
 */
public class ServerErrorException extends IOException {
    private final int _code;
    private final String _desc;

    public ServerErrorException(int code, String desc)
    {
        // The description is also the exception message, so getMessage and getErrorString return
        // the same text.
        super(desc);
        _code = code;
        _desc = desc;
    }

    public int getErrorCode()
    {
        return _code;
    }

    public String getErrorString()
    {
        return _desc;
    }
}
