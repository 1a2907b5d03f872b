/*
 * Holds the HTTP connection settings for a sync stream: host, port, URL suffix, output buffer size
 * and a user agent string. Each setter normalizes its input rather than rejecting it. Out-of-range
 * ports fall back to a per-instance default port, blank strings become null, and buffer sizes are
 * clamped.
 */
package welredex.ultralitej.implementation;

import welredex.ml.uljsyncstrm.IStreamHTTPParms;
import welredex.ultralitej.StreamHTTPParms;

public class JrStreamHTTPParms
    implements StreamHTTPParms, IStreamHTTPParms
{


    /**
     * Port that setPort falls back to for values outside 1..65535. It is 80 from the public
     * constructor, or whatever a subclass passes, such as 443.
     */
    private int    _defaultPort;

    // Visible variables.
    private String _host;
    private int    _port;
    private String _urlSuffix;
    private int    _outputBufferSize;

    private static final int DEFAULT_PORT = 80;

	public JrStreamHTTPParms()
	{
		_defaultPort = DEFAULT_PORT;
        _host = null;
        _port = DEFAULT_PORT;
        _urlSuffix = null;
        _outputBufferSize = 4096;
	}

    // constructor for a different default port
    JrStreamHTTPParms(int defaultPort)
    {
		_defaultPort = defaultPort;
        _host = null;
        _port = _defaultPort;
        _urlSuffix = null;
        _outputBufferSize = 4096;
    }

    // *********************************************************************************************
    // *********************************************************************************************
    // ****** public interface methods.
    // *********************************************************************************************


	public final int getPort()
	{
		return _port;
	}

	public final void setPort(int port)
	{
		// Example: with a default of 80, setPort(0) or setPort(70000) stores 80, while
		// setPort(8080) stores 8080.
		if (port>0 && port<=65535)
			_port = port;
		else
			_port = _defaultPort;
	}


	public final String getHost()
	{
		return _host;
	}

	public final void setHost(String host)
	{
		// A whitespace-only host such as "  " is stored as null. A non-blank host is kept as
		// given, surrounding spaces included.
		if (host!=null && host.trim().length()>0)
			_host = host;
		else
			_host = null;
	}


	public final String getURLSuffix()
	{
		return _urlSuffix;
	}

	public final void setURLSuffix(String urlSuffix)
	{
		if (urlSuffix!=null && urlSuffix.trim().length()>0)
			_urlSuffix= urlSuffix;
		else
			_urlSuffix= null;
	}


	public final int getOutputBufferSize()
	{
		return _outputBufferSize;
	}

	public final void setOutputBufferSize(int outputBufferSize)
	{
		// Clamped into 512..32768: 100 becomes 512, 50000 becomes 32768, and 8192 stays 8192.
		if (outputBufferSize<512)
			_outputBufferSize = 512;
		else if (outputBufferSize>32768)
			_outputBufferSize = 32768;
		else
			_outputBufferSize = outputBufferSize;
	}


	// IStreamHTTPParms
	public final String getUserAgent()
	{
		// Rebuilt on every call from a fixed prefix and VersionNumber.getVersionNumber().
		return "UltraLiteJ/" + VersionNumber.getVersionNumber();
	}

}
