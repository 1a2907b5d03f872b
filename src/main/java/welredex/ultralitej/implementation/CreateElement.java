/*
 * Contract for create-table list items; getType tells column definitions from table constraints.
 */
package welredex.ultralitej.implementation;

interface CreateElement {
	
    static byte COLUMN_DEFINITION = 0;
    static byte TABLE_CONSTRAINT= 1;

    byte getType();
    boolean isPrimaryKey();
    boolean isUniqueIndex();
}
