package welredex.ultralitej;

/**	
'ConfigFile' defines the configuration used to establish or create
a file-based database.
@see ConfigNonPersistent
@see DatabaseManager#createConfigurationFile(String)
 */
public interface ConfigFile extends ConfigPersistent
{
}
