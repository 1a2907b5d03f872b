package welredex.ml.uljprotocol;

/**
 * Utility class to return a hexadecimal string representation of a byte array.
 *
 */
public class HexSupport {

    /**
     * The second argument counts hex digits rather than bytes, so hex(255, 4) gives "00FF".
     */
    public static final String hex(int value, int bytesToConvert)
    {
        return append(new StringBuffer(), value, bytesToConvert).toString();
    }

    // bytesToConvert is the number of hex digits appended, most significant first
    private static final StringBuffer append(StringBuffer buffer, int value, int bytesToConvert) {
        int bitShift;
        while (bytesToConvert > 0) {
            bytesToConvert--;
            bitShift = 4 * bytesToConvert;
            // The arithmetic shift sign-extends, so a negative byte such as -1 still gives "FF"
            // when only 2 digits are taken.
            int hexDigit = 0xF & (value >> bitShift);
            if (hexDigit > 9) {
                buffer.append((char) ('A' + hexDigit - 10));
            } else {
                buffer.append((char) ('0' + hexDigit));
            }
        }
        return buffer;
    }

    /**
     * Produce a string consisting of a white space separated list of hex
     * bytes from start up to, but not including, end.
     * @param bytes Byte array
     * @param end Index after the last byte to include
     * @param start First index to include
     * @return Hex string
     */
    public static final String hex(byte[] bytes, int end, int start) {
        // Every byte is preceded by a space, so the result starts with one; start >= end gives an
        // empty string.
        StringBuffer buff = new StringBuffer();
        for (int i = start; i < end; i++) {
            buff.append(' ');
            append(buff, bytes[i], 2);
        }
        return buff.toString();
    }

    /**
     * Produce a String consisting of a white space separated list of hex
     * bytes from the beginning of the byte array up to end.
     * @param bytes Byte array
     * @param end Index after the last byte to include
     * @return Hex string
     */
    public static final String hex(byte[] bytes, int end) {
        return hex(bytes, end, 0);
    }
}
