/*
 * Wraps a blob so its bytes can serve as character large-object text: characters are stored as
 * UTF-8 in the blob's pages, and the character count is recorded apart from the byte length. Text
 * goes in through one ClobWriter and comes out through any number of ClobReader instances. This
 * value tracks both, so a new writer is refused while readers or another writer are open, and
 * release or closeRWs closes whatever is still open. Null state is kept in step on this value and
 * its blob. Conversions to char and numeric values read the full text back into a String. The
 * byte-array pack and unpack delegate to the blob, while unpack from a chunked InputStream builds
 * the page chain itself.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;
import welredex.ultralitej.Value;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;

/*package*/
class ClobValue extends JrValue{
//-----------------------------------------------------
    /*package*/ BlobValue _blob;
    /*package*/ ClobWriter _writer;
    /*package*/ JrArray _clob_readers;
//-----------------------------------------------------
    private static class JrPrimitiveClobConverter extends JrPrimitiveConverter{
    //-----------------------------------------------------
        public final void convertPrimitive(JrValue src_value, JrValue dest_value)
	    throws ULjException
        {
            // Copies a clob into another clob, or into a char value truncated to that value's
            // size, and rejects any other destination type with a conversion error. A null source
            // copies nothing, and the destination's null flag is then set to match the source's.
            ClobValue clob_src = (ClobValue) src_value;
            JrValue.saveSrcValue(clob_src);
	    boolean isSrcNull = clob_src.isNull();
            switch(dest_value.getType()){
	    case 10 : // clob
		if(!isSrcNull)
		    clob_src.duplicateTo((ClobValue) dest_value);
		break;
            case 9 : // char
		if(!isSrcNull)
		    clob_src.duplicateToCharacter((CharValue) dest_value);
		break;
            default: 
                JrException.throwConvErrException(src_value.getDomain(), dest_value.getDomain());
	    }
	    dest_value.setNull(isSrcNull);
        }
    }
//-----------------------------------------------------    
    static{
        // Runs once at class load and puts the converter in slot 9 of the inherited converter
        // table.
        _table[9] = new JrPrimitiveClobConverter();
    }
//-----------------------------------------------------    
    void prepareForInput() throws ULjException
    {
        // Reading is refused with error -1100 while this value has an open writer.
        if (_writer != null)
            JrException.throwException(-1100, 0);
        // The reader list is created here on first use; getClobReaderInternal appends to it
        // without creating it.
        if (_clob_readers == null)
            _clob_readers = new JrArray();
    }
//-----------------------------------------------------    
    void prepareForOutput() throws ULjException
    {
        // A new writer is allowed only when no writer exists and no registered reader remains;
        // ClobWriter's constructor calls this before opening its blob stream.
        if (_writer != null || (_clob_readers != null && _clob_readers.count() > 0))
            JrException.throwException(-1100, 0);
        _blob.prepareForOutput();
    }
//-----------------------------------------------------    
    ClobValue(BlobValue blob) throws ULjException
    {
        // The domain is built from type 10, the same type the converter treats as clob.
        super(JrDomain.makeDomain(10));
        _blob = blob;
        if (_blob.isNull())
            super.setNull(); // Sets us to null if the blob is.
    }

//-----------------------------------------------------    
    static void clobError(IOException ioe) throws ULjException
    {
	// Turns an IOException into a ULjException with code -974 through
	// JrException.throwIOException.
	JrException.throwIOException(-974, ioe);
    }
//-----------------------------------------------------    
    /*package*/ BlobValue getBlob()
    {
        return _blob;
    }
    
//-----------------------------------------------------
/* Create an exception supporting a specified secondary exception or     */
/* none.  If one is specified, just return it; otherwise, create a       */
/* generic JrException to wrap the IOException produced by the caller.   */

    private ULjException exceptionForIoError( final IOException ioe, 
                                              ULjException exception )
    {
        ULjException primary_exception = exception;
        if( primary_exception == null )
        {
            // If building the wrapper itself throws a ULjException, that exception is returned in
            // its place, so this method never throws.
            try
            {  primary_exception = new JrException( -974, 
                                    ioe.getMessage(), null, (ULjException) null); }
            catch( final ULjException new_exception )
            {  primary_exception = new_exception; }
        }
    
        return primary_exception;
    }



//-----------------------------------------------------
/* Close a char reader, supporting a specified secondary exception       */
/* or none.  If we catch an ioexception on the close, use it to notify   */
/* caller if he doesn't already have an exception.                       */

    private ULjException closeCharRdr( final ClobReader crdr,
                                       ULjException exception )
    {
        try
        {   crdr.close(); }
        catch( final IOException ioe )
        {   exception = exceptionForIoError( ioe, exception ); }
        
        return exception;
    }


//-----------------------------------------------------
/* Close a char writer, supporting a specified secondary exception       */
/* or none.  If we catch an ioexception on the close, use it to notify   */
/* caller if he doesn't already have an exception.                       */

    private ULjException closeCharWtr( final ClobWriter cwtr,
                                       ULjException exception )
    {
        try
        {   cwtr.close(); }
        catch( final IOException ioe )
        {   exception = exceptionForIoError( ioe, exception ); }
        
        return exception;
    }



//-----------------------------------------------------

    public final int getSize() throws ULjException
    {
        // Opens a reader only to ask for the stored character count and then closes it, so no text
        // is decoded. The starting value 0 is returned only if clobError returns.
        int blen = 0;
	try
        {
            ClobReader rdr;
            rdr = (ClobReader) getClobReader();
            blen = rdr.getClobCharLength();
            rdr.close();
        }
	catch (IOException ioe)
	{
            clobError( ioe );
	}
	
        return blen;
    }
//-----------------------------------------------------    
    /*package*/ boolean blobIdCopied()
    {
        return _blob.blobIdCopied();
    }
//-----------------------------------------------------
    int compareValueSameType(JrValue src_value)
    {
        // Clob values are not ordered.
        return 0;
    }
//-----------------------------------------------------
    protected final void deepCopyNonNull(JrValue dest_value) 
        throws ULjException
    {
	// Copies raw UTF-8 bytes rather than decoded characters, feeding the source reader's blob
	// stream straight into the destination writer's blob stream. These bytes bypass
	// ClobWriter.write, so the writer's character count is set from the source's stored count, and
	// closing the writer then records the right length.
	ClobReader rdr = null;
	BlobBinaryInputStream strm = null;
	ClobWriter wtr = null;
	BlobBinaryOutputStream ostrm = null;
        ULjException pending_error = null;

	try
	{
            ClobValue out = (ClobValue)dest_value;
            rdr = (ClobReader)getClobReaderInternal();
            int clen = rdr.getClobCharLength();
            strm = rdr.getBlobReader();
            wtr = (ClobWriter)out.getClobWriter();
            ostrm = wtr.getBlobOutputStream();

            int read_len;
            byte[] storage;
            // Copies 1024 bytes at a time until read reports -1; the last block may be shorter, so
            // only read_len bytes are written.
            storage = new byte[ 1024 ];
	    while(true)
	    {
		read_len = strm.read( storage );
		if (read_len == -1)
		    break;
                ostrm.write( storage, 0, read_len );
	    }
	    wtr.setDownloadLength( clen );
	}
	catch (IOException ioe)
	{
            // The exception clobError raises is not held; it leaves after finally has closed both
            // streams. A ULjException from the copy itself is held instead.
            clobError( ioe );
	}
        catch( final ULjException dberr )
        {
            pending_error = dberr;
        }
        finally
        {
            // Both streams are closed even after a failure. Closing the writer also writes the
            // final length, marks the destination not-null and detaches the writer. A close error
            // is kept only when no earlier error is pending.
            if( rdr != null )
                pending_error = closeCharRdr( rdr, pending_error );
            if( wtr != null )
                pending_error = closeCharWtr( wtr, pending_error );
        }
        
        if( pending_error != null )
            throw pending_error;
    }
//-----------------------------------------------------    
    public final Value duplicate() 
      throws ULjException
    {
        // Holds the shared DbMgr._databases lock, which ClobWriter, setNull and setNotNull also
        // take, so the copy does not interleave with their work.
        synchronized( DbMgr._databases )
        {
            // The copy gets its own blob from allocNewBlob rather than sharing this one, unlike
            // shallowCopy.
            BlobValue blob = _blob.allocNewBlob();
            ClobValue clob = new ClobValue(blob);
            deepCopyNonNull(clob);
            clob.setNotNull();

            return clob;
        }
    }
//-----------------------------------------------------
    private void duplicateTo( ClobValue dest )
        throws ULjException
    {
        deepCopy( dest );
    }
 //-----------------------------------------------------   
    private void duplicateToCharacter( CharValue dest )
        throws ULjException
    {
	if( isNull() )
	{
	    dest.setNull();
	    return;
	}
	// Truncates to the destination's declared size. A 50-character clob copied into a char value
	// of size 20 keeps the first 20 characters; shorter text is stored whole.
	String clob_text = duplicateToString();
	int clob_len = clob_text.length();
	int char_len = dest.getDomainSize();
	String char_text = clob_text;
	if (clob_len > char_len)
            char_text = clob_text.substring(0, char_len);
        dest.set( char_text );
    }
//-----------------------------------------------------    
    private CharValue duplicateToCharacter()
        throws ULjException
    {
	// Used by the numeric getters to parse the text; each of them calls verifyNotNull first.
	if( isNull() )
	{
	    return new CharValue(1);
	}
	return new CharValue(duplicateToString());
    }
//-----------------------------------------------------    
    private String duplicateToString()
        throws ULjException
    {
	ClobReader rdr = null;
	StringBuffer clob_buffer = null;
        ULjException pending_error = null;

	try
	{
	    try
	    {
                clob_buffer = new StringBuffer();
                char[] storage = new char[1024];
                rdr = (ClobReader)getClobReaderInternal();
                int read_len = 1;
                // read_len starts at 1 only to enter the loop; a result of 0 or -1 ends it.
                while(read_len > 0)
                {
                    read_len = rdr.read( storage, 0, storage.length );
                    if (read_len > 0)
                        clob_buffer.append( storage, 0, read_len );
                }

                // Closed and cleared on success so the finally block does not close it a second
                // time.
                rdr.close(); rdr = null;
	    }
	    catch (IOException ioe)
	    {
                // This catch sits inside the outer try, so the exception clobError raises is
                // caught below and held like any other ULjException.
                clobError( ioe );
	    }
	}
        catch( final ULjException dberr )
        {
            pending_error = dberr;
        }
        finally
        {
            // Closes a reader left open by a failure, keeping the first error, and rethrows from
            // here, so clob_buffer is never returned after an error.
            if( rdr != null )
                pending_error = closeCharRdr( rdr, pending_error );

            if( pending_error != null )
                throw pending_error;
        }

	return clob_buffer.toString();
    }
//-----------------------------------------------------    
    /*package*/ void endUpdatePhase()
        throws ULjException
    {
	// Closes any writer still open at the end of an update, which records the final character
	// count and marks the value not-null.
	if (_writer != null)
	{
	    try
            {
                _writer.close();
                _writer = null;
	    }
	    catch (IOException ioe)
	    {
                clobError( ioe );
	    }
	}
    }
//-----------------------------------------------------
    double getDoubleInternal() throws ULjException
    {
        verifyNotNull();
	// Numeric reads parse the stored text through a temporary CharValue, so a clob holding "42"
	// reads as 42; a null value fails verifyNotNull instead.
	return duplicateToCharacter().getDoubleInternal();
    }
//-----------------------------------------------------
    float getFloatInternal() throws ULjException
    {
        verifyNotNull();
	return duplicateToCharacter().getFloatInternal();
    }
//-----------------------------------------------------
    int getIntInternal() throws ULjException
    {
        verifyNotNull();
	return duplicateToCharacter().getIntInternal();
    }
//-----------------------------------------------------
    long getLongInternal() throws ULjException
    {
        verifyNotNull();
	return duplicateToCharacter().getLongInternal();
    }
//-----------------------------------------------------
    String getStringInternal() throws ULjException
    {
        // Unlike the numeric getters, a null value yields null instead of an error.
        if(isNull())
        {
            return null;
	}
        return duplicateToString();
    }
//-----------------------------------------------------    
    public final  void release() throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            // Only a non-null value does any work. The blob is released first, then open readers
            // and the writer are closed, and the reader list is dropped so prepareForInput builds
            // a fresh one.
            if (!isNull())
            {
                _blob.release();
                closeRWs();
                _clob_readers = null;
                super.release();
            }
	}
    }
//-----------------------------------------------------    
    /*package*/ void setForReuse() throws ULjException
    {
	_blob.setForReuse();
	// Only a nullable value is reset to null; a non-nullable one keeps its flag after the blob is
	// prepared for reuse.
	if (isNullable())
            super.setNull(); // Use JrValue version.
    }
//-----------------------------------------------------    
    void setInternal(double val) throws ULjException
    {
	checkReadOnly();
	// Numbers are stored as their String.valueOf text, so 2.5 becomes "2.5", and are written
	// through the string setter.
	setInternal(String.valueOf(val));
    }
//-----------------------------------------------------    
    void setInternal(float val) throws ULjException
    {
	checkReadOnly();
	setInternal(String.valueOf(val));
    }
//-----------------------------------------------------    
    public final void setInternal(int val) throws ULjException
    {
	checkReadOnly();
	setInternal(String.valueOf(val));
    }
//-----------------------------------------------------    
    void setInternal(long val) throws ULjException
    {
	checkReadOnly();
	setInternal(String.valueOf(val));
    }
//-----------------------------------------------------    
    void setInternal(String s) 
    throws ULjException
    {
	checkReadOnly();
	// A null string clears both the value and its blob instead of writing an empty clob.
	if(s == null)
            setNull();
	else
	{
            // The writer is closed right after writing. This records the character count, marks
            // the value not-null and detaches the writer, so a later call gets a new one.
            Writer is = getClobWriter();
            try{
		is.write(s);
		is.close();
            }
	    catch(IOException e)
            {
                clobError( e );
            }
        }
    }
//-----------------------------------------------------    
    public final void setNull() throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            // Only a non-null value changes, so a second call does nothing; the value's flag is
            // cleared before the blob's.
            if( !isNull() )
            {
                super.setNull();
                _blob.setNull();
            }
        }
    }
//-----------------------------------------------------    
    /*package*/ void setNotNull()
    {
        synchronized( DbMgr._databases )
        {
            // The blob is marked before the value, the reverse of setNull's order.
            _blob.setNotNull();
            super.setNotNull();
        }
    }
//-----------------------------------------------------    
    public final void setReadOnly(boolean tf)
    {
       	synchronized( DbMgr._databases )
	{
           super.setReadOnly(tf);
           _blob.setReadOnly(tf);
	}
    }
//-----------------------------------------------------

    /*package*/ int pack(byte[] out, int offset, int len, int sec_options)
	throws ULjException
    {
        return _blob.pack(out, offset, len, sec_options);
    }
//-----------------------------------------------------    
    /*package*/ final void shallowCopy(JrValue dest_value)
        throws ULjException
    {
        // Shares the blob state through BlobValue.shallowCopy instead of copying text, unlike
        // duplicate; the destination is then marked not-null.
        _blob.shallowCopy(((ClobValue)dest_value)._blob);
        dest_value.setNotNull();
    }
//-----------------------------------------------------
    /*package*/ int unpack(byte[] buf, int offset, int insize, int flags)
	throws ULjException
    {
        return _blob.unpack(buf, offset, insize, flags);
    }
//-----------------------------------------------------
    /*package*/ int unpack(InputStream data_source, byte[] buf,
	int offset, int insize) throws ULjException
    {
        return -1;
    }
//-----------------------------------------------------
    // Reads a clob sent as chunks, each preceded by a 16 bit length and
    // ended by a zero length chunk, into the blob pages; returns the blob id.
    /*package*/ int unpack(InputStream data_source)
        throws ULjException, IOException
    {
	// Pages are filled directly through the output stream's page locks, and characters are counted
	// on the way.
	BlobBinaryOutputStream output = _blob.createOutputStream();
        int page_lock = -1;
        int blob_id;

	try
	{
            // The first page keeps its first 12 bytes out of the data. The first 4 of those are
            // where packInt later writes the link to the next page.
            page_lock = output.pageLockFirst();
            byte[] dbuf = output.pageAccess(page_lock);
            int block_size = output.getPageSize();
            output._length += 4;
            int bLimit = block_size - 12; // free bytes left in the current page
            int clen = 0;                 // bytes still expected in the current chunk
            boolean missing_terminator = true;
            int char_count = 0;
            int carry = 0;                // bytes of a split character spilling into the next read

            while(true)
            {
                // read the length of the next chunk
                if(clen == 0)
                {
                    // The chunk length is two bytes, high byte first: 0x01 then 0x02 gives 258. A
                    // stream that ends inside or instead of a length leaves missing_terminator
                    // set.
                    int rc = data_source.read();
                    if(rc == -1)
                        break; // write out eof below and exit.
                    int rc2 = data_source.read();
                    if(rc2 == -1)
                        break; // write out eof below and exit.
                    clen = ((rc << 8) + rc2) & 0x0FFFF; // force unsigned 16 bit

                    if(clen == 0)
                    {
                        missing_terminator = false;
                        break; // write out eof below and exit.
                    }
                }
                // allocate new page, link to old page and make new page current
                if(bLimit == 0)
                {
                    // A full page gets the new page's object id at offset 0 before it is unlocked.
                    // Later pages give up only those 4 link bytes, so their data starts at offset
                    // 4.
                    int new_page = output.allocatePage();
                    Utility.packInt(dbuf, 0, output.pageObjectId(new_page)); // link page chain
                    output.pageUnlock(page_lock);
                    page_lock = new_page;
                    dbuf = output.pageAccess(page_lock);
                    bLimit = block_size - 4;
                }
                // read from incoming stream
                int inlen = clen;
                // A read never crosses the page end or the chunk end; a short read just leaves
                // clen and bLimit larger for the next pass.
                if(inlen > bLimit)
                    inlen = bLimit;

                // The write offset is the page size minus the free space, so data lands right
                // after the header or after earlier data.
                int len = block_size - bLimit;
                int amt = data_source.read( dbuf, len, inlen );
                if(amt == -1)
                    break; // write out eof below and exit.
                clen -= amt;
                bLimit -= amt;
                output._length += amt;

                // count characters by stepping over the UTF-8 lead bytes
                int end = len + amt;
                // Counting starts at the first lead byte, skipping carry bytes that belong to a
                // character counted in the previous read; a split multi-byte character can step
                // len past end.
                len += carry;
                while(len < end)
                {
                    char_count++;
                    len += UTF8Support.Utf8Size(dbuf[len]);
                }
                // Example: a read ending with the lead byte of a three-byte character one byte
                // before end counts that character and leaves len at end + 2, so the next read
                // skips its first 2 bytes.
                carry = len - end;
            }
            // write chain terminator and final length
            Utility.packInt(dbuf, 0, 0);
            output.pageUnlock(page_lock);
            page_lock = -1;
            output.writeFinalClobLength(char_count);
            // Raised only after the pages and length have been written.
            if(missing_terminator)
            {
                // The stream ended before the terminating chunk.
                JrException.communicationError();
            }
	}
	finally
	{
            // Unlocks a page still held after an exception and clears the blob's reference to this
            // stream. The blob id is read before the stream is closed and released.
            if (page_lock != -1)
                output.pageUnlock(page_lock);
            _blob._ostream = null;
            blob_id = output.getBlobId();
            output.close();
            output.release();
	}
        return blob_id;
    }
//-----------------------------------------------------
    void closeRWs() throws ULjException
    {
	try
	{
            // Nothing is closed for a null value. Readers are taken from the end of the list,
            // closed and deleted at that index, so the list ends up empty unless a close fails.
            if(!isNull())
            {
                if (_clob_readers != null)
                {
                    int cReader = _clob_readers.count();
                    while (cReader != 0)
                    {
                        ClobReader in =
                            (ClobReader) _clob_readers.elementAt(--cReader);

                        in.close();
                        _clob_readers.delete(cReader);
                    }
                }
		
                if (_writer != null)
                {
                    _writer.close();
                    _writer = null;
                }
            }
        }
	catch(IOException ioe)
	{
            clobError( ioe );
	}
    }
//-----------------------------------------------------
    Reader getClobReaderInternal() throws ULjException
    {
        // A null value cannot be read (error -1050); each reader is registered so closeRWs and
        // prepareForOutput can see it.
        verifyNotNullForRead();
        Reader clob_reader = new ClobReader(this);
        _clob_readers.append(clob_reader);

        return clob_reader;
    }
//-----------------------------------------------------
    Writer getClobWriterInternal() throws ULjException
    {
        checkReadOnly();

        // At most one writer exists per value; repeated calls return the same writer until its
        // close detaches it through removeWriter.
        if(_writer == null)
            _writer = new ClobWriter(this);

        return _writer;
    }
//-----------------------------------------------------
    /*package*/ void removeReader(ClobReader out)
    {
        synchronized( DbMgr._databases )
        {
            int count = _clob_readers.count();

            // Scans from the end and removes only the first entry that is the same object,
            // compared by identity; a reader not in the list changes nothing.
            while (count > 0)
            {
                Object reader = _clob_readers.elementAt(--count);

                if (out == reader)
                {
                    _clob_readers.delete(count);
                    break;
                }
            }
        }
    }
//-----------------------------------------------------    
    /*package*/ void removeWriter()
    {
        // Called from ClobWriter.close so that the next request creates a new writer.
        _writer = null;
    }
//-----------------------------------------------------    
    void verifyNotNullForRead()
	throws ULjException
    {
        if( isNull() )
            JrException.throwException( -1050 );
    }
}
