package welredex.ultralitej.support;

/**
 * This is akin to a Vector.
 */

public class VariableArray {
    private Object[] _array;
    /**
     * Count of live elements; slots from _used up are kept null by the removal methods.
     */
    private int _used;
    
    protected
    VariableArray() {
	_array = new Object[8];
    }
    
    protected
    VariableArray(int initialCapacity){
	_array = new Object[initialCapacity];
    }


    /*
    * Override this and validate element type before appending.
    */
    protected
    void append_implementation(Object element){
	ensure(_used);
	_array[_used++] = element;
    }
    
    /**
    * Copies all pointers from array into this.
    * array is not affected.
    */
    public
    void assign(VariableArray V){
	// Shares the element references of V, not copies of them; slots past count are left as they
	// were.
	final int count = V._used;
	if(count>0){
	    ensure(count);
	    System.arraycopy(V._array,0,_array,0,count);
	}
	_used = count;
    }
    
    public
    void clear(){
	int i = _used;
	while(i>0){
	    _array[--i]=null; // assist GC
	}
	_used = 0;
    }
    public
    int count(){
	return _used;
    }

    /*
    * Deletes element at subscript.
    * Use elementAt() to get element first.
    */
    public
    void delete(int subscript){
	// The subscript is not checked; it must be in 0.._used-1.
	--_used;
	for(int i = subscript;i<_used;++i){
	    _array[i] = _array[i+1];
	}
	_array[_used]=null;
    }
    
    /*
    * Deletes a specific element based on pointer lookup.
    */
    public
    boolean delete(Object element){
	boolean ret = false;
	int i = _used;
	while(i>0){
	    if(_array[--i]==element){
		delete(i);
		ret = true;
		break;
	    }
	}
	return ret;
    }
    
    public
    Object elementAt(int subscript){
	return _array[subscript];
    }
    
    private
    void ensure(int n){
	Object[] oldArray = _array;
	int max = oldArray.length;
	// Grows to double the length, or to n+1 when doubling is too small; e.g. length 8 and n 8
	// gives 16, n 20 gives 21.
	if(n>=max){
	    Object[] newArray;
	    int nWant = max * 2;
	    if(n<nWant){
		newArray = new Object[nWant];
	    }else{
		newArray = new Object[n+1];
	    }
	    _array = newArray;
	    System.arraycopy(oldArray,0,newArray,0,_used);
	}
    }
    
    /**
    * May return null when empty.
    */
    public
    Object first(){
	// Reads slot 0 without checking _used, so an empty array returns null only because cleared
	// slots are null.
	return _array[0];
    }
    
    /**
     * position must be in 0.._used; later elements shift up by one.
     */
    protected void insert_implementation(int position, Object element){
	ensure(_used);
	Object A[]=_array;
	int i = _used;
	while(i>position){
	    A[i] = A[i-1];
	    --i;
	}
	A[position] = element;
	++_used;
    }
    
    public Object
    last(){
	Object ret = null;
	if(_used>0){
	    ret = _array[_used-1];
	}
	return ret;
    }

    /**
     * removes last element and returns it,
     * or null if none found
     * @return the removed element, or null when empty
     */
    public Object pop(){
	Object ret=null;
	int i = _used - 1;
	if(i>=0){
	    ret = _array[i];
	    _array[i] = null;
	    --_used;
	}
	return ret;
    }
    
    /**
     * Removes last item iff it matches the given object.
     */
    public
    void pruneLast(Object object){
	int last=_used-1;
	// Matches by reference, not equals().
	if(last>=0 && _array[last]==object){
	    _used=last;
	    _array[last]=null;
	}
    }
    
    public
    void removeNulls(){
	int i = 0;
	int n = 0;
	// Compacts in place keeping order, but slots from n to the old _used keep their old
	// references.
	int count = _used;
	while(i<count){
	    Object o = _array[i++];
	    if(o!=null){
		_array[n++]=o;
	    }
	}
	_used=n;
    }

    /**
     * Reverse order of elements in array.
     */
    public
    void reverse()
    {
	int i = 0;
	int j = _used - 1;
	while (i<j) {
	    Object temp = _array[i];
	    _array[i] = _array[j];
	    _array[j] = temp;
	    i++;
	    j--;
	}
    }

    protected
    void setElementAt_implementation(Object element,int subscript){
	// Setting past the end grows _used to subscript + 1, leaving any skipped slots null.
	ensure(subscript);
	_array[subscript]=element;
	subscript++;
	if(subscript>_used){
	    _used=subscript;
	}
    }
    
    /*
    * Returns -1 if not found
    * (warning, comparison based on pointers)
    */
    public
    int subscriptOf(Object element){
	int i = _used;
	// Scans from the end, so the last matching reference is found; returns -1 when none match.
	while(--i>=0){
	    if(element==_array[i]){ // compares pointers, not contents
		break;
	    }
	}
	return i;
    }
}
