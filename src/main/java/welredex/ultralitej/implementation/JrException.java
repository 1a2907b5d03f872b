package welredex.ultralitej.implementation;

import welredex.ultralitej.Domain;
import welredex.ultralitej.ULjException;

import java.io.IOException;

/**
* Class JrException for UltraLiteJ
* Thrown by the classes in this package
* Different from ULjException in that it can list multiple SQL errors which occurred
* @product+ @jclass
*/

class JrException extends ULjException {

        // next exception in the list (or null)
    private ULjException    _next;

        // message code corresponding to the exception
    private int             _code;
    
    /**
     * The SQL char offset where the error occurred.
     * Only filled in when the statement cannot compile.
     *@product+@comment
     */
    private int _error_offset;
    

    // 
    // Analyze the error code and find the appropriate error string.
    // 
    private static String getErrorMessage(
        int code,
        String frag1,
        String frag2,
        int offset)
        throws JrException
    {
        // get the text for the error code
        // and substitute in the appropriate fragments.  
              
        StringBuffer error_msg_buf = new StringBuffer(JrMsgs.getText(code));
      
        // The first fragment gets the offset text when it is null, so a message with "%1" but no
        // fragment reads "at offset N" instead of a literal placeholder.
        substituteFragment(error_msg_buf, "%1", frag1, offset);  
        // Passing -1 when frag1 is null keeps the offset from being inserted twice; it was already
        // placed at "%1" or appended nowhere.
        substituteFragment(error_msg_buf, "%2", frag2, (frag1 == null) ? -1 : offset); 
        return error_msg_buf.toString();
    }

    // 
    // Search for 'frag1' inside 'error_msg_buf' and replace with 'frag2'.
    // If 'frag2' is null, and 'offset' != -1, then substitute a
    // string of: "at offset <offset>".
    //
    // For no substitution, leave 'frag1' in error message
    // 
    private static void substituteFragment(
        StringBuffer error_msg_buf,
        String frag1,
        String frag2,
        int offset)
    {
        // look for the string to be substituted in 'error_msg_buf' 
        int frag_offset = JrException.getOffset(error_msg_buf, frag1);
        // A negative result means the placeholder is absent; a non-null fragment is still appended
        // after a space so no caller-supplied text is lost.
        if (frag_offset < 0) {
            // didn't find the string in 'error_msg_buf' (probably
            // because this error message doesn't involve the
            // fragment).  Append it anyway, since it may have
            // application-specific usage (although it can't be
            // a substitute for %1 or %2).
            if (frag2 != null) { //OPTIM String concat.
                error_msg_buf.append(' ');
                error_msg_buf.append(frag2);
            }
        }
        else { // found it - delete and insert
            // Only a null fragment with a real offset becomes "at offset N"; with offset -1 a null
            // frag2 is inserted as is.
            if (frag2 == null && offset != -1) {
                frag2 = "at offset " + offset;
            }

            // found it - delete and insert the substitute-text
            error_msg_buf.delete(frag_offset, frag_offset + 2);
            // Deleting exactly two characters assumes every placeholder is two characters long, as
            // "%1" and "%2" are.
            error_msg_buf.insert(frag_offset, frag2);
        }
    }

    // search for the offset of the first 2 characters of
    // 'substr' in 'str'.  Return value is non-negative if they
    // are contained in 'str', and -1 otherwise.
    static int getOffset(StringBuffer str, String substr) {
        // Only the first two characters of substr are compared, so substr must have at least two
        // characters.
        int offset = -1;
        // The loop stops one short of the end so that charAt(i+1) stays in range; a buffer shorter
        // than two characters yields -1.
        int str_len_leq2 = str.length() - 1;
        char first_frag_char = substr.charAt(0);
        for (int i = 0; i < str_len_leq2; i++) {
            if (str.charAt(i) == first_frag_char &&
	        str.charAt(i+1) == substr.charAt(1)) {
	            offset = i;
		    break;
	    }
        }
        return offset;
    }
    

    /**
     *Second parameter is frag1text
     *Third parameter is frag2text
     *Fourth parameter is next exception
     *Fifth parameter is error offset
     */
    private JrException(
        int error_code,
        String frag1,
        String frag2,
        ULjException nx,
        int offs
        )
        throws JrException
    {
        
        // The message is built before any field is set, because super must be the first call;
        // getErrorMessage may itself throw while loading message text.
        super(getErrorMessage(error_code, frag1, frag2, offs));
        _code = error_code;
        _next = nx;
        _error_offset = offs;
    }

    
    /**
     *Constructor
     *@param codeid
     *Database error code
     */
    JrException(int codeid)
        throws JrException
    {
        // -1 marks "no SQL offset", which also suppresses the "at offset" substitution.
        this(codeid, null, null, null, -1);
    }
    
    /**
     *  @param codeid
     *  Database error code
     */
    JrException(int codeid, String str, String str2, ULjException next)
        throws JrException
    {
        this(codeid, str, str2, next, -1);
    }

    /**
     *@param dfo
     *Dfo that is the cause of this exception
     */
    JrException(int codeid, Dfo dfo)
        throws JrException
    {
        // The offset comes from the Dfo so compile errors can point into the SQL text.
        this(codeid, null, null, null, dfo.getErrorOffset());
    }

    /**
     *@param expr
     *Expr node that is the cause of this exception
     */
    JrException(int codeid, Expr expr)
        throws JrException
    {
        // Only an ExprName contributes a name for "%1"; other expressions leave it null so the
        // offset is substituted instead.
        this(codeid,
	     (expr instanceof ExprName) ? ((ExprName) expr).getName() : null,
	     null,
	     null,
	     expr.getErrorOffset());
    }

    /**
     *@param name
     *Name that is the cause of this exception
     *@param expr
     *Expr node that is the cause of this exception
     */
    JrException(int codeid, String name, Expr expr)
        throws JrException
    {
        // Here the caller's name fills "%1" and the expression's name, if any, fills "%2".
        this(codeid, name,
	     (expr instanceof ExprName) ? ((ExprName) expr).getName() : null,
	     null,
	     expr.getErrorOffset());

    }
    
    JrException(int codeid, String name1, String name2, Expr expr)
        throws JrException
    {
        this(codeid, name1, name2, null, expr.getErrorOffset());
    }
    

    /**
     * Throws the appropriate exception for an unrecoverable communication 
     * error with the ML host.
     */
    static void communicationError() throws JrException {
        // Communication failures all report code -85.
        throwException(-85);
    }

    static void communicationError(java.io.IOException ex) throws JrException {
        // The IOException's message is carried as the first fragment of the -85 error.
        throwIOException(-85, ex);
    }
    
    static void outOfMemory() throws JrException {
	// A single preallocated instance is thrown, since building a new exception may itself need
	// memory.
	throw DbMgr._out_of_memory;
    }

    /**
     * Marks the database as being in critical state, chains 'e' to the
     * critical error and throws the critical error.
     */
    static void criticalError(ULjException e, JrDatabase db)
        throws JrException
    {
        // Rethrowing the critical error itself must not chain it to itself, which would make the
        // cause list loop.
        if (DbMgr._critical_error != e) {
            // State 4 is set on the database before throwing so later calls see it as critical.
            db.setState((byte) 4);
            // The shared critical error keeps only the most recent cause; an earlier chained cause
            // is replaced.
            DbMgr._critical_error._next = e;
        }
	throw DbMgr._critical_error;
    }

    // overrides ULjException:getCausingException()
    @Override
    public final ULjException getCausingException() {
        return _next;
    }

    // overrides ULjException:getErrorCode()
    @Override
    public final int getErrorCode() {
	return _code;
    }
    
    // next exception in the list (or null)
    ULjException getNextException() {
        return _next;
    }

    @Override
    public int getSqlOffset() { return _error_offset; }

    /**
     * Throws JrException with conversion error information.
     * 
     * @param source_dom Source domain.
     * @param target_dom Target domain.
     * @throws JrException conversion is not possible.
     * @product+
     */
    public final static void throwConvErrException(Domain source_dom, Domain target_dom) throws JrException {
	// Both domain names become the two fragments of error -157.
	throwException(-157, source_dom.getName(), target_dom.getName());
    }

    /**
     * Throws JrException with conversion error information.
     * 
     * @param source_dom_id Source domain ID.
     * @param target_dom_id Target domain ID.
     * @throws JrException conversion is not possible.
     * @product+
     */
    public final static void throwConvErrException(int source_dom_id, int target_dom_id) throws JrException {
	throwException(-157, JrDomain.getName(source_dom_id), JrDomain.getName(target_dom_id));
    }
     
     /**
      * Throw an overflow exception.
      * 
      * @param value_str String representation of value causing overflow.
      * @exception JrException
      * @product+
      */
     static final void throwOverflowException(String value_str) throws JrException {
      	throwException(-158, value_str);
     }
     
     /**
      * Throw an overflow exception.
      * 
      * @param dom Domain causing overflow.
      * @exception JrException
      * @product+
      */
     static final void throwOverflowException(JrDomain dom) throws JrException {
      	throwOverflowException(dom.getString());
     }
     
     /**
      * Throw an underflow exception.
      * 
      * @param value_str String representation of value causing underflow.
      * @exception JrException
      * @product+
      */
     static final void throwUnderflowException(String value_str) throws JrException {
      	// Underflow uses its own code, -1280, but the same single-fragment form as overflow.
      	throwException(-1280, value_str);
     }
     
     /**
      * Throw an underflow exception.
      * 
      * @param dom Domain causing underflow.
      * @exception JrException
      * @product+
      */
     static final void throwUnderflowException(JrDomain dom) throws JrException {
      	throwUnderflowException(dom.getString());
     }
     
    /**
     *Throw the exception given the error code
     *@param  code Database error code
     */
    public final static void throwException(int code) 
        throws JrException
    {
        throwException(code, null, null, (ULjException)null);
    }

    static void throwException(int code, final int number) 
        throws JrException
    {
        // The number is converted to text so it can be substituted into "%1".
        throwException(code, Integer.toString(number), null, (ULjException)null);
    }
    
    static void throwException(int code, String msg) 
        throws JrException
    {
        throwException(code, msg, null, (ULjException)null);
    }
    
    static void throwException(
        int code,
        String msg_a,
        String msg_b) 
        throws JrException
    {
        throwException(code, msg_a, msg_b, (ULjException)null);
    }


    //
    // 2-parameter variations of throwException with database error code
    // and explicit parameter(s)
    //
    
    /**
     * Throws JrException.
     *
     * @param code Database error code
     * @param cause Cause
     * @product+
     */
    public final static void throwException(int code, ULjException cause) 
        throws JrException
    {
        throwException(code, null, null, cause);
    }

    /**
     * Throws a JrException. 
     *
     * @param code Database error code
     * @param msg The message
     * @param next The exception that caused this exception
     * @product+
     */
    static void throwException(
        int code,
        String msg,
        ULjException next)
        throws JrException
    {
        throwException(code, msg, null, next);
    }

    /**
     *Throws a JrException
     *@param code
     *Database error code
     *@param msg
     *The message
     *@param errorOffset
     *The offset that the error occurred in the sql string
     */
    static void throwException(int code, String msg, int errorOffset)
        throws JrException
    {
        // This is the only public-facing path that attaches an SQL offset to a message fragment.
        throw new JrException(code, msg, null, null, errorOffset);
    }

    /**
     *Throw the exception given the error code and the problem message string, another string, and the causing exception
     *@param code
     *Database error code
     *@param msg_a
     *The message of the type
     *@param msg_b
     *The message of the type2
     *@param next
     *The exception that caused this exception
     */
    static void throwException(
        int code,
        String msg_a,
        String msg_b,
        ULjException next) 
    throws JrException
    {
        throw new JrException(code, msg_a, msg_b, next);
    }

    /**
     *Class variations of throwException
     *A dfo is passed that is the cause of the exception
     *@param code Database error code
     *@param dfo The Dfo
     */
    static void throwException(int code, Dfo dfo)
        throws JrException
    {
        throw new JrException(code, dfo);
    }

    /**
     *Class variations of throwException
     *An expr is passed that is the cause of the exception
     *@param code Database error code
     *@param expr The Expr
     */
    static void throwException(int code, Expr expr)
        throws JrException
    {
        throw new JrException(code, expr);
    }


    /**
     *  Class variations of throwException
     */
    static void throwException(int code, String str, Expr expr)
        throws JrException
    {
        throw new JrException(code, str, expr);
    }

    static void throwException(int code, String name1, String name2, Expr expr)
        throws JrException
    {
        throw new JrException(code, name1, name2, expr);
    }

    static void throwIOException(int code, java.io.IOException ex) 
        throws JrException
    {
        // Only the message survives; the IOException object itself is not chained.
        throwException(code, ex.getMessage());
    }
    
    static void throwIOException(ULjException ex) 
        throws java.io.IOException
    {
        // Converts back to IOException for callbacks whose interface allows only IOException; the
        // code and cause chain are lost.
        throw new java.io.IOException(ex.getMessage());
    }

}
