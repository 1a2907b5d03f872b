package welredex.ml.uljprotocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 *  A MobileLink unsigned 4-byte value.
 *  <p>
 *  Since Java does not support unsigned numbers, we take a long
 */
class ProtocolUInt32 implements IProtocolItem {

  /**
   * Creates a new instance of the {@link ProtocolUInt32} class given
   * a value to store.  A {@link ProtocolUInt32} is intended to represent
   * a 4 byte unsigned integer value.  Since Java lacks a native 4 byte
   * unsigned data type, we use {@code long}.
   *
   *  @param  val                    The value to set for this {@link ProtocolUInt32}
   */
  ProtocolUInt32(final long val) {
    super();
    // No range check is made; only the low 32 bits are ever written.
    _value = val;
  }

  /**
   *  Takes an array of bytes and retrieves only 4 bytes from
   *  it, starting at index.
   *
   *  @param bytes - the source byte array
   *  @param index - the starting index
   */
  ProtocolUInt32(final byte[] bytes, int index) {
    super();
    // Bytes are read low byte first. {0x01, 0x00, 0x00, 0x80} gives 0x80000001, which is
    // 2147483649 as a positive long.
    _value = ProtocolUInt8.convertBytesToUInt32(bytes[index + 3], bytes[index + 2], bytes[index + 1], bytes[index + 0]);
  }

  //  IProtocolItem-implementation
  /**
   * Serializes this {@link ProtocolUInt32} to an output stream,
   * low byte first.
   *
   * @param    stream              The output stream to which this instance will
   *                               be serialized.
   * @assumptions                  The stream given is an already open stream
   *                               for writing.
   */
  public void serialize(OutputStream stream) throws IOException {
    long val = _value;

    // Four bytes are written, low byte first, and bits above 32 are ignored. For example,
    // 0x01020304 is written as 04 03 02 01.
    stream.write((byte)(val & 0xff));
    val >>= 8;
    stream.write((byte)(val & 0xff));
    val >>= 8;
    stream.write((byte)(val & 0xff));
    val >>= 8;
    stream.write((byte)(val & 0xff));
    return;
  }

  //  properties
  public long getValue() {
    if (_value < 0) {
    }
    return _value;
  }

  //  The underlying 4-byte unsigned value.
  protected long _value = -1;
}
