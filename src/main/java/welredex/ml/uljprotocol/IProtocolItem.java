package welredex.ml.uljprotocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Interface for making sure protocol items can be serialized into the command
 * buffer
 *
 */
public interface IProtocolItem {

    /**
     * Serialize the protocol item to an output stream
     * @param out
     * @throws java.io.IOException
     */
    void serialize(OutputStream out) throws IOException;
}
