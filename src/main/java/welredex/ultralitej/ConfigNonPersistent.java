package welredex.ultralitej;

/**	
'ConfigNonPersistent' defines the configuration used to establish or create
a non-persistent database.
@see ConfigFile
@see DatabaseManager#createConfigurationNonPersistent(String)
 */
public interface ConfigNonPersistent extends Configuration
{
}
