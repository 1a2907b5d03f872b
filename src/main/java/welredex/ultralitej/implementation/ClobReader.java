/*
 * Reads a clob's stored UTF-8 bytes back as chars through a byte stream over the clob's blob,
 * keeping the clob as the Reader lock. read, skip and close run under the DbMgr._databases
 * monitor. The array read and skip both loop over the single-char read. close runs only once: it
 * closes the byte stream, detaches from the clob and clears the lock. The sync methods pass bytes
 * straight through to the blob stream.
 */
package welredex.ultralitej.implementation;

import welredex.ml.uljprotocol.DBBlobInputStream;
import welredex.ultralitej.ULjException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;

class ClobReader extends Reader implements JrSyncInputStream, DBBlobInputStream {
	private BlobBinaryInputStream _blob_rdr;
	private int _char_count;
	private boolean _is_closed;
	private static byte[] _encoding = new byte[3];

	ClobReader(ClobValue clob_value) throws ULjException {
		super(clob_value);
		// prepareForInput runs before the blob stream is created, and the char count is taken from
		// that stream.
		clob_value.prepareForInput();
		_blob_rdr = (BlobBinaryInputStream) clob_value.getBlob()
				.createInputStream();
		_char_count = _blob_rdr.getClobCharCount();
	}

	BlobBinaryInputStream getBlobReader() {
		return _blob_rdr;
	}

	int getClobCharLength() {
		return _char_count;
	}

	public final void close() throws IOException {
		synchronized (DbMgr._databases) {
			if (!_is_closed) {
				_blob_rdr.close();
				getClob().removeReader(this);
				release();
				_is_closed = true;
			}
		}
	}

	public final int read() throws IOException {
		synchronized (DbMgr._databases) {
			verifyNotClosed();
			int char_val = _blob_rdr.read();
			// A byte above 0x7F starts a multi-byte sequence: one or two more bytes are gathered
			// in _encoding and decoded, with a zero third byte for 2-byte sequences.
			if (char_val > 0x7F) {
				int encsize = UTF8Support.Utf8Size((byte)char_val);
				_encoding[0] = (byte)char_val;
				char_val = _blob_rdr.read();
				_encoding[1] = (byte)char_val;
				_encoding[2] = encsize == 2 ? 0 : (byte)_blob_rdr.read();
				char_val = UTF8Support.Utf8Decode(_encoding, 0);
			}
			return char_val;
		}
	}

	public final int read(char[] cbuffer) throws IOException {
		return read(cbuffer, 0, cbuffer.length);
	}

	public final int read(char[] cbuf, int offset, int length)
			throws IOException {
		synchronized (DbMgr._databases) {
			verifyNotClosed();

			Utility.validateArrayBounds(cbuf.length, offset, length);
			int count = 0;
			int end_offset = offset + length;
			int next_char;

			while (offset < end_offset) {
				next_char = read();
				if (next_char != -1) {
					cbuf[offset] = (char) next_char;
					count++;
					offset++;
				} else {
					// Gives -1 only when the stream ends before any char is read; otherwise gives
					// the count so far.
					if (count == 0) {
						count = -1;
					}
					break;
				}
			}
			return count;
		}
	}

	public final int read(DataOutputStream out) throws IOException {
		return _blob_rdr.read(out);
	}

	public final int getSyncLength() throws IOException {
		if (_blob_rdr.blobLength() == 4) {
			return 2;
		}
		return _blob_rdr.getSyncLength() - 4;
	}

	public final long skip(long skip_count) throws IOException {
		synchronized (DbMgr._databases) {
			verifyNotClosed();
			
			if (skip_count < 0) {
				throw new IllegalArgumentException();
			}

			long count = 0;
			while (skip_count > 0) {
				if (read() != -1) {
					count++;
					skip_count--;
				} else {
					if (count == 0) {
						count = -1;
					}
					break;
				}
			}

			return count;
		}
	}

	private ClobValue getClob() {
		return (ClobValue) lock;
	}

	void release() {
		lock = null;
	}

	private void verifyNotClosed() throws IOException {
		if (_is_closed) {
			throw new IOException("The reader is closed already. ");
		}
	}
	static JrSyncInputStream getSyncInputRdr(ClobValue clob_value) throws ULjException {
		return (ClobReader) clob_value.getClobReaderInternal();
	}
	
	public int readSyncStream(OutputStream ostream) throws IOException {
		int byte_count = 0;
		try { 
			return _blob_rdr.readSyncStream(ostream);
		} finally {
			// The reader is closed after the transfer, whether or not it throws.
			this.close();
		}
	}
}
