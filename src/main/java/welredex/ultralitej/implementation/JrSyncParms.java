/*
 * Holds the settings for one synchronization and hands them to the sync client through the
 * ISyncInfo methods. The constructor requires a user name and a version, chooses an HTTP or HTTPS
 * stream object from the stream number, and creates the result object that later collects
 * progress. The setters keep the three mode flags (download-only, upload-only and ping-only)
 * mutually exclusive, and getDownload and getUpload derive the transfer directions from them.
 * Comma-separated strings for publications, table order and authentication parameters are stored
 * as given and are also parsed into token lists. Progress reports reach the optional observer
 * through syncProgress.
 */
package welredex.ultralitej.implementation;

import welredex.ml.uljclient.sync.ISyncInfo;
import welredex.ml.uljclient.sync.ISyncProgressData;
import welredex.ml.uljsyncstrm.IStreamHTTPParms;
import welredex.ultralitej.StreamHTTPParms;
import welredex.ultralitej.StreamHTTPSParms;
import welredex.ultralitej.SyncObserver;
import welredex.ultralitej.SyncParms;
import welredex.ultralitej.SyncResult;
import welredex.ultralitej.ULjException;
import welredex.ultralitej.support.UtCommaListParser;

/**
 * A concrete implementation of the SyncParms class.
 */
public class JrSyncParms extends SyncParms implements ISyncInfo {
    /**
     * Upper bound on how many authentication parameters are kept; setAuthenticationParms drops
     * entries past it.
     */
    private static final int MAX_AUTH_PARMS = 255;
    /**
     * Length limit applied to each authentication parameter token while it is parsed.
     */
    private static final int MAX_AUTH_PARM_LEN = 21504;

    public JrSyncParms(int stream,
			    String userName,
			    String version) throws ULjException {

	setUserName(userName);
	setVersion(version);

	// Stream 0 selects plain HTTP and 1 selects HTTPS; any other value is reported as error -735
	// along with the stream number.
	switch (stream) {
	case 0:
	    _streamParms = new JrStreamHTTPParms();
	    break;

	case 1:
	    _streamParms = new JrStreamHTTPSParms();
	    break;

	default:
	    // Specified protocol not implemented.
	    JrException.throwException(-735, stream);
	    break;
	}

	// This single result object also serves as the progress data passed to the observer, so its
	// counters can be read while the sync runs.
	_syncResult = new JrSyncResult();
    }

    public final String getAuthenticationParms() {
	return _authParmsList;
    }

    public final String[] getAuthenticationParmsArray() {
	return _authParms;
    }

    public final void setAuthenticationParms(String value) throws ULjException {
	// The raw string is kept for getAuthenticationParms even when parsing yields nothing.
	_authParmsList = value;

	if (value != null) {
	    JrArray list = parseListKeepBlanks(value, MAX_AUTH_PARM_LEN);
	    int count = (list == null) ? 0 : list.count();

	    // A non-null string that parses to no tokens, including the empty string, leaves the array
	    // null rather than empty.
	    if (count == 0) {
		_authParms = null;
	    }
	    else {
		// For example, 300 tokens give an array of 255 that holds the first 255 in their original
		// order.
		if (count > MAX_AUTH_PARMS) count = MAX_AUTH_PARMS;

		String[] parms = new String[count];

		for (int i = 0; i < count; i++) {
		    parms[i] = (String)list.elementAt(i);
		}

		_authParms = parms;
	    }
	}
	else {
	    _authParms = null;
	}
    }

    public final boolean isDownloadOnly() {
	return _downloadOnly;
    }

    public final void setDownloadOnly(boolean downloadOnly) {
	// Turning one mode on clears the other two, while turning it off leaves them alone, so these
	// setters never leave more than one mode true.
	if (downloadOnly) {
	    _pingOnly = false;
	    _uploadOnly = false;
	}

	_downloadOnly = downloadOnly;
    }

    public final String getNewPassword() {
	return _newPassword;
    }

    public final void setNewPassword(String newPassword) {
	_newPassword = newPassword;
    }

    public final String getPassword() {
	return _password;
    }

    public final void setPassword(String password) throws ULjException {
	Utility.verifyParameterNotNull(1, password);
	_password = password;
    }

    public final boolean isPingOnly() {
	return _pingOnly;
    }

    public final void setPingOnly(boolean pingOnly) {
	if (pingOnly) {
	    _downloadOnly = false;
	    _uploadOnly = false;
	}

	_pingOnly = pingOnly;
    }

    public final String getPublications() {
	return _publicationsList;
    }

    public final void setPublications(String publications) throws ULjException {
	_publicationsList = publications;
	// Both an empty string and a string with no tokens end with a null list, so the parsed list is
	// either null or non-empty.
	_publications = parseList(publications);

	if (_publications != null && _publications.count() == 0) {
	    _publications = null;
	}
    }

    public final StreamHTTPParms getStreamParms() {
	return _streamParms;
    }

    /**
     * @return our HTTP or HTTPS parameters implementation.
     */
    public final IStreamHTTPParms getStreamHTTPParms() {
	// Returns the stream object cast to its concrete class, which relies on the constructor having
	// created one of the two implementation types.
	return (_streamParms instanceof StreamHTTPSParms) ? (JrStreamHTTPSParms)_streamParms : (JrStreamHTTPParms)_streamParms;
    }

    public final String getTableOrder() {
	return _tableOrderString;
    }

    public final void setTableOrder(String tableOrder) throws ULjException {
	_tableOrderString = tableOrder;
	// Follows the same empty-to-null rule as setPublications.
	_tableOrder = parseList(tableOrder);

	if (_tableOrder != null && _tableOrder.count() == 0) {
	    _tableOrder = null;
	}
    }

    public final boolean isUploadOnly() {
	return _uploadOnly;
    }

    public final void setUploadOnly(boolean uploadOnly) {
	if (uploadOnly) {
	    _pingOnly = false;
	    _downloadOnly = false;
	}

	_uploadOnly = uploadOnly;
    }

    public final String getUserName() {
	return _userName;
    }

    public final void setUserName(String userName) throws ULjException {
	Utility.verifyParameterNotNull(1, userName);
	_userName = userName;
    }

    public final String getVersion() {
	return _version;
    }

    public final void setVersion(String version) throws ULjException {
	Utility.verifyParameterNotNull(1, version);
	_version = version;
    }

    public final SyncResult getSyncResult() {
	return _syncResult;
    }

    public final SyncObserver getSyncObserver() {
	return _observer;
    }

    public final void setSyncObserver(SyncObserver observer) {
	_observer = observer;
    }

    /**
     * Returns true regardless of any other setting.
     */
    public final boolean getSyncAll() {
	return true;
    }

    public final boolean getDownload() {
	// For example, with upload-only set this is false and getUpload is true; with ping-only set
	// both are false; with no mode set both are true.
	return ((!isUploadOnly()) && (!isPingOnly()));
    }

    public final boolean getUpload() {
	return ((!isDownloadOnly()) && (!isPingOnly()));
    }

    public final ISyncProgressData getProgressData() {
	return _syncResult;
    }

    public final boolean syncProgress(int syncState) {
	boolean halt = false;

	if (_observer != null) {
	    try {
		// The observer's return value decides whether the sync should halt; with no observer, or
		// when the observer throws, false is returned.
		halt = _observer.syncProgress(syncState, (SyncResult)getProgressData());
	    } catch (Exception e) {
		// Ignore any exceptions thrown by the observer.
	    }
	}

	return halt;
    }

    public final boolean getAcknowledgeDownload() {
	return _downloadAck;
    }

    public final void setAcknowledgeDownload(boolean ack) {
	_downloadAck = ack;
    }

    public final int getLivenessTimeout() {
	return _livenessTimeout;
    }

    public final void setLivenessTimeout(int seconds) throws ULjException {
	// Zero is accepted; only negative values are reported as error -735.
	if (seconds < 0) {
	    JrException.throwException(-735, seconds);
	}

	_livenessTimeout = seconds;
    }

    public final boolean getSendColumnNames() {
	return _sendColumnNames;
    }

    public final void setSendColumnNames(boolean sendColumnNames) {
	_sendColumnNames = sendColumnNames;
    }

    private final JrArray parseList(String list) throws ULjException {
	// Null or empty input gives null instead of an empty list.
	if (list != null && list.length() != 0) {
	    JrArray tokenList = new JrArray();
	    UtCommaListParser parser = new UtCommaListParser(list);

	    // Tokens are collected while the parser returns 0, and any other return value ends the
	    // list.
	    while (parser.parseNextToken() == 0) {
		tokenList.append(parser.getToken());
	    }

	    return tokenList;
	}
	else {
	    return null;
	}
    }

    private final JrArray parseListKeepBlanks(String list, int maxLen) throws ULjException {
	if (list != null && list.length() != 0) {
	    JrArray tokenList = new JrArray();
	    UtCommaListParser parser = new UtCommaListParser(list);

	    // Uses the parser's blank-token variant, unlike parseList.
	    while (parser.parseNextBlankToken() == 0) {
		String token = parser.getToken();

		if (token.length() > maxLen) token = token.substring(0, maxLen - 1);
		tokenList.append(token);
	    }

	    return tokenList;
	}
	else {
	    return null;
	}
    }

    /**
     * Measured in seconds, and used until setLivenessTimeout replaces it.
     */
    int _livenessTimeout = 100; // The default is 100
    boolean _sendColumnNames = false;

    /**
     * Raw string form paired with the parsed _authParms array; setAuthenticationParms updates the
     * two together.
     */
    String _authParmsList;
    String[] _authParms;
    boolean _downloadOnly;
    String _newPassword;
    String _password;
    boolean _pingOnly;
    String _publicationsList;
    JrArray _publications;
    StreamHTTPParms _streamParms;
    String _tableOrderString;
    JrArray _tableOrder;
    boolean _uploadOnly;
    String _userName;
    String _version;
    boolean _downloadAck;
    JrSyncResult _syncResult;
    SyncObserver _observer;
}
