/*
 * Checks HTTP Basic headers against a stored user name and a salted hash of the password, and
 * converts to and from the "user:salt:hash" configuration string.
 */
package com.valvotra.scim.atlassian.auth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;

/**
 * HTTP Basic user name and password, stored as "user:salt:hash". The user name may not contain ':'.
 */
public class BasicAuthCredentials extends Credentials {
    private final String user;
    private final String salt;
    private final String hash;

    private BasicAuthCredentials(String user, String salt, String hash) {
        this.user = user;
        this.salt = salt;
        this.hash = hash;
    }

    public static BasicAuthCredentials createHash(String user, String salt, String password) {
        return new BasicAuthCredentials(user, salt, hash(salt, password));
    }

    public static BasicAuthCredentials fromConfig(String config) {
        // The limit of 3 keeps further colons in the hash part, so the salt must not contain ':';
        // "scim:s1:abc" gives user "scim", salt "s1", hash "abc", and a null config gives one
        // empty part.
        String[] parts = StringUtils.defaultString(config).split(":", 3);
        if (parts.length < 3) {
            // nothing usable stored: no password can match
            return new BasicAuthCredentials(parts[0], "", "");
        }
        return new BasicAuthCredentials(parts[0], parts[1], parts[2]);
    }

    @Override
    public String toConfig() {
        return user + ":" + salt + ":" + hash;
    }

    @Override
    public ScimAuthMethod getAuthMethod() {
        return ScimAuthMethod.BASIC;
    }

    @Override
    public boolean authenticate(String authorizationHeader) {
        String encoded = credentialsOf(authorizationHeader, "Basic");
        // An empty hash, which fromConfig sets for an incomplete config, rejects every request
        // before decoding.
        if (encoded == null || hash.isEmpty()) {
            return false;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        // Splitting at the first colon lets the password contain colons but not the user name,
        // colon > 0 rejects an empty user name, and sameHash compares the hashes with
        // MessageDigest.isEqual.
        int colon = decoded.indexOf(':');
        return colon > 0 && user.equals(decoded.substring(0, colon))
                && sameHash(hash, hash(salt, decoded.substring(colon + 1)));
    }
}
