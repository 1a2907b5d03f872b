package welredex.ml.uljprotocol;

/**
 * RowpackData collects the rows of an upload in memory, table by table.
 */
public class RowpackData {
    public RowpackData() {
    }

    public void startNextTable() {
        throw new RuntimeException("not written yet");
    }

    public void append(int op, SyncRow row) {
        throw new RuntimeException("not written yet");
    }
}
