package com.valvotra.scim;

/**
 * The identity provider that provisions a tenant. Only OKTA_V1 speaks SCIM 1.1.
 */
public enum ScimProviderKind {
    AZURE_AD("Entra ID"),
    OKTA("Okta"),
    OKTA_V1("Okta (SCIM 1.1)"),
    ONELOGIN("OneLogin"),
    JUMPCLOUD("JumpCloud"),
    GENERIC("Generic SCIM 2.0");

    private final String name;

    ScimProviderKind(String name) {
        this.name = name;
    }

    /**
     * The display name.
     */
    public String getName() {
        return name;
    }
}
