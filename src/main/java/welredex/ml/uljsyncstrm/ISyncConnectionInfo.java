package welredex.ml.uljsyncstrm;

/**
 * Supplies what is needed to open a connection: the HTTP parameters and the authentication user
 * name.
 */
public interface ISyncConnectionInfo {
    /**
     * gets the HTTP stream parameters
     * @return the parameters
     */
    IStreamHTTPParms getStreamHTTPParms();

    /**
     * gets the authentication user name
     * @return the authentication user name
     */
    String getUserName();
}
