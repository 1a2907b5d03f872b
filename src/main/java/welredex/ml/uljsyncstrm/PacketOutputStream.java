/*
 * Collects written bytes in a fixed buffer and passes them to the wrapped stream a full packet at
 * a time, or whatever is buffered when flush is called. Writes fill _buf from _offset and flush
 * when it is full; flush hands the filled part to flushPacket, which subclasses can override.
 */
package welredex.ml.uljsyncstrm;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffers output into fixed-sized packets prior to writing it.
 */
public class PacketOutputStream extends OutputStream {
    public static final int DEFAULT_PACKET_SIZE = 512;
    private OutputStream _out;
    private byte[] _buf;
    private int _offset;

    public PacketOutputStream(OutputStream out) {
        this(out, DEFAULT_PACKET_SIZE);
    }

    public PacketOutputStream(OutputStream out, int packetSize) {
        if (packetSize < 1 || packetSize > 0xffff) {
            throw new IllegalArgumentException("Bad packet size " + packetSize);
        }
        _out = out;
        _buf = new byte[packetSize];
    }

    public void close() throws IOException {
        // Leftover bytes are flushed first, and a failed flush is swallowed so the wrapped stream
        // still gets closed.
        try {
            if (_offset > 0) {
                flush();
            }
        } catch (IOException ex) {
            // ignore.
        }
        if (_out != null) {
            _out.close();
        }
    }
    public synchronized void flush () throws IOException {
        try {
            flushPacket(_buf, 0, _offset);
        } finally {
            // _offset is reset even when the write fails, so buffered bytes are dropped rather
            // than resent.
            _offset = 0;
        }
    }

    protected void flushPacket(byte[] buf, int offset, int len) throws IOException {
        if (_out != null) {
            if (len > 0) {
                _out.write(buf, offset, len);
            }
            _out.flush();
        }
    }

    public synchronized void write(int b) throws IOException {
        _buf[_offset++] = (byte) b;
        if (_offset >= _buf.length) {
            flush();
        }
    }
    /**
     * Example with 512-byte packets: _offset 500 and len 30 copies 12 bytes, flushes a full
     * packet, then copies the last 18.
     */
    public synchronized void write(byte b[], int offset, int len) throws IOException {
        while (len > 0) {
            int n = _buf.length - _offset;
            if (len > 0 && n > 0) {
                n = Math.min(n, len);
                System.arraycopy(b, offset, _buf, _offset, n);
                offset += n;
                len -= n;
                _offset += n;
            }
            if (_offset >= _buf.length) {
                flush();
            }
        }
    }
}
