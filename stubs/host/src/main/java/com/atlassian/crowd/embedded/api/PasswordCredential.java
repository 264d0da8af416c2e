package com.atlassian.crowd.embedded.api;

/** Stand-in for the host's embedded directory API: PasswordCredential. */
public final class PasswordCredential implements java.io.Serializable {
    /** No password: the user cannot log in with one. */
    public static final PasswordCredential NONE = new PasswordCredential(null);

    private final String credential;

    public PasswordCredential(String credential) {
        this.credential = credential;
    }

    public String getCredential() {
        return credential;
    }
}
