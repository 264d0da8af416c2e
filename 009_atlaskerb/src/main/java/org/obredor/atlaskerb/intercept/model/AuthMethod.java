/*
 * Lists the known authentication methods, each constant holding a fixed alias that getAlias
 * returns; for example, BASIC_AUTH gives "REST_API_BASIC_AUTH" rather than its own name.
 */
package org.obredor.atlaskerb.intercept.model;

public enum AuthMethod {

    UNKNOWN("KSSO_UNKNOWN"),
    KERBEROS("KSSO_KERBEROS"),
    OIDC("KSSO_OIDC"),
    SAML("KSSO_SAML"),
    API_TOKEN("KSSO_API_TOKEN"),
    USERNAME_FROM_HEADER("KSSO_USERNAME_FROM_HEADER"),
    BASIC_AUTH("REST_API_BASIC_AUTH"),
    REST_API_AUTH("REST_API_AUTH"),
    LOCAL_LOGIN("LOCAL_LOGIN");

    private final String alias;

    AuthMethod(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

}
