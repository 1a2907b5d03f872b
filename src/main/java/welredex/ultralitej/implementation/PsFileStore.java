package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

/**
 * Stores a database's pages in one file.
 */
class PsFileStore extends PhysicalStore {
    PsFileStore(int page_size) {
        super(page_size);
    }

    String getCanonicalName(String file_path) throws ULjException {
        throw new RuntimeException("not written yet");
    }

    void setDbName(String file_path) {
        throw new RuntimeException("not written yet");
    }

    void create() throws ULjException {
        throw new RuntimeException("not written yet");
    }

    void open() throws ULjException {
        throw new RuntimeException("not written yet");
    }

    void close() throws ULjException {
        throw new RuntimeException("not written yet");
    }

    void read(byte[] page_buf, int page_no) throws ULjException {
        throw new RuntimeException("not written yet");
    }

    void write(byte[] page_buf, int page_no) throws ULjException {
        throw new RuntimeException("not written yet");
    }

    void dropDatabaseContents() throws ULjException {
        throw new RuntimeException("not written yet");
    }

    void dropDatabaseStore() throws ULjException {
        throw new RuntimeException("not written yet");
    }

    void saveTempFile() throws ULjException {
        throw new RuntimeException("not written yet");
    }

    void switchToTempFile() throws ULjException {
        throw new RuntimeException("not written yet");
    }
}
