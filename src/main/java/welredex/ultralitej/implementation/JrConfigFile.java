package welredex.ultralitej.implementation;

import welredex.ultralitej.ConfigFile;
import welredex.ultralitej.ULjException;

/**
   This class represents information needed to configure an
   <code>UltraLiteJ</code> persistence.  It is used to connect to
   and create <code>UltraLiteJ</code> databases
   @see DbMgr
   @see DbPersistence
*/

public
class JrConfigFile extends JrConfigPersistent
implements ConfigFile
{

    /**
       Create a configuration using the default database name.
    */
    public JrConfigFile() throws ULjException {
        this("reposit.ulj");
    }

    /**
       Create a configuration for the named database.
    */
    public JrConfigFile(final String dbname) throws ULjException {
        setDatabaseName(dbname);
    }


    /**
       Create and return a PersistStore for this configuration.
       @return the instantiated persistence layer
    */
    public final PhysicalStore createStore() {
        // The file store takes the page size from the configuration.
        return new PsFileStore(_page_size);
    }
}
