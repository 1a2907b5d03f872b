package welredex.ml.uljprotocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Support for 32-bit signed integers
 */
class ProtocolInt32 implements IProtocolItem
{

    protected int _value = -1; 

    /**
     * Constructor
     */
    ProtocolInt32(int value) {
        _value = value;
    }

    /**
     * Constructor
     * @param bytes Encoded 4 bytes little-endian value
     * @param position Position in byte array
     */
    ProtocolInt32(byte[] bytes, int position) {
        // The bytes are passed most significant first, so the stored order is little-endian.
        _value = ProtocolUInt8.convertBytesToInt32(bytes[position+3], bytes[position+2], bytes[position+1], bytes[position+0]);
    }

    /**
     * Serialization method
     */
    public void serialize(OutputStream out) throws IOException {
        // This writes the low byte first, little-endian, to match the decoding constructor; since
        // only 4 bytes are written, the sign extension from >> has no effect.
        int v = _value;
        for (int i = 0; i < 4; i++)
        {
            out.write((byte)(v & 0xff));
            v = v >> 8;   
        }
    }

    /**
     * Accessor methods
     */
    public int getValue() {
        return _value;
    }
}
