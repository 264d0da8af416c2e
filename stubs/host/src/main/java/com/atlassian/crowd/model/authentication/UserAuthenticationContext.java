package com.atlassian.crowd.model.authentication;

import com.atlassian.crowd.embedded.api.PasswordCredential;
import java.util.List;

/** Stand-in for the host's directory API: UserAuthenticationContext. */
public class UserAuthenticationContext {
    /**
     * Has no getters, unlike the Crowd class, which exposes each field.
     */
    private final String name;
    private final PasswordCredential credential;
    private final List<ValidationFactor> validationFactors;
    private final String application;

    public UserAuthenticationContext(String name, PasswordCredential credential, ValidationFactor[] validationFactors,
                                     String application) {
        this.name = name;
        this.credential = credential;
        this.validationFactors = validationFactors == null ? List.of() : List.of(validationFactors);
        this.application = application;
    }
}
