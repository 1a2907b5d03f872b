/*
 * A tree iterator that returns Dfo nodes, casting what TreeIterator yields.
 */
package welredex.ultralitej.implementation;

class DfoIter extends TreeIterator {

    DfoIter(Dfo top) {
        super(top);
    }

    Dfo getParent() {
        return (Dfo)_parent;
    }

    Dfo getRoot() {
        return (Dfo)_root;
    }

    Dfo next() {
        return (Dfo)super.nextObject();
    }
}
