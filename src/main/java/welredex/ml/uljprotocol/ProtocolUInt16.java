package welredex.ml.uljprotocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 *  A 2-byte unsigned int object
 *  <p>
 *  Since Java lacks an unsigned short type,
 *  we use an int
 */
class ProtocolUInt16 implements IProtocolItem {

  /**
   * Creates a new instance of the {@link ProtocolUInt16} class given
   * a value to store.  A {@link ProtocolUInt16} is intended to represent
   * a 2 byte unsigned integer value.  Since Java lacks a native 2 byte
   * unsigned data type, we use {@code int}.
   *
   *  @param  val                    The value to set for this {@link ProtocolUInt16}
   */
  ProtocolUInt16(final int val) {
    super();
    // No range check is made; only the low 16 bits are ever written.
    _value = val;
  }

  /**
   *  Takes an array of bytes and retrieves only 2 bytes from
   *  it, starting at index.
   *
   *  @param bytes - the source byte array
   *  @param index - the starting index
   */
  ProtocolUInt16(final byte[] bytes, int index) {
    super();
    // The byte at index is the low byte. Bytes {0x2C, 0x01} give 300.
    _value = ProtocolUInt8.convertBytesToUInt16(bytes[index + 1], bytes[index + 0]);
  }

  //  IProtocolItem-implementation
  /**
   * Serializes this {@link ProtocolUInt16} to an output stream,
   * low byte first.
   *
   * @param    stream              The output stream to which this instance will
   *                               be serialized.
   * @assumptions                  The stream given is an already open stream
   *                               for writing.
   */
  public void serialize(OutputStream stream) throws IOException {
    int val = _value;

    // OutputStream.write keeps only the low 8 bits, so the sign of the byte cast does not matter.
    // Bits above 16 are dropped, and 65536 is written as 0x00 0x00.
    stream.write((byte)(val & 0xff));
    stream.write((byte)(val >> 8));
    return;
  }

  //  properties
  public int getValue() {
    if (_value < 0) {
    }
    return _value;
  }

  //  The underlying 2-byte unsigned value.
  protected int _value = -1;
}
