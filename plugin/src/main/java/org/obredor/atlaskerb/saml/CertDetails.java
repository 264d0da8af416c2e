/*
 * Pairs a parsed X.509 certificate with the key store file name it belongs to. CertGuiWrapper
 * joins that name with the signing keys directory to build a full path.
 */
package org.obredor.atlaskerb.saml;

import java.security.cert.X509Certificate;

public class CertDetails {

    private X509Certificate cert;
    private String filename;

    public CertDetails(X509Certificate cert, String filename){
        this.cert = cert;
        this.filename = filename;
    }
    public X509Certificate getCert() {
        return cert;
    }

    public String getFilename() {
        return filename;
    }
}
