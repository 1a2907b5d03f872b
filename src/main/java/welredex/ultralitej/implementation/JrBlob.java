package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

import java.io.IOException;
import java.io.InputStream;

/**
   A BLOB whose pages are kept in memory rather than in
   physical storage.
*/

class JrBlob extends BlobValue
{
JrBlob(DbPersistence persist) throws ULjException
{
    super(persist);
}


/**
   Pack specific to BLOB: only a zero placeholder is written.
   <p>
   (Documented with super.)
*/
int pack(byte[] buffer, int offset, int bit_offset, int bit_index)
throws ULjException
{
    // Only a zero int is written because the pages live in memory; unpack reads nothing and leaves
    // the offset as it is.
    return offset + Utility.packInt(buffer, offset, 0);
}


/**
   Unpack specific to BLOB: nothing is read.
   <p>
   (Documented with super.)
*/
int unpack(byte[] buffer, int offset, int bit_offset, int bit_index)
throws ULjException
{
    return offset;
}


public final void setNull() throws ULjException
{
    // Locking on DbMgr._databases keeps this in line with the other blob page operations, which
    // take the same lock.
    synchronized (DbMgr._databases)
    {
        this.release();
        super.setNull();
    }
}


/**
   Release the blob.
*/
public final void release() throws ULjException
{
    synchronized (DbMgr._databases)
    {
        if (_pages != null)
        {
            // When a shallow copy shares these pages, only the reference is dropped, so the copy's
            // data stays intact.
            if (!_blob_id_copied)
                _pages.clear();
            _pages = null;
        }
        super.release();
        _blob_id_copied = false;
    }
}


/**
   A function specific to BLOB -- copy the value
   from the source to the destination
*/
final void shallowCopy(JrValue dest)
{
    JrBlob blob_dest = (JrBlob)dest;
    // Both blobs now refer to the same page array; the source is marked as copied so that release
    // and output do not clear pages the destination still uses.
    blob_dest._pages = _pages;
    _blob_id_copied = true;
    blob_dest.setNotNull();
    blob_dest._blob_id_copied = false;
}


/**
   Prepare this <code>JrBlob</code> for output,
   dropping the shared <code>_pages</code> if the value was copied.
*/
final void prepareForOutput() throws ULjException
{
    // The shared pages are dropped here so that createOutputStream makes a new array instead of
    // clearing the shared one.
    if (_blob_id_copied) // cannot alter _pages
        _pages = null;
    super.prepareForOutput();
}


/**
   Allocate a new <code>BlobValue</code>.
*/
BlobValue allocNewBlob() throws ULjException
{
    synchronized (DbMgr._databases)
    {
        JrBlob ret = new JrBlob(_persistence);
        return ret;
    }
}

/**
   Create an <code>InputStream</code> for the <code>JrBlob</code>.
   @return <code>InputStream</code> new <code>InputStream</code>
*/
InputStream createInputStream() throws ULjException
{
    prepareForInput();
    return new InmemBlobInputStream(this, _pages);
}


/**
   Create a new <code>BlobBinaryOutputStream</code>.
   @exception ULjException
*/
BlobBinaryOutputStream createOutputStream() throws ULjException
{
    prepareForOutput();
    // Existing unshared pages are cleared and reused; otherwise a new array is made.
    if (_pages == null)
        _pages = new JrArray();
    else
        _pages.clear();
    return new InmemBlobOutputStream(this, _pages);
}

/**
   Return the page size of the database configuration.
*/
int getPageSize()
{
    return _persistence.getDatabase().getConfiguration().getPageSize();
}


private JrArray _pages;


/**
   Output stream implementation for <code>JrBlob</code>, and for any blob
   whose pages are kept in a <code>JrArray</code>.
*/
static class InmemBlobOutputStream extends BlobBinaryOutputStream
{
    private final BlobValue _blob;
    private final JrArray _pages;

    InmemBlobOutputStream(BlobValue blob, JrArray pages) throws ULjException
    {
        super();
        _blob = blob;
        _pages = pages;
        initialize();
        _blob._ostream = this;
    }


/**
   Return a new page.
   @return <code>int</code> page number -- actually the page index
*/
    int allocatePage()
    {
        // Each page is a full byte array of the configured page size; its page number is its index
        // in _pages.
        final byte [] page = new byte[getPageSize()];

        final int ret = _pages.count();
        _pages.append(page);
        _page_no = ret;
        return ret;
    }


    int allocateFirstPage() throws ULjException
    {
        return allocatePage();
    }


    public final void close() throws IOException
    {
        super.close();
        _blob._ostream = null;
    }


    BlobValue getBlob()
    {
        return _blob;
    }


    int getPageSize()
    {
        return _blob.getPageSize();
    }


/** Pages are addressed by their index in <code>_pages</code>.
*/
    byte [] pageAccess(int page) throws ULjException
    {
        return (byte [])_pages.elementAt(page);
    }


/**
*  In-memory pages need no unlocking.
*/
   void pageUnlock(int page_no){}


    int pageLock(int page)
    {
        return page;
    }


    int pageLockFirst()
    {
        return 0; /* zero-based access */
    }


    int pageObjectId(int page_no)
    {
        return page_no;
    }
}


/**
   Input stream class for <code>JrBlob</code>, and for any blob
   whose pages are kept in a <code>JrArray</code>.
*/
static class InmemBlobInputStream extends BlobBinaryInputStream
{
    private final BlobValue _blob;
    private final JrArray _pages;

    InmemBlobInputStream(BlobValue blob, JrArray pages) throws ULjException
    {
        super();
        _blob = blob;
        _pages = pages;
        initialize();
        _blob._input_streams.append(this);
    }


    BlobValue getBlob()
    {
        return _blob;
    }


    int getPageSize()
    {
        return _blob.getPageSize();
    }


    byte [] pageAccess(int page) throws ULjException
    {
        return (byte [])_pages.elementAt(page);
    }


    int pageLock(int page)
    {
        return page;
    }


    int pageLockFirst()
    {
        return 0; /* zero-based access */
    }


    void pageUnlock(int page_no){}

    void pageUnlockFirst(int page_no){}
}
}
