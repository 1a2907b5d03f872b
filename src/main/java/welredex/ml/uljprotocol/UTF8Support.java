/*
 * Converts between Java chars and a one-to-three-byte UTF-8 style form, reading from streams or
 * byte arrays and writing to streams or byte arrays. The stream decoders share a DecodeReturn
 * whose byte budget carries over between calls. The encoders and size methods use the same ranges,
 * so size can plan space before encode.
 */
package welredex.ml.uljprotocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class UTF8Support {
    /**
     * Holds one decode step's char and the byte budget left, so the loop in decode(StringBuffer,
     * ...) sees both after each call.
     */
    private static class DecodeReturn {
        public int ch;
        public long remLen;

        public DecodeReturn(long remLen) {
            this.remLen = remLen;
        }
    }

    private static void decode(InputStream is, DecodeReturn ret) throws IOException {
        int c1;
        char c2;

        // A spent budget yields -1, the string decoder's stop signal. A three-byte char read with
        // one byte left drives remLen negative, so the next call stops.
        if (ret.remLen <= 0) {
            ret.ch = -1;
            return;
        }
        c1 = is.read();
        ret.remLen--;
        if (c1 > 127) {
            c2 = (char) is.read();
            ret.remLen--;
            // Lead bytes below 224 start a two-byte sequence; 224 and above are read as three
            // bytes using the low four bits.
            if (c1 < 224) {
                c1 = (char) (((c1 & 0x1F) << 6) |
                             (c2 & 0x3F));
            } else {
                char c3 = (char) is.read();
                ret.remLen--;
                c1 = (char) (((c1 & 0x0F) << 12) |
                             ((c2 & 0x3F) << 6) |
                             (c3 & 0x3F));
            }
        }
        ret.ch = c1;
    }

    public int decode(InputStream is) throws IOException {
        // A budget of 3 covers the longest sequence, so one char is read.
        DecodeReturn ret = new DecodeReturn(3);
        decode(is, ret);
        return ret.ch;
    }

    /**
     * remLen counts bytes, not chars.
     */
    public static void decode(StringBuffer buffer, InputStream is, long remLen)
        throws IOException {
        DecodeReturn ret = new DecodeReturn(remLen);
        for (;;) {
            decode(is, ret);
            if (ret.ch == -1) {
                break;
            }
            buffer.append((char) ret.ch);
        }
    }

    /**
     * Returns only the char, not how many bytes it spanned; the caller must advance offset itself.
     */
    public static char decode(byte[] buf, int offset) {
        char c1, c2;

        c1 = (char) (buf[offset] & 0xff);
        if (c1 > 127) {
            c2 = (char) (buf[offset + 1] & 0xff);
            if (c1 < 224) {
                c1 = (char) (((c1 & 0x1F) << 6) |
                             (c2 & 0x3F));
            } else {
                char c3 = (char) (buf[offset + 2] & 0xff);
                c1 = (char) (((c1 & 0x0F) << 12) |
                             ((c2 & 0x3F) << 6) |
                             (c3 & 0x3F));
            }
        }
        return c1;
    }

    public static int encode(char ch, byte[] buffer, int offset)
        {
        int len;

        // Char 0 misses the one-byte range and becomes 0xC0 0x80. Example: 0xE9 gives 0xC3 (0xC0 |
        // 3) then 0xA9 (0x80 | 0x29).
        if (ch >= 1 && ch <= 127) {
            len = 1;
            // With a null buffer nothing is written and only the next offset is returned.
            if (buffer != null) {
                buffer[offset] = (byte) ch;
            }
        } else if (ch <= 2047) {
            len = 2;
            if (buffer != null) {
                buffer[offset] = (byte) (0xC0 | ((ch >> 6) & 0x1F));
                buffer[offset + 1] = (byte) (0x80 | (ch & 0x3F));
            }
        } else {
            len = 3;
            if (buffer != null) {
                buffer[offset] = (byte) (0xE0 | ((ch >> 12) & 0x0f));
                buffer[offset + 1] = (byte) (0x80 | ((ch >> 6) & 0x3F));
                buffer[offset + 2] = (byte) (0x80 | (ch & 0x3F));
            }
        }
        // Returns the offset past the written bytes, while the stream form returns the byte count.
        return offset + len;
    }

    public static int encode(char ch, OutputStream os) throws IOException{
     	int len;

     	if (ch >= 1 && ch <= 127) {
     	   	os.write((byte) ch);
     		len = 1;
     	  } else if (ch <= 2047) {
            os.write((byte) (0xC0 | ((ch >> 6) & 0x1F)));
            os.write((byte) ((0x80 | (ch & 0x3F))));
            len = 2;
        } else{
            os.write((byte) (0xE0 | ((ch >> 12) & 0x0f)));
            os.write((byte) (0x80 | ((ch >> 6) & 0x3F)));
            os.write((byte) (0x80 | (ch & 0x3F)));
            len = 3;
        }
     	return len;
    }

    public static int encode(String str, OutputStream os) throws IOException {
        int  l = str.length();
        int bytes = 0;
        int i = 0;
        for (; i < l; i++) {
            bytes += encode(str.charAt(i), os);
        }
        return bytes;
    }

    public static int size(char ch) {
        if (ch >= 1 && ch <= 127) {
            return 1;
        }
        if (ch <= 2047) {
            return 2;
        }
        return 3;
    }

    public static int size(String str) {
        int  l = str.length();
        int bytes = 0;
        int i = 0;
        for (; i < l; i++) {
            bytes += size(str.charAt(i));
        }
        return bytes;
    }
}
