package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

// A log of transactions - a transaction array with an iterator

class TransactionLog extends JrArray
{

    final private class MyIterator implements Iterator {

        private int _trNo;

        MyIterator() {
            _trNo = 0;
        }

        // get next transaction - null if no more available
        public Transaction next() {
            // The count is read on every call, so transactions appended during iteration are still
            // returned.
            int count = count();
            if (_trNo < count) {
                return getTransaction(_trNo++);
            } else {
                return null;
            }
        }
    }

    Iterator getIterator() {
        return new MyIterator();
    }

    Transaction getTransaction(int elem) {
        return (Transaction)elementAt(elem);
    }

    // interface definition for transaction iterator

    interface Iterator {
        Transaction next();
    }

    // constructor
    protected TransactionLog() {
    }

    // insert transaction in sorted order
    // sort by commit ID order for appendage
    static void sortInsertTransaction(JrArray trArray, Transaction tr) 
    throws ULjException {
        // Insertion sort step: append, then shift later entries right until a smaller commit ID is
        // found. Equal IDs move ahead of the new entry, so it lands before existing entries with
        // the same ID.
        trArray.append(tr);
        int count = trArray.count();
        if (count <= 1) {
            return;
        }
        int newId = tr.getCommitId();
        int insertPos;
        for (insertPos = count - 1; insertPos > 0; --insertPos) {
            Transaction prev = (Transaction)trArray.elementAt(insertPos - 1);
            if (prev.getCommitId() < newId) {
                break;
            }
            trArray.setElementAt(prev, insertPos);
        }
        trArray.setElementAt(tr, insertPos);
    }

}
