/*
 * Delete log entry that keeps its old row locked in memory until releaseRows frees the row's
 * storage and unlocks it. When the old row is replaced, the lock moves to the new one. The
 * persisted form is the common transaction header followed by the old row's object id, and unpack
 * rebuilds a row holding only that id.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

class PsTransactionDelete
  extends TransactionDelete
  implements PsPersistentTransaction
{
  PsTransactionDelete(JrTable table, PsRow old_row) {
    super(table, old_row);
    if (old_row != null)
      old_row.lockInMemory();
  }

 void newOldRow( JrRow new_old_row, JrRow old_old_row) {
    // The previous row is unlocked only if it exists and differs from the new row; the new row is
    // always locked when present.
    if (new_old_row != old_old_row && old_old_row != null)
      ((PsRow)old_old_row).unlockInMemory();
    if (new_old_row != null)
      ((PsRow)new_old_row).lockInMemory();
  }

  void releaseRows() throws ULjException {
    PsRow row = (PsRow)_old_row;
    if (row != null) {
      row.releaseRowStorage();
      row.unlockInMemory();
    }
  }

  public final short persist(byte[] buffer, int original, int page_size, int mode, JrTable table) throws ULjException {
    int offset = PsPersist.transactionPersist(buffer, original, page_size, this);
    offset += Utility.packInt(buffer, offset, _old_row.getObjectId());
    return (short)(offset - original);
  }

  public final void unpack(PsUnpack p) throws ULjException {
    _table = PsPersist.transactionUnpack(p, this);
    _old_row = _table.createRow();
    _old_row.setObjectId(p.unpackInt());
    ((PsRow)_old_row).lockInMemory();
  }

  /**
   * There is exactly one row, so pos is ignored.
   */
  public PsRow getRow(int pos) {
      return (PsRow)_old_row;
  }

  public int getRowCount() {
      return 1;
  }

  public boolean isOldRow(int pos) {
      return true;
  }
}
