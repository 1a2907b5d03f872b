/*
 * Supplies do-nothing defaults for a table constraint: both semantic checks accept anything,
 * execute returns false and every kind test answers false, so subclasses override only what their
 * constraint needs.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

class ConstraintBase implements TableConstraint {

	String _name;
	/**
	 * Set true by setName; subclasses clear it when the stored name is a default that execute may
	 * still change.
	 */
	boolean _name_assigned;

	public void checkSemantics(JrConnection connection, JrArray elements,
			String table_name) throws ULjException {
	}

	public void checkSemantics(JrConnection connection, JrTable table)
			throws ULjException {
	}

	public boolean execute(JrConnection connection, JrTable table,
			boolean delete_on_new_index) throws ULjException {
		return false;
	}

	public String getName() {
		return _name;
	}

	public byte getType() {
		return CreateElement.TABLE_CONSTRAINT;
	}

	public boolean isForeignKey() {
		return false;
	}

	public boolean isPrimaryKey() {
		return false;
	}

	public boolean isUniqueIndex() {
		return false;
	}

	public void setName(String name) {
		_name = name;
		_name_assigned = true;
	}
}
