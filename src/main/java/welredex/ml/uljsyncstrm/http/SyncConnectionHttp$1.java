/*
 * Declares an empty package-private class with no members.
 */
package welredex.ml.uljsyncstrm.http;

class SyncConnectionHttp$1 {}
