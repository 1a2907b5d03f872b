package welredex.ultralitej;

/**
 * <code>StreamHTTPParms</code> is an interface for manipulating HTTP specific stream parameters. 
 */
public interface StreamHTTPParms {

    /**
     * Get the port for an HTTP connection.
     *
     * @return Port number.
     */
    public int getPort();

    /** 
     * Set the port for an HTTP connection.
     *
     * @param port - HTTP connection port.
     */
    public void setPort(int port);
    
    /**
     * get the Host name for the HTTP connection.
     *
     * @return Host name. The value may be a hostname, a dotted IP address,
     * or the string "None." The value "None" indicates that no host name is
     * to be included in the message header.
     */
    public String getHost();

    /**
     * Set the host name for the HTTP connection.
     *
     * @param hostName -Host name for the connection. The value may be a hostname,
     * a dotted IP address, or the string "None." The value "None" indicates 
     * that no host name is to be included in the message header.
     */
    public void setHost(String hostName) ;
   
    /**
     * Get the URL suffix
     *
     * @return URL suffix. May be null.
     */
    public String getURLSuffix();

    /**
     * Set the URL suffix
     *
     * @param urlSuffix - URL suffix to set. May be null.
     */
    public void setURLSuffix(String urlSuffix); 

    /** 
     * Get the output buffer size.
     *
     * @return Buffer size
     */
    public int getOutputBufferSize();

    /**
     * Set maximum buffer size.
     *
     * @param buffSize - Buffer size.
     * Set to 0 to indicate unlimited buffer size.
     */
    public void setOutputBufferSize(int buffSize) ; 
}
