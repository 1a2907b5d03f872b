package welredex.ml.uljprotocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 *  This represents a string where the length is determined by 1 byte, preceding
 *  the actual string data.  This is not to be confused with the term
 *  nullterm-string which, though it ends with a terminating character, it is
 *  not prefixed with a length.  Strings longer than 255 bytes are truncated
 *  to 255 bytes.
 */
class ProtocolVerySmallString extends ProtocolString {

  /**
   * Creates a new instance of a {@link ProtocolVerySmallString} given
   * a string.  ProtocolVerySmallString adds a small prefix to a string
   * outputting 1 byte indicating the string length, followed by the string.
   *
   * @param    src                 The source string for the very-small-length-string
   *                               instance
   * @remarks                      Very-small strings must have lengths representable
   *                               by a 1-byte unsigned integer.
   */
  ProtocolVerySmallString(final String src) {
    super(src);
  }

  //  overrides
  /**
   * Gets the maximum string length.
   */
  protected int getMaxLength() {
    // 255 is the largest length a 1-byte prefix holds. Longer UTF-8 data is cut to 255 bytes in
    // the ProtocolString constructor.
    return MAX_SIZE;
  }

  protected void serializeLength(OutputStream stream) throws IOException {
    // Truncation keeps the length at 255 or below, so it fits in the single byte written; 255 is
    // written as 0xFF.
    ProtocolUInt8 lenValue = new ProtocolUInt8((short)utf_bytes.length);
    lenValue.serialize(stream);
  }

//////////////////////////////////////
//  constant
//////////////////////////////////////
  private static final int MAX_SIZE = 255;
}
