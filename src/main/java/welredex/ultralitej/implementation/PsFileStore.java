/*
 * Keeps a database's pages in a RandomAccessFile, with page n at byte offset n times the page
 * size. A write-at-end mode uses the database name plus ".tmp", and saveTempFile then puts that
 * file in place of the database file. create, open, switchToTempFile and saveTempFile close any
 * open file first. open requires the file to exist, and I/O failures go to ioError.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stores a database's pages in one file.
 */
class PsFileStore extends PhysicalStore {
    /**
     * Null while no file is open; read and write need an open file.
     */
    private RandomAccessFile _file;
    // While true, the store works on a temporary file beside the database (write at end).
    private boolean _use_temp;

    PsFileStore(int page_size) {
        super(page_size);
    }

    private String getFileName() {
        return _use_temp ? _db_name + ".tmp" : _db_name;
    }

    String getCanonicalName(String file_path) throws ULjException {
        try {
            return new File(file_path).getCanonicalPath();
        } catch (IOException e) {
            // The path is kept as the database name before ioError is called.
            _db_name = file_path;
            ioError();
        }
        // Reached only if ioError returns; the path then comes back unchanged.
        return file_path;
    }

    void setDbName(String file_path) {
        _db_name = file_path;
    }

    void create() throws ULjException {
        close();
        try {
            _file = new RandomAccessFile(getFileName(), "rw");
            // Truncates an existing file, so create always starts from an empty file.
            _file.setLength(0);
        } catch (IOException e) {
            ioError();
        }
    }

    void open() throws ULjException {
        close();
        if (!new File(getFileName()).isFile()) {
            dbNotFound();
        }
        try {
            _file = new RandomAccessFile(getFileName(), "rw");
        } catch (IOException e) {
            ioError();
        }
    }

    void close() throws ULjException {
        if (_file != null) {
            try {
                _file.close();
            } catch (IOException e) {
                ioError();
            } finally {
                _file = null;
            }
        }
    }

    /**
     * Reads buf.length bytes at page_no * page size; what lies past the end of the file reads as
     * zeros.
     */
    void read(byte[] page_buf, int page_no) throws ULjException {
        try {
            // The long cast keeps large offsets from wrapping: page 70000 with 65536-byte pages is
            // 4587520000, past the int range.
            _file.seek((long)page_no * _page_size);
            int done = 0;
            while (done < page_buf.length) {
                int n = _file.read(page_buf, done, page_buf.length - done);
                // A negative count means end of file; the rest of the buffer is then zero-filled.
                if (n < 0) {
                    break;
                }
                done += n;
            }
            for (; done < page_buf.length; ++done) {
                page_buf[done] = 0;
            }
            // Counts a page read even when part of it came from past the end of the file.
            ++_read_ctr;
        } catch (IOException e) {
            ioError();
        }
    }

    void write(byte[] page_buf, int page_no) throws ULjException {
        try {
            _file.seek((long)page_no * _page_size);
            _file.write(page_buf);
            ++_write_ctr;
        } catch (IOException e) {
            ioError();
        }
    }

    void dropDatabaseContents() throws ULjException {
        if (_file != null) {
            try {
                _file.setLength(0);
            } catch (IOException e) {
                ioError();
            }
        }
    }

    void dropDatabaseStore() throws ULjException {
        close();
        // A failed delete, including one on a missing file, goes to ioError.
        if (!new File(getFileName()).delete()) {
            ioError();
        }
    }

    /**
     * Replaces the database file with the temporary file written since switchToTempFile.
     */
    void saveTempFile() throws ULjException {
        close();
        File db_file = new File(_db_name);
        // An existing database file is deleted first, so the rename has no target in its way.
        if ((db_file.exists() && !db_file.delete()) || !new File(getFileName()).renameTo(db_file)) {
            ioError();
        }
        _use_temp = false;
    }

    void switchToTempFile() throws ULjException {
        close();
        // Only the file name changes; the next create or open uses the temporary name.
        _use_temp = true;
    }
}
