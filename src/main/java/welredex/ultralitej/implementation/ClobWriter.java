/*
 * Encodes characters into UTF-8 bytes on a blob output stream and counts them, so close can record
 * the character count next to the bytes. The owning ClobValue is held in Writer's lock field.
 * release sets it to null, which is how isClosed, verifyNotClosed and the repeated-close check
 * know the writer is finished. Every char passes through write(int), where counting and the first
 * not-null marking happen, and the writing and closing work runs synchronized on DbMgr._databases.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

import java.io.IOException;
import java.io.Writer;

//Writer storing the characters of a Clob as UTF-8
class ClobWriter extends Writer
{
    private BlobBinaryOutputStream _blob_writer;
    private int _char_count;

    /**
     * Holds the UTF-8 bytes of one char; a single Java char needs at most three.
     */
    private static byte[] _encoding = new byte[3];
    
    /*package*/ ClobWriter( ClobValue clob )
	throws ULjException
    {
        // super(clob) makes the clob the Writer lock that getClob and isClosed read.
        // prepareForOutput throws if the clob still has readers or a writer. The initial length is
        // written before any content so close can fill in the final one.
        super( clob );
        clob.prepareForOutput();
	_blob_writer = clob.getBlob().createOutputStream();
        _blob_writer.writeInitialClobLength();
    }
    /*package*/ BlobBinaryOutputStream getBlobOutputStream()
    {
        return _blob_writer;
    }
    //-----------------------------------------------------    
    /*package*/ void setDownloadLength(int clobLength)
    {
	// Replaces the count when bytes were written straight to getBlobOutputStream, since that path
	// bypasses write(int) and its counting.
	_char_count = clobLength;
    }
    public final void close()
	throws IOException
    {
        synchronized( DbMgr._databases )
        {
            try
            {
		// A second close does nothing. The length is finished and the clob marked not-null before
		// the stream closes, and the clob forgets this writer before release clears the lock that
		// getClob depends on.
		if (!isClosed())
		{
                    _blob_writer.writeFinalClobLength( _char_count );
                    ClobValue cv = getClob();
                    cv.setNotNull();
                    _blob_writer.close();
                    cv.removeWriter();
                    release();
		}
            }
            catch( ULjException dberr )
            {
                // Writer.close may only throw IOException, so database errors are rethrown in that
                // form.
                Utility.throwIOException( dberr );
            }
        }
    }
 //-----------------------------------------------------
    public final void flush()
	throws IOException
    {
        verifyNotClosed();
        /* NO-OP here */
    }
      
//-----------------------------------------------------
    public final void write( int inv )
	throws IOException
    {
        synchronized( DbMgr._databases )
        {
            verifyNotClosed();
	
            // ASCII goes out as one byte. Anything else is encoded, so U+00E9 becomes two bytes;
            // the (char) cast keeps only the low 16 bits of inv.
            if( inv < 0x0080 )
            {
                _blob_writer.write( (byte)inv );
            }
            else
            {
                char inchar = (char)inv;
                int len = UTF8Support.Utf8Encode( inchar, _encoding, 0 );
                for( int f = 0; f < len; ++f )
                    _blob_writer.write( _encoding[f] );
            }
	    // The first character written marks the clob not-null at once rather than waiting for
	    // close. _char_count counts chars, not bytes.
	    if(_char_count == 0)
		getClob().setNotNull();

            ++_char_count;
        }
    }

//-----------------------------------------------------

    public final void write( char[] buf )
	throws IOException
    {
	write( buf, 0, buf.length );
    }
//-----------------------------------------------------    
    public final void write( char[] buff, int offset, int alen )
	throws IOException
    {
        synchronized( DbMgr._databases )
        {
            verifyNotClosed();
            
            // After the bounds check, each char goes through write(int) so it is encoded and
            // counted.
            Utility.validateArrayBounds( buff.length, offset, alen );
            int tlen = offset + alen;
            while( offset < tlen )
                write( buff[offset++] );
        }
    }
//-----------------------------------------------------
    public final void write(String stuff)
	throws IOException
    {
	write( stuff, 0, stuff.length() );
    }
//-----------------------------------------------------
    public final void write(String stuff, int offset, int length)
	throws IOException
    {
        synchronized( DbMgr._databases )
        {
            verifyNotClosed();
            
            // Example: offset 3 with length 5 on a 6-character string ends at 8, past the end, and
            // throws.
            if( length < 0 || offset < 0 || (offset+length) > stuff.length() )
                throw new IndexOutOfBoundsException();
                
            int tlen = offset + length;
            while( offset < tlen )
                write( stuff.charAt(offset++) );
        }
    }
    /*==============================================*/
    private ClobValue getClob()
    {
        return (ClobValue)lock;
    }
//-----------------------------------------------------
    private boolean isClosed()
    {
        return (lock == null);
    }
//-----------------------------------------------------
    /*package*/ void release()
    {
        lock = null;
    }
//-----------------------------------------------------
    private void verifyNotClosed()
	throws IOException
    {
        if(isClosed())
            throw new IOException("The writer is closed already. ");
    }

    
    BlobBinaryOutputStream.ChunkLengthFinder getChunkLengthFinder()
    {
        return new ClobChunkLengthFinder();
    }

    /**
     * Counts the characters in a range of stored UTF-8 by jumping from lead byte to lead byte, so
     * 'A' followed by a two-byte character gives 2. The body runs before the test, so at least one
     * character is counted even for an empty range.
     */
    private static class ClobChunkLengthFinder
        extends BlobBinaryOutputStream.ChunkLengthFinder
    {
        /* package */ int findLength(byte[] buf, int start, int available)
        {
            int len, inposition, s;
            len = 0;
            inposition = start;
            s = 0;
            do
            {
                s += UTF8Support.Utf8Size( buf[inposition+s] );
                len++;
            }while(inposition+s < start+available);

            return len;
        }
    }
}
