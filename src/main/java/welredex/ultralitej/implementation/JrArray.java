package welredex.ultralitej.implementation;

import welredex.ultralitej.support.VariableArray;

/**
   A resizeable array.
   The underlying array grows and shrinks dynamically.
   These methods delegate to the similarly named
   VariableArray implementation methods.

   @see VariableArray
*/

class JrArray extends VariableArray {
            /* Construction */

    /**
       Constructor
    */
    public JrArray(int initial_size) {
        // JrArray only forwards calls to the VariableArray methods and adds no state of its own.
        super(initial_size);
    }

    /**
       Constructor
    */
    public JrArray() {
    }

    /**
       Append at end.

           @param obj object to append
    */
    public final void append(Object obj) {
        // Stores the object after the last element, growing the storage as needed.
        super.append_implementation(obj);
    }

    /**
       Insert object at a specified slot.

           @param i position
           @param obj object
    */
    public final void insert(int i, Object obj) {
        super.insert_implementation(i, obj);
    }

    /**
       Set specified element.

           @param obj object to store
           @param i position
    */
    public final void setElementAt(Object obj, int i) {
        super.setElementAt_implementation(obj, i);
    }
}
