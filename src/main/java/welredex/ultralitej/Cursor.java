package welredex.ultralitej;

/**
The 'Cursor' interface defines the iteration directions and the
states of a cursor over result data.
@see ResultSet#next() 
@see ResultSet#previous() 
 */

public interface Cursor
{
    /** Identifies forward iteration */
    byte FORWARD = (byte)1;
    
    /** Identifies backward iteration
    @see ResultSet#previous()*/
    byte BACKWARD = (byte)-1;

    /** Identifies the position before all rows
    @see ResultSet#next*/
    byte BEFORE_ROWS  = (byte)-1;
    
    /** The cursor is on a row */ 
    byte ON_ROW = (byte)0;
    
    
    /** Identifies the position after all rows
     @see ResultSet#previous*/
    byte AFTER_ROWS  = (byte)1;

    /** Reflects internal cursor state associated with a released result set
     @see welredex.ultralitej.ResultSet#close */
    byte RELEASED = (byte)-2;
    
    
    /** Reflects internal cursor state associated with an error */
    byte ERROR = (byte)-3;
    
    /** Reflects internal cursor state associated with completion */
    byte COMPLETE = (byte)-4;   
}
