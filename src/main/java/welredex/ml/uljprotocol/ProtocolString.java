package welredex.ml.uljprotocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Basic string class: UTF-8 bytes preceded by a 4-byte length.
 * This type is used internally.
 * {@link ProtocolResponse} contains functionality that mimics this class
 * when reading individual items from the stream.
 *
 * @see ProtocolSmallString
 *
 */
class ProtocolString implements IProtocolItem {

  /**
   * Creates a new instance of a {@link ProtocolString} given
   * a string.
   *
   * @param    s                   The source string. Its UTF-8 bytes are
   *                               truncated to the maximum length.
   */
  ProtocolString(final String s) {
    super();
    try {
      // checkLength calls the overridable getMaxLength from inside this constructor. Subclasses
      // must therefore return a value that does not depend on their instance fields.
      utf_bytes = s.getBytes("UTF-8");
      checkLength();
    } catch (Exception e) {
      // Any exception here, including the one caused by a null s, is rethrown as OutOfMemoryError.
      throw new OutOfMemoryError();
    }
  }

  //  IProtocolItem-implementation
  /**
   * Serializes this {@link ProtocolString} to an output stream.
   *
   * @param    stream              The output stream to which this instance will
   *                               be serialized.
   * @assumptions                  The stream given is an already open stream
   *                               for writing.
   */
  public void serialize(OutputStream stream) throws IOException {
    // The length prefix always comes before the data, and subclasses change only the prefix width.
    serializeLength(stream);
    stream.write(utf_bytes);
    return;
  }

  //  properties
  /**
   * Gets the maximum string length.
   */
  protected int getMaxLength() {
    return MAX_SIZE;
  }

  /**
   * (Internal use only.) Serializes the prefixed length of the string.
   */
  protected void serializeLength(OutputStream stream) throws IOException {
    ProtocolUInt32 lenValue = new ProtocolUInt32(utf_bytes.length);
    lenValue.serialize(stream);
  }

  private void checkLength() {
    int max = getMaxLength();
    if (utf_bytes.length > max) {

      // truncate to max
      byte[] ubuf = new byte[max];
      // Truncation counts bytes, so it can split a multi-byte UTF-8 character at the end.
      System.arraycopy(utf_bytes, 0, ubuf, 0, max);
      utf_bytes = ubuf;
    }
  }

  //  The UTF-8 string buffer.
  protected byte[] utf_bytes;

//////////////////////////////////////
//  constant
//////////////////////////////////////
  private static final int MAX_SIZE = Integer.MAX_VALUE;
}
