/*
 * Enumerates each reason a SAML Response or logout message can be refused, grouped by prefix into
 * response, assertion, subject confirmation and logout checks. A constant becomes a
 * ValidationResult whose message is getDescription, as in SamlLogoutValidator.add and
 * SamlResponseValidationResult.addResult(ResultType).
 */
package org.obredor.samllib.validation;

/**
 * Why a SAML message was refused. Each value carries the text shown when no better message exists.
 */
public enum ResultType {
    RESPONSE_MISSING("The request carried no SAML message"),
    RESPONSE_PARSE_FAILED("The SAML message could not be read"),
    RESPONSE_STATUS_NOT_SUCCESS("The identity provider answered with an error status"),
    RESPONSE_DESTINATION_INVALID("The response was addressed to another destination"),
    RESPONSE_ISSUER_UNEXPECTED_VALUE("The response was issued by an unexpected identity provider"),
    RESPONSE_SIGNATURE_INVALID("The response signature is not valid for the identity provider's certificates"),
    RESPONSE_ISSUE_INSTANT_INVALID("The response was issued too long ago or in the future"),
    RESPONSE_REPLAYED("The response was already used"),
    RESPONSE_UNEXPECTED_IN_RESPONSE_TO("The response answers a request this service provider did not send"),
    NO_ASSERTIONS("The response holds no assertion"),
    MULTIPLE_ASSERTIONS("The response holds more than one assertion"),
    ASSERTION_NOT_ENCRYPTED("The assertion is not encrypted, but encrypted assertions are required"),
    ASSERTION_DECRYPT_FAILED("The encrypted assertion could not be decrypted"),
    ASSERTION_NOT_SIGNED("Neither the response nor the assertion is signed"),
    ASSERTION_SIGNATURE_INVALID("The assertion signature is not valid for the identity provider's certificates"),
    ASSERTION_ISSUER_UNEXPECTED_VALUE("The assertion was issued by an unexpected identity provider"),
    ASSERTION_ISSUE_INSTANT_INVALID("The assertion was issued too long ago or in the future"),
    ASSERTION_REPLAYED("The assertion was already used"),
    ASSERTION_CONDITIONS_NOT_YET_VALID("The assertion is not valid yet (Conditions NotBefore)"),
    ASSERTION_CONDITIONS_EXPIRED("The assertion has expired (Conditions NotOnOrAfter)"),
    ASSERTION_MISSING_SUBJECT("The assertion has no subject with a name ID"),
    SUBJECT_CONFIRMATION_DATA__ASSERTION_MISSING_AUDIENCE_RESTRICTION("The assertion is not meant for this service provider (audience)"),
    SUBJECT_CONFIRMATION_MISSING_BEARER("The assertion has no bearer subject confirmation"),
    SUBJECT_CONFIRMATION_DATA_UNEXPECTED_RECIPIENT("The assertion was addressed to another recipient"),
    SUBJECT_CONFIRMATION_DATA_EXPIRED("The subject confirmation has expired"),
    SUBJECT_CONFIRMATION_DATA_MISSING_IN_RESPONSE_TO("The response answers no request (identity provider initiated)"),
    SUBJECT_CONFIRMATION_DATA_UNEXPECTED_IN_RESPONSE_TO("The response answers a login request that is unknown, expired or already used"),
    LOGOUT_ISSUER_UNEXPECTED_VALUE("The logout message was issued by an unexpected identity provider"),
    /**
     * Added only for a LogoutRequest that has neither an XML signature nor a Signature parameter
     * in its query; an unsigned LogoutResponse is not refused for this.
     */
    LOGOUT_SIGNATURE_MISSING("The logout message is not signed"),
    LOGOUT_SIGNATURE_INVALID("The logout message signature is not valid for the identity provider's certificates"),
    LOGOUT_DESTINATION_INVALID("The logout message was addressed to another destination"),
    /**
     * Set when the request's NotOnOrAfter is not later than now minus the clock skew.
     */
    LOGOUT_EXPIRED("The logout request has expired"),
    /**
     * Used both when the NameID differs and when none of the request's SessionIndex values equals
     * the session's, depending on the ValidationPolicy.
     */
    LOGOUT_SESSION_MISMATCH("The logout request names another user or session than this one"),
    /**
     * A LogoutResponse without a Status or StatusCode also gets this, with a null status.
     */
    LOGOUT_STATUS_NOT_SUCCESS("The identity provider reported that logout failed"),
    LOGOUT_NOT_AVAILABLE("Single logout is not set up for this identity provider");

    /**
     * Default message text, used as the message of each ValidationResult built from this type.
     */
    private final String description;

    ResultType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
