package welredex.ml.uljprotocol;

import java.io.IOException;

/**
 * RowpackTableDataCommand sends a RowpackData as one rowpack command.
 */
class RowpackTableDataCommand extends ProtocolCommand {
    /**
     * The constructor writes the last table's end byte, so no rows may be appended to rp after
     * this command is built. With no table started, nothing is added.
     */
    RowpackTableDataCommand(RowpackData rp) throws IOException {
        super(19);
        appendFlags8(MLCMDFLAG_RPFORMAT_PK_COL_ORDER);
        // ends the last table
        rp.startNextTable();
        appendRawBinary(rp._data.toByteArray());
    }
}
