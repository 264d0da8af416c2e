/*
 * Creates TLS client sockets whose server certificate check is replaced by a fingerprint pin. The
 * constructor builds a TLS context with a single FingerprintTrustManager, and every socket method
 * forwards to that context's factory. During each handshake, the trust manager looks for a
 * certificate in the presented chain whose SHA-1 or SHA-256 hex digest equals the normalized pin.
 * When none matches, it throws FingerPrintException, which carries the chain.
 */
package com.obtetro.runtimetrust;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS sockets that trust a server only when its certificate chain contains the certificate with
 * the pinned fingerprint (SHA-1 or SHA-256, hex; case and separators such as ':' are ignored).
 * Host name checks are left to the connection that uses the factory.
 */
public class FingerprintSSLSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;

    public FingerprintSSLSocketFactory(String fingerprint) {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // The null key managers and null random source leave those to the platform defaults;
            // only the trust step is replaced.
            context.init(null, new TrustManager[]{new FingerprintTrustManager(fingerprint)}, null);
            this.delegate = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("TLS is not available", e);
        }
    }

    /** Trusts a chain that contains the certificate with the pinned fingerprint. */
    public static class FingerprintTrustManager implements X509TrustManager {

        private final String fingerprint;

        public FingerprintTrustManager(String fingerprint) {
            this.fingerprint = normalize(fingerprint);
        }

        private static String normalize(String fingerprint) {
            // Strips every non-alphanumeric character and upper-cases the rest, so "ab:cd:EF"
            // becomes "ABCDEF", the same form Fingerprint produces. A null pin becomes empty,
            // which makes every server chain fail.
            return fingerprint == null ? "" : fingerprint.replaceAll("[^0-9A-Za-z]", "").toUpperCase(Locale.ROOT);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Every client certificate is refused.
            throw new CertificateException("Client certificates are not accepted");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // One matching certificate anywhere in the chain is enough. Only that certificate's
            // validity dates are then checked, and an expired or not-yet-valid match throws
            // instead of moving on to later entries.
            if (chain != null && !fingerprint.isEmpty()) {
                for (X509Certificate certificate : chain) {
                    if (matches(certificate)) {
                        certificate.checkValidity();
                        return;
                    }
                }
            }
            throw new FingerPrintException("Certificate with expected fingerprint not found", chain);
        }

        private boolean matches(X509Certificate certificate) throws CertificateEncodingException {
            byte[] encoded = certificate.getEncoded();
            // Both digests are taken over the DER encoding, so the pin's length decides which of
            // the two can match.
            return fingerprint.equals(Fingerprint.sha1Fingerprint(encoded))
                    || fingerprint.equals(Fingerprint.sha256Fingerprint(encoded));
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /** The server's chain did not contain the pinned certificate; it carries the chain presented. */
    public static class FingerPrintException extends CertificateException {

        private final X509Certificate[] certificates;

        public FingerPrintException(String message, X509Certificate[] certificates) {
            super(message);
            // The chain is copied in and again on the way out, so callers cannot alter what the
            // exception holds; a null chain becomes an empty array.
            this.certificates = certificates == null ? new X509Certificate[0] : certificates.clone();
        }

        public X509Certificate[] getX509Certificates() {
            return certificates.clone();
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Even when layered over an existing socket, the handshake still goes through the pinning
        // trust manager.
        return delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
