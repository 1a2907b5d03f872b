/*
 * A command whose appended items are never sent themselves: each one is serialized only into an
 * MD5 digest. serialize() then appends the 16-byte digest to the inherited buffer before writing
 * the usual header and payload, so the header length counts the digest.
 */
package welredex.ml.uljprotocol;

import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ProtocolHashedCommand extends ProtocolCommand {

    private HashOutputStream _hashStream = new HashOutputStream();

    public ProtocolHashedCommand(int id) throws IOException {
        super(id);
    }

    // Items only feed the MD5 digest; the digest alone is sent as the payload
    public void appendItem(IProtocolItem item) throws IOException {
        item.serialize(_hashStream);
    }


    /**
     * Call this once: taking the digest resets it, and every call adds another 16 bytes to the
     * buffer.
     */
    public void serialize(OutputStream out) throws IOException {
        byte[] md5sum = _hashStream.getDigest();

        serialized.write(md5sum);
        super.serialize(out);
    }

    private static class HashOutputStream extends OutputStream {

        /**
         * This one-byte scratch array lets single-byte writes use the same update call without
         * allocating each time.
         */
        private byte[] _buff = new byte[1];
        private MessageDigest _digest;

        HashOutputStream() {
            try {
                _digest = MessageDigest.getInstance("MD5");
            }
            catch(NoSuchAlgorithmException e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void write(int i) {
            _buff[0] = (byte) i;
            _digest.update(_buff, 0, 1);
        }

        @Override
        public void write(byte[] b) {
            write(b, 0, b.length);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            _digest.update(b, off, len);
        }


        byte[] getDigest() {
            final byte [] digest = new byte[16];
            try
            {
                _digest.digest(digest, 0, 16);
            }
            catch(DigestException de)
            {
                de.printStackTrace();
            }
            return digest;
        }
    }
}
