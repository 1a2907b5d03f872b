package welredex.ultralitej;

import java.io.OutputStream;
import java.io.Writer;
import java.util.Date;

/**
 * This is an interface for writing values to the provider
 */
public interface ValueWriter {
	
    /**
   * Retrieves this value as a <code>OutputStream</code>
     * for supporting streamed inserts of cells.
     * 
   * @return <code>OutputStream</code> for writing <code>bytes[]</code>
     * @throws ULjException
   */
    public OutputStream getBlobOutputStream() throws ULjException;
    
    /**
   * Retrieves this value as a <code>Writer</code>
     * for supporting streamed inserts of cells.
     * 
   * @return <code>Writer</code> for writing <code>char[]</code>
     * @throws ULjException
   */
    public Writer getClobWriter() throws ULjException;
    
	/**
	 * Assigns a boolean value to this <code>Value</code>.
	 * @param booleanValue
	 * @throws ULjException
	 *      	CONVERSION_ERROR - The conversion of this value to the dest_type is not possible
	 */
	public void set(boolean booleanValue) throws ULjException;
	
	/**
	 * Assigns a DecimalNumber value to this <code>Value</code>.
	 * @param decimalValue
	 * @throws ULjException
	 *      CONVERSION_ERROR - The conversion of this value to the dest_type is not possible
	 */
	public void set(DecimalNumber decimalValue) throws ULjException;
	
	/**
	 * Assigns a Date value to this <code>Value</code>.
	 * @param dateValue
	 * @throws ULjException
	 *      CONVERSION_ERROR - The conversion of this value to the dest_type is not possible
	 */
	public void set(Date dateValue) throws ULjException;
	
	/**
	 * Assigns a int value to this <code>Value</code>.
	 * @param integerValue
	 * @throws ULjException
	 *      CONVERSION_ERROR - The conversion of this value to the dest_type is not possible
	 */
	public void set(int integerValue) throws ULjException;
	
	/**
	 * Assigns a long value to this <code>Value</code>.
	 * @param longValue
	 * @throws ULjException
	 *      CONVERSION_ERROR - The conversion of this value to the dest_type is not possible
	 */
	public void set(long longValue) throws ULjException;
	
	/**
	 * Assigns a float value to this <code>Value</code>.
	 * @param floatValue
	 * @throws ULjException
	 *      CONVERSION_ERROR - The conversion of this value to the dest_type is not possible
	 */
	public void set(float floatValue) throws ULjException;
	
	/**
	 * Assigns a double value to this <code>Value</code>.
	 * @param doubleValue
	 * @throws ULjException
	 *      CONVERSION_ERROR - The conversion of this value to the dest_type is not possible
	 */
	public void set(double doubleValue) throws ULjException;
	
	/**
	 * Assigns a byte[] value to this <code>Value</code>.
	 * @param bytesValue Source bytes array
	 * @throws ULjException
	 *      CONVERSION_ERROR - The conversion of this value to the dest_type is not possible
	 */
	public void set( byte [] bytesValue ) throws ULjException;
	
	/**
	 * Assigns a String value to this <code>Value</code>.
	 * @param stringValue Source string
	 * @throws ULjException
	 *      CONVERSION_ERROR - The conversion of this value to the dest_type is not possible
	 */
	public void set( String stringValue ) throws ULjException;
	
	/**
	 * Assigns a<code>Value</code> to this <code>Value</code>.
	 * @param fromValue Source Value
	 * @throws ULjException
	 *	CONVERSION_ERROR - The conversion of this value to the dest_type is not possible
	 */
	public void set(Value fromValue)  throws ULjException;
	
	/**
	 * This method sets this value to NULL
	 * @throws ULjException
	 */
	public void setNull() throws ULjException;
}
