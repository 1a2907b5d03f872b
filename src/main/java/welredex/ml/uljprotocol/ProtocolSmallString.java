package welredex.ml.uljprotocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 *  A MobileLink small-length-string type.  This represents a string where the
 *  length is determined by 2 bytes, preceding the actual string data.  This
 *  is not to be confused with the term nullterm-string which, though it ends with
 *  a terminating character, it is not prefixed with a length.  A library method
 *  can convert nullterm-string instances into ProtocolSmallString instances, but
 *  that shouldn't be done too haphazardly, because if there happen to be nulls
 *  embedded in the string, it will not function properly.
 */
class ProtocolSmallString extends ProtocolString {

  /**
   * Creates a new instance of a {@link ProtocolSmallString} given
   * a string.
   *
   * @param    src                 The source string for the small-length-string
   *                               instance
   * @remarks                      Small strings must have lengths representable
   *                               by a 2-byte unsigned integer.
   */
  ProtocolSmallString(final String src) {
    super(src);
  }

  //  overrides
  /**
   * Gets the maximum string length.
   */
  protected int getMaxLength() {
    // The superclass constructor calls this method, before any field of this class is set. It
    // works because MAX_SIZE is a static constant; an instance field would still be 0 at that
    // point.
    return MAX_SIZE;
  }

  protected void serializeLength(OutputStream stream) throws IOException {
    // The length counts UTF-8 bytes, not characters, so "é" has length 2.
    ProtocolUInt16 lenValue = new ProtocolUInt16(utf_bytes.length);
    lenValue.serialize(stream);
  }

//////////////////////////////////////
//  constant
//////////////////////////////////////
  private static final int MAX_SIZE = 65535;
}
