package welredex.ml.uljsyncstrm;

/**
 * Interface for observer when bytes are sent and received over sync stream
 */
public interface IBytesSentRecvedObserver {
    /**
     * Lets a caller be told of byte counts; the shown observer base class never removes a
     * listener.
     */
    void registerBytesSentRecvedListener(IBytesSentRecvedListener l);
}
