package com.valvotra.scim.atlassian.auth;

/**
 * How a SCIM client proves it speaks for the tenant.
 */
public enum ScimAuthMethod {
    BEARER, BASIC, NONE
}
