/*
 * Creates, saves and reopens the service provider's signing material with the JDK KeyStore API and
 * Bouncy Castle. generateKeyStore builds a key pair and a self-signed certificate in memory, and
 * writeKeyStore saves them to a file. The getters reopen that file on every call, and
 * updatePassword rewrites it with a new key password. Failures are rethrown as
 * IllegalStateException, with checked exceptions wrapped.
 */
package org.obredor.samllib.tools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import obredor.shaded.org.opensaml.security.credential.Credential;
import obredor.shaded.org.opensaml.security.x509.BasicX509Credential;

import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.obredor.samllib.SigningKeyCrypto;

/**
 * The service provider's signing key stores: a JKS file with store password "changeit" holding the
 * private key under "myKey" (protected by its own password) and the self-signed certificate under
 * "myCert". Failures are unchecked.
 */
public final class SamlKeyGenerator {

    static final char[] STORE_PASSWORD = "changeit".toCharArray();
    static final String KEY_ALIAS = "myKey";
    static final String CERT_ALIAS = "myCert";
    private static final Duration VALIDITY = Duration.ofDays(3650);

    private SamlKeyGenerator() {
    }

    /**
     * A null password becomes a zero-length char array, so null and an empty string open the same
     * entry.
     */
    private static char[] password(String password) {
        return password == null ? new char[0] : password.toCharArray();
    }

    public static KeyStore generateKeyStore(String host, String keyPassword, SecureRandom random, SigningKeyCrypto crypto) {
        try {
            // The key pair and the certificate signature algorithm both come from the passed
            // SigningKeyCrypto.
            KeyPair keyPair = crypto.generateKeyPair(random);
            // Characters with special meaning in a distinguished name become underscores before
            // the host goes into the CN; for example, host "a,b=c" gives "CN=a_b_c".
            X500Principal subject = new X500Principal("CN=" + host.replaceAll("[,+=<>#;\"\\\\]", "_"));
            Instant now = Instant.now();
            // Subject and issuer are the same name, and the certificate is signed with its own
            // private key. The serial is 64 random bits, so it is nonnegative and below 2^64.
            // Validity runs from one day before now to 3650 days after.
            X509Certificate cert = new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter().getCertificate(
                    new JcaX509v3CertificateBuilder(subject, new BigInteger(64, random), Date.from(now.minus(Duration.ofDays(1))),
                            Date.from(now.plus(VALIDITY)), subject, keyPair.getPublic())
                            .build(new JcaContentSignerBuilder(crypto.getCertificateSignatureAlgorithm())
                                    .build(keyPair.getPrivate())));
            KeyStore keyStore = KeyStore.getInstance("JKS");
            // Loading with a null stream starts an empty keystore.
            keyStore.load(null, STORE_PASSWORD);
            // The key entry carries the certificate as its one-element chain. The same certificate
            // is also stored on its own under CERT_ALIAS, which is the entry getSigningCertificate
            // reads.
            keyStore.setKeyEntry(KEY_ALIAS, keyPair.getPrivate(), password(keyPassword), new Certificate[]{cert});
            keyStore.setCertificateEntry(CERT_ALIAS, cert);
            return keyStore;
        } catch (Exception e) {
            throw new IllegalStateException("Could not generate the SAML signing key", e);
        }
    }

    public static void writeKeyStore(File file, KeyStore keyStore) {
        // The absolute path gives even a bare relative file name a parent directory to create. If
        // the directories cannot be made, the failure surfaces when FileOutputStream opens the
        // file.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // The store password protects the whole file, while the private key keeps its own
            // password, set in generateKeyStore or updatePassword.
            keyStore.store(out, STORE_PASSWORD);
        } catch (Exception e) {
            throw new IllegalStateException("Could not write " + file, e);
        }
    }

    private static KeyStore readKeyStore(File file) {
        try (InputStream in = new FileInputStream(file)) {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(in, STORE_PASSWORD);
            return keyStore;
        } catch (Exception e) {
            throw new IllegalStateException("Could not read " + file, e);
        }
    }

    /** DER bytes of the certificate. */
    public static byte[] getSigningCertificate(File file) {
        try {
            return readKeyStore(file).getCertificate(CERT_ALIAS).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException("Could not read the certificate in " + file, e);
        }
    }

    /** Throws when the password does not open the key. */
    public static PrivateKey getPrivateKey(File file, String keyPassword) {
        try {
            Key key = readKeyStore(file).getKey(KEY_ALIAS, password(keyPassword));
            // getKey returns null when the alias is missing, so this check turns that case into an
            // explicit error. A wrong password instead throws from getKey and is wrapped below.
            if (!(key instanceof PrivateKey)) {
                throw new IllegalStateException("No private key in " + file);
            }
            return (PrivateKey) key;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Could not open the private key in " + file, e);
        }
    }

    /**
     * The certificate with its private key. When the password does not open the key, the
     * credential has the certificate only (no private key).
     */
    public static Credential getSpSigningCredentials(File file, String keyPassword) {
        try {
            // The certificate is re-parsed from its DER bytes into an X509Certificate for the
            // OpenSAML credential.
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(getSigningCertificate(file)));
            PrivateKey key;
            try {
                key = getPrivateKey(file, keyPassword);
            } catch (IllegalStateException e) {
                key = null;
            }
            return key == null ? new BasicX509Credential(cert) : new BasicX509Credential(cert, key);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Could not read the signing key in " + file, e);
        }
    }

    public static void updatePassword(File file, String currentPassword, String newPassword) {
        try {
            KeyStore keyStore = readKeyStore(file);
            // A wrong current password makes getKey throw before anything is written, so the file
            // stays as it was.
            Key key = keyStore.getKey(KEY_ALIAS, password(currentPassword));
            keyStore.setKeyEntry(KEY_ALIAS, key, password(newPassword), keyStore.getCertificateChain(KEY_ALIAS));
            // The new store is first written to a ".tmp" file beside the original and then moved
            // over it, so a failed write leaves the original file whole.
            File temp = new File(file.getAbsoluteFile().getParentFile(), file.getName() + ".tmp");
            writeKeyStore(temp, keyStore);
            java.nio.file.Files.move(temp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Could not change the key password in " + file, e);
        }
    }
}
