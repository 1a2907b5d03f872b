package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

import java.io.InputStream;

/**
 * A long binary value kept in a chain of pages of a file database.
 */
class PsBlob extends BlobValue {
    PsBlob(PsPersist persist) throws ULjException {
        super(persist);
    }

    int getBlobStore() {
        throw new RuntimeException("not written yet");
    }

    InputStream createInputStream() throws ULjException {
        throw new RuntimeException("not written yet");
    }

    BlobBinaryOutputStream createOutputStream() throws ULjException {
        throw new RuntimeException("not written yet");
    }

    int pack(byte[] buffer, int offset, int buffer_length, int page_no) throws ULjException {
        throw new RuntimeException("not written yet");
    }

    BlobValue allocNewBlob() throws ULjException {
        throw new RuntimeException("not written yet");
    }

    int unpack(byte[] buf, int off, int len, int options) throws ULjException {
        throw new RuntimeException("not written yet");
    }
}
