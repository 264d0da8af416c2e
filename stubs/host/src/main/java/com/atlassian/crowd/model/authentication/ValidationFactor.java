package com.atlassian.crowd.model.authentication;

/** Stand-in for the host's directory API: ValidationFactor, a name and value that bind an SSO token to a client. */
public class ValidationFactor {
    private final String name;
    private final String value;

    public ValidationFactor(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
