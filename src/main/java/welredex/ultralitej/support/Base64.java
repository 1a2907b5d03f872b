package welredex.ultralitej.support;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * This class performs conversions between binary data and
 * a Base64 character representation.
 */
public class Base64
{
    /**
     * Index into this table is a six-bit value, so it must hold exactly 64 characters in the order
     * used by both encode and decode.
     */
    static char[] base64Chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /**
     * Converts from binary data to a base64 text representation. The input
     * and output streams are closed before return.
     * @param in stream containing binary data.
     * @param out destination for base64 data.
     */
    static public void encode( InputStream in, Writer out ) throws IOException
    {
        // Each pass encodes one group of up to three bytes into four characters; the loop ends
        // only when read returns -1.
        while( true )
        {
            // Read three bytes of data
            byte[] input = new byte[3];
            // read may return fewer than three bytes even mid-stream, so reading continues until
            // the group is full or the data ends.
            int numRead = in.read( input );
            while( numRead >= 0 && numRead < input.length )
            {
                int more = in.read( input, numRead, input.length - numRead );
                if( more == -1 )
                {
                    if( numRead == 0 )
                    {
                        numRead = -1;
                    }
                    break;
                }
                numRead += more;
            }
            // If there's no more data, clean up and return
            if( numRead == -1 )
            {
                in.close();
                out.close();
                return;
            }

            // For ease of notation, interpret the bytes as ints by
            // filling the low 8 bits of the ints with the input bytes.
            int[] twentyFourBits = new int[3];
            for( int ii = 0 ; ii < twentyFourBits.length ; ++ii )
            {
                // Masking with 0xFF stops sign extension, so a byte such as -1 becomes 255 rather
                // than -1. Unread slots stay 0 from the fresh array.
                twentyFourBits[ii] = input[ii] & 0xFF;
            }

            // Prepare to break the three 8-bit bytes into four characters
            // each with six bits. Note that it doesn't make sense to apply
            // a mask of 0x3F to twentyFourBits[0] because there will never
            // be any extra bits after shifting right by 2 anyway.
            int[] sextets = new int[4];
            sextets[0] = ( twentyFourBits[0] >> 2 );
            // Example: bytes 0x4D 0x61 give (0x4D << 4) & 0x3F = 0x10 and 0x61 >> 4 = 0x06, so the
            // second sextet is 0x16.
            sextets[1] = ( ( twentyFourBits[0] << 4 ) & 0x3F ) | ( twentyFourBits[1] >> 4 );
            sextets[2] = ( ( twentyFourBits[1] << 2 ) & 0x3F ) | ( twentyFourBits[2] >> 6 );
            sextets[3] = ( twentyFourBits[2] & 0x3F );

            // Now, convert each of the six-bit sequences to the corresponding
            // base64 character.
            char[] outputChars = new char[4];
            for( int ii = 0 ; ii < sextets.length ; ++ii )
            {
                outputChars[ii] = base64Chars[sextets[ii]];
            }

            // In the case where we didn't have 24 bits to convert,
            // there are some characters at the end that we'll
            // convert to the '=' string.
            switch( numRead )
            {
            // One input byte fills only the first two sextets, so the last two characters become
            // padding.
            case 1:
                outputChars[3] = '=';
                outputChars[2] = '=';
                break;
            // Two input bytes fill three sextets, so only the last character becomes padding.
            case 2:
                outputChars[3] = '=';
                break;
            }
            out.write( outputChars );
        }
    }

    /**
     * Converts from a base64 character representation to binary data. The
     * input and output streams are closed before return.
     * @param in base64 input text
     * @param out destination for binary data.
     */
    static public void decode( Reader in, OutputStream out ) throws IOException
    {
        while( true )
        {
            // Prepare the base64 to byte lookup table. The
            // table has 256 entrys so that all possible values
            // of an 8-bit character can be looked up there.
            int[] base64ToBytes = new int[256];
            // Entries for the high-bit copy of each character map to the same value, so a
            // character with bit 0x80 set decodes as its 7-bit form. Characters outside the table
            // above 0xFF would throw ArrayIndexOutOfBoundsException.
            for( int ii = 0 ; ii < 64 ; ++ii )
            {
                base64ToBytes[base64Chars[ii]] = (byte)ii;
                base64ToBytes[0x80 | base64Chars[ii]] = (byte)ii;
            }
            // Padding maps to -1; those sextets are only used in bytes that the padding checks
            // exclude.
            base64ToBytes['='] = (byte)-1;
            base64ToBytes[0x80 | '='] = (byte)-1;

            // Each four characters of base64 is turned into three bytes...
            char[] charGroup = new char[4];
            // Whitespace such as line breaks is skipped. Input ending mid-group leaves trailing
            // slots as the zero char, which decodes as sextet 0 and is not detected as padding.
            int charsRead = 0;
            while( charsRead < charGroup.length )
            {
                int c = in.read();
                if( c == -1 )
                {
                    break;
                }
                if( !Character.isWhitespace( (char)c ) )
                {
                    charGroup[charsRead++] = (char)c;
                }
            }
            if( charsRead == 0 )
            {
                charsRead = -1;
            }
            if( charsRead == -1 )
            {
                in.close();
                out.close();
                return;
            }
            // Reuse charsRead to keep track of how many bytes
            // we're going to decode from the input group.
            if( charGroup[3] == '=' && charGroup[2] == '=' )
            {
                // Two padding characters mean the group carried one byte; "==" in the last two
                // slots yields 1.
                charsRead = 1;
            }
            else if( charGroup[3] == '=' )
            {
                charsRead = 2;
            }
            else
            {
                charsRead = 3;
            }

            int[] sextets = new int[4];
            for( int ii = 0 ; ii < sextets.length ; ++ii )
            {
                sextets[ii] = base64ToBytes[charGroup[ii]];
            }

            byte[] bytes = new byte[charsRead];
            // The cast to byte drops the bits above the low eight that the shift carries in from
            // the previous sextet.
            bytes[0] = (byte)( ( sextets[0] << 2 ) | ( sextets[1] >> 4 ) );
            if( charsRead > 1 )
            {
                bytes[1] = (byte)( ( sextets[1] << 4 ) | ( sextets[2] >> 2 ) );
            }
            if( charsRead == 3 )
            {
                bytes[2] = (byte)( ( sextets[2] << 6 ) | ( sextets[3] ) );
            }
            out.write( bytes );
        }
    }
}
