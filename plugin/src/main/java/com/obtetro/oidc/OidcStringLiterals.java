package com.obtetro.oidc;

/** The names under which the library knows the identity providers it treats specially ("workaround"). */
public final class OidcStringLiterals {

    public static final String GITHUB = "GITHUB";
    public static final String AZURE_AD = "AZURE_AD";
    public static final String GOOGLE = "GOOGLE";

    private OidcStringLiterals() {
    }
}
