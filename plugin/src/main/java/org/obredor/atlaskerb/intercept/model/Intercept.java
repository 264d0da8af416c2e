/*
 * Names the intercept checks, each constant holding a lower-case alias string exposed through
 * getAlias.
 */
package org.obredor.atlaskerb.intercept.model;

public enum Intercept
{
    /**
     * Aliases need not match the constant names: OTHER_AUTH_TOKEN maps to auth_token and
     * ANONYMOUS_BROWSING to authenticated_anonymous_browsing.
     */
    OTHER_AUTH_TOKEN("auth_token"),
    REQUIRE_API_TOKEN_FOR_REST_API_ACCESS("require_api_token_for_rest_api_access"),
    KERBEROS("kerberos"),
    ALREADY_LOGGED_IN("already_logged_in"),
    HANDLE_TRADITIONAL_LOGIN("handle_traditional_login"),
    ANONYMOUS_BROWSING("authenticated_anonymous_browsing"),
    API_TOKEN("api_token"),
    OAUTH_RESOURCE_SERVER("oauth_resource_server"),
    USERNAME_FROM_HEADER("username_from_header"),
    LICENSE("license"),
    FEDERATED_SSO("federated_sso"),
    REQUIRE_AUTHENTICATION_FOR_REST_API("require_authentication_for_rest_api"),
    PASS_DOWN_FILTER_CHAIN("pass_down_filter_chain");

    private final String alias;

    Intercept(String val)
    {
        this.alias = val;
    }

    public String getAlias() {return alias;}
}
