package welredex.ml.uljprotocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 *  A SmallBinary allows arbitrary byte streams to be stored
 *  that have a 2-byte length value in front of them
 */
class ProtocolSmallBinary extends ProtocolBinary {

  /**
   *  Creates a new instance of a {@link ProtocolSmallBinary} given
   *  a byte array.
   *
   *  ProtocolSmallBinary adds a small prefix to a byte array, outputting
   *  2 bytes indicating the array length, followed by the array.
   */
  ProtocolSmallBinary(byte[] bytes) {
    super(bytes);
  }

  /**
   *  Gets the maximum length of the byte array.
   */
  protected int getMaxLength() {
    // 65535 is the largest length a 2-byte prefix can hold.
    return MAX_SIZE;
  }

  //  overrides
  protected void serializeLength(OutputStream stream) throws IOException {
    // The length is written low byte first, so 300 bytes give the prefix 0x2C 0x01.
    ProtocolUInt16 length = new ProtocolUInt16(bytes.length);

    length.serialize(stream);
  }

  //  constants
  private static final int MAX_SIZE = 65535;
}
