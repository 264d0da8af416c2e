/*
 * Checks single logout messages against the SPI's settings and appends one failure per failed
 * check to a SamlLogoutValidationResult, without throwing. Both message kinds go through
 * checkCommon for issuer, destination and signature. validateRequest then checks expiry and the
 * session match, and validateResponse checks the status code. The SPI supplies the expected
 * issuer, the logout address, the credentials, the current session and the matching policy.
 */
package org.obredor.samllib.validation;

import java.time.Instant;
import java.util.Optional;

import obredor.shaded.org.opensaml.saml.saml2.core.Issuer;
import obredor.shaded.org.opensaml.saml.saml2.core.LogoutRequest;
import obredor.shaded.org.opensaml.saml.saml2.core.LogoutResponse;
import obredor.shaded.org.opensaml.saml.saml2.core.SessionIndex;
import obredor.shaded.org.opensaml.saml.saml2.core.StatusCode;

import org.obredor.samllib.SamlBindings;
import org.obredor.samllib.spi.ServiceProviderSpi;

/**
 * Validates single logout messages from the identity provider: issuer, destination, signature
 * (the XML signature, or the query-string signature of the Redirect binding), expiry, and that a
 * LogoutRequest names the session it ends.
 */
public class SamlLogoutValidator {
    private final ServiceProviderSpi spi;

    public SamlLogoutValidator(ServiceProviderSpi spi) {
        this.spi = spi;
    }

    /**
     * @param rawQuery the query string as received when the message came by the Redirect binding,
     *                 else null
     */
    public void validateRequest(LogoutRequest request, String rawQuery, Instant now, SamlLogoutValidationResult result) {
        checkCommon(request.getIssuer(), request.getDestination(), request.getSignature(), rawQuery, "SAMLRequest", true, result);
        // A request is expired when NotOnOrAfter is not after now minus CLOCK_SKEW, so it is still
        // accepted up to the skew past its stated end. A request without NotOnOrAfter never
        // expires here.
        if (request.getNotOnOrAfter() != null && !request.getNotOnOrAfter().isAfter(now.minus(SamlResponseValidator.CLOCK_SKEW))) {
            add(result, ResultType.LOGOUT_EXPIRED, "notOnOrAfter", request.getNotOnOrAfter());
        }
        SAMLSessionIdentification.ValidationPolicy policy = spi.getSessionIdentificationValidationPolicy();
        Optional<SAMLSessionIdentification> session = spi.getSessionIdentification(result.getRequest());
        // Without a SAML session here there is nothing to match: the user is logged out already.
        if (policy == SAMLSessionIdentification.ValidationPolicy.NONE || !session.isPresent()) {
            return;
        }
        // A request without a NameID compares as null, which matches only a session whose own
        // NameID is null.
        String nameId = request.getNameID() == null ? null : request.getNameID().getValue();
        if (!java.util.Objects.equals(session.get().getNameId(), nameId)) {
            add(result, ResultType.LOGOUT_SESSION_MISMATCH, "nameId", nameId, "expectedNameId", session.get().getNameId());
            // Stops after a NameID mismatch, so one LogoutRequest adds at most one session
            // mismatch.
            return;
        }
        String sessionIndex = session.get().getSessionIndex();
        // The SessionIndex is checked only under NAME_ID_AND_SESSION_INDEX and only when both
        // sides have one, and any one listed index matching is enough. Example: session index "s2"
        // passes a request listing "s1" and "s2" but fails one listing only "s1".
        if (policy == SAMLSessionIdentification.ValidationPolicy.NAME_ID_AND_SESSION_INDEX
                && sessionIndex != null && !request.getSessionIndexes().isEmpty()
                && request.getSessionIndexes().stream().map(SessionIndex::getValue).noneMatch(sessionIndex::equals)) {
            add(result, ResultType.LOGOUT_SESSION_MISMATCH, "sessionIndex", sessionIndex);
        }
    }

    public void validateResponse(LogoutResponse response, String rawQuery, SamlLogoutValidationResult result) {
        checkCommon(response.getIssuer(), response.getDestination(), response.getSignature(), rawQuery, "SAMLResponse", false, result);
        String code = response.getStatus() == null || response.getStatus().getStatusCode() == null
                ? null : response.getStatus().getStatusCode().getValue();
        // With the constant first, a null code fails the comparison instead of throwing.
        if (!StatusCode.SUCCESS.equals(code)) {
            add(result, ResultType.LOGOUT_STATUS_NOT_SUCCESS, "status", code);
        }
    }

    private void checkCommon(Issuer issuer, String destination, obredor.shaded.org.opensaml.xmlsec.signature.Signature signature,
                             String rawQuery, String parameter, boolean signatureRequired, SamlLogoutValidationResult result) {
        String expectedIssuer = spi.getExpectedIdpIssuer();
        String issuerValue = issuer == null ? null : issuer.getValue();
        // With no expected issuer configured, any issuer is accepted, including a missing one.
        if (expectedIssuer != null && !expectedIssuer.equals(issuerValue)) {
            add(result, ResultType.LOGOUT_ISSUER_UNEXPECTED_VALUE, "issuer", issuerValue, "expectedIssuer", expectedIssuer);
        }
        String expectedDestination = spi.getLogoutLocation(result.getRequest());
        // A message without a Destination passes; only a present, differing one fails.
        if (destination != null && !destination.equals(expectedDestination)) {
            add(result, ResultType.LOGOUT_DESTINATION_INVALID, "destination", destination, "expectedDestination", expectedDestination);
        }
        String error;
        // An embedded XML signature takes precedence. The Redirect query signature is checked only
        // when there is none and the query carries a Signature parameter. Both checks return an
        // error text, or null on success.
        if (signature != null) {
            error = SamlResponseValidator.checkSignature(signature, spi);
        } else if (rawQuery != null && rawQuery.contains("Signature=")) {
            error = SamlBindings.checkRedirectSignature(rawQuery, parameter, spi.getAllIdentityProviderCredentials());
        } else {
            // Only LogoutRequests require a signature; validateResponse passes false, so an
            // unsigned LogoutResponse adds nothing here.
            if (signatureRequired) {
                add(result, ResultType.LOGOUT_SIGNATURE_MISSING);
            }
            return;
        }
        if (error != null) {
            add(result, ResultType.LOGOUT_SIGNATURE_INVALID, "error", error);
        }
    }

    private static void add(SamlLogoutValidationResult result, ResultType type, Object... keyValues) {
        // keyValues alternate names and values, as in "issuer", issuerValue, and go to
        // SamlResponseValidator.model to build the result's model.
        result.addResult(new ValidationResult(type.getDescription(), type, SamlResponseValidator.model(keyValues)));
    }
}
