/*
 * Builds HTTP sync sessions: the schema and parameters go into a `SyncSessionUL30` whose protocol
 * stream wraps an HTTP connection made from those same parameters, an HTTP liveness task factory
 * and the secret key.
 */
package welredex.ml.uljclient.sync;

import welredex.ml.uljprotocol.LivenessTaskFactory;
import welredex.ml.uljprotocol.ProtocolStream;
import welredex.ml.uljprotocol.SyncSchema;
import welredex.ml.uljsyncstrm.SyncConnectionFactory;

/**
 * SyncSessionFactory is the factory for generating all the Java implemented streams.
 *
 */

public class SyncSessionFactory 
{
    /**
     * Each call builds a new session, stream and connection; any `IOException` raised while
     * building them reaches the caller.
     */
    public static SyncSession createHTTPSession( 
        SyncSchema schema, ISyncInfo syncProperty, String secretKey) 
        throws java.io.IOException 
    {
        return new SyncSessionUL30(  
            schema,
            syncProperty,
            new ProtocolStream( 
                SyncConnectionFactory.createHTTPConnection( syncProperty ),  
                LivenessTaskFactory.createHTTPTaskFactory(),
                secretKey),  
            true);
    }


}
