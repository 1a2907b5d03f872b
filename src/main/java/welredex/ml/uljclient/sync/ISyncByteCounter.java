/*
 * Receives increments to the sent and received counts during a sync, and either call may throw
 * `SyncClientException`.
 */
package welredex.ml.uljclient.sync;

public interface ISyncByteCounter 
{
  void addToReceivedCount( int increment ) throws SyncClientException;
  void addToSentCount( int increment ) throws SyncClientException;
}
