package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

//=====================================================================
abstract class AlterPubClause
{
	//-----------------------------------------------------------------
	void
	checkSemantics( PreparerAlterPublication prep )
		throws ULjException
	{
        // do nothing
	}

	//-----------------------------------------------------------------
	abstract void
	execute( PrepStmtAlterPublication prep_stmt, int pub_id )
		throws ULjException;
}
