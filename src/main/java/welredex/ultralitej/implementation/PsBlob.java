/*
 * Keeps a long binary value in a file database as a chain of pages, named by its first page
 * number, which is all that pack writes into a row and unpack reads back. An output stream
 * allocates the pages and records the first one as in progress with the persistence layer;
 * releasePages drops that record and frees the chain. An input stream walks the chain from the
 * first page. shallowCopy hands the chain to another value and sets a flag so that this value no
 * longer frees it.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

import java.io.IOException;
import java.io.InputStream;

/**
 * A long binary value kept in a chain of pages of a file database.
 */
class PsBlob extends BlobValue {
    // First page of the chain; 0 while the value has no pages.
    protected int _blob_store;

    PsBlob(PsPersist persist) throws ULjException {
        super(persist);
    }

    private PsPersist getPersist() {
        return (PsPersist)_persistence;
    }

    int getBlobStore() {
        return _blob_store;
    }

    InputStream createInputStream() throws ULjException {
        prepareForInput();
        return new PsBlobInputStream();
    }

    void prepareForOutput() throws ULjException {
        // Pages that went to a copy are left to it.
        if (_blob_id_copied) {
            // Clearing the first page here means the releasePages call in createOutputStream finds
            // nothing to free, so the copy's chain stays intact.
            _blob_store = 0;
        }
        super.prepareForOutput();
    }

    BlobBinaryOutputStream createOutputStream() throws ULjException {
        prepareForOutput();
        // The old chain is freed before writing starts, and allocateFirstPage then sets the new
        // first page.
        releasePages();
        return new PsBlobOutputStream();
    }

    /**
     * Packs the 4-byte id of the blob: its first page.
     */
    int pack(byte[] buffer, int offset, int buffer_length, int page_no) throws ULjException {
        // The other arguments are unused; a value without pages packs 0, and the result is the
        // offset just past the id.
        return offset + Utility.packInt(buffer, offset, _blob_store);
    }

    BlobValue allocNewBlob() throws ULjException {
        synchronized (DbMgr._databases) {
            return new PsBlob(getPersist());
        }
    }

    int unpack(byte[] buf, int off, int len, int options) throws ULjException {
        // A value read from a row owns its chain, so the copied flag is cleared.
        _blob_store = Utility.unpackInt(buf, off);
        _blob_id_copied = false;
        return off + 4;
    }

    /**
     * Frees the page chain, which is then no longer in progress.
     */
    void releasePages() throws ULjException {
        if (_blob_store != 0) {
            PsPersist persist = getPersist();
            // The in-progress record made by allocateFirstPage is dropped along with the chain.
            Integer in_progress = persist.findInProgressBlob(_blob_store);
            if (in_progress != null) {
                persist.removeInProgressBlob(in_progress);
            }
            // releaseBlobPage returns the next page of the chain, and 0 ends it: for a chain 7, 9
            // it frees 7, gets 9, frees 9 and gets 0.
            for (int pno = _blob_store; pno != 0; ) {
                pno = persist.releaseBlobPage(pno);
            }
            _blob_store = 0;
        }
    }

    public void release() throws ULjException {
        synchronized (DbMgr._databases) {
            super.release();
            // Pages handed to a copy are left for that copy to free; in both cases the reference
            // is dropped.
            if (!_blob_id_copied) {
                releasePages();
            }
            _blob_store = 0;
            _blob_id_copied = false;
        }
    }

    public void setNull() throws ULjException {
        synchronized (DbMgr._databases) {
            release();
            super.setNull();
        }
    }

    /**
     * The destination takes over the pages; this value keeps reading them but no longer frees them.
     */
    void shallowCopy(JrValue dest) throws ULjException {
        PsBlob blob_dest = (PsBlob)dest;
        // Both values now name the same chain, but only the destination frees it, because its flag
        // is clear.
        blob_dest._blob_store = _blob_store;
        _blob_id_copied = true;
        blob_dest.setNotNull();
        blob_dest._blob_id_copied = false;
    }

    /**
     * The value is about to be read again from a row: it drops its pages without freeing them.
     */
    void setForReuse() throws ULjException {
        _blob_store = 0;
        _blob_id_copied = false;
    }

    private class PsBlobOutputStream extends BlobBinaryOutputStream {
        PsBlobOutputStream() throws ULjException {
            super();
            initialize();
            // The value points at its open stream until close clears the link.
            PsBlob.this._ostream = this;
        }

        int allocateFirstPage() throws ULjException {
            int pgn = allocatePage();
            // allocatePage has just set _page_no to the new page number, which becomes the blob's
            // id; pgn is only the lock handle.
            _blob_store = _page_no;
            getPersist().addInProgressBlob(_blob_store);
            return pgn;
        }

        int allocatePage() throws ULjException {
            // The page number is kept in _page_no, while the returned lock handle is what
            // pageAccess and pageUnlock take.
            _page_no = getPersist().blobAllocatePage();
            return getPersist().blobPageLock(_page_no);
        }

        public void close() throws IOException {
            super.close();
            PsBlob.this._ostream = null;
        }

        int getBlobId() {
            return _blob_store;
        }

        BlobValue getBlob() {
            return PsBlob.this;
        }

        int getPageSize() {
            return PsBlob.this.getPageSize();
        }

        byte[] pageAccess(int pgn) throws ULjException {
            return getPersist().blobAccessPage(pgn);
        }

        int pageLock(int pno) throws ULjException {
            return getPersist().blobPageLock(pno);
        }

        int pageLockFirst() throws ULjException {
            return getPersist().blobPageLock(_blob_store);
        }

        void pageUnlock(int pgn) throws ULjException {
            // Unlocking marks the page as modified, whereas the input stream's unlock leaves it
            // unmarked.
            getPersist().blobPageUnlockModified(pgn);
        }

        int pageObjectId(int pgn) {
            return getPersist().getLogicalPageNumber(pgn);
        }
    }

    private class PsBlobInputStream extends BlobBinaryInputStream {
        PsBlobInputStream() throws ULjException {
            super();
            // Reading starts at the first page of the chain.
            _page_no = _blob_store;
            initialize();
            _input_streams.append(this);
        }

        BlobValue getBlob() {
            return PsBlob.this;
        }

        int getPageSize() {
            return PsBlob.this.getPageSize();
        }

        byte[] pageAccess(int pgn) throws ULjException {
            return getPersist().blobAccessPage(pgn);
        }

        int pageLock(int pno) throws ULjException {
            return getPersist().blobPageLock(pno);
        }

        int pageLockFirst() throws ULjException {
            return getPersist().blobPageLock(_blob_store);
        }

        void pageUnlock(int pgn) throws ULjException {
            getPersist().blobPageUnlock(pgn);
        }

        void pageUnlockFirst(int pgn) throws ULjException {
            getPersist().blobPageUnlock(pgn);
        }
    }
}
