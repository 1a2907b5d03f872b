package welredex.ultralitej.implementation;

import welredex.ultralitej.ForeignKeySchema;
import welredex.ultralitej.PreparedStatement;
import welredex.ultralitej.ULjException;

class JrForeignKey
	implements
		ForeignKeySchema
{
	byte _flags;
	
	/**
	 * Set while the key is registered with the creator but not yet persisted; cleared by
	 * markAsCreated.
	 */
	static final byte FKEY_ADDED          = 0x0001;

        private static final byte FKEY_NULLABLE       = 0x0002;
    
	private JrTable _host;

	private JrTable _foreign;

	// The foreign key id is a unique identifier over all foreign keys in a database. 
	private int _foreign_key_id;

	private String _name;

	private JrIndex _ri_index;

	private JrArray _references; // array of FkRef objects

	static private class FkRef
	{
		int _host_column;
		
		int _foreign_column;

		FkRef(
			int host_col,
			int foreign_col
			)
		{
			_host_column = host_col;
			_foreign_column = foreign_col;
		}
	}

	/**
	 * Constructor for foreign keys in create database, alter table and in create table statements.
	 * host_table is always the table which is being created (works for create table, alter table).
	 * @param host_table
	 *        The host table in foreign key constraint
	 * @param foreign_table
 	 *        The foreign table in foreign key constraint
 	 * @param name
 	 *        The  name of the foreign key
 	 * @throws ULjException
	 */
	JrForeignKey(
		JrTable host_table,
		JrTable foreign_table,
		String name
		) throws ULjException
	{
		_host = host_table;
		_foreign = foreign_table;
		_name = name;
		_references = new JrArray();
		// The id is whatever the host table assigns when the key is registered, so construction
		// adds this key to the host table as a side effect.
		_foreign_key_id = host_table.addForeignKey(this);
        
        // New foreign keys start nullable; setNullable can clear this.
        _flags |= FKEY_NULLABLE;
    }

	/**
	 * Add a reference to this foreign key. This is a column reference pair (host column and foreign column).
	 * Note that this assumes that the foreign columns are taken in the order of the indexes with foreign table.
	 * @param host_col
	 *		The host column in this reference pair
	 * @param foreign_col
	 *		The foreign column in this reference pair
	 * @throws ULjException
	 */
	void addColumnReference(
		int host_col,
		int foreign_col
		) throws ULjException
	{
		FkRef fk_ref = new FkRef(host_col, foreign_col);
		_references.append(fk_ref);
	}

	JrTable getForeignTable() {return _foreign;}

	int getId() { return _foreign_key_id; }

	String getName() { return _name; }

	JrIndex getRiIndex() { return _ri_index; }

	boolean hasBeenAdded()
	{
    	// _flags holds both bits, so each test masks its own bit and leaves the other untouched.
    	return (_flags & FKEY_ADDED) != 0;
    }

	/**
	 * @param ps PreparedStatement
	 * @throws ULjException
	 */
	void insert(PreparedStatement ps)
		throws ULjException
	{
		ps.set(1, _host.getTableId());
		ps.set(2, _foreign.getTableId());
		ps.set(3, _foreign_key_id);
		ps.set(4, _name);
		// The RI index must be set before insert, or this line fails on a null index.
		ps.set(5, _ri_index.getName());
		ps.execute();
	}

	/**
	 * Insert the columns of the foreign key using the given statement, one row per column pair.
	 * @param ps PreparedStatement to insert the columns.
	 * @throws ULjException
	 */
	void insertColumns(PreparedStatement ps)
		throws ULjException
	{
		int count = _references.count();
		for(int i = 0; i < count; i++)
		{
			FkRef fk_ref = (FkRef) _references.elementAt(i);
			ps.set(1, _host.getTableId());
			ps.set(2, _foreign_key_id);
			// The pair's position i is stored so the column order can be rebuilt when read back.
			ps.set(3, i);
			ps.set(4, fk_ref._host_column);
			ps.set(5, fk_ref._foreign_column);
			ps.execute();
		}
	}

	boolean isNullable() {
       return (_flags & FKEY_NULLABLE) != 0;
    }

	/**
	 * This marks the foreign key as having been added to the creator (i.e., runtime constructor)
	 */
	void markAsAdded()
	{
		_flags |= FKEY_ADDED;
	}

	/**
	 * This marks the foreign key as having been created (i.e., logged and persisted)
	 */
	void markAsCreated()
	{
    	// Only the added bit is cleared; the nullable bit is kept.
    	_flags &= ~FKEY_ADDED;
    }

	/**
	 * Put the foreign column ids into the given array.
	 * @param array must be allocated.
	 * @return the number of foreign columns
	 */
	int setForeignColumns(int[] array)
	{
		int count = _references.count();
		// Fills the array back to front; it must hold at least getNumColumns() entries.
		for (int i = count; i > 0; )
		{
			FkRef fk_ref = (FkRef) _references.elementAt(--i);
			array[i] = fk_ref._foreign_column;
		}
		return count;
    }

	int getReferenceHostCol(int index)
	{
		FkRef fk_ref = (FkRef) _references.elementAt(index);
		return fk_ref._host_column;
    }

	int getReferenceForeignCol(int index)
	{
		FkRef fk_ref = (FkRef) _references.elementAt(index);
		return fk_ref._foreign_column;
    }

	/**
	 * Set the riIndex member.
	 * @param index    JrIndex.
	 */
	void setRiIndex(JrIndex index) { _ri_index = index; }

	/**
	 * Set the riIndex member to be the default referential integrity index
	 * associated with this foreign key in the foreign table.
	 */
	void setRiIndex()
	{
		int count = _references.count();
		int[] foreign_cols = new int[count];
		for (int i = 0; i < count; i++)
		{
			FkRef fk_ref = (FkRef) _references.elementAt(i);
			foreign_cols[i] = fk_ref._foreign_column;
		}
		_ri_index = _foreign.getRiIndex(foreign_cols);
	}

	int getNumColumns() { return _references.count(); }

	final void relocateForeignKey(JrTable old_table, JrTable new_table) {
        if (_foreign == old_table) {
            _foreign = new_table;

            // A new foreign table means the old RI index belongs to the wrong table, so it is
            // looked up again from the stored foreign columns.
            setRiIndex();
        }

        // A self-referencing key has host and foreign equal, so both checks can apply.
        if (_host == old_table) {
            _host = new_table;
        }
    }

    void setName(String name) {_name = name;}

    void setNullable(boolean nullable) {
        if (nullable) {
            _flags |= FKEY_NULLABLE;
        }
        else {
            _flags &= ~FKEY_NULLABLE;
        }
    }
    
    

	//
	// ForeignKeySchema interface methods
	//

	/**
	 * Add the host and foreign column reference pair.
	 * @param host_col
	 *		The host column in this reference pair
	 * @param foreign_col
	 *		The foreign column in this reference pair
	 * @return The original foreign key schema object
	 * @throws ULjException
	 */
	public final ForeignKeySchema addColumnReference(
		String host_col,
		String foreign_col
		) throws ULjException
	{
		JrColumn col = _host.findColumnRequired(host_col);
		JrColumn foreign_col_obj = _foreign.findColumnRequired(foreign_col);
		// Paired columns must have identical domains; otherwise error -113 names the host column.
		if (!col.getDomain().isIdentical(foreign_col_obj.getDomain()))
			JrException.throwException(-113, host_col);
		// The columns are resolved by name first, so an unknown column fails before any pair is
		// appended.
		this.addColumnReference(col.getColumnId(), foreign_col_obj.getColumnId());
		return this;
	}
}
