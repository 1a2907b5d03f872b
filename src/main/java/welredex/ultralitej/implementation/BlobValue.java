/*
 * Manages a BLOB value whose bytes live in a chain of database pages and are reached through
 * streams built by subclasses. Writes go through one output stream kept in _ostream, while reads
 * may have several input streams listed in _input_streams. endUpdatePhase closes the output stream
 * so the total length is stored, and closeIOStreams, release and setNull release every open
 * stream. Copies to another BLOB or to a BINARY value read the data back through an input stream,
 * and unpack rebuilds the page chain from length-prefixed chunks.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;
import welredex.ultralitej.Value;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

abstract class BlobValue extends JrValue {

    static {
        // Runs when the class loads and registers the converter below in slot 11 of the shared
        // _table.
        _table[11] = new JrPrimitiveBlobConverter();
    }
    protected DbPersistence _persistence;
    protected boolean _blob_id_copied;
    private boolean _released; // "true" once the value has been released
    protected JrArray _input_streams;
    protected BlobBinaryOutputStream _ostream;

    /**
     * Refuses to open readers while a writer is open, raising -1100. The reader list is created
     * only on first need.
     */
    void prepareForInput() throws ULjException {
        if (_ostream != null) {
            JrException.throwException(-1100, 0);
        }

        if (_input_streams == null) {
            _input_streams = new JrArray();
        }

        _released = false;
    }

    /**
     * Writing needs exclusive use: any open writer or any listed reader raises -1100. It also
     * clears _blob_id_copied for the new content.
     */
    void prepareForOutput() throws ULjException {

        // need to verify that this blob is not open
        if (_ostream != null || _input_streams != null && _input_streams.count() > 0) {
            JrException.throwException(-1100, 0);
        }

        _released = false;
        _blob_id_copied = false;
    }

    BlobValue(DbPersistence persistence) throws ULjException {
        // Type 12 is the type the converter below casts to BlobValue.
        super(JrDomain.makeDomain(12));
        _persistence = persistence;
    }

    int getPageSize() {
        return _persistence.getDatabase().getConfiguration().getPageSize();
    }

    abstract InputStream createInputStream() throws ULjException;

    abstract BlobBinaryOutputStream createOutputStream() throws ULjException;

    boolean blobIdCopied() {
        return this._blob_id_copied;
    }

    abstract int pack(byte[] buffer, int offset, int buffer_length, int page_no) throws ULjException;

    abstract BlobValue allocNewBlob() throws ULjException;

    void duplicateTo(BlobValue result) throws ULjException {
        // A null source makes the copy null. Otherwise the bytes are copied first and the copy is
        // marked non-null only after its streams are closed.
        if (this.isNull() == true) {
            result.setNull();
        } else {
            this.deepCopyNonNull(result);
            result.setNotNull();
        }
    }

    // releases all open input streams and the output stream
    void closeIOStreams() throws ULjException {

        synchronized (DbMgr._databases) {

            if (this._input_streams != null) {
                BlobBinaryInputStream stream;

                // Walks from the end so that delete(i) never shifts an element not yet visited.
                // With a count of 3, it releases and deletes 2, then 1, then 0.
                for (int i = this._input_streams.count(); i != 0;) {
                    stream = (BlobBinaryInputStream) this._input_streams.elementAt(--i);
                    stream.release();
                    _input_streams.delete(i);
                }
                _input_streams = null;
            }

            if (_ostream != null) {
                _ostream.release();
                _ostream = null;
            }
        }
    }

    /**
     * Closing the writer stores the total length in the first page. An IOException becomes error
     * -974 through blobError.
     */
    void endUpdatePhase() throws ULjException {
        if (_ostream != null) {
            try {
                _ostream.close(); // set the length field in the "header" page
                _ostream = null;
            } catch (IOException e) {
                blobError(e);
            }
        }
    }

    /**
     * Matches by identity and searches from the end, removing at most one entry. It does nothing
     * if the stream is absent, but expects _input_streams to be non-null.
     */
    void removeIStream(BlobBinaryInputStream stream) {
        int i = _input_streams.count();
        while (i > 0) {
            BlobBinaryInputStream s = (BlobBinaryInputStream) _input_streams.elementAt(--i);
            if (s == stream) {
                _input_streams.delete(i);
                break;
            }
        }
    }

    static void blobError(IOException e) throws ULjException {
        JrException.throwIOException(-974, e);
    }

    // deep copy of the actual data
    protected final void deepCopyNonNull(JrValue result) throws ULjException {
        InputStream stream1 = getBlobInputStreamInternal();
        OutputStream stream2 = result.getBlobOutputStreamInternal();
        try {
            // Copies in blocks of one page. The loop stops on -1 or on any read shorter than the
            // buffer. With a 4096-byte page and a 10000-byte blob, the reads return 4096, 4096 and
            // 1808, and the last one ends the loop.
            byte[] b = new byte[getPageSize()];
            int c;
            do {
                c = stream1.read(b);
                if (c == -1) {
                    break;
                }
                stream2.write(b, 0, c);
            } while (c >= b.length);
            stream1.close();
            stream2.close();
        } catch (IOException e) {
            blobError(e);
        }
    }

    void duplicateToBinaryValue(BinaryValue result) throws ULjException {
        if (isNull() == true) {
            result.setNull();
        } else {
            // Reads at most the BINARY domain size, so longer data is cut off. With a size of 8, a
            // 20-byte blob gives 8 bytes. A 5-byte blob reads 5, then gets -1, so the length is
            // set to 5.
            int result_size = result.getDomainSize();
            byte[] result_buffer = result.getDataBytes();

            int offset = 0;

            try {
                InputStream stream1 = getBlobInputStreamInternal();
                int c;
                while (offset < result_size) {
                    c = stream1.read(result_buffer, offset, result_size - offset);
                    if (c == -1) {
                        break;
                    }
                    offset += c;
                }
                result.setDataLength(offset);
                stream1.close();
            } catch (IOException e) {
                blobError(e);
            }
        }
    }

    /**
     * Expects repeated chunks, each a two-byte big-endian length followed by that many bytes,
     * ending with a zero length. It returns the id from the new output stream.
     */
    int unpack(InputStream stream) throws ULjException, IOException {

        int page_no = -1;
        boolean last_packet = false;
        int chunk_size = 0;
        int blob_id;

        BlobBinaryOutputStream out = createOutputStream();

        try {
            page_no = out.pageLockFirst();
            byte[] data_page = out.pageAccess(page_no);
            int page_size = out.getPageSize();

            // bytes left in the first page after its header
            int offset = page_size - 8;

            while (true) {
                if (chunk_size == 0) {
                    // read the length of a chunk
                    int b = stream.read();
                    if (b == -1) {
                        break;
                    }
                    int c = stream.read();
                    if (c == -1) {
                        break;
                    }
                    // Combines the two length bytes big-endian. For example, 0x01 and 0x2C give
                    // 300.
                    c = ((b << 8) + c) & 0xffff;

                    // zero length packet ends the data
                    if (c == 0) {
                        last_packet = true;
                        break;
                    }
                    chunk_size = c;
                }

                // is the page full?
                if (offset == 0) {
                    int next_page_no = out.allocatePage();
                    Utility.packInt(data_page, 0, out.pageObjectId(next_page_no));
                    out.pageUnlock(page_no);
                    page_no = next_page_no;

                    data_page = out.pageAccess(page_no);
                    offset = page_size - 4;
                }

                // Reads no more than what remains in both the page and the chunk. With 512-byte
                // pages and a 600-byte chunk, it reads 504 bytes into the first page, then 96 into
                // the next page, which has 508 free. A short read from the stream simply loops
                // again.
                int bytes_to_read = offset;
                if (bytes_to_read > chunk_size) {
                    bytes_to_read = chunk_size;
                }
                int bytes_read = stream.read(data_page, page_size - offset,
                        bytes_to_read);
                if (bytes_read == -1) {
                    break;
                }

                chunk_size -= bytes_read;
                offset -= bytes_read;
                out._length += bytes_read;
            }

            // terminate the page chain
            Utility.packInt(data_page, 0, 0);
            out.pageUnlock(page_no);
            page_no = -1;

            // the data must end with the zero length packet
            if (!last_packet) {
                JrException.communicationError();
            }

        } finally {
            // Make sure we release pages in case of an exception
            if (page_no != -1) {
                out.pageUnlock(page_no);
            }
            _ostream = null;

            blob_id = out.getBlobId();
            out.close();
            out.release();
        }

        return blob_id;
    }

    @Override
    int unpack(InputStream stream, byte[] buffer, int buffer_length, int string_type) throws ULjException {
        // not supported in this class
        return -1;
    }

    @Override
    void setInternal(byte[] data) throws ULjException {
        // Nulls the value first, which closes any open streams. The whole array is then written
        // through a fresh writer, whose close stores the length.
        if (data == null) {
            setNull();
            return;
        }

        verifyNotReleased();
        checkReadOnly();
        setNull();

        try {
            OutputStream out = getBlobOutputStreamInternal();
            out.write(data);
            out.close();
        } catch (IOException e) {
            blobError(e);
        }
    }

    void verifyNotNullForRead() throws ULjException {
        verifyNotNull();
    }

    /**
     * Always answers false in this class, so verifyNotReleased raises -908 only where a subclass
     * overrides this.
     */
    boolean isReleased() {
        return false;
    }

    void verifyNotReleased() throws ULjException {
        if (isReleased()) {
            JrException.throwException(-908);
        }
    }

    /**
     * The copy comes from the subclass's allocNewBlob. conversionEpilogue runs in finally, so it
     * follows conversionPrologue even when copying fails.
     */
    public final Value duplicate() throws ULjException {

        synchronized (DbMgr._databases) {

            try {
                conversionPrologue(this, 12);
                verifyNotReleased();

                BlobValue result_value = allocNewBlob();
                duplicateTo(result_value);

                return result_value;
            } finally {
                conversionEpilogue();
            }
        }
    }

    @Override
    public final int getSize() throws ULjException {
        int size = 0;
        try {
            BlobBinaryInputStream r = (BlobBinaryInputStream) getBlobInputStreamInternal();
            size = r.blobLength();
            r.close();
        } catch (IOException e) {
            blobError(e);
        }
        return size;
    }

    /**
     * Streams are closed before the base release, and only then is _released set.
     */
    public void release() throws ULjException {

        synchronized (DbMgr._databases) {
            closeIOStreams();
            this._input_streams = null;
            super.release();
            this._released = true;
        }
    }

    /**
     * Closes open streams so none outlives the data that was just nulled.
     */
    public synchronized void setNull() throws ULjException {

        synchronized (DbMgr._databases) {
            super.setNull();
            closeIOStreams();
        }
    }

    @Override
    byte[] getBytesInternal() throws ULjException {

        // The array is sized from the stored length and filled by a single read. If a 100-byte
        // blob returns 60, error -974 is raised with "premature EOF".
        verifyNotReleased();
        verifyNotNullForRead();

        BlobBinaryInputStream input = (BlobBinaryInputStream) getBlobInputStreamInternal();

        byte[] b = null;
        try {
            b = new byte[input.blobLength()];

            int n = input.read(b);
            input.close();
            if (n != b.length) {
                JrException.throwException(-974,
                        "premature EOF");
            }
        } catch (IOException ie) {
            blobError(ie);
        }
        return b;
    }

    @Override
    InputStream getBlobInputStreamInternal() throws ULjException {
        verifyNotReleased();
        verifyNotNullForRead();

        return createInputStream();
    }

    /**
     * Replaces _ostream with a new writer; any earlier writer is not closed here.
     */
    @Override
    OutputStream getBlobOutputStreamInternal() throws ULjException {
        verifyNotReleased();
        checkReadOnly();

        this._ostream = createOutputStream();
        return this._ostream;
    }

    @Override
    int compareValueSameType(JrValue value) {
        // Reports every pair of BLOB values as equal.
        return 0;
    }

    // converts a BLOB value to a BINARY or BLOB value
    private static class JrPrimitiveBlobConverter extends JrPrimitiveConverter {

        @Override
        public final void convertPrimitive(JrValue arg1, JrValue result) throws ULjException {
            BlobValue arg = (BlobValue) arg1;
            boolean is_arg1_null = arg.isNull();

            // Type 12 targets are treated as BLOB and type 11 targets as BINARY; any other type
            // raises a conversion error. A null source skips the copy, and the final setNull call
            // makes the result null too.
            switch (result.getType()) {
                case 12:
                    if (is_arg1_null) {
                        break;
                    }
                    arg.duplicateTo((BlobValue) result);
                    break;
                case 11:
                    if (is_arg1_null) {
                        break;
                    }
                    arg.duplicateToBinaryValue((BinaryValue) result);
                    break;
                default:
                    JrException.throwConvErrException(arg1.getDomain(),
                            result.getDomain());
            }
            result.setNull(is_arg1_null);
        }
    }
}
