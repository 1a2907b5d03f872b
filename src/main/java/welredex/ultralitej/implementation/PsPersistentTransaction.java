/*
 * A persistable transaction that gives indexed access to its rows and says which of them are old.
 */
package welredex.ultralitej.implementation;

interface PsPersistentTransaction extends PsPersistent
{
    PsRow getRow( int index );
    
    int getRowCount();
    
    boolean isOldRow( int oldRowIndex );
    
}
