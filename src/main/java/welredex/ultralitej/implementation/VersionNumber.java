/*
 * Holds and returns this library's fixed version string.
 */
package welredex.ultralitej.implementation;

class VersionNumber
{
    private static String VERSION_STRING = "11.0.1" + ".2645";

    static String getVersionNumber() { return VERSION_STRING; }
}
