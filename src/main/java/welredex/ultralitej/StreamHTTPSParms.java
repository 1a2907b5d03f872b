package welredex.ultralitej;

/**
 * <code>StreamHTTPSParms</code> is an interface for manipulating HTTPS certificate parameters. 
 */
public interface StreamHTTPSParms extends StreamHTTPParms{

    /**
     * Get the certificate company.
     *
     * @return Certificate company.
     */
    public String getCertificateCompany();

    /**
     * Set the certificate company.
     *
     * @param  certCompany - Certificate company to set.
     */
    public void setCertificateCompany(String certCompany);


    /**
     * Get the certificate name.
     *
     * @return Certificate name.
     */
    public String getCertificateName();

    /**
     * Set the certificate name.
     *
     * @param  certName Certificate name to set.
     */
    public void setCertificateName(String certName);

    /**
     * Get the certificate unit.
     *
     * @return Certificate unit.
     */
    public String getCertificateUnit();


    /**
     * Set the certificate unit.
     *
     * @param  certUnit - Certificate unit to set.
     */
    public void setCertificateUnit(String certUnit);


    /**
     * Get the path to the file containing trusted roots. The value is null
     * if the file is not set.
     *
     * @return The path to the trusted root file.
     */
    public String getTrustedCertificates();


    /**
     * Filename containing trusted certificates in PEM format. This method call is optional.
     * If a null value is supplied or user does not call this setter then the implementation may
     * use operating system certificates if available.
     *
     * @param certFilename - Filename containing certificates to set.
     */
    public void setTrustedCertificates(String certFilename) throws ULjException ;
}
