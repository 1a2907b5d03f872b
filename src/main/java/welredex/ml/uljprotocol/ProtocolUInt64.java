package welredex.ml.uljprotocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 *  A MobileLink unsigned 8-byte value.
 *  <p>
 *  Since Java does not support unsigned numbers, we take a long
 */
class ProtocolUInt64 implements IProtocolItem {

  /**
   * Creates a new instance of the {@link ProtocolUInt64} class given
   * a value to store.  A {@link ProtocolUInt64} is intended to represent
   * a 8 byte unsigned integer value.  Since Java lacks a native 8 byte
   * unsigned data type, we use {@code long}.
   *
   *  @param  val                    The value to set for this {@link ProtocolUInt64}
   */
  ProtocolUInt64(final long val) {
    super();
    _value = val;
  }

  /**
   * Creates a new instance of the {@link ProtocolUInt64} class given
   * a pair of unsigned 4-byte values to be joined together to represent one
   * unsigned 8-byte value.
   *
   * @param    msu                 The most significant uint32
   * @param    lsu                 The least significant uint32
   */
  ProtocolUInt64(final long msu, final long lsu) {
    super();
    // lsu is masked so a negative, sign-extended lsu cannot overwrite the high half. For example,
    // msu 1 with lsu -1 gives 0x00000001FFFFFFFF. Bits of msu above 32 shift out.
    _value = (msu << 32) | (0xFFFFFFFFL & lsu);
  }

  /**
   *  Takes an array of bytes and retrieves only 8 bytes from
   *  it, starting at index.
   *
   *  @param bytes - the source byte array
   *  @param index - the starting index
   */
  ProtocolUInt64(final byte[] bytes, int index) {
    super();
    // The arguments are reversed because the converter takes the most significant byte first and
    // the array is low byte first.
    _value = ProtocolUInt8.convertBytesToUInt64(bytes[index + 7], bytes[index + 6], bytes[index + 5], bytes[index + 4], bytes[index + 3], bytes[index + 2], bytes[index + 1], bytes[index + 0]);
  }

  //  IProtocolItem-implementation
  /**
   * Serializes this {@link ProtocolUInt64} to an output stream,
   * low byte first.
   *
   * @param    stream              The output stream to which this instance will
   *                               be serialized.
   * @assumptions                  The stream given is an already open stream
   *                               for writing.
   */
  public void serialize(OutputStream stream) throws IOException {
    long val = _value;

    for (int i = 0; i < 8; ++i) {
      // Values above Long.MAX_VALUE are held as negative longs. The arithmetic shift fills with
      // sign bits, but only 8 bytes are written, so the output is unaffected.
      stream.write((int)(val & (long)0xff));
      val >>= 8;
    }
    return;
  }

  //  properties
  public long getValue() {
    return _value;
  }

  //  The underlying 8-byte unsigned value.
  protected long _value;
}
