/*
 * Carries one 8-bit flags value and writes it as a single byte. The byte-array constructor
 * sign-extends, so a stored byte 0x80 reads back as -128 from getValue(), while serialize() still
 * writes 0x80.
 */
package welredex.ml.uljprotocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Support for 8-bit flags
 */
class ProtocolFlags8 implements IProtocolItem
{
    protected short _value = -1;

    /**
     * Constructor
     */
    ProtocolFlags8(short value)
    {
        _value = value;
    }

    /**
     * Constructor
     */
    ProtocolFlags8(byte []bytes, int position)
    {
        _value = (short)bytes[position];
    }

    /**
     * Serialization method
     */
    public void serialize(OutputStream out) throws IOException
    {
        out.write((byte)_value);
    }
    
    /**
     * Accessor methods
     */
    public short getValue()
    {
        if (_value < 0)
        {
        }
        return _value;
    }
}
