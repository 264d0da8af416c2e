package com.obtetro.oidc;

/**
 * How a resource server validates an access token: as a signed JWT against the provider's keys,
 * or by asking the provider's introspection endpoint (RFC 7662).
 */
public enum TokenValidationMethod {
    JWT,
    INTROSPECTION
}
