/*
 * Implements a sync stream over HTTP or HTTPS in which each flushed output packet is POSTed as its
 * own request and each refill of input is a separate request without a body. Both request kinds go
 * through openConnection, which builds the URL from the connection properties and, for HTTPS,
 * installs this object as hostname verifier plus an optional trusted keystore.
 * setCommonRequestProperties sends back the session id, relay-server cookie and cookies that
 * processCookies collected from earlier responses. verify records failures in _certCheckFailed,
 * which the stream code reads to turn an IOException into a SyncHTTPSException.
 */
package welredex.ml.uljsyncstrm.http;

import welredex.ml.uljsyncstrm.BytesSentRecvedAbstractObserver;
import welredex.ml.uljsyncstrm.IStreamHTTPParms;
import welredex.ml.uljsyncstrm.IStreamHTTPSParms;
import welredex.ml.uljsyncstrm.ISyncConnectionInfo;
import welredex.ml.uljsyncstrm.ISyncStream;
import welredex.ml.uljsyncstrm.PacketOutputStream;
import welredex.ml.uljsyncstrm.ReceivingStreamBase;
import welredex.ml.uljsyncstrm.SyncStreamException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.Principal;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class SyncConnectionHttp extends BytesSentRecvedAbstractObserver 
	implements ISyncStream, HostnameVerifier {

	// Default values that should never be used unless properties are messed up.
	public static String DEFAULT_HOST = "localhost";	
	/**
	 * generateURL falls back to this port when the configured one is zero or negative;
	 * DEFAULT_URL_SUFFIX is used only when getURLSuffix returns null.
	 */
	public static int DEFAULT_PORT = 80;
	public static String DEFAULT_URL_SUFFIX = "Mobilink/";	// default virtual directory for servlet
    
    private static final String HTTP_CLOSE = "close";
    private static final String HTTP_CONNECTION = "Connection";
    private static final String HTTP_CONTENT_LENGTH = "Content-Length";
    private static final String HTTP_CONTENT_TYPE = "Content-Type";
    private static final String HTTP_ML_CLIENT_ID = "ml-client-id";
    private static final String HTTP_ML_CONNECTION = "ml-connection";
    private static final String HTTP_OCTET_STREAM = "application/octet-stream";
    private static final String HTTP_ML_SESSION_ID = "ml-session-id";
    private static final String HTTP_USER_AGENT = "User-Agent";
    private static final String HTTP_USER_AGENT_STRING = "MLClient/1.0";
    /**
     * Sent on requests; its value comes from the IAS-RS-Set-Cookie response header below, or is
     * "reset" when none has been received.
     */
    private static final String HTTP_RELAY_SERVER_COOKIE = "IAS-RS-Cookie";
    private static final String HTTP_RELAY_SERVER_SET_COOKIE = "IAS-RS-Set-Cookie";
    private static final String HTTP_SET_COOKIE = "Set-Cookie";
    private static final String HTTP_SET_COOKIE2 = "Set-Cookie2";
    private static final String HTTP_COOKIE = "Cookie";
    private static final String HTTP_RELAY_SERVER_USER_AGENT = "IAS-RS-User-Agent";

    /**
     * Built on the first HTTPS connection that has a trusted keystore and reused for every later
     * one, even if the keystore changes.
     */
    private SSLSocketFactory _socketFactory = null;
    private ISyncConnectionInfo _properties;
    private InputStream _in;
    private OutputStream _out;
    /**
     * Taken from the first ml-session-id response header, sent on each later request, and cleared
     * by closeConnection.
     */
    private String _sessionCookie;
    private String _relayServerCookie = null;
    private CookieManager _cookieManager = new CookieManager();
    /**
     * Reset by openConnection and set by verify during the handshake; the catch blocks read it
     * after a failed request.
     */
    private boolean _certCheckFailed;
    private Vector _sentListeners;
    private Vector _recvedListeners;
	/**
	 * Returned by both writeLock and readLock, so readers and writers share one lock.
	 */
	private Object _lock = new Object();
	
	public SyncConnectionHttp(ISyncConnectionInfo properties) {
		super();
		_properties = properties;
	}
	
    public String generateURL() {
        IStreamHTTPParms streamParms = _properties.getStreamHTTPParms();
        IStreamHTTPSParms httpsParms = streamParms instanceof IStreamHTTPSParms ? (IStreamHTTPSParms)streamParms : null;
        String host = streamParms.getHost();
        int port = streamParms.getPort();
        String urlSuffix = DEFAULT_URL_SUFFIX;
        
        if (host == null || host.length() == 0) {
        	host = DEFAULT_HOST;
        }
    	if (port <= 0) {
    		port = DEFAULT_PORT;
    	}
        String urlPath = streamParms.getURLSuffix();
        if (urlPath != null) {
        	urlSuffix = urlPath;
        }
        
        StringBuffer buf = new StringBuffer();
        // add the scheme, host:port, and suffix
        if (httpsParms != null) {
            buf.append("https://");
        } else {
            buf.append("http://");
        }
        buf.append(host);
        buf.append(':');
        buf.append(port);
        buf.append('/');
        buf.append(urlSuffix);
        return buf.toString();
    }
    
    /**
     * Created on first use and then returned unchanged; getOutputStream works the same way.
     */
    public InputStream getInputStream() {
    	if (_in == null) {
    		_in = openInputStream();
    	}
		return _in;
	}

	public OutputStream getOutputStream() {
    	if (_out == null) {
    		_out = openOutputStream();
    	}
		return _out;
	}

	protected InputStream openInputStream() {
		return new SyncConnectionHttp.ReceivingStream();
	}
	
	protected OutputStream openOutputStream() {
		return new SyncConnectionHttp.SendingStream();
	}

    /**
     * Process the cookie and relay server header fields
     */
    private void processCookies(HttpURLConnection conn)
        throws IOException
    {
        // enumerate the header
        int i = 0;
        String key;
        
        // For HttpURLConnection, key 0 is the status line and its key is null, so "|| i == 0"
        // keeps the loop from ending before the real headers.
        while ((key = conn.getHeaderFieldKey(i)) != null || i == 0) {
        	// skip the first header field which is just the status line
        	if (key != null) {
	        	String suffix = key.toLowerCase();
	            // The session id and relay cookie are kept only from the first response that
	            // carries them, while Set-Cookie values are merged on every response.
	            if (_sessionCookie == null && suffix.equalsIgnoreCase(HTTP_ML_SESSION_ID)) {
	                _sessionCookie = conn.getHeaderField(i);
	            } else if (_relayServerCookie == null && suffix.equalsIgnoreCase(HTTP_RELAY_SERVER_SET_COOKIE)) {
	            	_relayServerCookie = conn.getHeaderField(i);
	            } else if (suffix.equalsIgnoreCase(HTTP_SET_COOKIE) || suffix.equalsIgnoreCase(HTTP_SET_COOKIE2)) {
	            	String cookies = conn.getHeaderField(i);
	            	_cookieManager.addCookies(cookies);
	            }
        	}
            i++;
        }
    }

    /**
     * Set request properties common to both the input and output streams.
     */
    private void setCommonRequestProperties(HttpURLConnection conn)
        throws IOException
    {
        conn.setRequestProperty(HTTP_USER_AGENT, HTTP_USER_AGENT_STRING);
        conn.setRequestProperty(HTTP_RELAY_SERVER_USER_AGENT, _properties.getStreamHTTPParms().getUserAgent());

        // Each request asks for its own connection, so no state carries between requests except
        // what these headers send.
        conn.setRequestProperty(HTTP_CONNECTION, HTTP_CLOSE);

        conn.setRequestProperty(HTTP_ML_CONNECTION, HTTP_CLOSE);

        conn.setRequestProperty(HTTP_ML_CLIENT_ID, _properties.getUserName());

        if (_sessionCookie != null) {
            conn.setRequestProperty(HTTP_ML_SESSION_ID, _sessionCookie);
        }
        if (_relayServerCookie != null) {
            conn.setRequestProperty(HTTP_RELAY_SERVER_COOKIE, _relayServerCookie);
        } else {
            conn.setRequestProperty(HTTP_RELAY_SERVER_COOKIE, "reset");
        }
        if (_cookieManager.hasCookies()) {
            conn.setRequestProperty(HTTP_COOKIE, _cookieManager.toString());
        }
   }
    
    /**
     * Fills the caller's array with the trimmed text before and after the first separator, e.g.
     * "CN=srv, O=Sales" gives ["CN=srv", "O=Sales"]; with no separator the second entry is null.
     */
    private static String[] split(String str, char separator,
            String[] strArr) {
        int pos = str.indexOf(separator);

        if (pos != -1) {
            strArr[0] = str.substring(0, pos).trim();
            strArr[1] = str.substring(pos + 1).trim();
        } else {
            strArr[0] = str.trim();
            strArr[1] = null;
        }
        return strArr;
    }
    
    /**
     * Verify that certificate params match what was expected (this code is
     * run if the URL is https and the HostnameVerifier interface is implemented). 
     */
    public boolean verify(String hostname, SSLSession session)
    {
        // The cast holds because openConnection installs this verifier only when the parameters
        // implement IStreamHTTPSParms.
        IStreamHTTPSParms httpsParms = (IStreamHTTPSParms)_properties.getStreamHTTPParms();
        // With no expected certificate fields, the default JSSE hostname check decides alone.
        if (httpsParms.getCertificateName() == null
        		&& httpsParms.getCertificateCompany() == null
        		&& httpsParms.getCertificateUnit() == null) {
        	if (HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)) {
        		return true;
        	}
        	_certCheckFailed = true;
        	return false;
        }
    	String principal;
        try {
            // A peer that is not verified throws here, which is treated as a failed check.
            Principal princ = session.getPeerPrincipal();
            principal = princ.toString();
        } catch (Exception e) {
            _certCheckFailed = true;
            return false;
        }
        // Each expected field that is set must match its attribute in the peer principal; unset
        // fields pass.
        if (checkCert(httpsParms.getCertificateName(), principal, "CN=")
        		&& checkCert(httpsParms.getCertificateCompany(), principal, "O=")
        		&& checkCert(httpsParms.getCertificateUnit(), principal, "OU=")) {
        	return true;
        }
        _certCheckFailed = true;
        return false;
    }

    /**
     * Each call to getMoreData runs cleanup() first and then opens a new request whose response
     * body becomes the data read next.
     */
    private final class ReceivingStream extends ReceivingStreamBase {
        @Override
        protected final void getMoreData() throws IOException {
            cleanup();

            HttpURLConnection conn = null;

            try {

                conn = openConnection();

                // specify that we are a receiver
                conn.setAllowUserInteraction(false);
                // With no output, HttpURLConnection sends a GET without a body.
                conn.setDoOutput(false);

                setCommonRequestProperties(conn);

                // Reading the response code sends the request; only 200 and 204 are accepted, and
                // anything else becomes a SyncHTTPException with the code, message and URL.
                int responseCode = conn.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK &&
                		responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                	throw new SyncHTTPException(responseCode, 
                			conn.getResponseMessage(), conn.getURL().toString());
                }

                processCookies(conn);

                // get the length of the data to come in (may be -1)
                _chunkRemaining = conn.getContentLength();

                // The content length is -1 when the server gives none, and that value reaches the
                // listeners unchanged.
                notifyListeners(_chunkRemaining);

                _in = conn.getInputStream();
            } catch (IOException ex) {
	            // A failed certificate check shows up as an IOException from the handshake;
	            // _certCheckFailed turns it into a clearer HTTPS error.
	            if (_certCheckFailed) {
	            	throw new SyncHTTPSException(SyncHTTPSException.CERTIFICATE_CHECK, conn.getURL().toString());
	            } else {
	                throw ex;
	            }
            }
        }
        
        private final void notifyListeners(int count) throws IOException {
        	// notify listeners bytes received
        	notifyBytesRecvedListeners(count);
        }
        

    }

    /**
     * Buffers output up to the configured buffer size and sends each packet it flushes as one POST
     * request.
     */
    private class SendingStream extends PacketOutputStream {
        private SendingStream()
        {
            super(null, _properties.getStreamHTTPParms().getOutputBufferSize());
        }

        @Override
        protected void flushPacket(byte[] output, int outputOffset,
                					 int outputLength) throws IOException
        {
            // An empty or null packet sends no request.
            if (output == null || outputLength <= 0) {
                return;
            }

            HttpURLConnection conn = openConnection();

            OutputStream outstream = null;

            try {
                conn.setRequestMethod("POST");

                // specify that we are a sender/receiver
                conn.setAllowUserInteraction(false);
                conn.setDoOutput(true);

                setCommonRequestProperties(conn);

                // send content type and length
                conn.setRequestProperty(HTTP_CONTENT_TYPE, HTTP_OCTET_STREAM);
                // The length is set explicitly from the packet size, so the body is sent with a
                // known length.
                conn.setRequestProperty(HTTP_CONTENT_LENGTH,
                    Integer.toString(outputLength));

                // write the data to the request body
                outstream = conn.getOutputStream();

                outstream.write(output, outputOffset, outputLength);
                outstream.flush();

                // notify listeners bytes sent
                notifyBytesSentListeners(outputLength);
 
                // check the response (must come after outputstream written)
                int responseCode = conn.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK &&
                		responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                	throw new SyncHTTPException(responseCode, 
                			conn.getResponseMessage(), conn.getURL().toString());
                }
                // Cookies from POST responses are stored too, so the next request sends them back.
                processCookies(conn);
            } catch (IOException ex) {
	            if (_certCheckFailed) {
	            	throw new SyncHTTPSException(SyncHTTPSException.CERTIFICATE_CHECK, conn.getURL().toString());
	            } else {
	                throw ex;
	            }
            } finally {
                if (outstream != null) {
                    // The request body stream is closed even when the response check throws.
                    outstream.close();
                }
            }
        }
    }

    /**
     * The session id is cleared even if closing a stream throws; the relay cookie and other
     * cookies are kept.
     */
    public void closeConnection() throws IOException {
    	try {
    		if (_in != null) {
    			_in.close();
    		}
    		if (_out != null) {
    			_out.close();
    		}
    	} finally {
    		_sessionCookie = null;
    	}
    }
    
    /**
     * Needs getOutputStream to have been called first, since _out is not created here.
     */
    public void flush() throws IOException {
        _out.flush();
    }
    	
   /**
     * Get the lock to be obtained for writing data.
     *
     * @return the write lock
     */
    public Object writeLock() {
        return _lock;
    }

    /**
     * Get the lock to be obtained for reading data.
     *
     * @return the read lock
     */
    public Object readLock() {
        return _lock;
    }
    
    /**
     * Without a trusted keystore nothing changes and the default JSSE trust settings apply.
     */
    void specifyTrustManager(HttpsURLConnection httpsConn,
		    IStreamHTTPSParms httpsParms) throws SyncStreamException {
    
    	KeyStore trustedKeystore = (KeyStore)httpsParms.getTrustedKeyStore();
    	if (trustedKeystore == null) {
    		return;
    	}
    	try {
    	if (_socketFactory == null) {
	        // set the HttpsURLConnection trust manager
	        TrustManagerFactory tmf = TrustManagerFactory
	             .getInstance("PKIX", "SunJSSE");
	        tmf.init(trustedKeystore);
	        SSLContext sslcontext = SSLContext.getInstance("TLS");
	        sslcontext.init(null, tmf.getTrustManagers(), null);
	        _socketFactory = sslcontext.getSocketFactory();
    	}
        httpsConn.setSSLSocketFactory(_socketFactory);
    	}catch (Exception ex) {
    		// Any setup failure is rethrown as a SyncStreamException carrying only the original
    		// message.
    		throw new SyncStreamException(ex.getMessage());
    	}
    }
    private HttpURLConnection openConnection() throws IOException {
        // Cleared before each connection so that a failure from an earlier request does not mark
        // this one.
        _certCheckFailed = false;
        // generate url based on properties
        URL url = new URL(generateURL());

        HttpURLConnection conn = (HttpURLConnection)url.openConnection();

        // check if https then set our own certificate name check
        IStreamHTTPParms streamParms = _properties.getStreamHTTPParms();
        IStreamHTTPSParms httpsParms = streamParms instanceof IStreamHTTPSParms ? (IStreamHTTPSParms)streamParms : null;
        // The verifier and trust manager must be set before the connection connects, which happens
        // later when the caller reads the response code or opens the body stream.
        if (httpsParms != null) {
			((HttpsURLConnection)conn).setHostnameVerifier(this);
	        specifyTrustManager((HttpsURLConnection)conn, httpsParms);
        }
        return conn;
    }
    /**
     * Example: principal "CN=srv, O=Sales, OU=IT" with pre "O=" and expected "sales" splits off
     * "CN=srv", then finds "O=Sales" and compares "Sales" to "sales" ignoring case, giving true;
     * only the first field with the prefix is compared, and if none is found the result is false.
     */
    boolean checkCert(String expectedVal, String principal, String pre) {
    	if (expectedVal == null) {
    		return true;
    	}
        String[] result = new String[2];
        result[1] = principal;
        boolean result2 = false;
        while (result[1] != null) {
            split(result[1], ',', result);
            if ((result[0]).startsWith(pre)) {
            	if (expectedVal.equalsIgnoreCase(result[0].substring(pre.length()))) {
            		result2 = true;
            	}
            	break;
            }
        }
        return result2;
    }

}
