package welredex.ultralitej.implementation;

import welredex.ml.uljprotocol.SyncBlobInputStream;
import welredex.ultralitej.ULjException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a blob as a chain of pages; each page starts with a 4-byte link to the next page, and the
 * first page also holds a 4-byte total length at offset 4.
 */
abstract class BlobBinaryOutputStream extends OutputStream {

    private boolean _closed = false;
    /**
     * Zero means the current page is full and the next write must allocate and chain a new page.
     */
    private int _bytes_remaining; // bytes left in current page
    protected int _length; // total length of data so far
    protected int _page_no;

    abstract int allocatePage() throws ULjException;

    abstract int getPageSize() throws ULjException;

    abstract int pageLockFirst() throws ULjException;

    abstract int pageLock(int page_no) throws ULjException;

    abstract byte[] pageAccess(int page_no) throws ULjException;

    abstract void pageUnlock(int page_no) throws ULjException;

    abstract int pageObjectId(int page_no);

    void initialize() throws ULjException {

        int page_no = allocateFirstPage();

        byte[] buffer = pageAccess(page_no);

        // create it with the 0 length
        Utility.packInt(buffer, 0, 0); // next page
        Utility.packInt(buffer, 4, 0); // length
        pageUnlock(page_no);

        // The first page loses 8 bytes to the link and length header, so a 4096-byte page holds
        // 4088 data bytes.
        _bytes_remaining = getPageSize() - 8;
    }

    abstract int allocateFirstPage() throws ULjException;

    boolean isClosed() {
        return _closed;
    }

    void writeFinalClobLength(int length) throws ULjException {

        int page_no = pageLockFirst();
        byte[] buffer = pageAccess(page_no);

        // Offset 8 is the first data byte of the first page, so the clob length sits in front of
        // the character data.
        Utility.packInt(buffer, 8, length);

        pageUnlock(page_no);
    }

    void writeInitialClobLength() throws ULjException {
        writeFinalClobLength(0);
        // The 4 reserved bytes count as data, so writes start after them and _length includes
        // them.
        _bytes_remaining -= 4;
        _length += 4;
    }

    int getBlobId() {
        return 0;
    }

    // writes the total length into the first page and releases the stream
    public void close() throws IOException {
        // Locks on the shared database list so the length update cannot interleave with other page
        // access.
        synchronized (DbMgr._databases) {
            try {
                // The blob becomes non-null only when the stream is closed, not when bytes are
                // first written.
                getBlob().setNotNull();

                int page_no = pageLockFirst();
                byte[] buffer = pageAccess(page_no);
                // Stores the final byte count in the header's length field, which stays 0 until
                // close.
                Utility.packInt(buffer, 4, _length);
                pageUnlock(page_no);
                release();
                _closed = true;
            } catch (ULjException e) {
                JrException.throwIOException(e);
            }
        }
    }

    public final void flush() throws IOException {
        verifyNotClosed();
    }

    public final void write(byte b[]) throws IOException {
        write(b, 0, b.length);
    }

    public final void write(byte b[], int off, int len) throws IOException {

        synchronized (DbMgr._databases) {
            verifyNotClosed();
            // Checks the bounds before any page is locked, so a bad offset or length leaves the
            // chain untouched.
            Utility.validateArrayBounds(b.length, off, len);

            try {

                int page_sz = getPageSize();
                int page_no = pageLock(this._page_no);
                byte[] buffer = pageAccess(page_no);
                int remaining = len; // bytes left to write

                // A len of 0 skips the loop and only locks and unlocks the current page.
                while (remaining > 0) {
                    if (_bytes_remaining == 0) {
                        // get a new page
                        int next_page_no = allocatePage();

                        // write the chain link into the previous page
                        Utility.packInt(buffer, 0, _page_no);
                        pageUnlock(page_no);

                        // form the new page
                        page_no = next_page_no;
                        buffer = pageAccess(page_no);

                        // Initialize the address of the next page in the chain
                        Utility.packInt(buffer, 0, 0);

                        // Later pages have only the 4-byte link header, so they hold 4 more data
                        // bytes than the first page.
                        _bytes_remaining = page_sz - 4;
                    }

                    int cb = Math.min(remaining, _bytes_remaining);
                    // The write position is page_sz - _bytes_remaining, so the header bytes at the
                    // start of the page are skipped.
                    System.arraycopy(b, off, buffer, page_sz - _bytes_remaining, cb);
                    off += cb;
                    _bytes_remaining -= cb;
                    _length += cb;
                    remaining -= cb;
                }
                pageUnlock(page_no);
            } catch (ULjException e) {
                JrException.throwIOException(e);
            }
        }
    }

    /**
     * This single-byte write does not take the database lock and does not check that the stream is
     * open, unlike write(byte[], int, int).
     */
    public final void write(int b) throws IOException {
        try {
            int page_sz = getPageSize();
            int page_no = pageLock(_page_no);
            byte[] buffer = pageAccess(page_no);

            if (_bytes_remaining == 0) {
                // get a new page
                int next_page_no = allocatePage();

                // write the chain link into the previous page
                Utility.packInt(buffer, 0, _page_no);
                pageUnlock(page_no);

                // form the new page
                page_no = next_page_no;
                buffer = pageAccess(page_no);

                // Initialize the address of the next page in the chain
                Utility.packInt(buffer, 0, 0);

                _bytes_remaining = page_sz - 4;
            }

            // A new page is chained first when the current one is full, so this index always falls
            // inside the page.
            buffer[page_sz - _bytes_remaining] = (byte) b;
            pageUnlock(page_no);
            _length++;
            _bytes_remaining--;
        } catch (ULjException e) {
            JrException.throwIOException(e);
        }
    }

    // Block protocol stream support

    public final int write(SyncBlobInputStream stream) throws IOException {
        return write(stream, new ChunkLengthFinder());  
    }

    /**
     * Copies chunks until the stream reports a chunk length of 0, and returns the total that
     * len_in_chunk counts for the copied bytes.
     */
    public final int write(SyncBlobInputStream stream, ChunkLengthFinder len_in_chunk) throws IOException {

        int chunk_size = 0;

        try {
            int page_sz = getPageSize();
            int page_no = pageLock(_page_no);
            byte[] buffer = pageAccess(page_no);

            int remaining = stream.getChunkLength();

            while (remaining != 0) {
                while (remaining > 0) {
                    if (_bytes_remaining == 0) {
                        // get a new page
                        int next_page_no = allocatePage();

                        // write the chain link into the previous page
                        Utility.packInt(buffer, 0, _page_no);
                        pageUnlock(page_no);

                        // form the new page
                        page_no = next_page_no;
                        buffer = pageAccess(page_no);

                        // Initialize the address of the next page in the chain
                        Utility.packInt(buffer, 0, 0);

                        _bytes_remaining = page_sz - 4;
                    }

                    int cb = Math.min(_bytes_remaining, remaining);
                    stream.read(buffer, page_sz - _bytes_remaining, cb);

                    // see how many bytes that represents
                    chunk_size += len_in_chunk.findLength(buffer, page_sz - _bytes_remaining, cb);

                    _bytes_remaining -= cb;
                    _length += cb;
                    remaining -= cb;
                }

                remaining = stream.getChunkLength();
            }
            pageUnlock(page_no);
        } catch (ULjException e) {
            JrException.throwIOException(e);
        }
        return chunk_size;
    }

    abstract BlobValue getBlob();

    void release() {
    }

    private void verifyNotClosed() throws IOException {
        if (isClosed()) {
            throw new IOException("The output stream is closed");
        }
    }

    // ChunkLengthFinder.findLength returns the contributed length for the data
    // described by the params; the default counts every byte.
    static class ChunkLengthFinder {

        /**
         * Subclasses can count something other than raw bytes; the default makes the result equal
         * to the number of bytes copied.
         */
        int findLength(byte[] buffer, int offset, int len) {
            return len;
        }
    }
}
