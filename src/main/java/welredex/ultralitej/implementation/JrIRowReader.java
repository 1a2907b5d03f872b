/*
 * Writes one row's upload data to a stream: it locks the page holding the packed row, writes the
 * packed bytes minus the blob and clob portion, unlocks, then, unless the upload is a delete,
 * appends each non-null clob or blob value. initialize must be called before read.
 */
package welredex.ultralitej.implementation;

import welredex.ml.uljprotocol.IRowReader;
import welredex.ultralitej.ULjException;

import java.io.IOException;
import java.io.OutputStream;

class JrIRowReader implements IRowReader
{
	private byte _upload_type;

	private JrDatabase _db;

	private JrTable _table;

	private JrRow _row;

	static final byte UPLOAD_TYPE_ROW_INSERT = 0;

	static final byte UPLOAD_TYPE_ROW_DELETE = 1;

	static final byte UPLOAD_TYPE_ROW_UPDATE_NEW = 2;

	static final byte UPLOAD_TYPE_ROW_UPDATE_OLD = 3;

	void initialize(JrDatabase db,
		JrTable table,
		JrRow row,
		byte uploadType)
	{
		_db = db;
		_table = table;
		_row = row;
		_upload_type = uploadType; 
	}

	/**
	 * This is a callback routine for writing out the columns of this row.
	 * @param s    Output stream to hold the row data.
	 * @throws IOException
	 * @see IRowReader
	 */
	public int read(OutputStream s)
		throws IOException
	{
		try
		{
			int byte_count = 0;
			// Holds -1 while no page lock is held, so the finally block unlocks only a lock that
			// is still held.
			int lock = -1;
			DbPersistence persist = _db.getPersistence();
			try
			{
				lock = persist.packedRowPageLock(_row, _table);
				int blob_size = 0;
				if (_table.hasBlobOrClob())
				{
					blob_size = _row.getSizeOfBlobs();
				}
				
				byte[] data = persist.packedRowPage(lock);
				int offset = persist.packedRowOffset(_row, lock);
				// Blob bytes are streamed separately below, so a 120-byte packed row with 40 blob
				// bytes writes 80 here.
				int length = persist.packedRowLength(_row, lock) - blob_size;
				s.write(data, offset, length);
		
				byte_count += length;
				persist.packedRowPageUnlock(lock);
				// Reset so the finally block does not unlock the page a second time.
				lock = -1;

				if (blob_size > 0 && _upload_type != UPLOAD_TYPE_ROW_DELETE)
				{
					int col_count = _table.getNumCols();
					JrValue[] vals = _row.getValues();
					for (int i = 0; i < col_count; i++)
					{
						if (!vals[i].isNull())
						{
							short type = vals[i].getDomain().getType();
							
							JrSyncInputStream input_rdr = null;
							// Type 10 is a clob and type 12 a blob; any other type is skipped.
							if (type == 10) // clob
							{
								input_rdr = ClobReader.getSyncInputRdr((ClobValue)vals[i]);
							}
							else if (type == 12) // blob
							{
								input_rdr = BlobBinaryInputStream.getSyncInputRdr((BlobValue)vals[i]);
							}
							else
							{
								continue;
							}
							byte_count += input_rdr.readSyncStream(s);
						}
					}
				}
			}
			finally
			{
				if (lock != -1) // need to unlock
				{
					persist.packedRowPageUnlock(lock);
				}
			}
			return byte_count;
		}
		catch (ULjException ex)
		{
			// IRowReader.read may throw only IOException, so the database error is rethrown with
			// its message.
			throw new IOException(ex.getMessage());
		}
	}
}
