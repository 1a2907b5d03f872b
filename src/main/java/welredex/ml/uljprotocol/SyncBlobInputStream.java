package welredex.ml.uljprotocol;

import java.io.IOException;

/**
 * A stream of BLOB data that arrives in chunks, each led by its length.
 */
public interface SyncBlobInputStream {
    /**
     * @return the length of the next chunk, 0 at the end of the value
     */
    public int getChunkLength() throws IOException;

    /**
     * The arguments are in InputStream.read order: buffer, offset into it, byte count.
     */
    public int read(byte[] b, int off, int len) throws IOException;
}
