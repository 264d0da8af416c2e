/*
 * Static helpers for certificate text and parsed X.509 certificates. They remove and add the
 * BEGIN/END armour, decode Base64 into a certificate, fingerprint encoded bytes, and check
 * validity windows. unwrapCert and formatCertificate roughly undo each other, except that
 * formatCertificate splits the body into 50-character lines.
 */
package org.obredor.atlaskerb.saml;

import com.obtetro.runtimetrust.Fingerprint;

import io.vavr.control.Try;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.commons.codec.binary.Base64;

public class CertTool {

    private static final String BEGIN_CERTIFICATE = "-----BEGIN CERTIFICATE-----";
    private static final String END_CERTIFICATE = "-----END CERTIFICATE-----";

    /**
     * Keeps the text between the markers, or runs from the start or to the end when a marker is
     * missing, then removes CRLF and LF breaks. Spaces and tabs stay. An END marker placed before
     * BEGIN makes substring throw.
     */
    public static String unwrapCert(String certString) {
        int start=0, end=certString.length();
        if(certString.contains(BEGIN_CERTIFICATE)) {
            start = certString.indexOf(BEGIN_CERTIFICATE) + BEGIN_CERTIFICATE.length();
        }
        if(certString.contains(END_CERTIFICATE)){
            end = certString.indexOf(END_CERTIFICATE);
        }
        return certString.substring(start,end).replace("\r\n", "").replace("\n", "");
    }

    /**
     * Decodes with commons-codec Base64, then hands the bytes to the byte-array overload.
     */
    public static X509Certificate parse(String base64) {
        return parse(Base64.decodeBase64(base64));
    }

    public static X509Certificate parse(byte[] certBytes){

        try {
            CertificateFactory factory = CertificateFactory.getInstance("X509");

            return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certBytes));
        } catch (CertificateException e) {
            // The checked CertificateException is wrapped unchecked, so callers need no throws
            // clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Any failure inside Fingerprint gives an empty string instead of an exception;
     * sha256FingerPrint below does the same.
     */
    public static String fingerPrint(byte[] certBytes) {
        return Try.of(() -> Fingerprint.formatSha1Fingerprint(certBytes))
          .getOrElse("");
    }

    public static String sha256FingerPrint(byte[] certBytes) {
        return Try.of(() -> Fingerprint.sha256Fingerprint(certBytes))
          .getOrElse("");
    }

    /**
     * Multiplies the signature's byte count by eight, so a 256-byte signature reports 2048. A null
     * signature gives 0.
     */
    public static int getKeySize(X509Certificate x509Certificate) {
        byte[] signature = x509Certificate.getSignature();
        if(signature==null) {
            return 0;
        }

        return signature.length*8; // bytes -> bits
    }

    /**
     * Expects the bare Base64 body. For example, 120 characters give lines of 50, 50 and 20
     * between the markers, and every line, including the footer, ends in a newline.
     */
    public static String formatCertificate(String signingCert) {
        StringBuilder sb = new StringBuilder();
        sb.append(BEGIN_CERTIFICATE).append("\n");
        int lineLength=50;
        for(int i=0;i<signingCert.length();i+=lineLength){
            String line = signingCert.substring(i, Math.min(signingCert.length(), i + lineLength));
            sb.append(line).append("\n");
        }
        sb.append(END_CERTIFICATE).append("\n");

        return sb.toString();
    }


    /**
     * Checks the certificate at the moment validInDays from now: 0 means now and 30 means thirty
     * days ahead. Only the expired and not-yet-valid exceptions map to false.
     */
    public static boolean isValidCertificate(X509Certificate x509Certificate, int validInDays) {
        try {
                Calendar now = new GregorianCalendar();
                now.add(Calendar.DATE, validInDays);
                x509Certificate.checkValidity(now.getTime());
                return true;
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
                return false;
        }
    }

    public static boolean isExpiringSoon(X509Certificate x509Certificate) {
        // True when the certificate is valid now but not 30 days from now, meaning it expires
        // within the next 30 days.
        return isValidCertificate(x509Certificate, 0) && !isValidCertificate(x509Certificate, 30);
    }
}
