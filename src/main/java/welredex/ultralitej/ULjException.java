package welredex.ultralitej;

/**
 * <p>Access to all exceptional conditions in  UltraLiteJ is by the <code>ULjException</code>.
 */
public abstract class ULjException extends Exception implements SQLCode {
	
	/**
	 * Only subclasses can build this exception, and the message is the only state set here.
	 * getErrorCode, getSqlOffset and getCausingException are left for the subclass, which must
	 * return a negative code to keep the SQLCode rule.
	 */
	protected ULjException(String message){
		super(message);
	}	
	
	/**
	 * Returns the SQLCode identifying this exception.
	 *
	 * @return  the <code>int</code> SQLCode
	 */
	public abstract int getErrorCode();
	
	/**
	 * <p>Returns the location of an error within an SQL statement.
	 * @return the location of an error within an SQL statement.
	 */
	public abstract int getSqlOffset();

	/**
	 * <p>Returns the causing exception.
	 * If the method returns null, it indicates an
	 * unknown cause or that there is no cause.</p>
	 *
	 * @return exception - that caused this exception to occur,
	 *          null if no exception caused it.
	 */
	public abstract ULjException getCausingException();
}
