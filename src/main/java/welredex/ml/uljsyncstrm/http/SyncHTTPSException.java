/*
 * Reports an HTTPS failure as an error code, NULL_CERTIFICATE or CERTIFICATE_CHECK, together with
 * the URL. getMessage builds the text from the code and falls back to a generic message for any
 * other number.
 */
package welredex.ml.uljsyncstrm.http;

import welredex.ml.uljsyncstrm.SyncStreamException;

public class SyncHTTPSException extends SyncStreamException {
	public static final int NULL_CERTIFICATE = 0;
	public static final int CERTIFICATE_CHECK = 1;
	
	private int _errorCode;
	private String _url;
	
	public SyncHTTPSException(int error, String url) {
		super(getMessage(error, url));
		_errorCode = error;
		_url = url;
	}
	/**
	 * Static because it runs inside the super() argument, before the instance exists.
	 */
	private static String getMessage(int error, String url) {
		switch (error) {
		case NULL_CERTIFICATE:
			return "No certificate from HTTPS connection to "+url;
		case CERTIFICATE_CHECK:
			return "Unauthorized certificate from HTTPS connection to "+url;
		default:
			return "Unknown HTTPS error "+error+" while connecting to "+url;
		}

	}
	/**
	 * Get the error code.
	 */
	public int getErrorCode() {
		return _errorCode;
	}
	/**
	 * Get the URL.
	 */
	public String getURL() {
		return _url;
	}
}
