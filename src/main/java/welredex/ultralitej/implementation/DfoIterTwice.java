/*
 * A Dfo iterator with the base iterator's visit-twice mode switched on.
 */
package welredex.ultralitej.implementation;

final class DfoIterTwice extends DfoIter {
    DfoIterTwice(Dfo top) {
        super(top);
        _visit_twice = true;
    }
}
