package welredex.ultralitej;

/**
 * <code>SyncParms</code> encapsulates remote data synchronization parameters.
 */

public abstract class SyncParms {

	/**
	 * URL form stream - indicates that the connection between the device
	 * and the remote server uses the HTTP protocol.
	 */
	public static final int HTTP_STREAM = 0;

	/**
	 * URL form stream - indicates that the connection between the device
	 * and the remote server uses the HTTPS protocol.
	 */
	public static final int HTTPS_STREAM = 1;

	/**
	 * <p>Gets the authentication parameters that are passed to the remote server.</p>
	 * <p>
	 * Authentication parameters can be passed from the client to the remote server during the 
	 * synchronization. The authentication parameters are passed to the synchronize script
	 * as a variable called user_auth_parms. 
	 * It is up to the implementor of the synchronize script whether the user_auth_parms variable is used 
	 * to make an authentication decision.
	 * </p>
	 * 
	 * @return user authentication parameters
	 */
	public abstract String getAuthenticationParms();

	/**
	 * <p>Sets the authentication parameters that are passed to the remote server.</p>
	 * See the getAuthenticationParms method for more detail.
	 *
	 * @param authParms authentication parameters
	 */
	public abstract void setAuthenticationParms( String authParms )
	throws ULjException;

	/**
	 * Gets whether only download operations are performed during synchronization.
	 * @return true if the synchronization is download only.
	 */
	public abstract boolean isDownloadOnly();

	/**
	 * Sets whether only download operations are performed during synchronization.
	 * See the isDownloadOnly description for more detail.
	 * @param downloadOnly
	 */
	public abstract void setDownloadOnly( boolean downloadOnly );

	/**
	 * Gets a new password that is set during synchronization.
	 * If one is not specified, the password is not changed.
	 * @return The new password.
	 */
	public abstract String getNewPassword();

	/**
	 * Sets a new password that is set during synchronization.
	 * See the getNewPassword method for more detail.
	 * @param newPassword
	 */
	public abstract void setNewPassword( String newPassword );

	/**
	 * Gets the password for connecting to the remote server.
	 * @return The password.
	 */
	public abstract String getPassword();

	/**
	 * Sets the password for connecting to the remote server.
	 * @param password
	 * @throws ULjException if the password is not valid.
	 */
	public abstract void setPassword( String password )
	throws ULjException;

	/**
	 * Gets whether only a ping operation is performed during a synchronization.
	 * @return true if the synchronization is ping only.
	 */
	public abstract boolean isPingOnly();

	/**
	 * Sets whether only a ping operation is performed during synchronization.
	 * <p>
	 * See the isPingOnly method for details.
	 * @param pingOnly
	 */
	public abstract void setPingOnly( boolean pingOnly );

	/**
	 * Gets a list of publications to be synchronized.
	 * <p>
	 * If a comma-delimited list of publications is specified, then only
	 * those publications will be synchronized.
	 * @return the publications to synchronize.
	 */
	public abstract String getPublications();

	/**
	 * Sets a list of publications to be synchronized.
	 * See the getPublications method for more detail.
	 * @param publications
	 */
	public abstract void setPublications( String publications )
	throws ULjException;

	/**
	 * Gets a StreamParms implementation supporting the 
	 * kind of stream parameters needed for this instance of SyncParms.
	 * @return a StreamParms that implemented StreamHTTPParms
	 */
	public abstract StreamHTTPParms getStreamParms();

	/**
	 * Sets a synchronization observer.
	 * Set this to null to remove the current observer.
	 * @param observer
	 */
	public abstract void setSyncObserver( SyncObserver observer );

	/**
	 * Gets the current synchronization observer.
	 * If an observer is not set, this returns null.
	 * @return a SyncObserver or null.
	 */
	public abstract SyncObserver getSyncObserver();

	/**
	 * Gets the order in which tables are synchronized when upload occurs.
	 *<p>
	 * Table ordering is specified as a comma delimited list of table names.
	 *	
	 * @return <code>String</code> comma delimited list of table names.
	 */	
	public abstract String getTableOrder();
    
	/**
	 * Sets the order in which tables are synchronized when upload occurs.
	 * See the getTableOrder method for more detail.
	 * @param tableOrder a string specifying the table order.
	 */
	public abstract void setTableOrder( String tableOrder )
	throws ULjException;

	/**
	 * Gets whether only an upload operation is performed during an synchronization.
	 * <p>
	 * If this option is set to true, the client only collects and sends the
	 * set of modified rows in the database to the server.
	 * @return true if the synchronize is upload only.
	 */
	public abstract boolean isUploadOnly();

	/**
	 * Sets whether only upload operations are performed during synchronization.
	 * See the isUploadOnly method for details.
	 * @param uploadOnly
	 */
	public abstract void setUploadOnly( boolean uploadOnly );

	/**
	 * Gets the user name under which the synchronization is performed.
	 * @return the user name.
	 */
	public abstract String getUserName();

	/**
	 * Sets the user name under which the synchronization is performed.
	 * See the getUserName method for details.
	 * @param userName
	 */
	public abstract void setUserName( String userName )
	throws ULjException;

	/**
	 * Gets the version of the schema to synchronize.
	 * This value is used by the synchronization script to
	 * determine which publications to synchronize.
	 * @return the version string.
	 */
	public abstract String getVersion();

	/**
	 * Sets the version of the schema to synchronize.
	 * See the getVersion method for more detail.
	 * @param version
	 */
	public abstract void setVersion( String version )
	throws ULjException;

	/**
	 * Gets the synchronization result of the most recent synchronization
	 * associated with this SyncParms instance.
	 * @return A SyncResult that has statistics about the synchronization.
	 */
	public abstract SyncResult getSyncResult();

	/**
	 * Gets whether the downloaded data has to be explicitly acknowledged
	 * before it is committed.
	 * 
	 * @return <code>boolean</code> value.
	 */
	public abstract boolean getAcknowledgeDownload();

	/**
	 * Sets whether the downloaded data has to be explicitly acknowledged
	 * before it is committed.
	 * See the getAcknowledgeDownload method for more detail.
	 * 
	 * @param acknowledgeDownload <code>boolean</code> value.
	 */
	
	public abstract void setAcknowledgeDownload(boolean acknowledgeDownload);

	/**
	 * Gets the liveness timeout in minutes for the synchronization. Liveness timeout
	 * determines how long the synchronization should wait for connection liveness packets 
	 * from the server.
	 * 		
	 * @return <code>int</code> the timeout in minutes.
	 */
	
	public abstract int getLivenessTimeout();
	
	/**
	 * Sets livenessTimeout to the specified timeout in minutes. Liveness timeout
	 * determines how long the synchronization should wait for connection liveness packets 
	 * from the server.
	 *  
	 * @param timeout <code>int</code> the timeout in minutes.
	 */
	public abstract void setLivenessTimeout(int timeout) 
		throws ULjException;
	
	/**
	 * Sets 'send column names' value. Column names will be sent
	 * to the server via generated header.
	 *        
	 * @param sendColumnNames indicates whether column names are to be sent    
	 */
	public abstract void setSendColumnNames(boolean sendColumnNames);
	
	
	/**
	 * Gets 'send column names' value.
	 * 
	 * @return <code>boolean</code> send_column_names value.
	 */
	public abstract boolean getSendColumnNames();
	
}
