package welredex.ultralitej.implementation;

import welredex.ultralitej.ConfigNonPersistent;
import welredex.ultralitej.ULjException;

/**
   Configuration for a database that has no persistence.
*/


public class JrConfigNonPersistent extends JrConfiguration
implements ConfigNonPersistent {
    /**
    	Constructor for non-persistent configuration.

    	@param dbname the name of the database to be opened
    */
    public JrConfigNonPersistent(String dbname) throws ULjException {
        // The page size is fixed at 1024 here before the name is set.
        _page_size = 1024;
        setDatabaseName(dbname);
    }


    /**
    	Create a non-persistent persistence layer.

    	@return the NonPersist
    */
    DbPersistence createNewPersistence() {
        // New and existing databases both get a fresh NonPersist, so nothing carries over between
        // opens.
        return new NonPersist();
    }


    /**
    	Create a non-persistent persistence layer.

    	@return the NonPersist
    */
    DbPersistence createOldPersistence() {
        return new NonPersist();
    }
}
