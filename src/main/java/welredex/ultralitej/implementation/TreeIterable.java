package welredex.ultralitej.implementation;

interface TreeIterable
{
    // Node of a tree walked by TreeIterator.

    // Returns the first child of this node, or null when it has none.
    //
    TreeIterable traverseChildFirst(TreeIterable child);
        
    // Returns the child after the given one, or null after the last.
    // Note: The child passed in this function is assumed to be a child of this.
    // However, this is not asserted or enforced in any way.
    //
    TreeIterable traverseChildNext(TreeIterable child);
        
    // Repositions at the given child; the result is passed on to
    // traverseChildNext.
    //
    TreeIterable traverseChildReset(TreeIterable child);
}
