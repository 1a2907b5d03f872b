package welredex.ultralitej.implementation;

final class DfoIterBottomUp extends DfoIter {

    DfoIterBottomUp(Dfo top) {
        super(top);
        // First visits are skipped here and again in every reset.
        skipFirstVisits();
    }


    void reset(TreeIterable node) {
        super.reset(node);
        skipFirstVisits();
    }
}
