/*
 * Flattens a certificate into plain fields for page templates: validity dates, subject, signature
 * algorithm, a bit count, both fingerprints and the full file path. The constructor computes
 * everything once, so the getters return fixed snapshots. getList maps each CertDetails through
 * the constructor.
 */
package org.obredor.atlaskerb.saml;

import java.io.File;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CertGuiWrapper {
    Date notBefore;
    Date notAfter;
    Principal subjectDN;
    String sigAlgName;
    byte[] encoded;
    /**
     * Holds the signature length in bits from CertTool.getKeySize, not a size read from the public
     * key.
     */
    int keySize;
    String fingerPrint;
    String sha256FingerPrint;
    String filePath;

    public CertGuiWrapper(CertDetails certDetails, File signingDirectory){
        X509Certificate cert = certDetails.getCert();
        this.notAfter = cert.getNotAfter();
        this.subjectDN = cert.getSubjectDN();
        this.notBefore = cert.getNotBefore();
        this.sigAlgName = cert.getSigAlgName();
        this.keySize = CertTool.getKeySize(cert);

        // An encoding failure is rethrown unchecked, so one bad certificate aborts the whole
        // getList call. Fingerprint failures only leave an empty string, because CertTool catches
        // them.
        try {
            this.encoded=cert.getEncoded();
            this.fingerPrint = CertTool.fingerPrint(encoded);
            this.sha256FingerPrint = CertTool.sha256FingerPrint(encoded);
            // Turning the File into a string gives its path, so "/data/keys" and "abc.jks" become
            // "/data/keys/abc.jks" on a system whose separator is "/".
            this.filePath = signingDirectory + File.separator + certDetails.getFilename();
        } catch (CertificateEncodingException e) {
            throw new RuntimeException("Unable to encode certificate",e);
        }
    }

    public static List<CertGuiWrapper> getList(List<CertDetails> certList, File signingDirectory){
        ArrayList<CertGuiWrapper> certs =new ArrayList<>();
        for(CertDetails oneCert:certList){
            certs.add(new CertGuiWrapper(oneCert, signingDirectory));
        }
        return certs;
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public Date getNotAfter() {
        return notAfter;
    }

    public String getSigAlgName() {
        return sigAlgName;
    }

    public byte[] getEncoded() {
        return encoded;
    }

    public int getKeySize() {
        return keySize;
    }

    public String getFingerPrint() {
        return fingerPrint;
    }

    public String getSha256FingerPrint() {
        return sha256FingerPrint;
    }

    public Principal getSubjectDN() {
        return subjectDN;
    }

    public String getFilePath() {
        return filePath;
    }
}
