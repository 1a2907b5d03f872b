package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

//objects that can be packed into and unpacked from the persistent store
interface PsPersistent
{
    /**
     * Writes the object into page at offset and returns a short value to the caller.
     */
    short persist( byte[] page, int offset, int actualRowLen, int rowLen, JrTable table ) throws ULjException;
    
    void unpack( PsUnpack unpack ) throws ULjException; 
}
