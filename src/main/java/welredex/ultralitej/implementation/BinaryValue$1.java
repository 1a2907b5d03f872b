package welredex.ultralitej.implementation;

/*synthetic*/ class BinaryValue$1 {
}
