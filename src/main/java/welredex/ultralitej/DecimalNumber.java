package welredex.ultralitej;

/**
'DecimalNumber' is used to define a decimal number with a precision
and scale and to perform decimal number operations.
@see Value
 */
public interface DecimalNumber
{
    /**
     * Sets the value from its string form.
     */
    void set( String value )
    throws ULjException;
    
    
    String getString()
    throws ULjException;

    
    /**
     * Reports whether this number holds no value.
     */
    boolean isNull();

    
    void setNull()
    throws ULjException;

    
    /**
     * Each operation takes both operands explicitly and returns a DecimalNumber.
     */
    DecimalNumber add( DecimalNumber operand1, DecimalNumber operand2 )
    throws ULjException;

    
    DecimalNumber subtract( DecimalNumber minuend, DecimalNumber subtrahend )
    throws ULjException;

    
    DecimalNumber multiply( DecimalNumber multiplicand, DecimalNumber multiplier )
    throws ULjException;

    
    /**
     * Division by zero is handled inside the implementation.
     */
    DecimalNumber divide( DecimalNumber dividend, DecimalNumber divisor )
    throws ULjException;
}
