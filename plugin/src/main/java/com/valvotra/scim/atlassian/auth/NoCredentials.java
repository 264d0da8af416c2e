/*
 * Accepts every request without reading the Authorization header, and stores an empty
 * configuration string.
 */
package com.valvotra.scim.atlassian.auth;

/**
 * No check at all: every request is accepted.
 */
public class NoCredentials extends Credentials {

    public NoCredentials() {
    }

    /**
     * The stored value is ignored, so any config, including null, gives the same open check.
     */
    public static NoCredentials fromConfig(String config) {
        return new NoCredentials();
    }

    @Override
    public String toConfig() {
        return "";
    }

    @Override
    public ScimAuthMethod getAuthMethod() {
        return ScimAuthMethod.NONE;
    }

    @Override
    public boolean authenticate(String authorizationHeader) {
        return true;
    }
}
