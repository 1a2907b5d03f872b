package welredex.ml.uljprotocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Binary protocol type
 */
class ProtocolBinary implements IProtocolItem
{
    @SuppressWarnings("Unused")
    private static final int MAX_SIZE = Integer.MAX_VALUE;

    protected byte[] bytes;

    /**
     * Constructor
     */
    ProtocolBinary(byte[] bytes) {
        this.bytes = bytes;
        checkLength();
    }

    /**
     * Serialization method
     */
    public void serialize(OutputStream out) throws IOException {
        serializeLength(out);
        out.write(bytes);
    }

    /**
     * Write the length
     * @param out Output stream
     * @throws IOException
     */

    protected void serializeLength(OutputStream out) throws IOException {
        // The length prefix is an unsigned 32-bit count, written just before the raw bytes.
        new ProtocolUInt32(bytes.length).serialize(out);
    }

    /**
     * Return the maximum length of data in this type
     * @return Maximum data length
     */
    @SuppressWarnings({"MethodReturnAlwaysConstant", "MethodMayBeStatic"})
    protected int getMaxLength() {
        return Integer.MAX_VALUE;
    }

    /**
     * Check data size isn't too large
     */
    private void checkLength() {
        // With the Integer.MAX_VALUE limit this can never fire; subclasses that override
        // getMaxLength are the ones that enforce a real limit.
        if (bytes.length > getMaxLength())
            throw new OutOfMemoryError();
    }
}
