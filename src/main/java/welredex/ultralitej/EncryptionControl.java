package welredex.ultralitej;

/**
'EncryptionControl' is the object used for calling and defining
the members which will be used to encrypt and decrypt pages
upon reading and writing local data to the disk.
@see ConfigPersistent#setEncryption
 */
public interface EncryptionControl
{
    /** 
    Initializes the encryption with the key specified.
    */
    void initialize( String key )
    throws ULjException;
    
    
    /** 
    Decrypts the data read from the persistent local file in question */
    void decrypt( int doByteAmt, byte blk[], byte decryptTo[] )
    throws ULjException;
    
    
    /** 
    Encrypts from buffer to buffer upon writing local data to disk */
    void encrypt( int doByteAmt, byte decryptto[], byte encryptto[] )
    throws ULjException;
}
