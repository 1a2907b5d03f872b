package welredex.ultralitej.implementation;

import welredex.ml.uljprotocol.IRowWriter;
import welredex.ml.uljutil.BufferedInputStream;
import welredex.ultralitej.ULjException;

import java.io.IOException;

class JrIRowWriter implements IRowWriter
{
	private int _blob_count;

	private JrDatabase _db;

	private JrTable _table;

	private byte[] _prefix_bytes;

	private boolean _must_unpack;

	JrIRowWriter(JrDatabase db) {
        _db = db;
        DbPersistence persist = _db.getPersistence();
        
        // These persistence kinds need the row fully unpacked into a row object; the others keep
        // the packed bytes.
        if (persist instanceof NonPersist ||
            persist instanceof PsPersistAtEnd)
        {
            _must_unpack = true;
        }
        else {
            _must_unpack = false;
        }
    }
    

	void setTable(JrTable table)
	{
		_table = table;
		// A scratch buffer sized to the table's row prefix is reused by every unpack call for this
		// table.
		_prefix_bytes = new byte[_table.getPrefixSize()];
		_blob_count = 0;
		// The column scan is skipped for tables with no blob or clob columns, leaving the count at
		// 0.
		if (_table.hasBlobOrClob()) // for loop overhead
		{
			int size = _table.getNumCols();
			while (size > 0)
			{
				short type = _table.getColumn(--size).getDomain().getType();
				// 10 is a clob column, 12 a blob column
				if (type == 10
					|| type == 12)
				{
					_blob_count++;
				}
			}
		}
	}

	/**
	 * This is a callback routine for reading PackedRow from the download stream.
	 * @param type         Download record type in the stream.
	 * @param input_stream Input stream (reads from communication layer)
	 * @throws IOException
	 * @see IRowWriter
	 */
	// type is the download operation: 1 = upsert, 2 = delete, 10 = truncate table.
	public int write(byte type,
		BufferedInputStream input_stream ) throws IOException
	{
		try
		{
			Transaction transaction = null;
			DbPersistence persist = _db.getPersistence();

			switch (type)
			{
				case 1: 
				{
					/* establish a new downloadRow or downloadProxy and fill it
					 * from the stream
					 */
					JrRow row;
					if (_must_unpack)
					{
						row = _table.createRow(); // this is a DownloadRow
					}
					else
					{
						row = _table.createDownloadUpsertRow();
					}
					
					// Argument 2 matches the upsert type and 1 is used for deletes below.
					int txn_payload_length = row.unpack(input_stream, _table, 2, _must_unpack, _prefix_bytes);
					int total_length = input_stream.markedLength();
					persist.completeBasicRowDownload(input_stream,
						    						 _table,
						    						 row,
						    						 total_length,
						    						 _blob_count,
						    						 txn_payload_length);
					if (_blob_count > 0) // includes blobs
					{
						row.unpackBlobsAndClobs(input_stream, persist, total_length);
					}
					if (!_must_unpack) // store byte array, not the DownloadRow
					{
						int id = row.getObjectId();
						// When not unpacking, the transaction holds a proxy to the stored bytes
						// rather than the row object.
						row = _table.createProxyRow(id);
					}
					transaction = persist.createTransactionUpdate(_table, null, row);
				}
				break;
				
				case 2:
					/*
					 * Read the row key from the stream and delete that row
					 * from the table.
					 */
					JrRow download_delete_row = _table.createDownloadDeleteRow();
					download_delete_row.unpack(input_stream, _table, 1, true, _prefix_bytes);
					JrRow actual_row = _table.deleteDownloadPrep(_db, _db.getDownloadConnection(), download_delete_row);
					if (actual_row != null) {
						// A row already locked by a connection gets no delete transaction from the
						// download.
						if (0 == actual_row.getConnLock())
						{
							actual_row.setConnLock(_db.getDownloadConnection().getLockID());
							transaction = persist.createTransactionDelete(_table, actual_row);
						}
					}
					else {
						// With no matching row, this checks that the key is not locked or awaiting
						// upload.
						_db.verifyRowNotLockedOrUploading(_db.getDownloadConnection(), _table, download_delete_row, false);
					}
					break;
					
				case 10:
					_table.truncateDownload(_db.getDownloadConnection());
					break;
			}
			
			// Truncate and skipped deletes create no transaction, so nothing is recorded.
			if (transaction != null)
			{
				transaction.setDownloaded();
				_db.addDownloadedTransaction(transaction);
			}
		}
		catch (ULjException ex)
		{
			JrException.throwIOException(ex);
		}
		return type;
    }

	public int getMaxSize()
	{
		// page size less the page header and record header sizes
		return _db.getConfiguration().getPageSize() - 2 - 8;
	}
}
