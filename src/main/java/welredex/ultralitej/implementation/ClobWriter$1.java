/*
 * Empty package-private class with no members.
 */
package welredex.ultralitej.implementation;

class ClobWriter$1
{
}
