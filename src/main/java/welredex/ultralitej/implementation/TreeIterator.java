package welredex.ultralitej.implementation;

//
// TreeIterator walks a tree of TreeIterable nodes. It requires 
// child/reset/next type iterators but is otherwise pretty generic.
//
class TreeIterator
{
    //
    // Current object being iterated
    //

    protected TreeIterable _current;

    //
    //  Parent object being iterated
    //

    protected TreeIterable _parent;

    //
    // Root of the tree
    //

    protected TreeIterable _root;

    //
    // True if this is the first nextObject() into TreeIterator
    //

    protected boolean _first_time;
   
    //
    // True if nextObject() should return internal nodes and the
    // leaves. False (default) if it should jump directly to the
    // leaves.
    //

    protected boolean _visit_twice;

    //
    // TRUE if traversing the next node would take us deeper.
    // That is, are we visiting to traverse the node's children
    // or are resetting after traversing the node's children.
    //

    protected boolean _visiting_down;

    //
    // TRUE prevents traversal below relational operations
    //

    protected boolean _shallow;


    /**
     * Note that _parent is not cleared by reset; it relies on the field defaults for a new
     * iterator.
     */
    TreeIterator(TreeIterable root)
    {    
      reset(root);
    }

    // Force all remaining non NULL's to be returned during
	// an iteration.
    
    final void complete()
    {
        while (_current != null) {
            nextObject();
        }  
    }
        
    // Returns the next tree object via a typical down->up->down
    // iteration pattern.
        
    TreeIterable nextObject()
    {
        TreeIterable ret = _current;
            
        // Both null means the walk has climbed past the root.
        if (ret == null &&
            _parent == null) {
            // Nothing left to iterate
            return null;
        }
            
        if (_first_time) {
            _first_time = false;
                
        } else  {
            ret = traverseNext();
            if (!_visit_twice) {
                // In bottom-up mode, nodes on the way down are skipped, so each node is returned
                // only after all its children.
                ret = skipFirstVisits();
            }
        }
            
        return ret;
    }

    
    final void replace(TreeIterable newer)
    {
        // Keeps the root in step when the node being replaced is the root; the replacement's
        // children are not walked.
        if (_root == _current) {
            _root = newer;
        }

        _current = newer;
        _visiting_down = false;
    }

        
    void reset(TreeIterable root)
    {
        _root = root;
        _current = root;
        _first_time = true;
        _visiting_down = true;
    }

        
    // Skip the "visiting down" way of traversing the tree. Used
    // to skip intermediate nodes that were already returned
    // for a bottom-up iteration.
    
    final TreeIterable skipFirstVisits()
    {        
        TreeIterable ret;
            
        for (ret = _current; 
             ret != null && _visiting_down; 
             ret = traverseNext()) {
            ;
        }
        return ret;
    }

        
    private final  TreeIterable traverseNext()
    {    
        if (_visiting_down) {
            _visiting_down = false;
                
            // Quick hack to ensure we dont traverse relop nodes lower 
            // then when we first reach the relop node
            //
            if (_shallow                               
                && (( _current instanceof DfoSubQuery)
                    || ( _current instanceof DfoUnionAll)
                    || ( _current instanceof DfoTempTableUnionDistinct))
                && _parent != null) {
                // Stay on the relational node
            } else {
                TreeIterable child = _current.traverseChildFirst(_parent);
                    
                if (child != null) {
                    // We're going "down" to the first child
                    _parent = _current;
                    _current = child;
                    _visiting_down = true;
                } 
            }

            // No else, we return the current object
                
        } else {
            TreeIterable oldChild = null;
            TreeIterable newChild = null;
                
            if (_parent != null) {
                // The reset result is kept as the parent's position; it becomes _parent again when
                // the walk climbs up.
                oldChild = _parent.traverseChildReset(_current);
                newChild = _parent.traverseChildNext(oldChild);
            }
                
            if (newChild == null) {
                _current = _parent;
                _parent = oldChild;
                
            } else {
                _current = newChild;
                _visiting_down = true;
            }    
        }
        
        return _current;
    }

    boolean visitingDown(){
        return _visiting_down;
    }


}
