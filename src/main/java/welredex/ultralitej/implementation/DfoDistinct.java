package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

/**
 * <tt>DfoDistinct</tt> eliminates duplicate rows from the outer reference set of the result.
 * 
 */
class DfoDistinct extends DfoSingleChild
{
	DfoDistinct(Dfo child)
	{
		super(child);
	}
	void makeRowNull(PrepStmtBase base) throws ULjException
	{ }
	void createPlan(StringBuffer sb)
	{
		// Only the plan label differs; this class itself never produces rows.
		createPlan(sb, "distinct");
	}
	/**
	 * Always -3; subclasses that really produce rows override fetch.
	 */
	byte fetch(PrepStmtBase base, byte direction) throws ULjException
	{ return -3; }
	boolean hasDeletedRow()
	{	return _child.hasDeletedRow(); }
}
