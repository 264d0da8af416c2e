/*
 * Encrypts and decrypts text with a shared key string and produces or reads one Base64 string per
 * value. encrypt and decrypt must be given the same key text, because both derive the AES key from
 * it in the same way. decrypt reads the IV back from the first 16 bytes.
 */
package org.obredor.atlaskerb.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with a 256-bit key taken as the SHA-256 of the stored key text. The result
 * is Base64 of a random 16-byte IV followed by the cipher text.
 */
public final class AESCrypto {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * One shared generator supplies a new random IV for each encrypt call.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private AESCrypto() {
    }

    public static String encrypt(String plainText, String key) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        // The IV is copied into a larger array and the cipher text is appended after it. For
        // example, 5 plaintext bytes pad to 16, which gives 32 bytes in total and 44 Base64
        // characters.
        byte[] out = Arrays.copyOf(iv, iv.length + encrypted.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64.getEncoder().encodeToString(out);
    }

    public static String decrypt(String encryptedText, String key) throws GeneralSecurityException {
        byte[] in = Base64.getDecoder().decode(encryptedText);
        // Rejects input that has no cipher bytes after the 16-byte IV. Invalid Base64 has already
        // thrown IllegalArgumentException in decode. Padding errors from a wrong key or altered
        // text come from doFinal as GeneralSecurityException subclasses.
        if (in.length < 17) {
            throw new GeneralSecurityException("Encrypted text too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(in, 0, 16));
        return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
    }

    /**
     * Any key text maps to exactly 32 bytes, which gives AES-256.
     */
    private static SecretKeySpec secretKey(String key) throws GeneralSecurityException {
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
    }
}
