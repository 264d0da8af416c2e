/*
 * Generates RSA key pairs whose size is fixed by the chosen PublicKeyAlgorithm, using randomness
 * from the caller's SecureRandom. It names SHA256withRSA as the algorithm for signing the matching
 * certificate, whatever the key size.
 */
package org.obredor.samllib;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * The key type of the service provider's signing (and decryption) key, and how its self-signed
 * certificate is signed.
 */
public class SigningKeyCrypto {

    /**
     * Each constant fixes only the RSA modulus length in bits that generateKeyPair passes to the
     * generator.
     */
    public enum PublicKeyAlgorithm {
        RSA_2048(2048),
        RSA_3072(3072),
        RSA_4096(4096);

        private final int keySize;

        PublicKeyAlgorithm(int keySize) {
            this.keySize = keySize;
        }
    }

    private final PublicKeyAlgorithm algorithm;

    public SigningKeyCrypto(PublicKeyAlgorithm algorithm) {
        this.algorithm = algorithm;
    }

    public KeyPair generateKeyPair(SecureRandom random) throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(algorithm.keySize, random);
        return generator.generateKeyPair();
    }

    public String getCertificateSignatureAlgorithm() {
        return "SHA256withRSA";
    }
}
