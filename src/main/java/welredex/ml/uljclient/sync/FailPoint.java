package welredex.ml.uljclient.sync;

/** Fail-points are declared with {@code FailPoint.on} conditions and
 are not compiled into the release build.
*/ 
public class FailPoint {

    /**
     * Constant false, so FailPoint.on checks are dead code and may be compiled out.
     */
    public static final boolean on =  false;

}
