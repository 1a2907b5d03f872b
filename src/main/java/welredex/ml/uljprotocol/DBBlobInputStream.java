package welredex.ml.uljprotocol;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Interface to implement in order to
 * upload blob data to the MobiLink server.
 */
public interface DBBlobInputStream {
	/**
	 * get total length of BLOB in bytes
	 * @return number of bytes
	 * @throws java.io.IOException If there is a network failure
	 */
	public int getSyncLength()
		throws IOException;

	/**
	 * read one block of data and write it to out
	 * @param out  Data stream to which you should write the blob
	 * @return the number of bytes written
	 * @throws java.io.IOException
	 */
	public int read(DataOutputStream out)
		throws IOException;

	/**
	 * close the stream
	 * @throws java.io.IOException
	 */
	public void close() throws IOException;
}
