/*
 * Wraps an InputStream with a byte buffer that supports marking and rewinding. Reads are served
 * from the buffer, which checkCanRead refills through doShift and fillBuff after moving the bytes
 * still needed to the front. setMark pins the current position so reset can return to it, growing
 * the buffer through adjustBuffSize when asked to keep more bytes. Reads longer than the buffer
 * bypass it and drop the mark.
 */
package welredex.ml.uljutil;

import java.io.IOException;
import java.io.InputStream;

public class BufferedInputStream extends InputStream
{
    private static final int DEFAULT_SIZE = 4096;
    private InputStream _in;
    private byte _buff[];
    /**
     * _end counts the valid bytes in _buff, _read_pos is the next byte to hand out, and _mark is
     * the pinned position or negative when no mark is set; 0 <= _read_pos <= _end <= _buff.length
     * holds throughout.
     */
    private int _end, _read_pos, _mark;
    
    public BufferedInputStream(InputStream in)
    throws IOException { this(in, DEFAULT_SIZE); }

    public BufferedInputStream(InputStream in, int size)
    throws IOException
    {
        _in = in;
        _buff = new byte[ size ];
        _read_pos = _end = 0;
        _mark = -1;
        // The buffer is filled as soon as the stream is wrapped, so construction may block on the
        // first read.
        checkCanRead( size );
    }
    
    public int read()
    throws IOException
    {
        checkCanRead( 1 );
        if ( _read_pos >= _end ) return -1;
        return _buff[_read_pos++] & 0xFF;
    }
    
    public int read( byte b[] )
    throws IOException { return read( b, 0, b.length ); }

    public int read( byte b[], int off, int len )
    throws IOException
    {
        if ( len > _buff.length )
        {
            // Unread buffered bytes are copied out first so none are lost; after this the buffer
            // is empty, so the mark cannot survive.
            int extra = _end - _read_pos;
            System.arraycopy( _buff, _read_pos, b, off, extra );
            _end = _read_pos = 0;
            _mark = -1;
            // Returns the count from the stream plus the extra bytes copied just before.
            int n = _in.read( b, off + extra, len - extra );
            if ( n < 0 ) return extra > 0 ? extra : -1;
            return n + extra;
        }
        // If the stream ends early, fewer than len bytes may be buffered; only those are copied
        // and returned.
        checkCanRead( len );
        int avail = Math.min( len, _end - _read_pos );
        // Returns -1 only when nothing is left and len is positive; a zero-length request returns
        // 0.
        if ( avail <= 0 && len > 0 ) return -1;
        System.arraycopy( _buff, _read_pos, b, off, avail );
        _read_pos += avail;
        return avail;
    }

    public int markedLength()
    throws IOException
    {
        if ( _mark < 0 ) throw new IOException();
        return _read_pos - _mark;
    }
    
    public void setMark( int amt )
    throws IOException
    {
        // Growing first lets the buffer hold amt bytes from the mark before a refill has to drop
        // it.
        if ( _buff.length < amt ) adjustBuffSize( amt );
        _mark = _read_pos;
    }
    
    public void reset()
    throws IOException
    {
        if ( _mark < 0 ) throw new IOException();
        _read_pos = _mark;
    }

    public boolean markSuppported() { return true; }

    ////////////////////////////////////////////////////////////////
    // Private methods
    ////////////////////////////////////////////////////////////////
    
    private void checkCanRead( int amt )
    throws IOException
    {
        if ( _end - _read_pos >= amt ) return;
        doShift( amt, _buff, _buff );
    }

    // Moves the unread bytes (or the marked bytes, if they still fit)
    // to the front of neu and refills the rest from the stream.
    private void doShift( int extra_amt, byte old[], byte neu[] )
    throws IOException
    {
        int start_pos, amt;
        if ( _mark < 0 )
        {
            amt = _end - _read_pos;
            start_pos = _read_pos;
        }
        else
        {
            amt = _end - _mark;
            // For a 4096-byte buffer with _mark 1000, _read_pos 4000 and _end 4096, a 200-byte
            // request keeps the 3096 marked bytes because 3296 fits; a 1200-byte request does not
            // fit, so only the 96 unread bytes are kept and the mark is dropped.
            if ( amt + extra_amt > neu.length )
            {
                amt = _end - _read_pos;
                start_pos = _read_pos;
                _mark = -1;
            }
            else
                start_pos = _mark;
        }
        
        System.arraycopy( old, start_pos, neu, 0, amt );
        _end -= start_pos;
        _read_pos -= start_pos;
        // With no mark, _mark becomes -1 minus start_pos, which stays negative and still means no
        // mark.
        _mark -= start_pos;
        
        fillBuff( neu );
    }

    private void fillBuff( byte buff[] )
    throws IOException
    {
        int read, size = buff.length - _end;
        do
        {
            // The loop stops when the buffer is full or the stream returns 0 or end of stream, so
            // fewer bytes than requested may be buffered.
            read = _in.read( buff, _end, size );
            if ( read > 0 )
            {
                _end += read;
                size -= read;
            }
        } while ( read > 0 && size > 0 );
    }
    
    private void adjustBuffSize( int newsize )
    throws IOException
    {
        if ( _buff.length < newsize )
        {
            byte bb[] = new byte[newsize];
            // Passing 0 as the extra amount keeps the marked bytes whenever they fit in the larger
            // array.
            doShift( 0, _buff, bb );
            _buff = bb;
        }
    }
}
