package welredex.ultralitej;

import welredex.ultralitej.implementation.DbMgr;
import welredex.ultralitej.implementation.JrConfigFile;
import welredex.ultralitej.implementation.JrConfigNonPersistent;
import welredex.ultralitej.implementation.JrMsgs;

/**
* The entry point used for creating and connecting to
* databases and for creating configurations.
* @see Connection
* @see Configuration
* @see ConfigNonPersistent
* @see ConfigPersistent
* @see ConfigFile
*/
public class DatabaseManager
{
	/** Creates an UltraLite database.
	* @param config
	*	UltraLite database configuration
	* @return 
	*	Connection to the created database 
	* @throws ULjException
	*	The database cannot be created
	* @see #connect(Configuration)
	* @see Connection#getState()
	*/
	static public Connection createDatabase( Configuration config )
	throws ULjException
	{
		// Every call is handed to DbMgr; this class holds no state of its own.
		return DbMgr.CreateDatabase( config );
	}

	/** Establish a connection to an UltraLite database.
	* @return
	*	Connection to UltraLite database 
	* @throws ULjException
	*	Failed to connect to the UltraLite database
	* @see #createDatabase(Configuration)
	* @see Connection#getState()
	*/
	static public Connection connect( Configuration config )
	throws ULjException
	{
		// Connects to an existing database; use createDatabase to make a new one.
		return DbMgr.Connect( config );
	}
    
	/**
     * Create a representation of a non-persistent database
     * @param non_persistent_name name for the new database
     * @return A ConfigNonPersistent object representing this non-persistent database
     */
	static public ConfigNonPersistent createConfigurationNonPersistent( String non_persistent_name )
	throws ULjException
	{
		// Only builds the configuration object. No database is created or opened until
		// createDatabase or connect is called with it.
		return new JrConfigNonPersistent( non_persistent_name );
	}
    
	/**
     * Create a representation of a persistent database
     * @param file_name name of database file
     * @return A ConfigFile object representing this persistent database
     */
	static public ConfigFile createConfigurationFile( String file_name )
	throws ULjException
	{
		// The file is not accessed here; the name is stored for later use by createDatabase or
		// connect.
		return new JrConfigFile( file_name );
	}

	/**
	* Releases the UltraLite databases within the application.
	* @throws ULjException
	* @see Connection#release()
	*/
	static public void release()
	 throws ULjException
	{
		// Releases every database in the application, not just a single connection.
		DbMgr.Release();
	}
	
	/**
     * Set the language of UltraLite errors.
     * @param language Set the language of error messages, expressed as an
     * 	ISO 639 code which must be one of the following: <b>DE</b> (German), <b>EN</b> (English), <b>FR</b> (French), <b>JA</b> (Japanese), <b>ZH</b> (Simplified Chinese). 
     * 	If not set, the default is English. No error will be thrown if the language is not set correctly - the default of English will be used.
     */
    static public void setErrorLanguage(String language){
        // Maps language codes to JrMsgs indexes: 0 is English, 2 is French, 3 is German, 4 is
        // Japanese and 5 is Chinese. Matching ignores case, and null or any other code falls back
        // to 0, so no error is thrown.
        if(language==null) JrMsgs.setLanguage(0); 
        else if(language.equalsIgnoreCase("DE")) JrMsgs.setLanguage(3);
        else if(language.equalsIgnoreCase("FR")) JrMsgs.setLanguage(2);
        else if(language.equalsIgnoreCase("JA")) JrMsgs.setLanguage(4);
        else if(language.equalsIgnoreCase("ZH")) JrMsgs.setLanguage(5);
        else JrMsgs.setLanguage(0); //Default error message is in English will be used.
    }

}
