package welredex.util;

/** Arithmetic on a long taken as an unsigned 64-bit value. <p>
 *
*/

public final class Unsigned64 {

    /**
     * The class has only static methods; the private constructor keeps it from being created.
     */
    private Unsigned64() {}

    /** Divide two unsigned 64-bit values. <p> */
    public static long divide(long dividend, long divisor)
	{ return Long.divideUnsigned(dividend, divisor); }
}
