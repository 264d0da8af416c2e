package com.valvotra.scim.atlassian.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * A tenant's stored credentials. Secrets are kept only as salted SHA-256 hashes.
 */
public abstract class Credentials {

    /**
     * The form stored in the tenant's configuration file.
     */
    public abstract String toConfig();

    public abstract ScimAuthMethod getAuthMethod();

    /**
     * Whether the request's Authorization header matches these credentials.
     */
    public abstract boolean authenticate(String authorizationHeader);

    static String hash(String salt, String secret) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return Base64.getEncoder().encodeToString(digest.digest((salt + ":" + secret).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean sameHash(String a, String b) {
        return a != null && b != null
                && MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The part after "scheme " when the header uses that scheme (any case), else null.
     */
    static String credentialsOf(String authorizationHeader, String scheme) {
        if (authorizationHeader == null || !authorizationHeader.regionMatches(true, 0, scheme + " ", 0, scheme.length() + 1)) {
            return null;
        }
        return authorizationHeader.substring(scheme.length() + 1).trim();
    }
}
