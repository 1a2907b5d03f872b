package welredex.ultralitej.implementation;

/*synthetic*/ class BitValue$1 {
}
