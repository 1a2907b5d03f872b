package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

import java.io.IOException;
import java.io.InputStream;

/**
 * An unsigned integral value of one byte (TINYINT, domain type 19).
 */
class UnsignedInt8Value extends JrValue {
    int compareValueSameType(JrValue val) {
        throw new RuntimeException("not written yet");
    }

    protected void deepCopyNonNull(JrValue v) throws ULjException {
        throw new RuntimeException("not written yet");
    }

    int pack(byte[] buf, int off, int len, int options) throws ULjException {
        throw new RuntimeException("not written yet");
    }

    int unpack(byte[] buf, int off, int len, int options) throws ULjException {
        throw new RuntimeException("not written yet");
    }

    int unpack(InputStream is, byte[] buf, int off, int len) throws ULjException, IOException {
        throw new RuntimeException("not written yet");
    }
}
