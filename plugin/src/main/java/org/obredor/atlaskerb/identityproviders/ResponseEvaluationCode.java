/*
 * Closed set of outcomes for evaluating an identity-provider response. Each code pairs a display
 * label with a success flag. Codes built with the one-argument constructor are failures, and only
 * SUCCESS_USER_EXISTS, SUCCESS_CAN_CREATE_USER and SUCCESS_ANONYMOUS_BROWSING are successes.
 */
package org.obredor.atlaskerb.identityproviders;

/**
 * Result code of a federated ID response evaluation
 */
public enum ResponseEvaluationCode
{
    SUCCESS_USER_EXISTS("User found", true),
    SUCCESS_CAN_CREATE_USER("Can create user", true),
    MISSING_REQUIRED_GROUPS("Missing group permissions"),
    MISSING_USERNAME_ATTRIBUTE("Missing username"),
    USER_NOT_FOUND("User not found"),
    USER_RECIPE_NOT_COMPLETE("Missing user info"),
    FAILED_SAML_VALIDATION("Invalid SAML"),
    WAITING_FOR_RESPONSE("Waiting for response"),
    DOMAIN_NOT_ALLOWED("Domain not registered"),
    UNKNOWN("Unknown"),
    FAILED_OIDC_INITIATE_LOGIN("Failed to initiate OIDC login"),
    FAILED_OIDC_RESUME_LOGIN("Failed to resume OIDC login"),
    SUCCESS_ANONYMOUS_BROWSING("SSO-Verified Anonymous Access", true);

    private final String displayName;
    private final boolean success;

    ResponseEvaluationCode(String displayName) {
        this(displayName, false);
    }

    ResponseEvaluationCode(String displayName, boolean success) {
        this.displayName = displayName;
        this.success = success;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isSuccess() {
        return success;
    }

}
