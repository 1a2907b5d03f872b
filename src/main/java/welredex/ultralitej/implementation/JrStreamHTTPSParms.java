/*
 * Extends the HTTP settings with certificate identity fields and a trusted-certificate store for
 * HTTPS sync streams. The default port is 443, so out-of-range ports fall back there. The company,
 * name and unit fields are stored as given, with no checks. setTrustedCertificates reads a file of
 * X.509 certificates into an in-memory JKS key store, and getTrustedKeyStore returns that store as
 * a plain Object.
 */
package welredex.ultralitej.implementation;

import welredex.ml.uljsyncstrm.IStreamHTTPSParms;
import welredex.ultralitej.StreamHTTPSParms;
import welredex.ultralitej.ULjException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class JrStreamHTTPSParms
	extends JrStreamHTTPParms
	implements StreamHTTPSParms, IStreamHTTPSParms 
{

    // Visible variables.
    private String _company;
    private String _name;
    private String _unit;
    private String _trusted_certs_file;
    /**
     * Null until a certificate file loads without error, and null again after a failed load or an
     * empty name.
     */
    private KeyStore _trusted_certs;

    private static final int DEFAULT_HTTPS_PORT = 443;

    /** Creates a new instance of JrStreamHTTPSParms */
    public JrStreamHTTPSParms()
    {
        super(DEFAULT_HTTPS_PORT);
        _company = null;
        _name = null;
        _unit = null;
        _trusted_certs_file = null;
        _trusted_certs = null;
    }


    // *********************************************************************************************
    // *********************************************************************************************
    // ****** public interface methods.
    // *********************************************************************************************

    public final String getCertificateCompany()
    {
        return _company;
    }

    public final void setCertificateCompany(String company)
    {
        _company = company;
    }


    public final String getCertificateName()
    {
        return _name;
    }

    public final void setCertificateName(String name)
    {
        _name = name;
    }

    public final String getCertificateUnit()
    {
        return _unit;
    }

    public final void setCertificateUnit(String unit)
    {
        _unit = unit;
    }

    public final String getTrustedCertificates()
    {
        return _trusted_certs_file;
    }

    public final void setTrustedCertificates(String file_name)
              throws ULjException
    {
        // Re-initialize the internal key store.
        _trusted_certs_file = (null == file_name) ? file_name : file_name.trim();
        if ((null != file_name) && (0 != file_name.length()))
        {
            try
            {
                // Cleared first, so that if any step below throws, no store from an earlier file
                // remains.
                _trusted_certs = null;    // Reset the class member.

                KeyStore    keyStore = KeyStore.getInstance("JKS");

                // Loading with a null stream creates an empty store. A key store must be loaded
                // before certificate entries can be added to it.
                keyStore.load(null, null);

                FileInputStream    fis = new FileInputStream(file_name);
                BufferedInputStream    bis = new BufferedInputStream(fis);
                CertificateFactory    certfact = CertificateFactory.getInstance("X.509");

                // Reads certificates back to back until the buffered stream reports no more bytes,
                // so one file can hold several certificates.
                while (0 < bis.available())
                {
                    X509Certificate  cert = (X509Certificate) certfact.generateCertificate(bis);

                    // Each alias is the issuer's RFC 1779 name, so a later certificate from the
                    // same issuer replaces an earlier entry.
                    keyStore.setCertificateEntry(cert.getIssuerX500Principal().getName("RFC1779"), cert);
                }

                fis.close();

                _trusted_certs = keyStore;
            }
            catch (Exception ex)
            {
                // Failures in opening the file, parsing a certificate or building the store all
                // end up here, passed on with code -735 and the original message.
                JrException.throwException(-735, ex.getMessage());
            }
        }
        else
        {
            _trusted_certs = null;
        }

    }

    public final Object getTrustedKeyStore()
    {
        return _trusted_certs;
    }

}
