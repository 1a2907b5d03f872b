/*
 * Shallow, first-visit-skipping iteration that only reset enables, since the constructor sets
 * neither.
 */
package welredex.ultralitej.implementation;

final class DfoIterBottomUpShallow extends DfoIter {

    DfoIterBottomUpShallow(Dfo top) {
        super(top);
    }


    void reset(TreeIterable node) {
	// The flag is set before the base reset runs.
	_shallow = true;
        super.reset(node);
        skipFirstVisits();
    }
}
