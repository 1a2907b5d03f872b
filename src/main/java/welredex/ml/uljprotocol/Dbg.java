package welredex.ml.uljprotocol;

/**
 * Simple debugging class.
 *
 */
class Dbg extends welredex.debug.Dbg {
}
