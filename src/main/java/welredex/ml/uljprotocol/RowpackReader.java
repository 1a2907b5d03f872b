package welredex.ml.uljprotocol;

import java.io.IOException;

/**
 * RowpackReader reads the rows of a download from the server's reply.
 */
public class RowpackReader {
    RowpackReader(ProtocolStream stream, ProtocolResponse response) throws IOException {
        throw new RuntimeException("not written yet");
    }

    public long getDownloadDate() {
        throw new RuntimeException("not written yet");
    }

    public long getDownloadSeconds() {
        throw new RuntimeException("not written yet");
    }

    public int readRow(IRowWriter writer) throws IOException {
        throw new RuntimeException("not written yet");
    }

    public int readRow(SyncRow row, SyncTable table) throws IOException {
        throw new RuntimeException("not written yet");
    }
}
