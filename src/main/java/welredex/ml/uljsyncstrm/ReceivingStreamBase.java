package welredex.ml.uljsyncstrm;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream which reads data from another
 * input stream, which is organised into chunks.
 * This is equivalent to reading and discarding all the chunk headers
 */
abstract public class ReceivingStreamBase extends InputStream {
    /**
     * Counts bytes of the current chunk still unread from _in; subclasses set it in getMoreData.
     */
    protected int    _chunkRemaining;
    protected InputStream _in;

    private static final int BUFFER_SIZE = IStreamHTTPParms.DEFAULT_BUFFER_SIZE;
    private byte[] _buffer = new byte[BUFFER_SIZE];
    private int _bufferRemaining = 0;
    private int _bufferOffset = 0;

    protected void cleanup() {
        if (_in != null) {
            try {
                _in.close();
            } catch (IOException ex) {
                // Ignore
            }
        }
        _in = null;
        _chunkRemaining = 0;
    }

    public void close() {
        cleanup();
    }

    public final int read() throws IOException {
        if (_bufferRemaining <= 0) {
            if (_chunkRemaining <= 0) {
                getMoreData();
            }
            if (_chunkRemaining <= 0) {
                return -1;
            }
            // Never reads past the chunk end, so chunk headers stay in _in for getMoreData to
            // parse.
            _bufferRemaining = _in.read(_buffer, 0, Math.min(_chunkRemaining, BUFFER_SIZE));
            _bufferOffset = 0;
            // A short read or end of stream from _in is treated as the end of data.
            if (_bufferRemaining <= 0) {
                return -1;
            }
            _chunkRemaining -= _bufferRemaining;
        }
        int val = _buffer[_bufferOffset] & 0xff;
        _bufferOffset++;
        _bufferRemaining--;
        return val;
    }

    public final int read(byte[] dest) throws IOException {
        return read(dest, 0, dest.length);
    }

    public final int read(byte[] dest, int offset, int len) throws IOException {
        int totalRead = 0;
        while (len > 0) {
            if (_bufferRemaining <= 0) {
                if (_chunkRemaining <= 0) {
                    getMoreData();
                }
                if (_chunkRemaining <= 0) {
                    return totalRead;
                }
                _bufferRemaining = _in.read(_buffer, 0, Math.min(_chunkRemaining, BUFFER_SIZE));
                _bufferOffset = 0;
                if (_bufferRemaining <= 0) {
                    // Returns 0 or -1 and drops bytes already copied into dest during this call; a
                    // caller cannot tell end of stream from a partial read here.
                    return _bufferRemaining;
                }
                _chunkRemaining -= _bufferRemaining;
            }
            int copyLen = Math.min(len, _bufferRemaining);
            System.arraycopy(_buffer, _bufferOffset, dest, offset, copyLen);
            offset += copyLen;
            len -= copyLen;
            _bufferRemaining -= copyLen;
            _bufferOffset += copyLen;
            totalRead += copyLen;
        }
        return totalRead;
    }

    /**
     * Must read the next chunk header and set _chunkRemaining, leaving it at 0 or below when no
     * data remains.
     */
    abstract protected void getMoreData() throws IOException;
}
