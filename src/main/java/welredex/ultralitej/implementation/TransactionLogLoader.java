package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

//
// Interface for loading transactions into a transaction log
//
interface TransactionLogLoader
{
    /**
     * Loaders place a transaction read back from storage into their log.
     */
    public void sortInsert(Transaction transaction) throws ULjException;
}
