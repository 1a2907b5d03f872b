package welredex.ml.uljsyncstrm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The streaming interface to send and receive data.
 */
public interface ISyncStream extends IBytesSentRecvedObserver {


    /**
     * @return the object to lock on while reading
     */
    Object readLock();

    /**
     * @return the object to lock on while writing
     */
    Object writeLock();



    /**
     * Closes the connection
     * @throws IOException
     */
    public void closeConnection() throws IOException;

    /**
     * Flushes the stream
     * @throws IOException
     */
    void flush() throws IOException;

    /**
     * getInputStream
     * @return stream to read from
     * @throws IOException
     */
    InputStream getInputStream() throws IOException;

    /**
     * getOutputStream
     * @return stream to write to
     * @throws IOException
     */
    OutputStream getOutputStream() throws IOException;

}
