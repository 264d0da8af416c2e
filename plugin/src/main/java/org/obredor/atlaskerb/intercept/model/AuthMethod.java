/*
 * Lists the ways a request can be authenticated, each constant holding a fixed alias string
 * returned by getAlias; InterceptResult uses UNKNOWN when no method is set.
 */
package org.obredor.atlaskerb.intercept.model;

public enum AuthMethod
{
    UNKNOWN("KSSO_UNKNOWN"),
    KERBEROS("KSSO_KERBEROS"),
    OIDC("KSSO_OIDC"),
    SAML("KSSO_SAML"),
    API_TOKEN("KSSO_API_TOKEN"),
    RESOURCE_SERVER_JWT_AUTH("RESOURCE_SERVER_JWT_AUTH"),
    USERNAME_FROM_HEADER("KSSO_USERNAME_FROM_HEADER"),
    BASIC_AUTH("REST_API_BASIC_AUTH"),
    REST_API_AUTH("REST_API_AUTH"),
    LOCAL_LOGIN("LOCAL_LOGIN");

    private final String alias;

    AuthMethod(String alias)
    {
        this.alias = alias;
    }

    public String getAlias()
    {
        return alias;
    }
}
