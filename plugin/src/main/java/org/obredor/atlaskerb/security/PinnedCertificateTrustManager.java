/*
 * Checks a server's TLS chain against the JVM's default trust managers first. If none of them
 * accepts it, the chain passes only when one of its certificates has the configured SHA-1
 * fingerprint. If that certificate is not the server certificate, the certificates before it must
 * also validate up to it. socketFactory wraps this manager in a TLS SSLContext, and
 * openMetadataConnection puts that factory on https connections. Plain http is allowed only while
 * the static httpMetadataAllowed supplier returns true. Client certificate checks always fail.
 */
package org.obredor.atlaskerb.security;

import com.obtetro.runtimetrust.Fingerprint;
import com.obtetro.runtimetrust.FingerprintSSLSocketFactory;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class PinnedCertificateTrustManager implements X509TrustManager {

    /**
     * Stored trimmed and with spaces removed, so " AB CD " becomes "ABCD". It is compared with
     * exact, case-sensitive equality against Fingerprint.sha1Fingerprint's output.
     */
    private final String fingerprint;
    /**
     * These are consulted in list order. The first one that accepts the chain ends the check.
     */
    private final List<X509TrustManager> defaultTrustManagers;

    public PinnedCertificateTrustManager(String fingerprint) {
        // Uses the JVM's default trust managers. The package-private constructor lets a caller
        // supply the list instead.
        this(fingerprint, jvmTrustManagers());
    }

    PinnedCertificateTrustManager(String fingerprint, List<X509TrustManager> defaultTrustManagers) {
        // A null fingerprint stays null, and then only the default trust managers can accept a
        // chain.
        this.fingerprint = fingerprint == null ? null : fingerprint.trim().replace(" ", "");
        this.defaultTrustManagers = defaultTrustManagers;
    }

    /**
     * Creates a new SSLContext on every call, with no key managers and the default random source.
     * Checked setup errors become IllegalStateException.
     */
    public static SSLSocketFactory socketFactory(String fingerprint) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] { new PinnedCertificateTrustManager(fingerprint) }, null);
            return sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decides whether plain {@code http://} metadata URLs may be opened. Denies by default.
     */
    private static volatile BooleanSupplier httpMetadataAllowed = () -> false;

    /**
     * Sets the check that decides whether plain {@code http://} metadata may be fetched.
     */
    public static void allowHttpMetadataWhen(BooleanSupplier allowed) {
        // The field is volatile, so a supplier set on one thread is seen by connections opened on
        // other threads. It is static, so one setting applies to every caller of this class.
        httpMetadataAllowed = allowed;
    }

    /**
     * Opens a connection to a metadata endpoint. HTTPS connections use the pinned-certificate socket factory;
     * plain HTTP is allowed only when {@link #allowHttpMetadataWhen} permits it. Every other protocol is rejected.
     */
    public static URLConnection openMetadataConnection(URL url, String fingerprint) throws IOException {
        // The protocol comparison ignores case, so "HTTP" also matches. When http is not allowed,
        // control falls through to the https check below and the call throws.
        if ("http".equalsIgnoreCase(url.getProtocol()) && httpMetadataAllowed.getAsBoolean()) {
            return url.openConnection();
        }
        if (!"https".equalsIgnoreCase(url.getProtocol())) {
            // This rejects ftp:, file: and similar schemes, and also http: whenever the supplier
            // returned false.
            throw new IOException("Only https:// URLs are allowed, not " + url.getProtocol() + ":");
        }
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        // openConnection does not connect, so the pinned factory is in place before the TLS
        // handshake happens.
        connection.setSSLSocketFactory(socketFactory(fingerprint));
        return connection;
    }

    private static List<X509TrustManager> jvmTrustManagers() {
        try {
            // Initialising with a null KeyStore makes the factory use the JVM's default trust
            // store.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            List<X509TrustManager> result = new ArrayList<>();
            for (TrustManager trustManager : tmf.getTrustManagers()) {
                // Only X509 trust managers are kept, because checkServerTrusted delegates to them.
                if (trustManager instanceof X509TrustManager) {
                    result.add((X509TrustManager) trustManager);
                }
            }
            return result;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Every client certificate chain is refused.
        throw new CertificateException("SSL fingerprint error.");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // A CertificateException from one manager is swallowed and the next one is tried. The pin
        // check runs only if every manager refuses the chain.
        for (X509TrustManager trustManager : defaultTrustManagers) {
            try {
                trustManager.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException ignored) {
                // Try next.
            }
        }

        // With no fingerprint or no chain, the pin check is skipped and the method throws below.
        if (fingerprint != null && chain != null) {
            for (int i = 0; i < chain.length; i++) {
                // Any position in the chain can match, and the first match decides the outcome.
                if (fingerprint.equals(Fingerprint.sha1Fingerprint(chain[i].getEncoded()))) {
                    // When the pinned certificate is not the server certificate itself, the certificates before it
                    // must actually chain up to it.
                    if (i != 0 && !chainsUpTo(chain, i)) {
                        throw new FingerprintSSLSocketFactory.FingerPrintException("Certificate with expected fingerprint did not issue the server certificate", chain);
                    }
                    return;
                }
            }
        }

        throw new FingerprintSSLSocketFactory.FingerPrintException("Certificate with expected fingerprint not found", chain);
    }

    /**
     * Checks that the certificates before anchorIndex chain to the certificate at anchorIndex, without
     * revocation checking.
     */
    private static boolean chainsUpTo(X509Certificate[] chain, int anchorIndex) {
        // Builds a CertPath from chain[0] up to but excluding anchorIndex, with chain[anchorIndex]
        // as the only trust anchor. For anchorIndex 2 the path is [chain[0], chain[1]] and the
        // anchor is chain[2]. Any GeneralSecurityException, including a validation failure, gives
        // false.
        try {
            CertPath path = CertificateFactory.getInstance("X.509")
                    .generateCertPath(Arrays.asList(chain).subList(0, anchorIndex));
            PKIXParameters params = new PKIXParameters(Collections.singleton(new TrustAnchor(chain[anchorIndex], null)));
            // With revocation checking off, no CRL or OCSP lookups are needed for this check.
            params.setRevocationEnabled(false);
            CertPathValidator.getInstance("PKIX").validate(path, params);
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns the union of the default managers' accepted issuers. The pinned certificate is
        // not added.
        List<X509Certificate> result = new ArrayList<>();
        for (X509TrustManager trustManager : defaultTrustManagers) {
            result.addAll(Arrays.asList(trustManager.getAcceptedIssuers()));
        }
        return result.toArray(new X509Certificate[0]);
    }
}
