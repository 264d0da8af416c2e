/*
 * Enumerates input-validation errors, each pairing a short field-style key with a human-readable
 * message. Three renderings are offered: a JSON object and a tuple that both use the constant
 * name, and a tuple that uses the short key. Callers choose whether to report by constant name or
 * by field key.
 */
package org.obredor.atlaskerb.identityproviders.setup;

import io.vavr.API;
import io.vavr.Tuple2;
import io.vavr.collection.HashMap;

import org.json.JSONObject;

/**
 * enumerated error type for returning input validation errors
 */
public enum IdpValidationError {
    //CommonIdpConfig errors
    KIND("kind", "Not a valid kind. Check for typos."),
    REDIRECT_POLICY("redirect_policy", "Not a valid redirect mode."),
    DISPLAY_NAME("display_name", "The IDP name must exist, and only consist of alphanumeric characters and <space>, -, _, ."),
    //Flow errors
    MISSING_VALUES("missing_values", "No viable strategy for creating an IDP with the provided values."),
    //OIDC errors
    OIDC_CLIENT_ID("client_id", "Client id must exist, and can not be a blank String."),
    /**
     * The 6000-character limit appears only in this message; this enum does not check it.
     */
    OIDC_CLIENT_SECRET("client_secret", "Client secret can not be more than 6000 characters long."),
    OIDC_DISCOVERY_URL("discovery_url", "Discovery URL must exist, and point to a valid discovery document. The resource must be reachable by the server."),
    /**
     * The short key here is "self_signed_tls_fingerprint", while SAML_TLS_FINGERPRINT uses
     * "tls_fingerprint", so the two tuples differ by key.
     */
    OIDC_TLS_FINGERPRINT("self_signed_tls_fingerprint", "We could not trust the discovery URL, the fingerprint is not trusted."),
    OIDC_SCOPE("scope", "scope must exist, be a JSONArray, and contain 'openid'."),
    //SAML errors
    SAML_LOCATION("location", "saml_location must be a valid URI."),
    SAML_METADATA_URL("metadata_url", "SAML metadata URI must be a valid URI."),
    SAML_CERTIFICATES("certificates", "SAML certificates must be a JSONArray of Base64-encoded x509-certificates."),
    SAML_TLS_FINGERPRINT("tls_fingerprint", "We could not trust the metadata URL, the fingerprint is not trusted."),
    //Other errors
    IDP_ID("idp_id", "Idp id must be an alphanumeric string between 1 and 20 characters.");

    private final String description;
    private final String shortName;

    /**
     * Arguments come as shortName first and description second, the reverse of the field
     * declaration order.
     */
    IdpValidationError(String shortName, String description) {
        this.shortName = shortName;
        this.description = description;
    }

    /**
     * generates an error json object like: `{ "type": X, "description": "some human-readable info" }`
     *
     * @return the json
     */
    public JSONObject asJson() {
        // Uses the constant name, not shortName. KIND gives {"type":"KIND","description":"Not a
        // valid kind. Check for typos."}.
        return new JSONObject(HashMap.of("type", this.name(), "description", this.description).toJavaMap());
    }

    public Tuple2<String, String> asTuple() {
        return API.Tuple(this.name(), this.description);
    }

    /**
     * Keyed by the field-style name. OIDC_CLIENT_ID gives ("client_id", "Client id must exist, and
     * can not be a blank String.").
     */
    public Tuple2<String, String> asShortNameTuple() {
        return API.Tuple(this.shortName, this.description);
    }

}
