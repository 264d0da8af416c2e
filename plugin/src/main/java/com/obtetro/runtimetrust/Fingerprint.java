package com.obtetro.runtimetrust;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** Fingerprints (digests in upper-case hex) of certificates and other byte strings. */
public final class Fingerprint {

    private Fingerprint() {
    }

    /** SHA-1, upper-case hex without separators. */
    public static String sha1Fingerprint(byte[] bytes) {
        return HexFormat.of().withUpperCase().formatHex(digest("SHA-1", bytes));
    }

    /** SHA-256, upper-case hex without separators. */
    public static String sha256Fingerprint(byte[] bytes) {
        return HexFormat.of().withUpperCase().formatHex(digest("SHA-256", bytes));
    }

    /** SHA-1 for display: upper-case hex byte pairs separated by colons. */
    public static String formatSha1Fingerprint(byte[] bytes) {
        return HexFormat.ofDelimiter(":").withUpperCase().formatHex(digest("SHA-1", bytes));
    }

    private static byte[] digest(String algorithm, byte[] bytes) {
        try {
            return MessageDigest.getInstance(algorithm).digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(algorithm + " is not available", e);
        }
    }
}
