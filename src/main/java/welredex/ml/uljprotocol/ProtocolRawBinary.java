package welredex.ml.uljprotocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 *  Raw binary type - this type is of a fixed length, and there is
 *  no preceding length designation.
 */
class ProtocolRawBinary implements IProtocolItem {

  /**
   * Creates a {@link ProtocolRawBinary} object from a byte array.
   *
   * @param    src                 The source byte array.
   * @remarks                      The source array must not be {@code null}
   */
  ProtocolRawBinary(final byte[] src) {
    // The array is kept by reference, not copied, so later changes to src change what serialize
    // writes.
    bytes = src;
  }

  //  IProtocolItem implementation
  public void serialize(OutputStream stream) throws IOException {
    stream.write(bytes);
  }

  protected byte[] bytes;
}
