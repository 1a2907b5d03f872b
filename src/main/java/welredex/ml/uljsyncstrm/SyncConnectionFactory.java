package welredex.ml.uljsyncstrm;

import welredex.ml.uljsyncstrm.http.SyncConnectionHttp;

/**
 * A factory to create Sync Connections.
 */
public class SyncConnectionFactory {
    /**
     * Always returns the HTTP implementation; parms is passed on unchanged.
     */
    public static ISyncStream createHTTPConnection(ISyncConnectionInfo parms) {
        return new SyncConnectionHttp(parms);
    }
}
