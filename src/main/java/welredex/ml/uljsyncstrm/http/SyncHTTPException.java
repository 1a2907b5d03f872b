/*
 * Carries the status code, status message and URL of an HTTP response other than 200 or 204; the
 * exception text combines them as "HTTP <code> from <url> - server message: <message>".
 */
package welredex.ml.uljsyncstrm.http;

import welredex.ml.uljsyncstrm.SyncStreamException;

public class SyncHTTPException extends SyncStreamException {
	private int _responseCode = 0;
	private String _responseMessage;
	private String _url;
	
	public SyncHTTPException(int responseCode, String responseMessage, String url) {
	super("HTTP "+responseCode+" from "+url+" - server message: "+responseMessage);
	_responseCode = responseCode;
	_responseMessage = responseMessage;
	_url = url;
	}
	/**
	 * Get the error code.
	 */
	public int getResponseCode() {
		return _responseCode;
	}
	/**
	 * Get the error message.
	 */
	public String getResponseMessage() {
		return _responseMessage;
	}
	/**
	 * Get the URL.
	 */
	public String getURL() {
		return _url;
	}
}
