/*
 * Builds timer tasks that watch a ProtocolStream; createHTTPTaskFactory returns the only concrete
 * factory here, and its tasks are HTTPLivenessTask. Each run holds the stream's busy_monitor, so
 * the busy flag and the liveness check are read under one lock. While the stream is busy, the task
 * interrupts the given thread once the time since getLastTime() passes the timeout; while idle, it
 * calls checkLiveness() instead.
 */
package welredex.ml.uljprotocol;

import java.io.IOException;
import java.util.TimerTask;

public abstract class LivenessTaskFactory {

    /*
        Create a liveness task using the factory pattern
     */
    abstract LivenessTask createLivenessTask(int timeout,
                                             ProtocolStream parent,
                                             Thread parentThread);

    abstract static class LivenessTask extends TimerTask {

        abstract void abort();
    }

    /*
        HTTP uses the plain liveness task
     */
    private static class HTTPLivenessTaskFactory extends LivenessTaskFactory {
        LivenessTask createLivenessTask(int timeout, 
                                        ProtocolStream parent,
                                        Thread theThread) {
            return new HTTPLivenessTask(timeout, parent, theThread);
        }
    }

    public static LivenessTaskFactory createHTTPTaskFactory() {
        return new HTTPLivenessTaskFactory();
    }

    private static class HTTPLivenessTask extends LivenessTask {

        protected int _timeout;
        protected ProtocolStream _parent;
        protected java.lang.Thread _parentThread;

        public HTTPLivenessTask(int timeout, ProtocolStream parent,
                java.lang.Thread parentThread) {
            _timeout = timeout;
            _parent = parent;
            _parentThread = parentThread;
        }

        public void run() {
            synchronized (_parent.busy_monitor) {
                if (_parent.busy) {
                    // The gap is measured against System.currentTimeMillis(), and a gap exactly
                    // equal to the timeout does not interrupt.
                    if ((System.currentTimeMillis() - _parent.getLastTime()) > _timeout) {

                        // interrupt the parentThread
                        _parentThread.interrupt();
                    }
                } else {
                    try {
                        _parent.checkLiveness();
                    } catch (IOException e) {
                        // Cancelling before reporting stops the timer from running this task again
                        // once the failure has been passed on.
                        cancel();
                        _parent.sendException(e);
                    }
                }
            }
        }

        public void abort() {
        }
    }
}
