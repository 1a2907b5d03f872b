package welredex.ml.uljsyncstrm;

/**
 * The HTTP Connection tuning parameters.
 */
public interface IStreamHTTPParms {

    //The following strings are used as a user-agent string to the
    //web server.
    /**
     * User agent string used for DBLSN.
     */
    String MLC_USER_AGENT_DBLSN       = "dblsn/";

    /**
     * User agent string used for DBMLSync.
     */
    String MLC_USER_AGENT_DBMLSYNC    = "DBMLSync/";

    /**
     * User agent string used for a generic MLClient customer.
     */
    String MLC_USER_AGENT_GENERIC     = "MLClient/";

    /**
     * User agent string used for MobiLink FileTransfer customers.
     */
    String MLC_USER_AGENT_MLXFER      = "MLFileTransfer/";

    /**
     * User agent string used for MobiLink LightPoll customers.
     */
    String MLC_USER_AGENT_MLLP        = "MLLightPoll/";

    /**
     * User agent string used for MobiLink Monitor customers.
     */
    String MLC_USER_AGENT_MLMON       = "MLMonitor/";

    /**
     * User agent string used for UltraLiteC customers.
     */
    String MLC_USER_AGENT_ULTRALITE   = "UltraLite/";

    /**
     * User agent string used for UltraLiteJ customers.
     */
    String MLC_USER_AGENT_ULTRALITEJ  = "UltraLiteJ/";

    /**
     * User agent used for QAnywhere clients monitoring messages metadata synchronously.
     */
    String MLC_USER_AGENT_QANYWHERE = "QAnywhere/";

    /**
     * User agent used for UltraLite clients monitoring messages metadata synchronously.
     */
    String MLC_USER_AGENT_QANYWHEREUL = "QAnywhereUL/";

    /**
     * User agent used for QAnywhere clients monitoring messages metadata asynchronously.
     */
    String MLC_USER_AGENT_QANYWHERESYNC = "QAnywhereSync/";

    /**
     * User agent used for UltraLite clients monitoring messages metadata asynchronously.
     */
    String MLC_USER_AGENT_QANYWHEREULSYNC = "QAnywhereULSync/";

    /**
     * User agent used for QAnywhere listeners monitoring messages metadata synchronously.
     */
    String MLC_USER_AGENT_QANYWHERELSN = "QAnywhereLsn/";

    /**
     * User agent used for UltraLite listeners monitoring messages metadata synchronously.
     */
    String MLC_USER_AGENT_QANYWHEREULLSN = "QAnywhereULLsn/";

    /**
     * Byte sizes for the output buffer; the receiving side also uses the default as its read
     * buffer size.
     */
    int DEFAULT_BUFFER_SIZE = 4096;
    /**
     * Lower and upper bounds for getOutputBufferSize; nothing shown here enforces them.
     */
    int MIN_BUFFER_SIZE = 512;
    int MAX_BUFFER_SIZE = 32768;

    /**
     * returns the host name
     * @return host name
     */
    String getHost();

    /**
     * returns the port
     * @return port
     */
    int getPort();

    /**
     * gets the url suffix - will be appended onto the host name and port
     * @return url suffix
     */
    String getURLSuffix();

    /**
     * gets the output buffer size
     * @return buffer size
     */
    int getOutputBufferSize();

    /**
     * gets the user agent string
     * @return user agent string
     */
    String getUserAgent();
}
