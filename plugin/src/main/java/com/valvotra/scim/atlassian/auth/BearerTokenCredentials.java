package com.valvotra.scim.atlassian.auth;

import org.apache.commons.lang3.StringUtils;

/**
 * A bearer token, stored as "salt:hash". A stored value without a salt is an older plain secret;
 * it is hashed with an empty salt when read.
 */
public class BearerTokenCredentials extends Credentials {
    private final String salt;
    private final String hash;

    private BearerTokenCredentials(String salt, String hash) {
        this.salt = salt;
        this.hash = hash;
    }

    public static BearerTokenCredentials createHash(String salt, String secret) {
        return new BearerTokenCredentials(salt, hash(salt, secret));
    }

    public static BearerTokenCredentials fromConfig(String config) {
        if (StringUtils.contains(config, ':')) {
            return new BearerTokenCredentials(StringUtils.substringBefore(config, ":"), StringUtils.substringAfter(config, ":"));
        }
        return createHash("", StringUtils.defaultString(config));
    }

    @Override
    public String toConfig() {
        return salt + ":" + hash;
    }

    @Override
    public ScimAuthMethod getAuthMethod() {
        return ScimAuthMethod.BEARER;
    }

    @Override
    public boolean authenticate(String authorizationHeader) {
        String token = credentialsOf(authorizationHeader, "Bearer");
        return StringUtils.isNotEmpty(token) && sameHash(hash, hash(salt, token));
    }
}
