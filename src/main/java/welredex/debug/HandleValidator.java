package welredex.debug;

/** Callback that Dbg.validateHandle hands each resource handle to. <p>
 *
*/

public interface HandleValidator {

    /**
     * Receives the id of one resource handle on each call.
     */
    void validate(int id);
}
