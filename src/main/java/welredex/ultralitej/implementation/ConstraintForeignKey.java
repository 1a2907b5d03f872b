package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

final class ConstraintForeignKey extends ConstraintBase {
	static byte NULLABLE = 1;
	static byte NOT_NULLABLE = 0;

	String _foreign_table_name;
	JrArray _host_cols;
	JrArray _foreign_cols;
	boolean _nullable;

	public ConstraintForeignKey(Lexer lex, ParseResult result,
			ExprName foreign_table_expr, JrArray host_cols,
			JrArray foreign_cols, boolean nullable)
	{

		_foreign_table_name = foreign_table_expr.getName();

		_host_cols = host_cols;
		_foreign_cols = foreign_cols;
		
		// Without an explicit name the key is called "fkey" and left unassigned, so execute may
		// rename it.
		if (result.isNull()) {
			_name = "fkey";
			_name_assigned = false;
		} else {
			_name = (new ExprName(lex, result)).getName();
			_name_assigned = true;
		}
		_nullable = nullable;
	}

	
	//helper function
	private int checkRiIndexExists(JrTable foreign_table) throws ULjException {
		
		// Is there an index on the primary table?
		
		int cols = _foreign_cols.count();
		int[] col_ids = new int[cols];
		
		for (int i = 0; i < cols; i++) {
			col_ids[i] = foreign_table.findColumnNumberRequired(((IndexColumn)_foreign_cols.elementAt(i)).getColumnName()); 
		}

		// The referenced columns must be covered by a unique RI index on the foreign table,
		// otherwise error -1226.
		JrIndex index = foreign_table.getRiIndex(col_ids);
		if (index == null || !index.isUniqueKey()) {
			JrException.throwException(-1226, _name);
		}
		
		return cols;
		
	}
	
	//for create/alter table
	public void checkSemantics(JrConnection connection, JrArray elements,
			String table_name) throws ULjException
	{
		JrTable foreign_table = connection.getDatabase().findTableRequired(
				_foreign_table_name);

		checkRiIndexExists(foreign_table);

		// check if something may already use this index name

		for (int element = 0; element < elements.count(); element++) {
			// Only other foreign keys in the same statement are compared, and only when this key
			// has an explicit name.
			if (((CreateElement) elements.elementAt(element)).getType() == CreateElement.TABLE_CONSTRAINT) {
				TableConstraint constraint = (TableConstraint) ((CreateElement) elements
						.elementAt(element));
				if (constraint.isForeignKey()) {

					if (this == constraint)
						continue;

					if (_name_assigned && JrDatabase.equalsName(constraint.getName(), _name)) {
						JrException
								.throwException(-251,
										_name, table_name);
					}
				}	
			}
	
		}

		//match host cols against foreign ref cols
		for (int index = 0; index < _host_cols.count(); index++) {
			// Host and foreign column lists are paired by position, so both must have the same
			// length.
			JrDomain domain = foreign_table.findColumnRequired(
					((IndexColumn) _foreign_cols.elementAt(index))
							.getColumnName()).getDomain();

			String column_name = ((IndexColumn) _host_cols.elementAt(index))
					.getColumnName();

			boolean found = false;

			// Each host column must be defined in this same statement with a domain identical to
			// the referenced column, otherwise error -113.
			for (int column = 0; column < elements.count(); column++) {
				
				//column definition element 
				if (((CreateElement) elements.elementAt(column)).getType() == CreateElement.COLUMN_DEFINITION) {
					
					ColumnDefinition check_column = (ColumnDefinition) ((CreateElement) elements
							.elementAt(column));
					
					//if there is now a create column element that matches the host col name we seek, flag found
					if (JrDatabase.equalsName(column_name, check_column
							.getName())) {
						found = true;

						//check for domain equality
						if (!domain.isIdentical(check_column.getDomain())) {
							JrException
									.throwException(
											-113,
											_name);
						}
					}

				}
				
			}
			if (!found) {
				JrException.throwException(
						-113, _name);
			}
			found = false;
		}
	}

	
	//for add constraint
	public void checkSemantics(JrConnection connection, JrTable table)
	throws ULjException
	{
		//initialize foreign table, check its integrity
		JrTable foreign_table = connection.getDatabase().findTableRequired(
				_foreign_table_name);
		checkRiIndexExists(foreign_table);
		
		// An existing key with this name is an error only for explicit names. Unnamed keys are
		// renamed in execute.
		JrForeignKey fkey = table.findForeignKey(_name);

		// check if something may already use this index name
		if (fkey != null && _name_assigned) {
			JrException.throwException(-251, _name,
					table.getName());
		}

		// check if host and foreign cols are compatible
		for (int index = 0; index < _host_cols.count(); index++) {
			JrColumn foreign_col = foreign_table
					.findColumnRequired(((IndexColumn) _foreign_cols
							.elementAt(index)).getColumnName());

			JrColumn host_col = table.findColumnRequired(((IndexColumn) _host_cols
					.elementAt(index)).getColumnName());

			// Domains must be identical, not just convertible.
			if (!foreign_col.getDomain().isIdentical(host_col.getDomain()))
				JrException.throwException(
						-113, _name);
		}

	}
	
	
	public boolean execute(JrConnection connection, JrTable table,
			boolean delete_on_new_index) throws ULjException
	{
		
		// if name is not assigned and we haven't found a valid index name yet
		if (_name_assigned == false && 
				(table.findForeignKey(_name) != null || 
						table.findIndex(_name) != null)) {
			// Appends a counter until the name is free among both indexes and foreign keys, e.g.
			// "fkey" taken gives "fkey0", then "fkey1".
			int saf = 0;
			// try to find new stored name
			while (true) {
				String temp_name = _name + saf;
				if (table.findIndex(temp_name) == null && table.findForeignKey(temp_name) == null) {
					_name = temp_name;
					break;
				}
				++saf;
			}
		}

		// make sure the foreign table exists
		connection.getDatabase().findTableRequired(
				_foreign_table_name);
		
		// Column pairs are added in declaration order before the RI index is assigned.
		JrForeignKey foreign_key = connection.getDatabase().createForeignKey(
				table.getName(), _foreign_table_name, _name);
		
		for (int id = 0; id < _host_cols.count(); id++) {
			foreign_key.addColumnReference(((IndexColumn) _host_cols
					.elementAt(id)).getColumnName(), ((IndexColumn) _foreign_cols
					.elementAt(id)).getColumnName());
		}
		//assign RI index and reference primary key table
		foreign_key.setRiIndex();
		
		// On an existing table (delete_on_new_index set) the key's catalog rows are written now,
		// and the key is marked created so that a later schema change doesn't write them again.
		if (delete_on_new_index) {
			table.insertIntoForeignKeys(connection, foreign_key);
			table.markAsCreated();
		}
		
		return true;
	}

	public boolean isForeignKey() {
		return true;
	}
	
	
	
}
