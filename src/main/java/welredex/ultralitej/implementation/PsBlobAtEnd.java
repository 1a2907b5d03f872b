package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

/**
 * A long binary value of a database in write-at-end mode.
 */
class PsBlobAtEnd extends PsBlob {
    PsBlobAtEnd(PsPersistAtEnd persist) throws ULjException {
        super(persist);
    }
}
