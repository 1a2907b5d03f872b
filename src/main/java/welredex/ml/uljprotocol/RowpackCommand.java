package welredex.ml.uljprotocol;

import java.io.IOException;

/**
 * RowpackCommand streams the rows of an upload to the server in chunks.
 */
class RowpackCommand extends ProtocolCommand {
    RowpackCommand(ProtocolStream stream) throws IOException {
        super(19);
        throw new RuntimeException("not written yet");
    }

    void write(int op, IRowReader reader) throws IOException {
        throw new RuntimeException("not written yet");
    }

    void endTable() throws IOException {
        throw new RuntimeException("not written yet");
    }

    void fini() throws IOException {
        throw new RuntimeException("not written yet");
    }
}
