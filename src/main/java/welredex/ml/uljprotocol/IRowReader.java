package welredex.ml.uljprotocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Reads row data and writes it to a passed in output stream.
 * @see IRowWriter
 */
public interface IRowReader
{
    /**
     * Read a row from the database 
     * @param out location to write row data to
     * @return the number of bytes written
     */
    public int read(final OutputStream out) throws IOException;
}
