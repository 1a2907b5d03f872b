/*
 * Declares what a table constraint element offers: semantic checks against a table or a list of
 * table elements, a name, a foreign-key test, and an execute step on a connection.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

interface TableConstraint extends CreateElement
{
    void checkSemantics( JrConnection conn, JrArray table_elements,
	String table_name )
	throws ULjException;

    void checkSemantics( JrConnection conn, JrTable table )
	throws ULjException;

    String getName();
    boolean isForeignKey();
    boolean execute( JrConnection conn,
	JrTable table1, boolean do_autocommit )
	throws ULjException;
    void setName( String name );
}
