/*
 * Describes one table column: its name, id, domain, a flag byte of primary-key and nullable bits,
 * and a default action with an optional default value. A column is built either from plain schema
 * arguments or from persisted type and length codes, which are decoded back into a domain.
 * writeNewColumn stores the column as a syscolumn row. It picks the eight- or seven-parameter
 * insert depending on whether syscolumn has a column_default_value column.
 */
package welredex.ultralitej.implementation;

import welredex.ml.uljprotocol.SyncColumn;
import welredex.ml.uljprotocol.SyncType;
import welredex.ultralitej.ColumnSchema;
import welredex.ultralitej.PreparedStatement;
import welredex.ultralitej.ULjException;

/**
   An implementation of an in-memory table column.
*/

class JrColumn implements welredex.ultralitej.ColumnSchema
{

JrColumn(int column_id)
{
    _column_id = column_id;
}

/**
    create in-memory column
*/
JrColumn(String name, short type, int length, short scale, boolean is_nullable)
throws ULjException
{
   // The id stays 0 until setColumnId assigns it.
   _column_id = 0;
   _name = name;
   _domain = JrDomain.makeDomainCheck(type, length, scale);
   _flags = 0;
   if (is_nullable)
       _flags |= IS_NULLABLE;
}

/**
    this version used for persistence
*/
JrColumn(int column_id, String name, int type, int dataLen, int flags)
throws ULjException
{
   _column_id = column_id;
   _name = name;
   _flags = (byte)flags;
   // The scale must be decoded before dataLen is overwritten, because decodeScale needs the
   // still-encoded length.
   int scale = JrDomain.decodeScale( type, dataLen );
   dataLen = JrDomain.decodeLength( type, dataLen );
   _domain = JrDomain.makeDomain(type, dataLen, scale );
}


/**
   Allocate in the destination. Copy only those members relevant
   for DDL operations.
*/

JrColumn createCopy()
{
    JrColumn copy = new JrColumn(_column_id);
    copy._name = _name;
    // Domain and default value are shared by reference with the copy, not duplicated.
    copy._domain = _domain;
    copy._flags = _flags;
    copy._default_action = _default_action;
    copy._default_value = _default_value;
    return copy;
}


/**
    create a SyncColumn corresponding to this
*/
SyncColumn createSyncColumn() throws ULjException
{
    final SyncType type = getDomain().getSyncType();
    return new SyncColumn(_name, type, isNullable(), inPrimaryKey());
}


int getColumnId()
{
    return _column_id;
}


byte getDefaultAction()
{
    return _default_action;
}


JrDomain getDomain()
{
    return _domain;
}


JrValue getDefaultValue()
{
    return _default_value;
}


byte getFlags()
{
    return _flags;
}


String getName()
{
    return _name;
}


/**
    Get the pack order.
    PK columns are packed before others.
*/
int getPackOrder()
{
    // The result is meant for an ascending sort, so columns returning 0 come first.
    return inPrimaryKey() ? 0 : 1;
}


boolean inPrimaryKey()
{
    return 0 != (_flags & IN_PRIMARY_KEY);
}


boolean isNullable()
{
    return 0 != (_flags & IS_NULLABLE);
}

void setColumnId(int cid)
{
    _column_id = cid;
}


void setDefaultAction(byte action)
{
    _default_action = action;
}


void setDefaultValue(JrValue val)
{
    // setDefaultValue always sets action 7. setDefault, by contrast, changes only the action and
    // leaves any stored default value in place.
    _default_action = 7;
    _default_value = val;
}


void setDomain(JrDomain dom)
{
    _domain = dom;
}


void setFlags(byte flags)
{
    _flags = flags;
}


final void setName(String name)
{
    _name = name;
}


void setPrimaryKey()
{
    _flags |= IN_PRIMARY_KEY;
}

void setUniqueKey()
{
    // Only the nullable bit is cleared; no separate unique flag exists among the masks.
    _flags &= ~IS_NULLABLE;
}


/**
   Inserts into syscolumn; the old form is used when the syscolumn table
   has no 'column_default_value' column.
*/
private static final String INSERT_INTO_SYSCOLUMN =
            "INSERT INTO syscolumn"
            + "(table_id,column_id,column_name,column_flags,column_domain,column_length,column_default,"
            + "column_default_value"
            + ") "
            + "VALUES(?,?,?,?,?,?,?,?)";
private static final String INSERT_INTO_SYSCOLUMN_OLD =
            "INSERT INTO syscolumn"
            + "(table_id,column_id,column_name,column_flags,column_domain,column_length,column_default"
            + ") "
            + "VALUES(?,?,?,?,?,?,?)";

void writeNewColumn(JrConnection connection, int table_id, int column_id)
throws ULjException
{
    // Detects the syscolumn layout at run time by looking up its column_default_value column.
    final boolean isNewVersion = (connection.getDatabase().findTable("syscolumn").findColumn("column_default_value") != null);

    PreparedStatement ps = null;
    if (isNewVersion)
        ps = connection.prepareStatement(INSERT_INTO_SYSCOLUMN);
    else
        ps = connection.prepareStatement(INSERT_INTO_SYSCOLUMN_OLD);
    // finally closes the statement even when a set or execute call throws.
    try
    {
        ps.set(1, table_id);
        ps.set(2, column_id);
        ps.set(3, _name);
        ps.set(4, _flags);
        ps.set(5, _domain.getType());
        // The encoded length is what the persistence constructor later decodes into a length and a
        // scale.
        ps.set(6, _domain.getEncodedLength());
        ps.set(7, _default_action);
        // Parameter 8 is set only with the new layout and a non-null default; otherwise it is not
        // set here.
        if (isNewVersion
        && _default_value != null
        && ! _default_value.isNull())
        {
            ps.set(8, _default_value.getString());
        }
        ps.execute();
    }
    finally
    {
        ps.close();
    }
}


public final ColumnSchema setDefault(byte action)
{
    _default_action = action;
    return this;
}


public final ColumnSchema setNullable(boolean which)
{
    // Returns this so that schema calls can be chained.
    if (which)
        _flags |= IS_NULLABLE;
    else
        _flags &= ~IS_NULLABLE;
    return this;
}


protected int _column_id;
protected String _name;
protected JrDomain _domain;
protected byte _flags;
protected byte _default_action;
protected JrValue _default_value; // set together with default action 7 by setDefaultValue

// Bit masks
protected static byte IN_PRIMARY_KEY = 0x1;
/**
 * The masks use separate bits, so both flags can be held in one byte.
 */
protected static byte IS_NULLABLE    = 0x2;

}
