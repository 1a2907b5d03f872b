package welredex.ultralitej.implementation;
