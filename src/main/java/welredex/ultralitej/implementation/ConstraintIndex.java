package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

//stores information about column type and col array
final class ConstraintIndex extends ConstraintBase {
	
	//integer tags for index type
	static byte PRIMARY = 0;
	static byte UNIQUE = 1;

	JrArray _index_cols;
	byte _type;

	/**
	 * Unique constraints start with the first column's name as an unassigned placeholder. Primary
	 * keys get the fixed name "primary" and count as assigned.
	 */
	public ConstraintIndex(JrArray index_cols, byte type) {

		//set name and type of constraint index
		setName(((IndexColumn) index_cols.elementAt(0)).getColumnName());
		_name_assigned = false;

		if(type == PRIMARY) {
			setName("primary");
		}

		_index_cols = index_cols;
		_type = type;
	}

	//check for table creation
	public void checkSemantics(JrConnection connection, JrArray elements,
			String table_name) throws ULjException
	{
		for (int i = 0; i < _index_cols.count(); i++) {
			((IndexColumn) _index_cols.elementAt(i)).checkSemantics(elements);
		}
	}

	//check for constraint
	public void checkSemantics(JrConnection connection, JrTable table)
	throws ULjException
	{
		for (int i = 0; i < _index_cols.count(); i++) {
			((IndexColumn) _index_cols.elementAt(i)).checkSemantics(table);
		}

		// A primary key can't be added to an existing table, so this always fails with -193.
		if (isPrimaryKey()) {
			JrException.throwException(-193,
					table.getName(), _name);
		}
	}

	public boolean execute(JrConnection connection, JrTable table,
			boolean delete_on_new_index) throws ULjException
	{

		// For an unassigned unique constraint this still validates the first column's name.
		Utility.validateIdentifier(1, _name);
		JrIndex index = null;
		boolean success = false;

		// if name is not assigned and we haven't found a valid index name yet
		if (_name_assigned == false) {
			// Generated names use the table name, then a counter if taken, e.g. table "t" with
			// index "t" gives "t0", then "t1".
			if (table.findIndex(table.getName()) != null
					|| table.findForeignKey(table.getName()) != null) {
				int suffix = 0;
				while (true) {
					if (table.findIndex(table.getName() + suffix) == null &&
							table.findForeignKey(table.getName() + suffix) == null) {
						_name = table.getName() + suffix;
						break;
					}
					++suffix;
				}
			} else {
				_name = table.getName();
			}
		}

		// check if something may already use this index name
		if (table.findIndex(_name) != null || table.findForeignKey(_name) != null) {
			// Explicit names that collide with an index or foreign key fail with -196.
			JrException.throwException(-196, _name,
					table.getName());
		}

		// create the new index
		int num_cols = _index_cols.count();
		try {

			if (_type == UNIQUE) {
				// Check for nullable columns prior to creating this unique
				// index
				if (delete_on_new_index) {

					// With delete_on_new_index set, any nullable column rejects the unique index
					// with -195.
					for (int i = num_cols; i > 0;) {
						String column_name = ((IndexColumn) _index_cols
								.elementAt(--i)).getColumnName();
						if (table.findColumn(column_name).isNullable()) {
							JrException.throwException(
									-195, column_name,
									table.getName());
						}
					}
				}

				// Creating a unique constraint
				index = table.createNewIndex(_name, true,
						true,
						true);
			} else if (_type == PRIMARY) {
				index = table.createNewIndex(_name, true,
						true,
						true);
				index.setPrimaryIndex();
			}

			// Columns are visited from last to first.
			for (int k = num_cols; k > 0;) {
				IndexColumn index_column = (IndexColumn) _index_cols
						.elementAt(--k);
				index.addColumn(index_column.getColumnName(), index_column
						.getAscending());
			}

			// On an existing table the new index is filled with its rows, then written under the
			// id createNewIndex gave it.
			if (delete_on_new_index) {
				index.insertTableRows(connection);
				index.writeNewIndex(connection, table._table_id, index.getId());
			}

			success = true;

		} finally {
			// On any failure after the index object exists, it is dropped so the table keeps no
			// partial index.
			if (!success && index != null) {
				table.dropIndex(connection, index);
			}
		}

		return true;
	}

	public boolean isPrimaryKey() {
		return (_type == PRIMARY);
	}

	public boolean isUniqueIndex() {
		return (_type == UNIQUE);
	}
	
	JrArray getColumns() {
		return _index_cols;
	}

}
