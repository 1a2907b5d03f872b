/*
 * Static debugging hooks switched by the constant `on`. Because `on` is false, the assertion,
 * handle-validation, kind-lookup, kind-setup and buffered-print methods return at once, and the
 * `println`, `throwExc`, `trap`, `diagnose` and `printStackTrace` bodies are empty. `brkOn` is the
 * one hook that works without the switch.
 */
package welredex.debug;

/** Debugging class. <p>
 *
*/ 

public class Dbg {

  //---------------------------------------
  //
  //   Collection of static methods. 
  //
  //---------------------------------------

    protected Dbg() {}

    /**
     * A compile-time constant, so any `if (on)` test against it can be dropped from the compiled
     * code.
     */
    public static final boolean on = false;


    public static void dbgAssert(boolean cond) {
	// The check passes when debugging is off or the condition holds; only a failure with `on` set
	// reaches the trap and the throw.
	if (!on || cond) return;
	trap();
	throw(new AssertionException());
    }
    public static void dbgAssert(boolean cond, String msg) {
	if (!on || cond) return;
	trap();
	throw(new AssertionException(msg));
    }

    static class AssertionException extends RuntimeException {
	AssertionException(String msg) {
	    super(msg);
	    Dbg.trap();
	}
	AssertionException() {this("Dbg assertion failure");}
    }

	//------------------------------------------------------
	// Support for target validation of resource handles.
	//------------------------------------------------------

    static HandleValidator _handle_validator = null;


   /** Set the handle validator callback. <p> */
    public static void setHandleValidator(HandleValidator v) 
	{ _handle_validator = v; }

    public static void validateHandle(int id)
	{if (on) {if (_handle_validator != null) _handle_validator.validate(id);} }


    /**  Counts calls and reports when the count reaches the given value. <p> */
    public static void brkOn(int brk) 
	{ 
	    // The count is shared by all callers and never reset, so `brkOn(3)` prints only on the
	    // third call overall; later calls have already passed 3 and never print.
	    _brkCount=_brkCount+1;
	    if (brk == _brkCount) 
		System.out.println("break count reaches " + brk);
	}
    
    static int _brkCount;

	//------------------------------------------------------
	// Conditional printing of debug information.
	//------------------------------------------------------

   
    /** Determine if debug is enabled. 
     *           Conditionals on this method
     *           should be compiled out of library. */
    public static final boolean enabled(String s)
	{ 
	    if (!on) return false;
	    for(int k=0;k<_kinds.length;k++) {
		// Null entries are skipped, and a kind matches only by `equals`; when names repeat, the
		// first matching entry with its flag set decides the result.
		if (_kinds[k]==null || !_kinds[k].equals(s))
		    continue;
		if (_enabled[k]) return true; }
	    return false;
	}

    public static void println( String identifier) {
    }

    public static void println( String label, String s ) {
    }

    public static void println( String label, String s1, String s2 ) {
    }

    
    private static String[] _kinds;
    private static boolean[] _enabled;

    public static void setKinds( String[] kinds )
	{     
	    if (!on) return;
	    _kinds = kinds;
	    int n = kinds.length;
	    // The flag array is sized to match the kinds and starts all false; the kinds array itself
	    // is kept, not copied.
	    _enabled = new boolean[n]; 
	}


    private static StringBuffer _buffer;
    private static void setupBuffer()
	{ if (!on) return; if (_buffer!=null) return; _buffer = new StringBuffer(256); }

    public static void printEol()
	{
	    if (!on) return;
	    // Dropping the buffer after printing makes the next `printString` start a new line.
	    setupBuffer(); System.out.println(_buffer); _buffer=null; 
	}

    public static void printString( String s )
	{ 
	    if (!on) return;
	    setupBuffer();
	    synchronized(_buffer) { _buffer.append(s); }
	}

    public static String[] setEnables( String[] strings)
	{   
	    return strings;
	}


    public static void throwExc() 
	{
	}
    public static void throwExc( String s ) 
	{
	}

    private static void trap()
	{
	}


    public static void diagnose(Throwable t) {
	return;
    }

    

    public static void printStackTrace() {
    }

}
