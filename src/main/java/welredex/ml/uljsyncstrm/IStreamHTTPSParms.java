package welredex.ml.uljsyncstrm;

/**
 * The HTTPS Connection tuning parameters.
 * Tuning parameters include additional fields for an HTTPS connection.
 */
public interface IStreamHTTPSParms extends IStreamHTTPParms {

    /**
     * Gets the certificate owner name.
     * @return the certificate owner name
     */
    String  getCertificateName();

    /**
     * Gets the certificate owner company.
     * @return the certificate owner company
     */
    String  getCertificateCompany();

    /**
     * Gets the certificate owner unit.
     * @return the certificate owner unit
     */
    String  getCertificateUnit();

    /**
     * Gets the trusted key store.
     * @return the keystore object
     */
    Object  getTrustedKeyStore();

}
