/*
 * Insert log entry whose new row is counted in the persistence layer's row-id records through
 * recordRowID, both when it is created and when it is rebuilt by unpack. releaseRows balances that
 * count and unlocks the row. The persisted form is the common header followed by the new row's
 * object id.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

class PsTransactionInsert
  extends TransactionInsert
  implements PsPersistentTransaction
{
  PsTransactionInsert(JrTable table, JrRow new_row) throws ULjException {
    super(table, new_row);
    if (new_row != null)
      ((PsRow)_new_row).recordRowID();
  }

  void releaseRows() throws ULjException {
    if (_new_row != null) {
      ((PsRow)_new_row).removeRowID();
      ((PsRow)_new_row).unlockInMemory();
    }
  }

  //Validates the stored new row against the primary index.
  void validateRows(){
    // Only a row already in the row store, with a nonzero object id, is checked against the
    // primary index.
    if (_new_row != null && _new_row.getObjectId() != 0) {
      JrIndex pix = _table.getPrimaryIndex();
      pix.validateLogRow(_new_row);
    }
  }

  public final short persist(byte[] buffer, int original, int page_size, int mode, JrTable table) throws ULjException {
    int offset = PsPersist.transactionPersist(buffer, original, page_size, this);
    offset += Utility.packInt(buffer, offset, ((PsRow)_new_row).getObjectId());
    return (short)(offset - original);
  }

  public final void unpack(PsUnpack p) throws ULjException {
    _table = PsPersist.transactionUnpack(p, this);
    PsRow row = (PsRow)_table.createRow();
    // The rebuilt row holds just its object id, which is then recorded as the constructor does.
    row.setObjectId(p.unpackInt());
    _new_row = row;
    ((PsRow)_new_row).recordRowID();
  }

  public PsRow getRow(int pos) {
      return (PsRow)_new_row;
  }

  public int getRowCount() {
      return 1;
  }

  public boolean isOldRow(int pos) {
      return false;
  }
}
