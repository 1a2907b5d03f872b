package welredex.ml.uljprotocol;

import welredex.ml.uljutil.BufferedInputStream;

import java.io.IOException;

/**
 * Row writer
 */
public interface IRowWriter
{
    /**
     * Write a set of rows
     * @param flags
     * @param in
     * @throws IOException
     */
    public int write(final byte flags, final BufferedInputStream in) throws IOException;

    /**
     * Get maximum size of rows to write
     * @return Maximum size of rows to write
     */
    public int getMaxSize();

}
