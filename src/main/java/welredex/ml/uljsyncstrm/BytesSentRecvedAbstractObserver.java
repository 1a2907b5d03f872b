package welredex.ml.uljsyncstrm;

import java.io.IOException;
import java.util.Vector;

/**
 * Base class that notifies registered listeners of bytes sent and received.
 */
public abstract class BytesSentRecvedAbstractObserver {
    /**
     * Listeners are called in the order they registered; a listener registered twice is notified
     * twice.
     */
    Vector _listeners = new Vector();

    /**
     * register listeners with this class so that if bytes are sent or received from
     * subclasses, the listeners will be notified
     * @param l - the listener
     */
    public void registerBytesSentRecvedListener(IBytesSentRecvedListener l) {
        _listeners.addElement(l);
    }

    /**
     * notify the listeners for sent bytes if the subclass sends any
     * @param bytesSent
     * @throws IOException
     */
    public void notifyBytesSentListeners(int bytesSent) throws IOException {
        // An IOException from a listener stops the loop, so later listeners miss that count.
        for(int i = 0; i < _listeners.size(); i++) {
            ((IBytesSentRecvedListener)_listeners.elementAt(i)).incrementSentCount(bytesSent);
        }
    }

    /**
     * notify the listeners for received bytes if the subclass gets any
     * @param bytesRecved
     * @throws IOException
     */
    public void notifyBytesRecvedListeners(int bytesRecved) throws IOException {
        for(int i = 0; i < _listeners.size(); i++) {
            ((IBytesSentRecvedListener)_listeners.elementAt(i)).incrementRecvedCount(bytesRecved);
        }
    }

}
