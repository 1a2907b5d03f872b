/*
 * Reads persisted values from a page through a moving offset. Callers set the page and the start
 * offset. Each unpack call then reads at the offset and advances it by the value's width, so reads
 * must follow the order the data was written. It also carries the database, table and object id of
 * the item being unpacked.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

class PsUnpack
{
    PsUnpack( PsDatabase db )
    {
	_db = db;
    }

    PsDatabase getDatabase()
    {
        return _db;
    }

    PsTable getTable( int n )
    {
	return _db.getTable( n );
    }

    int getObjectId()
    {
	return _object_id;
    }

    int getOffset()
    {
	return _offset;
    }

    byte[] getPage()
    {
	return _page;
    }

    JrTable getTable()
    {
	return _table;
    }

    void setObjectId( int object_id )
    {
	_object_id = object_id;
    }

    void setOffset( short offset )
    {
	_offset = offset;
    }

    void setPage( byte[] page )
    {
	_page = page;
    }

    void setTable( JrTable table )
    {
	_table = table;
    }

    byte unpackByte()
    {
	byte value = Utility.unpackByte( _page, _offset );
	++_offset;
	return value;
    }

    String unpackName() throws ULjException
    {
	String value = Utility.unpackString(_page, _offset);
	// Advances past the size Utility.getSize reports for the string plus two more bytes.
	_offset += Utility.getSize( value ) + 2;
	return value;
    }

    int unpackInt()
    {
	int value = Utility.unpackInt( _page, _offset );
	_offset += 4;
	return value;
    }

    short unpackShort()
    {
	short value = Utility.unpackShort( _page, _offset );
	_offset += 2;
	return value;
    }

    private PsDatabase	_db;
    private byte[]	_page;
    private JrTable	_table;
    private int		_object_id;
    /**
     * Held as a short, so the offset can only reach 32767.
     */
    private short	_offset;
}
