package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

//
// TraverseAll to traverse the query tree bottom->up
//
class TraverseAll {
        
        // Visit each node of the dfo tree bottom-up; stops at the
        // first node for which the visit returns true.
        //
        boolean visitAll(Dfo dfo)
            throws ULjException {

            boolean ret = false;

            if (dfo != null) {
                DfoIterBottomUp iter = new DfoIterBottomUp(dfo);
                try {

                    for (Dfo next = iter.next();
                         next != null;
                         next = iter.next()) {

                        if (visit(next) ||
                            next.traverseAll(this)) {
                            ret = true;
                            break;           
                        }
                    }
                } finally {
                    iter.complete();
                }
            }

            return ret;
        }
            
        // Visit each node of the expr tree bottom-up; stops at the
        // first node for which the visit returns true.
        //
        boolean visitAll(Expr expr)
            throws ULjException {

            boolean ret = false;

            if (expr != null) {
                ExprIterBottomUp iter = new ExprIterBottomUp(expr);
                try {
                    for (Expr next = iter.next();
                         next != null;
                         next = iter.next()) {

                        if (visit(next) || 
                            next.traverseAll(this)) {
                            ret = true;
                            break;
                        }
                    }
                } finally {
                    iter.complete();
                }
            }
            return ret;
        }

    /**
     * Default visits stop nothing; subclasses override to search or transform.
     */
    boolean visit(Dfo dfo)
        throws ULjException
    {
        return false;
    }
        
    boolean visit(Expr expr)
        throws ULjException
    {
        return false;
    }

        
}
