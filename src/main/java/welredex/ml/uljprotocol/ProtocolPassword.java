/*
 * Wraps a password as a 2-byte-length-prefixed UTF-8 string, masks every serialized byte with a
 * rolling XOR key at construction, then writes the masked bytes behind a second 2-byte length.
 */
package welredex.ml.uljprotocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class ProtocolPassword implements IProtocolItem {

  ProtocolPassword(final String src) throws IOException {

    // Support nulls
    String s = (src == null ? "" : src);

    if (s.length() > 65535) {
    }

    ProtocolSmallString passwordString = new ProtocolSmallString(s);
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    passwordString.serialize(stream);

    xored_bytes = stream.toByteArray();

    int  i = 0;
    long keyValue = 433338585;

    // XOR the serialized string with a rolling 4-byte key
    while (true) {
      for (int k = 0; k < 4; k++) {
        if (i == xored_bytes.length) {
          return;
        }

        // Key byte k, low byte first, masks byte i; for example, byte 5 uses byte 1 of the second
        // key value.
        xored_bytes[i] ^= (((byte)(int)(keyValue >> (k * 8))) & (byte)(0xFF));
        ++i;
      }

      keyValue += 433338585L;
      keyValue &= ~((long)0);
    }
  }

  // IProtocolItem implementation
  public void serialize(OutputStream stream) throws IOException {
    // This length counts the masked bytes, which include the inner length prefix.
    ProtocolUInt16 length = new ProtocolUInt16(xored_bytes.length);

    length.serialize(stream);
    stream.write(xored_bytes);
  }

  // internal data
  private byte[] xored_bytes;
}
