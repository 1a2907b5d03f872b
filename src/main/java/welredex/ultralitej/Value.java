package welredex.ultralitej;

/**
 * Joins ValueReader and ValueWriter, so one object can be both read and assigned. It adds copying,
 * comparison, size and type queries, and release. After release() the held value is deallocated,
 * so call duplicate() first to keep a copy. compareValue follows the usual sign rule: below zero,
 * zero, or above zero.
 */
public interface Value extends ValueReader, ValueWriter{
	
	/**
	 * Duplicates Value instance.
	 * @return Value 
	 * @throws ULjException
	 */
	public Value duplicate() throws ULjException;
	
	/**
	 * Compare this Value with another.
	 * @param comparisonValue
	 * @return a negative value if this Value is less than comparisonValue,
	 *          0 if this Value is equal to comparisonValue,
	 *          a positive value if this Value is greater than comparisonValue
	 * @throws ULjException
	 */
	public int compareValue(Value comparisonValue) throws ULjException;
	
	/**
	 * get the maximum size of this Value
	 * @return the maximum size of this Value
	 */
	public int getDomainSize();
	
	/**
	 * Returns the actual size of this value.
	 * @return the size of this value
	 * @throws ULjException
	 */
	public int getSize() throws ULjException;
	
	/**
	 * Get the type value constant for this value instance.
	 * @return the type value constant
	 */
	public int getType();
	
	/**
	 * get the Domain type object for this Value
	 * @return the Domain type object for this Value
	 */
	public Domain getDomain();
	
	/**
	 * This method deallocates this Value's value.
	 * @throws ULjException
	 */
	public void release() throws ULjException;
	
}
