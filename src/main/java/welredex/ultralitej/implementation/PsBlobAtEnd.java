package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

import java.io.InputStream;

/**
 * A long binary value of a database in write-at-end mode. Write at end rebuilds the file at
 * shutdown, so the value keeps its pages in memory: they are read in when its row is read and
 * written to the new file when its row is written there.
 */
class PsBlobAtEnd extends PsBlob {
    // In-memory pages of the chain; a page's number is its index, the chain runs in index order.
    private JrArray _pages;

    PsBlobAtEnd(PsPersistAtEnd persist) throws ULjException {
        super(persist);
    }

    private PsPersistAtEnd getPersist() {
        return (PsPersistAtEnd)_persistence;
    }

    InputStream createInputStream() throws ULjException {
        prepareForInput();
        return new JrBlob.InmemBlobInputStream(this, _pages);
    }

    void prepareForOutput() throws ULjException {
        if (_blob_id_copied) { // the pages belong to the copy now
            _pages = null;
        }
        super.prepareForOutput();
    }

    BlobBinaryOutputStream createOutputStream() throws ULjException {
        prepareForOutput();
        // A new chain starts in memory; _blob_store 0 makes pack write it at shutdown. The old
        // list is only dropped.
        _pages = new JrArray();
        _blob_store = 0;
        return new JrBlob.InmemBlobOutputStream(this, _pages);
    }

    /**
     * While the file is rebuilt at shutdown the pages are written to it once, and the first page
     * is packed; before that nothing is stored.
     */
    int pack(byte[] buffer, int offset, int buffer_length, int page_no) throws ULjException {
        PsPersistAtEnd persist = getPersist();
        // Written only once: _blob_store is 0 until this block has run.
        if (buffer != null && persist._shutting_down && _blob_store == 0 && _pages != null) {
            int pgn = -1;
            for (int i = 0, n = _pages.count(); i < n; ++i) {
                int pno = persist.blobAllocatePage();
                if (pgn == -1) {
                    _blob_store = pno;
                } else {
                    // The link to the next page goes in the first 4 bytes of the previous page,
                    // after its content was copied, which overwrote them with the in-memory link.
                    Utility.packInt(persist.blobAccessPage(pgn), 0, pno);
                    persist.blobPageUnlockModified(pgn);
                }
                pgn = persist.blobPageLock(pno);
                System.arraycopy((byte[])_pages.elementAt(i), 0, persist.blobAccessPage(pgn), 0, getPageSize());
            }
            // E.g. three in-memory pages become file pages p1 to p2 to p3 to 0, and _blob_store is
            // p1.
            Utility.packInt(persist.blobAccessPage(pgn), 0, 0);
            persist.blobPageUnlockModified(pgn);
        }
        // Packs _blob_store, which stays 0 until shutdown.
        return super.pack(buffer, offset, buffer_length, page_no);
    }

    BlobValue allocNewBlob() throws ULjException {
        synchronized (DbMgr._databases) {
            return new PsBlobAtEnd(getPersist());
        }
    }

    /**
     * Reads the chain from the file into memory.
     */
    int unpack(byte[] buf, int off, int len, int options) throws ULjException {
        PsPersistAtEnd persist = getPersist();
        _pages = new JrArray();
        _blob_id_copied = false;
        for (int pno = Utility.unpackInt(buf, off); pno != 0; ) {
            int pgn = persist.blobPageLock(pno);
            byte[] page = new byte[getPageSize()];
            System.arraycopy(persist.blobAccessPage(pgn), 0, page, 0, page.length);
            persist.blobPageUnlock(pgn);
            // Read before the link is overwritten below.
            pno = Utility.unpackInt(page, 0);
            _pages.append(page);
            // The link becomes the next page's index in _pages, e.g. a chain of two pages gets
            // links 1 and 0. Index 0, the first page, is never a successor, so 0 still ends the
            // chain.
            Utility.packInt(page, 0, pno == 0 ? 0 : _pages.count());
        }
        // The file pages are not kept; at shutdown pack writes the chain to new pages.
        _blob_store = 0;
        return off + 4;
    }

    void releasePages() {
        // Nothing in the file is freed; only the in-memory list is dropped.
        _pages = null;
        _blob_store = 0;
    }

    void shallowCopy(JrValue dest) throws ULjException {
        super.shallowCopy(dest);
        ((PsBlobAtEnd)dest)._pages = _pages;
    }

    void setForReuse() throws ULjException {
        super.setForReuse();
        _pages = null;
    }
}
