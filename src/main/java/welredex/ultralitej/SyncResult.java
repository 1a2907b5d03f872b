package welredex.ultralitej;

/**
 * <code>SyncResult</code> describes the status of synchronization.
 * An instance of this class is associated with a SyncParms after a synchronization
 * has occurred. It is also passed to the user's SyncObserver.
 * <br/>
 * At the end of the synchronization the following statistics are defined : <br />
 * SentRowCount - The number of rows that were sent to the server during the last sync. <br />
 * ReceivedRowCount - The number of rows that were received from the server during the last sync. <br />
 * TotalTableCount - Total number of tables being synced during the last sync. <br />
 * SyncedTableCount - Total number of tables that have been synced during the last sync. <br />
 * StreamErrorCode - Error code status that occurred during the sync.<br />
 * <code>AuthStatus</code> - one of the <code>AuthStatusCode</code> values.
 */
public abstract class SyncResult {

	/**
	 * Returns the authentication status code which can be used
	 * to determine how to handle synchronization problems.
	 *
	 * @return AuthStatusCode
	 */
	public abstract int getAuthStatus();

	/**
	 * Returns the authentication value.
	 * See SyncResult.AuthStatusCode for more details.
	 *
	 * @return Authentication value
	 */
	public abstract int getAuthValue();

	/**
	 * Returns whether rows were ignored during the last synchronization.
	 *
	 * @return boolean True if Ignored Rows occurred during synchronization
	 */
	public abstract boolean getIgnoredRows();

	/**
	 * Gets the number of bytes received from the synchronization on the last sync.
	 *
	 * @return number of bytes received
	 */
	public abstract long getReceivedByteCount();

	/**
	 * Gets the number of bytes sent to the synchronization on the last sync.
	 *
	 * @return the number of bytes sent
	 */
	public abstract long getSentByteCount();

	/**
	 * Returns the last stream error code if stream errors occurred.
	 *
	 * @return the stream error code
	 */
	public abstract int getStreamErrorCode();

	/**
	 * Returns the last stream error message if stream errors occurred.
	 *
	 * @return the stream error message
	 */
	public abstract String getStreamErrorMessage();

	/**
	 * Indicates if the upload was acknowledged from the server.
	 *
	 * @return boolean - true indicates upload acknowledged <br />
	 *         false indicates upload not acknowledged
	 */
	public abstract boolean isUploadOK();

	/**
	 * Returns number of rows received by the client for the last synchronization.
	 *
	 * @return <code>int</code> received rows
	 */
	public abstract int getReceivedRowCount();
	
	/**
	 * Gets the number of rows sent from the client.
	 *
	 * @return the number of rows sent
	 */
	public abstract int getSentRowCount();
	
	/**
	 * Gets the name of the current table being synchronized.
	 *
	 * @return table string
	 */
	public abstract String getCurrentTableName();
	
	/**
	 * Gets the number of tables involved in the current synchronization.
	 *
	 * @return the number of tables
	 */
	public abstract int getTotalTableCount();
	
	/**
	 * Gets the number of tables that have already been synchronized
	 * in the current synchronization.
	 *
	 * @return the number of tables
	 */
	public abstract int getSyncedTableCount();

	/**
	 * Authentication status codes returned by getAuthStatus.
	 */
	public interface AuthStatusCode {

		/**
		 * Authentication status code - Unknown error during authentication.
		 */
		int UNKNOWN     = 0;

		/**
		 * Authentication status code - Authentication was Valid.
		 */
		int VALID                   = 1;

		/**
		 * Authentication status code - Authentication was Valid but
		 * expiration date is approaching.
		 */
		int VALID_BUT_EXPIRES_SOON  = 2;

		/**
		 * Authentication status code - Authentication has expired.
		 */
		int EXPIRED                 = 3;

		/**
		 * Authentication status code - Authentication is Invalid.
		 */
		int INVALID                 = 4;

		/**
		 * Authentication status code - The given username is already in use.
		 */
		int IN_USE                  = 5;
	}

}
