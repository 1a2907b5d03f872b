/*
 * Converts single chars to and from one-, two- or three-byte UTF-8 sequences and reports sizes
 * from either side. Utf8Encode writes into a caller's array at an offset or, when the array is
 * null, only measures.
 */
package welredex.ultralitej.implementation;

/* 
   Encode/Decode from bytes to a single char.
*/

class UTF8Support {

    /**
     * Three bytes is the longest sequence these methods handle.
     */
    static public final byte[] UTF8BYTES = new byte[3];

    static char Utf8Decode(byte[] bytes, int offset) {
        
        char c = (char)(bytes[offset] & 0xff);
        
        if (c > 0x7f) {
            char c2 = (char)(bytes[offset+1] & 0xff);
            if (c < 0xe0) {
                // Example: the bytes 0xC3 0xA9 give ((0x03) << 6) | 0x29 = 0xE9.
                c = (char)(((c & 0x01f) << 6) | (c2 & 0x03f));
            }
            else {
                c = (char)(((c & 0x00f) << 12) | ((c2 & 0x3f) << 6) |
                    (bytes[offset+2] & 0x3f)); 
            }
        }
        
        return c;
    }
    
    static int Utf8Encode(char c, byte[] bytes, int offset) {
        int ret_val = 3;
        
        
        // The char 0 falls outside the one-byte range, so it is written as the two bytes 0xC0
        // 0x80.
        if (c >= 1  && c <= 0x7f) {
            ret_val = 1;
            if (bytes != null)
                bytes[offset] = (byte)c;
        }
        else if (c <= 0x7ff) {
            ret_val = 2;
            if (bytes != null) {
                bytes[offset] = (byte)(0xc0 | ((c >> 6) & 0x1f));
                bytes[offset+1] = (byte)(0x80 | c & 0x3f);
            }
        }
        else {
            if (bytes != null) {
                bytes[offset] = (byte)(0xe0 | ((c >> 12) & 0xf));
                bytes[offset+1] = (byte)(0x80 | ((c >> 6) & 0x3f));
                bytes[offset+2] = (byte)(0x80 | (c & 0x3f));
            }
        }
        
        // Returns the offset just past the written bytes, so calls can be chained along a buffer.
        return offset + ret_val;
    }
    
    static int Utf8Size(char c) {
        int ret_val = 3;
        
        if (c >= 1  && c <= 0x7f)
            ret_val = 1;
        else if (c <= 0x7ff) 
            ret_val = 2;
        
        return ret_val;
    }

    static int Utf8Size(byte bb) {
        int ret_val = 1;
        
        // Only the leading byte is inspected: a value below 0x80 means one byte, below 0xE0 two
        // bytes, and anything higher three bytes.
        char c = (char)(bb & 0xff);
        
        if (c > 0x7f) {
            if (c < 0xe0)
                ret_val = 2;
            else
                ret_val = 3;
        }
        
        return ret_val;
    }

}
