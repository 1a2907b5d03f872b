/*
 * Contract for sources that write sync stream data into a given OutputStream.
 */
package welredex.ultralitej.implementation;

import java.io.IOException;
import java.io.OutputStream;

interface JrSyncInputStream
{
    public int readSyncStream(OutputStream outs)
      throws IOException;
}
