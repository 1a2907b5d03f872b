package welredex.ultralitej.implementation;

import welredex.ml.uljprotocol.DBBlobInputStream;
import welredex.ultralitej.ULjException;

/**
 * Class representing an input stream onto a database BLOB.
 */
abstract class BlobBinaryInputStream
    extends java.io.InputStream
    implements JrSyncInputStream, DBBlobInputStream
{
    /**
     * Bytes left in the current page after _position; 0 means the next read must follow the page
     * link at offset 0.
     */
    private int         _bytes_remaining;
    private int         _position;
    private int         _length;
    private boolean     _closed;

    /**
     * Page currently being read; the first 4 bytes of each page link to the next page.
     */
    protected int       _page_no;

    //
    // Interface with derived classes.
    //
    /**
     * Get a pointer to the BLOB value.
     *
     * @return		Pointer to the BLOB value.
     */
    abstract BlobValue  getBlob();

    /**
     * Lock a page in the cache associated with the BLOB chain.
     *
     * @param   page_no		Page number to lock.
     *
     * @return              Integer slot index for the page.
     *
     * @exception ULjException   Thrown on ULj error conditions.
     */
    abstract int        pageLock(int page_no) throws ULjException;
    /**
     * Lock the first page of the BLOB chain in the cache.
     *
     * @return              Integer slot index for the page.
     *
     * @exception ULjException   Thrown on ULj error conditions.
     */
    abstract int        pageLockFirst() throws ULjException;
    /**
     * Unlock a page in the cache associated with the BLOB chain.
     *
     * @param   slot    The Integer slot index for the page.
     *
     * @exception ULjException   Thrown on ULj error conditions.
     */
    abstract void       pageUnlock(int slot) throws ULjException;
    /**
     * Unlock the first page of the BLOB chain in the cache.
     *
     * @param   slot    The Integer slot index for the page.
     *
     * @exception ULjException   Thrown on ULj error conditions.
     */
    abstract void       pageUnlockFirst(int slot) throws ULjException;
    /**
     * Access the given page's data.
     *
     * @param   slot		Slot the page is locked in.
     * @return			Byte array containing the page data.
     *
     * @exception ULjException   Thrown on ULj error conditions.
     */
    abstract byte[] 	pageAccess(int slot) throws ULjException;
    /**
     * Get the page size.
     *
     * @return			Page size.
     *
     * @exception ULjException   Thrown on ULj error conditions.
     */
    abstract int    	getPageSize() throws ULjException;
    /**
     * Read the character count stored in the first page of a CLOB chain.
     *
     * @return			number of chars in CLOB.
     *
     * @exception ULjException   Thrown on ULj error conditions.
     */
    int                 getClobCharCount() throws ULjException
    {
        // The first page holds the next-page link at 0, the length at 4 and, for CLOBs, the char
        // count at 8.
        int position   = pageLockFirst();
        int charCount;
        byte[] pageRef = pageAccess(position);

        charCount      = Utility.unpackInt(pageRef, 8);
        // Unlocked with pageUnlock, not pageUnlockFirst; callers must keep this pairing consistent
        // with how the first page was locked.
        pageUnlock(position);

        // another 4 bytes of data
        _position         += 4;
        // Call this only once, right after initialize and before reading: it skips the 4-byte char
        // count, so the data starts after it.
        _bytes_remaining  -= 4;

        return charCount;
    } // end of getClobCharCount()

    /**
     * Set needed internal variables. This must be done prior to reading.
     *
     * @exception ULjException   Thrown on ULj error conditions.
     */
    void                initialize() throws ULjException
    {
        // prepare the blob for reading
        getBlob().prepareForInput();

        // the length is stored at offset 4 of the first page
        int blobSizePosition  = pageLockFirst();
        byte[] pageRef        = pageAccess(blobSizePosition);

        // set _length
        _length = Utility.unpackInt(pageRef, 4);
        pageUnlockFirst(blobSizePosition);
        // Data in the first page starts at 8, after the link and length; later pages start at 4.
        _bytes_remaining = getPageSize() - 8;
    }

    /**
     * Get BlobValue length.
     *
     * @return              Integer length of the BLOB
     */
    int blobLength()
    {
        return _length;
    }

    /**
     * Check if the stream is closed.
     *
     * @return              True if the stream has been closed, false if not.
     */
    boolean isClosed()
    {
        return _closed;
    }


    /** Constructor creates a new gateway for access to a BLOB. */
    BlobBinaryInputStream() throws ULjException
    {
    }

    /**
     * Close the stream, and release any resources associated with it.
     */
    public final void close() throws java.io.IOException
    {
        synchronized(DbMgr._databases)
        {
            // Close is idempotent; a second call does nothing.
            if(!isClosed())
            {
                getBlob().removeIStream(this);
                release();

                _closed = true;
            }
        }
    }

    /**
      * Reads as many characters as are available without blocking
      * into the array.
      *
      * @param   b       Buffer to place data read in.
      *
      * @return          Number of bytes read in or -1 if EOF.
      *
      * @exception java.io.IOException    Thrown on Java IO exceptions.
      */
    public final int read(byte[] b) throws java.io.IOException
    {
        return read(b, 0, b.length);
    }

    /**
      * Reads up to len characters into the array.
      *
      * @param   buff    Buffer to place data read in.
      * @param   idx     Index in buff to start loading data at.
      * @param   len     Maximum bytes to load into buff.
      *
      * @return          Number of bytes read in or -1 if EOF.
      * @exception java.io.IOException   Thrown on Java IO exceptions.
      */
    public final int  read(byte[] buff, int idx, int len)
        throws java.io.IOException
    {
        synchronized(DbMgr._databases)
        {
            verifyNotClosed();
            Utility.validateArrayBounds(buff.length, idx, len);

            // loop  until there is new data generated or the end of blob
            // reached
            int read_now;
            int total_bytes_read = 0;

            try {
                while(len > 0)
                {
                    read_now = readPage(buff, idx, len);

                    // if the end of the stream is reached
                    if(read_now == -1)
                    {
                        // no new data
                        if(total_bytes_read == 0)
                        {
                            // Returns -1 only if nothing was read before the end; a partial read
                            // returns its count.
                            total_bytes_read = -1;
                        }
                        break;
                    }
                    else
                    {
                        // update the counters
                        total_bytes_read += read_now;
                        len              = len - read_now;
                        idx              += read_now;
                    }
                }
            } catch (ULjException e) {
                JrException.throwIOException(e);
                // Not reached when throwIOException always throws; it satisfies the compiler.
                return 0;
            }

            return total_bytes_read;
        }
    }

    /**
     * Read bytes from the BLOB until the end of page, the end of the chain,
     * or until the buffer is filled.
     *
     * @param   buff    Buffer to place data read in.
     * @param   idx     Index into buff to start loading the data at.
     * @param   len     Maximum bytes to load into buff.
     *
     * @return          Number of bytes read or -1 if nothing read.
     * @exception ULjException   Thrown on ULj error conditions.
     */
    private final int readPage(byte[] buff, int idx, int len)
        throws ULjException
    {
        // is this the last page?
        if (_position >= _length)
            return -1;

        int         slot        = pageLock(_page_no);
        byte[]      page_data   = pageAccess(slot);
        int         page_size   = getPageSize();

        // NOTE:  if _bytes_remaining == 0, then we are at the start of the
        // data part of a new page.
        if(_bytes_remaining == 0)
        {
            // The current page is used up, so follow its link at offset 0 to the next page, where
            // data starts at 4.
            _page_no         = Utility.unpackInt(page_data, 0);

            pageUnlock(slot);
            slot            = pageLock(_page_no);
            page_data       = pageAccess(slot);
            _bytes_remaining = page_size - 4;
        }

        // Data offset is counted back from the page end; e.g. page size 512 with 100 remaining
        // gives offset 412.
        int data_offset    = page_size - _bytes_remaining;
        int read_now       = len;

        // only read the required amount, consequently the offset is
        // adjusted

        // if more than data available in this page
        if(read_now > _bytes_remaining)
        {
            read_now = _bytes_remaining;
        }

        // if read data beyond the end of the blob
        if(read_now > (_length - _position))
        {
            // Keeps reads within the blob length, so unused space at the end of the last page is
            // never returned.
            read_now = _length - _position;
        }

        System.arraycopy(page_data, data_offset, buff, idx, read_now);

        // unlock the previous read page
        pageUnlock(slot);

        // update the counter
        _bytes_remaining = _bytes_remaining - read_now;
        _position        += read_now;

        return read_now;
    }

    /**
     * Read a single byte from the BLOB. Return -1 if the EOF is reached.
     *
     * @return		Integer byte read in from the BLOB.
     * @exception java.io.IOException    Thrown on Java IO exceptions.
     */
    public final int read() throws java.io.IOException
    {
        // Unlike the array read, this neither checks for closed nor takes the registry lock.
        int cur_value  = -1;
        try
        {
            if (_position >= _length)   // reached the end of a chain?
                return -1;

            int slot = pageLock(_page_no);
            byte[] page_data = pageAccess(slot);
            int data_offset;
            int page_size = getPageSize();

            // if as many bytes as in a page are being read at once
            if (_bytes_remaining == 0) {
                _page_no = Utility.unpackInt(page_data, 0);
                pageUnlock(slot);
                slot = pageLock(_page_no);
                page_data = pageAccess(slot);
                _bytes_remaining = page_size - 4; // new page
            }

            data_offset = page_size - _bytes_remaining;
            cur_value = page_data[data_offset];
            cur_value = cur_value & 0x00FF;
            pageUnlock(slot);

            _bytes_remaining -= 1;
            _position += 1;
        } catch (ULjException e) {
            JrException.throwIOException(e);
            return 0;
        }
        return cur_value;
    }

    /**
     * Read BLOB data into an output stream and return the total number of bytes
     * read.
     *
     * @param   os      The output stream the BLOB data should be written to.
     *
     * @return	        The total number of bytes consumed from the BLOB.
     */
    public final int read(java.io.DataOutputStream os)
        throws java.io.IOException
    {
        int     sent        = 0;
        int     slot        = -1;
        int 	page_size;

        try {
            slot            = pageLock(_page_no);
            byte[]  data    = pageAccess(slot);
            page_size       = getPageSize();

            while(_position < _length)
            {
                // we have reached a new page
                if (_bytes_remaining == 0)
                {
                    _page_no        = Utility.unpackInt(data, 0);
                    pageUnlock(slot);
                    slot              = pageLock(_page_no);
                    data              = pageAccess(slot);
                    _bytes_remaining  = page_size - 4; // new page
                }

                // how much data will we send up
                int to_send = Math.min(_bytes_remaining, _length - _position);

                // Each chunk is a 2-byte length followed by its data, and the output ends with a
                // zero length; a chunk never crosses a page.
                os.writeShort((short)to_send);

                // account for writing an integer
                sent += 2;


                // write the data
                os.write(data, (page_size - _bytes_remaining), to_send);

                sent += to_send;

                _position += to_send;
                _bytes_remaining -= to_send;
            }

            // signal end
            os.writeShort(0);
            sent += 2;

            // now free the page with the ref
            pageUnlock(slot);
        } catch (ULjException e) {
            JrException.throwIOException(e);
        } catch (java.io.IOException e) {
            // only the output stream throws this, while the page is still locked
            try {
                pageUnlock(slot);
            } catch (ULjException ue) {
                JrException.throwIOException(ue);
            }
            throw e;
        }

        return sent;
    }

    /**
     * Calculate the length consumed by a sync of this stream type.
     *
     * @return		Number of bytes in the sync protocol stream for this.
     * @exception java.io.IOException    Thrown on Java IO exceptions.
     */
    public final int getSyncLength() throws java.io.IOException
    {
        int sent = 0;
        int page_size = 0;
        try {
            page_size = getPageSize();
        } catch (ULjException e) {
            JrException.throwIOException(e);
        }
        // Estimates one chunk per page: the first page holds 4 fewer data bytes, which the +4
        // accounts for; e.g. length 1000 with page size 512 gives 1 + 1003/508 = 2 pages, 1000+4+2
        // = 1006.
        int page_count = 1 + (_length + 4 - 1) / (page_size - 4);    // ceiling
        // Empty blobs send only the 2-byte end marker.
        sent += (_length == 0 ? 2 : _length + 2 * page_count + 2); // last is end tag
        return sent;
    }

    /**
     * Skip over BLOB data and return the number of bytes moved forward in the
     * data stream.
     *
     * @param   n       Number of bytes to skip.
     *
     * @return		Number of bytes skipped.
     */
    public final long skip(long n) throws java.io.IOException
    {
        synchronized(DbMgr._databases)
        {
            verifyNotClosed();
            int skipped = 0;

            while(n > 0)
            {
                int read = read();

                if(read != -1)
                {
                    ++skipped;
                    --n;
                }
                else
                {
                    if(skipped == 0)
                    {
                        // Returns -1 when already at the end, unlike InputStream.skip, which
                        // returns 0.
                        skipped = -1;
                    }
                    break;
                }
            }

            return (long)skipped;
        }
    }

    /**
     * Get the synchronisation input stream reader for a given BLOB.
     *
     * @param   blob    The BlobValue for which to obtain the synchronisation
     *                  input reader.
     *
     * @return          The synchronisation input reader.
     *
     * @exception ULjException   Thrown on ULj error conditions.
     */
    static JrSyncInputStream    getSyncInputRdr(BlobValue blob)
        throws ULjException
    {
        return (BlobBinaryInputStream)blob.getBlobInputStreamInternal();
    }

    /**
     * Read in the data contained in the stream and write it out to the
     * OutputStream passed to the function.
     *
     * @param   os      OutputStream to write data to.
     *
     * @return          The number of bytes written to the OutputStream.
     * @exception java.io.IOException    Thrown on Java IO exceptions.
     */
    public int readSyncStream(java.io.OutputStream os)
        throws java.io.IOException
    {
        int     sent                = 0;
        int     page_size;
        int     amount_to_write;
        int     pin;
        byte[]  rp_ref;

        try
        {
            page_size       = getPageSize();

            // Each pass writes the rest of the current page and moves to the next; this assumes a
            // fresh page is entered on every pass.
            while((amount_to_write = _length - _position) > 0)
            {

                pin             = pageLock(_page_no);
                amount_to_write =
                    _bytes_remaining > amount_to_write ?
			amount_to_write : _bytes_remaining;

                try {
                    sent += writeLength(os, amount_to_write);

                    // set our pointer and offset
                    rp_ref    = pageAccess(pin);

                    os.write(rp_ref, (page_size - _bytes_remaining), amount_to_write);
                } catch (java.io.IOException e) {
                    pageUnlock(pin);
                    throw e;
                }

                sent += amount_to_write;
                _page_no = Utility.unpackInt(rp_ref, 0);
                pageUnlock(pin);
                _bytes_remaining = page_size - 4; // new page
                _position        += amount_to_write;
            }

            // Closing comes before the end marker is written, so the stream cannot be read again
            // after this.
            close();
            sent += writeLength(os, 0);
        }
        catch (ULjException e)
        {
            JrException.throwIOException(e);
            return 0;
        }
        return sent;
    }

    /**
     * Write the length of the data chunk to come to the output stream.
     *
     * @param   os      Output stream to write the length to.
     * @param   len     Length of next data chunk to write to the stream.
     *
     * @return          Number of bytes written.
     *
     * @exception java.io.IOException    Thrown on Java IO exceptions.
     */
    private int writeLength(java.io.OutputStream os, int len)
        throws java.io.IOException
    {
        // Big-endian 2-byte length, so a chunk must be smaller than 65536 bytes.
        os.write((byte)(len >> 8));
        os.write((byte)len);
        return 2;
    }

    /**
     * Allow the ref'd recoures to be released
     */
    void release()
    {
    }

    /**
     * Verify that the stream has not been closed.
     *
     * @exception java.io.IOException    Thrown if stream closed.
     */
    private void verifyNotClosed() throws java.io.IOException
    {
        if(isClosed())
            throw new java.io.IOException("The input stream is closed already.");
    }
}
