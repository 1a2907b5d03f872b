package welredex.ultralitej.support;

import welredex.ultralitej.Connection;
import welredex.ultralitej.ULjException;

/**
 * This is a helper class for reading from a table.  It will use a UtQuery to execute a
 * SELECT * FROM 'tableName' and then exposes the results from that query.
 *
 */
public class UtQuerySelectAll extends UtQuery {

    /**
     * create query on table.
     */
    public UtQuerySelectAll(Connection con,String tableName) throws ULjException
    {
	// tableName is joined into the SQL text as is, so it must already be a valid, quoted if
	// needed, identifier.
	super(con,"SELECT * FROM "+tableName);
    }

}
