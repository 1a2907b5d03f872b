package welredex.ml.uljsyncstrm;

import java.io.IOException;

/**
 * An interface for notification for sent and received bytes
 */
public interface IBytesSentRecvedListener {
    /**
     * incrementSentCount
     * @param bytes - the number of bytes sent over the stream
     */
    void incrementSentCount(int bytes) throws IOException;
    /**
     * incrementRecvedCount
     * @param bytes - the number of bytes received over the stream
     */
    void incrementRecvedCount(int bytes) throws IOException;
}
