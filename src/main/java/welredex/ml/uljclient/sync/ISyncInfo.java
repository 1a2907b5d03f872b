package welredex.ml.uljclient.sync;

import welredex.ml.uljsyncstrm.IStreamHTTPParms;
import welredex.ml.uljsyncstrm.ISyncConnectionInfo;

/**
 * This interface provides get methods for accessing the parameters used in 
 * performing a synchronization.
 *
 */

public interface ISyncInfo extends ISyncConnectionInfo 
{
	public abstract String[] getAuthenticationParmsArray();
	public abstract boolean isDownloadOnly();
	
	// returns the user id to use when connecting to a remote service
	public abstract String getUserName();	
	// returns the password to use when connecting to a remote service
	public abstract String getPassword();
	// returns the new password to use when a password exchange has been requested
	public abstract String getNewPassword();
	// returns true when synchronization is being called from a ping-only command
	public abstract boolean isPingOnly();
	/**
	 * isDownloadOnly and isUploadOnly are separate flags, and nothing in this interface ties one
	 * to the other.
	 */
	public abstract boolean isUploadOnly();
	public abstract String getVersion();
	
	public abstract ISyncProgressData getProgressData();	
    public abstract boolean syncProgress(int Stage);    
    /**
     * This object as a whole is what SyncSessionFactory passes to
     * SyncConnectionFactory.createHTTPConnection, so its connection getters feed the HTTP stream.
     */
    public abstract IStreamHTTPParms getStreamHTTPParms();
    public abstract boolean getAcknowledgeDownload();  
    public abstract int getLivenessTimeout(); 
    public abstract boolean getSendColumnNames();
}
