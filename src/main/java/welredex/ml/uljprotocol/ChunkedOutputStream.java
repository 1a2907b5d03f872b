package welredex.ml.uljprotocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Support for MobiLink sub-commands and chunking.  When you create a
 * ChunkedOutputStream object, you must tell it the total size of the
 * byte stream that will eventually be written and the command handle
 * of the command (request or response) to which this stream belongs.
 * Whenever the current chunk is full, a new chunk header is written
 * automatically before the next byte.
 */
class ChunkedOutputStream extends OutputStream {

    OutputStream _os;
    int _totalLen;
    int _written;
    int _index;
    long _handle;
    boolean _firstChunk = true;


    /**
     * Create a chunked output stream
     * @param os underlying output stream
     * @param totalLen  total length of all the bytes written to the stream (across all chunks)
     * @param handle  command handle of the request or response to which this stream applies
     */
    ChunkedOutputStream(final OutputStream os, final int totalLen, final long handle) {

        _os = os;
        _written = 0;
        _totalLen = totalLen;
        _index = 0;
        _handle = handle;
    }

    /**
     * Write a single byte, starting a new chunk first if the current one is full.
     * @param c byte to write
     * @throws java.io.IOException    if there is a network error
     */
    public void write (final int c) throws IOException {

        // 65537 is the chunk's 65535 length-field limit plus the 2 bytes of the length field
        // itself, which the length value does not count.
        if (_written == 65537)
            writeHeader();

        _os.write(c);
        ++_written;
    }

    /**
     * write writes out an array of bytes.  In this protocol implementation it is
     * essential that all bytes in the chunk be written with no interruption and in
     * the order specified.
     * @param data data to write
     * @throws java.io.IOException
     */
    public void write(final byte [] data) throws IOException {
        write(data, 0, data.length);
    }

    /**
     * Write data to the stream considering the size restrictions on chunked output streams.  In this
     * protocol implementation it is
     * essential that all bytes in the chunk be written with no interruption and in 
     * the order specified.
     * @param data  data to write
     * @param pos  location to start writing data
     * @param len  number of bytes to write
     * @throws java.io.IOException if there is a network error
     */
    public void write(final byte [] data, final int pos, final int len) throws IOException {
        int len1 = len;
        int pos1 = pos;
        // Splits the array across as many chunks as needed, filling each current chunk exactly to
        // 65537 bytes before a new header goes out.
        while (_written+len1 > 65537) {

            // This can be zero when the chunk is already exactly full; the header is then written
            // without copying any data.
            final int toWrite = 65537 - _written;

            if (toWrite > 0) {
                _os.write(data, pos1, toWrite);
                pos1+=toWrite;
                len1-= toWrite;
                _written += toWrite;
            }
            // The header bytes pass through this stream and raise _written, so they count against
            // the new chunk's space.
            writeHeader();
        }
        _os.write(data, pos1, len1);
        _written += len1;
    }


    /**
     * Write the header of the next chunk.  The header itself is written through
     * this stream, so its bytes are subtracted again when the next header is written.
     * @throws java.io.IOException if there is a network error
     */
    private void writeHeader() throws IOException {
        if (_firstChunk) {
            // The first chunk's 7 counted bytes are the command header, and later chunks' 9 are
            // their chunk header, so only payload bytes are taken off _totalLen.
            _written-=7;
            _firstChunk = false;
        } else {
            _written-=9;
        }

        _totalLen-=_written;
        _written = 0;

        // The length field excludes its own 2 bytes, so a final chunk of 100 payload bytes gets
        // the length 100 + 9 - 2 = 107.
        boolean isLast = (_totalLen+9-2 <= 65535);
        if (isLast) {
            new ProtocolUInt16(_totalLen+9-2).serialize(this);
        } else {
            new ProtocolUInt16(65535).serialize(this);
        }
        // Only the low 16 bits of the handle fit here; handles from ProtocolCommand stay at or
        // below 32768.
        new ProtocolUInt16((int)_handle).serialize(this);
        if (isLast) {
            new ProtocolUInt8((short)ProtocolCommand.CCF_LST).serialize(this);
        } else {
            new ProtocolUInt8((short)0).serialize(this);
        }
        // Chunk indices start at 1 because the command header itself counts as chunk 0.
        new ProtocolUInt32(++_index).serialize(this);
    }



}
