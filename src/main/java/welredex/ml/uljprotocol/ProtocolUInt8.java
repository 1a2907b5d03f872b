package welredex.ml.uljprotocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 *  A single unsigned byte object.
 *  <p>Since Java lacks an unsigned byte type, we use a short</p>
 */
class ProtocolUInt8 implements IProtocolItem {

  /**
   *  Converts 8 bytes into a long
   *  @param byte0 - most significant
   *  @param byte1 -
   *  @param byte2 -
   *  @param byte3 -
   *  @param byte4 -
   *  @param byte5 -
   *  @param byte6 -
   *  @param byte7 - least significant
   */
  public static long convertBytesToUInt64(byte byte0, byte byte1, byte byte2, byte byte3, byte byte4, byte byte5, byte byte6, byte byte7) {
    // Adding works like OR here because each 16-bit part is between 0 and 65535 and the parts do
    // not overlap. A top byte of 0x80 or more yields a negative long.
    return ((long)convertBytesToUInt16(byte0, byte1) << 48) + ((long)convertBytesToUInt16(byte2, byte3) << 32) + ((long)convertBytesToUInt16(byte4, byte5) << 16) + ((long)convertBytesToUInt16(byte6, byte7));
  }

  /*
   *  Converts 4 bytes to a 4 byte Integer.
   */
  public static int convertBytesToInt32(byte byte0, byte byte1, byte byte2, byte byte3) {
    // The cast keeps only the low 32 bits, so 0xFFFFFFFF becomes -1.
    return (int)convertBytesToUInt32(byte0, byte1, byte2, byte3);
  }

  /*
   *  Converts 4 bytes to a 4 byte long.
   */
  public static long convertBytesToUInt32(byte byte0, byte byte1, byte byte2, byte byte3) {
    return ((long)convertBytesToUInt16(byte0, byte1) << 16) + (long)convertBytesToUInt16(byte2, byte3);
  }

  /*
   *  Converts 2 bytes to a 2 byte int.
   */
  public static int convertBytesToUInt16(byte byte0, byte byte1) {
    int byte0Int = byte0;
    int byte1Int = byte1;

    if (byte0 < 0) {
      byte0Int += 256;
    }

    // byte1 is still signed at this point, and the check below corrects it. For 0x01 0xFF: 256 +
    // (-1) = 255, then +256 gives 511, which is 0x01FF.
    int intVal = byte0Int * 256 + byte1Int;

    if (byte1 < 0) {
      intVal += 256;
    }

    return intVal;
  }

  public static int convertByteToInt(byte byteValue) {
    int intByte = byteValue;

    if (intByte < 0) {
      // This maps -128..-1 to 128..255, so -1 becomes 255.
      intByte += 256;
    }

    return intByte;
  }

  /**
   * Creates a new instance of the {@link ProtocolUInt8} class given
   * a value to store.  A {@link ProtocolUInt8} is intended to represent
   * a single unsigned byte.
   *
   * @param    val                 The value to set for this {@link ProtocolUInt8}
   */
  ProtocolUInt8(final short val) {
    super();
    // No range check is made; only the low 8 bits are ever written.
    _value = val;
  }

  /**
   *  Takes an array of bytes and retrieves only 1 byte from
   *  it, at index.
   *
   *  @param bytes - the source byte array
   *  @param index - the starting index
   */
  ProtocolUInt8(final byte[] bytes, int index) {
    super();
    // The mask keeps the value between 0 and 255.
    _value = (short)(bytes[index] & 0xff);
  }

  //  IProtocolItem-implementation
  /**
   * Serializes this {@link ProtocolUInt8} to an output stream.
   *
   * @param    stream              The output stream to which this instance will
   *                               be serialized.
   * @assumptions                  The stream given is an already open stream
   *                               for writing.
   */
  public void serialize(OutputStream stream) throws IOException {
    // Only the low 8 bits are written, so 256 is written as 0.
    stream.write((byte)(_value & (short)0xff));
    return;
  }

  //  properties
  public short getValue() {
    if (_value < 0) {
    }
    return _value;
  }

  //  The underlying single-byte unsigned value.
  protected short _value = -1;
}
