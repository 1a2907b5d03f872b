package welredex.ultralitej.support;

/**
* A dynamically sized array of objects.
**/
public class UtArray extends VariableArray
{
    /**
    * Adds the element to the end of the array.
    **/
    public void append( Object elem )
    {
        // Each method delegates directly to the base implementation without extra checks.
        super.append_implementation( elem );
    }

    /**
     * Index bounds and shifting behaviour are those of the base implementation.
     */
    public void insert( int index, Object elem )
    {
        super.insert_implementation( index, elem );
    }
    /**
     * Argument order is element then index, unlike insert.
     */
    public void setElementAt( Object elem, int index )
    {
        super.setElementAt_implementation( elem, index );
    }
}
