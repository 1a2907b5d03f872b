package welredex.ultralitej.implementation;

/*package*/
class ClobValue$1
{
}
