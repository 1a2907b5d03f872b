package welredex.ml.uljprotocol;

import welredex.ml.uljutil.BufferedInputStream;

import java.io.IOException;

/**
 * RowpackReader reads the rows of a download from the server's reply (layout in RowpackCommand).
 */
public class RowpackReader {
    private long _date;
    private long _seconds;
    private BufferedInputStream _in;

    RowpackReader(ProtocolStream stream, ProtocolResponse response) throws IOException {
        _date = response.readUInt32();
        _seconds = response.readUInt32();
        _in = new BufferedInputStream(response.getResponseInputStream());
    }

    public long getDownloadDate() {
        return _date;
    }

    public long getDownloadSeconds() {
        return _seconds;
    }

    /**
     * Hands the next record of the current table to the writer; 0 at the table's end.
     */
    public int readRow(IRowWriter writer) throws IOException {
        byte type = (byte)_in.read();
        if (type == 0) {
            return 0;
        }
        _in.setMark(writer.getMaxSize());
        return writer.write(type, _in);
    }

    public int readRow(SyncRow row, SyncTable table) throws IOException {
        throw new RuntimeException("not written yet");
    }
}
