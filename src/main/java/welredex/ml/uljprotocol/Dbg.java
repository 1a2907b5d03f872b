package welredex.ml.uljprotocol;

/**
 * Simple debugging class.
 *
 */
class Dbg extends com.sybase.util.Dbg {
}
