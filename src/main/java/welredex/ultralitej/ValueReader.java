package welredex.ultralitej;

import java.io.InputStream;
import java.io.Reader;
import java.util.Date;

/**
 * This is an interface for reading values from a Value.
 *
 */
public interface ValueReader {
	
    /**
	 * Retrieves this value as a <code>boolean</code>.
	 * @return a boolean for this Value
	 * @throws ULjException
	 *      CONVERSION_ERROR - The conversion of this value to the dest_type is not possible
	 */
	public boolean getBoolean() throws ULjException;
	
    /**
     * Retrieves this value as a byte array.
     * @return a byte array for this <code>Value</code>.
     * @throws ULjException
     *      CONVERSION_ERROR - The conversion of this value to the dest_type is not possible
     */
    public byte[] getBytes() throws ULjException;
    
    /**
   * Retrieves this value as a <code>InputStream</code>
   * for supporting Blobs.
   * @return <code>InputStream</code> for reading <code>bytes[]</code>
   * @throws ULjException
   */
    public InputStream getBlobInputStream() throws ULjException;
    
    /**
   * Retrieves this value as a <code>Reader</code>
   * for supporting Clobs.
   * @return <code>Reader</code> for reading <code>char[]</code>
   * @throws ULjException
   */
    public Reader getClobReader() throws ULjException;
    
    /**
     * Retrieves this value as a <code>DecimalNumber</code>
     * @return a <code>DecimalNumber</code> for this Value
     * @throws ULjException
     *      CONVERSION_ERROR - The conversion of this value to the dest_type is not possible
     */
    public DecimalNumber getDecimalNumber() throws ULjException;
    
    /**
     * Retrieves this value as a <code>Date</code>
     * @return a <code>Date</code> for this Value
     * @throws ULjException
     *      CONVERSION_ERROR - The conversion of this value to the dest_type is not possible
     */
    public Date getDate() throws ULjException;
    
    /**
     * Retrieves this value as an <code>int</code>
     * @return an <code>int</code> for this Value
     * @throws ULjException
     *      CONVERSION_ERROR - The conversion of this value to the dest_type is not possible
     */
    public int getInt() throws ULjException;
    
    /**
     * Retrieves this value as a <code>long</code>. 
     * @return a <code>long</code> for this Value
     * @throws ULjException
     *      CONVERSION_ERROR - The conversion of this value to the dest_type is not possible
     */
    public long getLong() throws ULjException;
    
    /**
     * Retrieves this value as a <code>float</code>.
     * @return a <code>float</code> for this Value
     * @throws ULjException
     *      CONVERSION_ERROR - The conversion of this value to the dest_type is not possible
     */
    public float getFloat() throws ULjException;
    
    /**
     * Retrieves this value as a <code>double</code>. 
     * @return a <code>double</code> for this Value
     * @throws ULjException
     *      CONVERSION_ERROR - The conversion of this value to the dest_type is not possible
     */
    public double getDouble() throws ULjException;
    
    /** 	Retrieves this value as a <code>String</code>.
     * @return a <code>String</code> for this Value
     * @throws ULjException
     *      CONVERSION_ERROR - The conversion of this value to the dest_type is not possible
     */
    public String getString() throws ULjException;
    
    /**
     * get this value
     * @return this value as a Value object
     * @throws ULjException
     */
    public Value getValue() throws ULjException;
    
    /**
     * Check if the value is null. 
     * @return TRUE if source Value is NULL, or FALSE if it is not.
     */
    public boolean isNull();
    
}
