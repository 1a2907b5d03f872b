/*
 * Base for page-based database storage: subclasses supply the file lifecycle and whole-page reads
 * and writes by page number. This class keeps the page size, the database name that dbNotFound and
 * ioError pass with their errors, and the counters that getPageReads and getPageWrites report.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.EncryptionControl;
import welredex.ultralitej.ULjException;

abstract class PhysicalStore {
    protected int _page_size;
    protected String _db_name;

    // statistics
    protected int _read_ctr;
    protected int _write_ctr;

    PhysicalStore(int page_size) {
        _page_size = page_size;
        _db_name = "";

        _read_ctr = 0;
        _write_ctr = 0;
    }

    // signal that database file was not found
    void dbNotFound() throws ULjException {
        JrException.throwException(-954, _db_name);
    }

    // signal an I/O error
    void ioError() throws ULjException {
        JrException.throwException(-974, _db_name);
    }

    int getPageReads() {
        return _read_ctr;
    }

    int getPageWrites() {
        return _write_ctr;
    }

    final void setPageSize(int page_size) {
        _page_size = page_size;
    }

    /**
     * A no-op here, as is writeFirstPage0; these calls do something only in a subclass that
     * overrides them.
     */
    void setStaticHeaderSize(int offset) {}

    abstract String getCanonicalName(String file_path) throws ULjException;

    abstract void setDbName(String file_path);

    abstract void create() throws ULjException;

    abstract void open() throws ULjException;

    abstract void close() throws ULjException;

    abstract void read(byte[] page_buf, int page_no) throws ULjException;

    abstract void write(byte[] page_buf, int page_no) throws ULjException;

    abstract void dropDatabaseContents() throws ULjException;

    abstract void dropDatabaseStore() throws ULjException;

    abstract void saveTempFile() throws ULjException;

    abstract void switchToTempFile() throws ULjException;

    void writeFirstPage0(byte[] page_buf, EncryptionControl enc_info) throws ULjException {}
}
