/*
 * Checks one SAML Response and its assertions, adding a ValidationResult to the result for each
 * failed check instead of stopping at the first one. validate runs the response-level checks
 * (status, destination, issuer, issue instant, signature, replay). Only on a success status does
 * it gather the plain and decrypted assertions and pass each through validateAssertion. The
 * InResponseTo value is threaded through those assertion calls and consumed from the
 * AuthnStateCache at the end. The replay cache and the pending-request cache are shared state, so
 * a second call with the same IDs reports replays and an already consumed request.
 */
package org.obredor.samllib.validation;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import obredor.shaded.org.opensaml.saml.saml2.core.Assertion;
import obredor.shaded.org.opensaml.saml.saml2.core.Audience;
import obredor.shaded.org.opensaml.saml.saml2.core.AudienceRestriction;
import obredor.shaded.org.opensaml.saml.saml2.core.AuthnStatement;
import obredor.shaded.org.opensaml.saml.saml2.core.Conditions;
import obredor.shaded.org.opensaml.saml.saml2.core.EncryptedAssertion;
import obredor.shaded.org.opensaml.saml.saml2.core.NameID;
import obredor.shaded.org.opensaml.saml.saml2.core.Response;
import obredor.shaded.org.opensaml.saml.saml2.core.StatusCode;
import obredor.shaded.org.opensaml.saml.saml2.core.SubjectConfirmation;
import obredor.shaded.org.opensaml.saml.saml2.core.SubjectConfirmationData;
import obredor.shaded.org.opensaml.saml.saml2.encryption.Decrypter;
import obredor.shaded.org.opensaml.saml.saml2.encryption.EncryptedElementTypeEncryptedKeyResolver;
import obredor.shaded.org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import obredor.shaded.org.opensaml.security.credential.Credential;
import obredor.shaded.org.opensaml.storage.ReplayCache;
import obredor.shaded.org.opensaml.xmlsec.encryption.EncryptedData;
import obredor.shaded.org.opensaml.xmlsec.encryption.EncryptedKey;
import obredor.shaded.org.opensaml.xmlsec.encryption.EncryptionMethod;
import obredor.shaded.org.opensaml.xmlsec.encryption.support.ChainingEncryptedKeyResolver;
import obredor.shaded.org.opensaml.xmlsec.encryption.support.InlineEncryptedKeyResolver;
import obredor.shaded.org.opensaml.xmlsec.encryption.support.SimpleRetrievalMethodEncryptedKeyResolver;
import obredor.shaded.org.opensaml.xmlsec.keyinfo.impl.StaticKeyInfoCredentialResolver;
import obredor.shaded.org.opensaml.xmlsec.signature.Signature;
import obredor.shaded.org.opensaml.xmlsec.signature.X509Data;
import obredor.shaded.org.opensaml.xmlsec.signature.support.SignatureException;
import obredor.shaded.org.opensaml.xmlsec.signature.support.SignatureValidator;

import org.obredor.samllib.spi.AuthnStateCache;
import org.obredor.samllib.spi.ServiceProviderSpi;

/**
 * Validates a SAML Response for the Web Browser SSO profile: status, destination, issuers,
 * signatures against the identity provider's certificates, issue instants, conditions and audience,
 * the bearer subject confirmation (recipient, expiry, InResponseTo against the pending requests),
 * replays, and decrypts encrypted assertions with the service provider's key. Every failed check is
 * added to the result; a result without entries is a valid response.
 */
public class SamlResponseValidator {

    /** Allowed difference between the identity provider's clock and ours for validity windows. */
    static final Duration CLOCK_SKEW = Duration.ofMinutes(3);

    /** How long a seen response or assertion ID is kept for the replay check. */
    private static final Duration REPLAY_WINDOW = Duration.ofHours(1);

    /**
     * Compared by exact URI against the methods found in an encrypted assertion: RSA v1.5 key
     * transport and the CBC block-cipher modes. Matching any of them blocks decryption unless the
     * SPI allows weak algorithms.
     */
    static final List<String> WEAK_ENCRYPTION_ALGORITHMS = Arrays.asList(
            "http://www.w3.org/2001/04/xmlenc#rsa-1_5",
            "http://www.w3.org/2001/04/xmlenc#aes128-cbc",
            "http://www.w3.org/2001/04/xmlenc#aes192-cbc",
            "http://www.w3.org/2001/04/xmlenc#aes256-cbc",
            "http://www.w3.org/2001/04/xmlenc#tripledes-cbc");

    /**
     * May be null, which turns the response and assertion replay checks off.
     */
    private final ReplayCache replayCache;
    /**
     * Holds the IDs of AuthnRequests still waiting for an answer; validate removes the one a
     * response answers.
     */
    private final AuthnStateCache authnStateCache;
    private final ServiceProviderSpi spi;

    /**
     * Keeps the three collaborators only; the SPI is queried again on each validate call, so its
     * settings can change between calls.
     */
    public SamlResponseValidator(ReplayCache replayCache, AuthnStateCache authnStateCache, ServiceProviderSpi spi) {
        this.replayCache = replayCache;
        this.authnStateCache = authnStateCache;
        this.spi = spi;
    }

    /**
     * Nothing is thrown for a bad response; the caller inspects the result afterwards. The current
     * instant comes from the result, so every window check in one call uses the same now.
     */
    public void validate(Response response, SamlResponseValidationResult result) {
        result.setResponseObject(response);
        Instant now = result.getNow();
        String expectedIssuer = spi.getExpectedIdpIssuer();
        // The assertion consumer service URL for this request; the destination and the bearer
        // recipient must equal it exactly.
        String acs = spi.getACSLocation(result.getRequest());

        String inResponseTo = response.getInResponseTo();

        // A missing Status or StatusCode gives a null status, which counts as not success and is
        // reported with null values.
        String status = response.getStatus() == null || response.getStatus().getStatusCode() == null
                ? null : response.getStatus().getStatusCode().getValue();
        if (!StatusCode.SUCCESS.equals(status)) {
            String message = response.getStatus() == null || response.getStatus().getStatusMessage() == null
                    ? null : response.getStatus().getStatusMessage().getValue();
            add(result, ResultType.RESPONSE_STATUS_NOT_SUCCESS, "status", status, "statusMessage", message);
        }

        // An absent Destination is accepted; only a present one must match the ACS.
        if (response.getDestination() != null && !response.getDestination().equals(acs)) {
            add(result, ResultType.RESPONSE_DESTINATION_INVALID,
                    "destination", response.getDestination(), "expectedDestination", acs);
        }

        // An absent response Issuer passes, and so does any Issuer when the SPI expects none;
        // assertions are held to a stricter rule in validateAssertion.
        if (response.getIssuer() != null && expectedIssuer != null
                && !expectedIssuer.equals(response.getIssuer().getValue())) {
            add(result, ResultType.RESPONSE_ISSUER_UNEXPECTED_VALUE,
                    "issuer", response.getIssuer().getValue(), "expectedIssuer", expectedIssuer);
        }

        // Runs whatever the status, so even an error response must be recent.
        checkIssueInstant(response.getIssueInstant(), now, ResultType.RESPONSE_ISSUE_INSTANT_INVALID, result);

        // The response signature is optional here; validateAssertion requires that either it or
        // the assertion's own signature is present.
        if (response.getSignature() != null) {
            checkSignature(response.getSignature(), ResultType.RESPONSE_SIGNATURE_INVALID, result);
        }

        // A null response ID is reported as a replay while a replay cache is set.
        checkReplay("response", response.getID(), ResultType.RESPONSE_REPLAYED, result);

        // Assertions of a failed response are not read at all, so none of their errors appear.
        if (StatusCode.SUCCESS.equals(status)) {
            gatherAssertions(response, result);
            // Encrypted assertions count here even if decrypting them failed, so that case shows
            // the decryption errors rather than NO_ASSERTIONS.
            if (result.getAssertions().isEmpty() && response.getEncryptedAssertions().isEmpty()) {
                result.addResult(ResultType.NO_ASSERTIONS);
            }
            // The count includes every assertion gathered into the result; each one is still
            // validated below.
            if (result.getAssertions().size() > 1 && !spi.isMultipleAssertionsAllowed()) {
                result.addResult(ResultType.MULTIPLE_ASSERTIONS);
            }
            for (Assertion assertion : result.getAssertions()) {
                // Each assertion may supply or contradict the InResponseTo value carried in from
                // the response or an earlier assertion.
                inResponseTo = validateAssertion(assertion, response.getSignature() != null,
                        expectedIssuer, acs, now, inResponseTo, result);
            }
        }

        // The request this answers is consumed here, once, so a second answer to it is refused.
        result.setAuthnRequestID(inResponseTo);
        // A null InResponseTo (an unsolicited response) skips the lookup; a value that is not
        // pending, or already removed by an earlier response, is reported.
        if (inResponseTo != null && authnStateCache.remove(inResponseTo) == null) {
            add(result, ResultType.SUBJECT_CONFIRMATION_DATA_UNEXPECTED_IN_RESPONSE_TO, "inResponseTo", inResponseTo);
        }
    }

    /**
     * Fills the result with the response's plain assertions and then with its decryptable
     * encrypted ones. Each encrypted assertion that cannot be decrypted adds one
     * ASSERTION_DECRYPT_FAILED entry and is skipped.
     */
    private void gatherAssertions(Response response, SamlResponseValidationResult result) {
        // Plain assertions are reported when encryption is required but are still added and
        // validated.
        if (spi.isEncryptedAssertionsRequired() && !response.getAssertions().isEmpty()) {
            result.addResult(ResultType.ASSERTION_NOT_ENCRYPTED);
        }
        for (Assertion assertion : response.getAssertions()) {
            result.addAssertion(assertion);
        }
        for (EncryptedAssertion encryptedAssertion : response.getEncryptedAssertions()) {
            // A weak algorithm refuses the assertion before any key is used; the model lists every
            // weak URI found, separated by commas.
            Set<String> weak = weakAlgorithms(encryptedAssertion);
            if (!weak.isEmpty() && !spi.isWeakEncryptionAlgorithmsAllowed()) {
                add(result, ResultType.ASSERTION_DECRYPT_FAILED, "algorithms", String.join(", ", weak));
                continue;
            }
            // The SP's signing credential also serves as the decryption key, so its private key
            // must be present.
            Credential key = spi.getSigningCredential();
            if (key == null || key.getPrivateKey() == null) {
                add(result, ResultType.ASSERTION_DECRYPT_FAILED, "error", "No service provider private key to decrypt with");
                continue;
            }
            try {
                // The content key is not resolved directly; it comes from the encrypted keys,
                // found inline, as EncryptedKey elements beside the data, or through a
                // RetrievalMethod, in that order, and unwrapped with the SP's key.
                Decrypter decrypter = new Decrypter(null, new StaticKeyInfoCredentialResolver(key),
                        new ChainingEncryptedKeyResolver(Arrays.asList(new InlineEncryptedKeyResolver(),
                                new EncryptedElementTypeEncryptedKeyResolver(),
                                new SimpleRetrievalMethodEncryptedKeyResolver())));
                // The decrypted assertion gets a document of its own, so its signature references resolve.
                decrypter.setRootInNewDocument(true);
                // A decrypted assertion is stored apart from the plain ones via
                // addDecryptedAssertion.
                result.addDecryptedAssertion(decrypter.decrypt(encryptedAssertion));
            } catch (Exception e) {
                // Any decryption failure is caught per assertion, so one bad assertion does not
                // stop the others; a null exception message shows as "null".
                add(result, ResultType.ASSERTION_DECRYPT_FAILED, "error", String.valueOf(e.getMessage()));
            }
        }
    }

    /**
     * Collects the algorithm URIs of the data and of every encrypted key, both those beside the
     * data and those inside its KeyInfo, then keeps only the weak ones. The linked set drops
     * duplicates and keeps first-seen order. Without EncryptedData the set is empty, and
     * decryption is attempted and reports its own failure.
     */
    private static Set<String> weakAlgorithms(EncryptedAssertion encryptedAssertion) {
        Set<String> algorithms = new LinkedHashSet<>();
        EncryptedData data = encryptedAssertion.getEncryptedData();
        if (data == null) {
            return algorithms;
        }
        addAlgorithm(algorithms, data.getEncryptionMethod());
        List<EncryptedKey> keys = new ArrayList<>(encryptedAssertion.getEncryptedKeys());
        if (data.getKeyInfo() != null) {
            keys.addAll(data.getKeyInfo().getEncryptedKeys());
        }
        for (EncryptedKey key : keys) {
            addAlgorithm(algorithms, key.getEncryptionMethod());
        }
        algorithms.retainAll(WEAK_ENCRYPTION_ALGORITHMS);
        return algorithms;
    }

    /**
     * Missing methods and missing Algorithm attributes are skipped rather than reported.
     */
    private static void addAlgorithm(Set<String> algorithms, EncryptionMethod method) {
        if (method != null && method.getAlgorithm() != null) {
            algorithms.add(method.getAlgorithm());
        }
    }

    /**
     * Returns the InResponseTo known after this assertion: the response's, else the one in the
     * bearer confirmation.
     */
    private String validateAssertion(Assertion assertion, boolean responseSigned,
                                     String expectedIssuer, String acs, Instant now, String inResponseTo,
                                     SamlResponseValidationResult result) {
        // A missing assertion Issuer becomes null, which fails the comparison whenever an issuer
        // is expected.
        String issuer = assertion.getIssuer() == null ? null : assertion.getIssuer().getValue();
        if (expectedIssuer != null && !expectedIssuer.equals(issuer)) {
            add(result, ResultType.ASSERTION_ISSUER_UNEXPECTED_VALUE, "issuer", issuer, "expectedIssuer", expectedIssuer);
        }

        // Either the assertion or the whole response must carry a valid signature.
        if (assertion.getSignature() != null) {
            // A present but invalid assertion signature is reported even when the response is
            // validly signed.
            checkSignature(assertion.getSignature(), ResultType.ASSERTION_SIGNATURE_INVALID, result);
        } else if (!responseSigned) {
            result.addResult(ResultType.ASSERTION_NOT_SIGNED);
        }

        checkIssueInstant(assertion.getIssueInstant(), now, ResultType.ASSERTION_ISSUE_INSTANT_INVALID, result);
        checkReplay("assertion", assertion.getID(), ResultType.ASSERTION_REPLAYED, result);

        Conditions conditions = assertion.getConditions();
        // With the 3-minute skew at now 12:00, a NotBefore of 12:02 passes because it is not after
        // 12:03; a NotBefore of 12:04 is reported.
        if (conditions != null && conditions.getNotBefore() != null && conditions.getNotBefore().isAfter(now.plus(CLOCK_SKEW))) {
            add(result, ResultType.ASSERTION_CONDITIONS_NOT_YET_VALID, "notBefore", conditions.getNotBefore(), "now", now);
        }
        // NotOnOrAfter must be after now minus the skew: at now 12:00, 11:58 passes because it is
        // after 11:57, while 11:57 itself is reported.
        if (conditions != null && conditions.getNotOnOrAfter() != null && !conditions.getNotOnOrAfter().isAfter(now.minus(CLOCK_SKEW))) {
            add(result, ResultType.ASSERTION_CONDITIONS_EXPIRED, "notOnOrAfter", conditions.getNotOnOrAfter(), "now", now);
        }
        // The SP's own issuer name must be listed as an audience.
        String expectedAudience = spi.getIssuerName(result.getRequest());
        List<String> audiences = new ArrayList<>();
        // Audiences from all restrictions are pooled, so the SP only needs to appear in one of
        // them. No Conditions, or no restriction, always fails the audience check.
        if (conditions != null) {
            for (AudienceRestriction restriction : conditions.getAudienceRestrictions()) {
                for (Audience audience : restriction.getAudiences()) {
                    audiences.add(audience.getURI());
                }
            }
        }
        if (!audiences.contains(expectedAudience)) {
            add(result, ResultType.SUBJECT_CONFIRMATION_DATA__ASSERTION_MISSING_AUDIENCE_RESTRICTION,
                    "audiences", String.join(", ", audiences), "expectedAudience", expectedAudience);
        }

        // Without a Subject the bearer and session checks are skipped, and the current
        // InResponseTo is returned unchanged.
        if (assertion.getSubject() == null) {
            result.addResult(ResultType.ASSERTION_MISSING_SUBJECT);
            return inResponseTo;
        }
        // Bearer confirmation is required only for assertions with an AuthnStatement; other
        // assertions skip the recipient, expiry, InResponseTo and session steps.
        if (!assertion.getAuthnStatements().isEmpty()) {
            SubjectConfirmationData bearer = null;
            // Only the first bearer confirmation that has SubjectConfirmationData is checked;
            // later bearer confirmations are ignored.
            for (SubjectConfirmation confirmation : assertion.getSubject().getSubjectConfirmations()) {
                if (SubjectConfirmation.METHOD_BEARER.equals(confirmation.getMethod())
                        && confirmation.getSubjectConfirmationData() != null) {
                    bearer = confirmation.getSubjectConfirmationData();
                    break;
                }
            }
            if (bearer == null) {
                result.addResult(ResultType.SUBJECT_CONFIRMATION_MISSING_BEARER);
                return inResponseTo;
            }
            // Compared as written; a null recipient is reported as unexpected.
            if (!acs.equals(bearer.getRecipient())) {
                add(result, ResultType.SUBJECT_CONFIRMATION_DATA_UNEXPECTED_RECIPIENT,
                        "recipient", bearer.getRecipient(), "expectedRecipient", acs);
            }
            // A bearer without NotOnOrAfter counts as expired; otherwise it uses the same skew
            // rule as the Conditions expiry.
            if (bearer.getNotOnOrAfter() == null || !bearer.getNotOnOrAfter().isAfter(now.minus(CLOCK_SKEW))) {
                add(result, ResultType.SUBJECT_CONFIRMATION_DATA_EXPIRED, "notOnOrAfter", bearer.getNotOnOrAfter(), "now", now);
            }
            // The first InResponseTo seen, from the response or an earlier assertion, wins; a
            // later differing value is reported and does not replace it.
            if (bearer.getInResponseTo() != null) {
                if (inResponseTo == null) {
                    inResponseTo = bearer.getInResponseTo();
                } else if (!inResponseTo.equals(bearer.getInResponseTo())) {
                    add(result, ResultType.SUBJECT_CONFIRMATION_DATA_UNEXPECTED_IN_RESPONSE_TO,
                            "inResponseTo", bearer.getInResponseTo(), "expectedInResponseTo", inResponseTo);
                }
            }
            NameID nameId = assertion.getSubject().getNameID();
            // The first qualifying assertion with a NameID sets the session identification. Later
            // ones keep it, and the session index comes from that assertion's first
            // AuthnStatement.
            if (nameId != null && !result.getSessionIdentification().isPresent()) {
                AuthnStatement statement = assertion.getAuthnStatements().get(0);
                result.setSessionIdentification(new SAMLSessionIdentification(spi.getIdentityProviderId(),
                        nameId.getValue(), nameId.getFormat(), statement.getSessionIndex()));
            }
        }
        return inResponseTo;
    }

    /**
     * Rejects a missing instant or one farther from now than the SPI lifetime in either direction.
     * With a lifetime of 60000 ms, an instant 90 s in the past or in the future gives 90000 >
     * 60000 and is reported.
     */
    private void checkIssueInstant(Instant issueInstant, Instant now, ResultType type, SamlResponseValidationResult result) {
        long lifetime = spi.getIssueInstantLifeTimeMs();
        if (issueInstant == null || Math.abs(Duration.between(issueInstant, now).toMillis()) > lifetime) {
            add(result, type, "issueInstant", issueInstant, "now", now, "lifetimeMs", lifetime);
        }
    }

    /**
     * The context prefixes the cache key, so a response and an assertion sharing one ID do not
     * trip each other. Each seen ID is kept for one hour from the wall clock; check returns false
     * for an ID already recorded, which is reported as a replay.
     */
    private void checkReplay(String context, String id, ResultType type, SamlResponseValidationResult result) {
        if (replayCache == null) {
            return;
        }
        if (id == null || !replayCache.check("saml." + context, id,
                Instant.now().plus(REPLAY_WINDOW))) {
            add(result, type, "id", id);
        }
    }

    /**
     * Adds one result whose message is the type's description, a colon and the reason. The model
     * carries the reason and, when KeyInfo holds one, the signer's certificate. The boolean is
     * true for a verified signature.
     */
    private boolean checkSignature(Signature signature, ResultType type, SamlResponseValidationResult result) {
        String error = checkSignature(signature, spi);
        if (error == null) {
            return true;
        }
        Map<String, Object> model = new HashMap<>();
        model.put("error", error);
        Object cert = signingCertificate(signature);
        if (cert != null) {
            model.put("cert", cert);
        }
        result.addResult(new ValidationResult(type.getDescription() + ": " + error, type, model));
        return false;
    }

    /**
     * Checks an XML signature against the identity provider's credentials. Null when valid, else why not.
     */
    static String checkSignature(Signature signature, ServiceProviderSpi spi) {
        // The profile check runs before any credential is looked up, so a malformed reference is
        // reported even when the key would verify.
        try {
            // Refuses signatures that do not cover exactly the signed element (signature wrapping).
            new SAMLSignatureProfileValidator().validate(signature);
        } catch (SignatureException e) {
            return "Signature does not follow the SAML signature profile: " + e.getMessage();
        }
        // The SPI picks the IdP credentials that apply to this signature; an empty list means the
        // signer is not a known IdP key.
        List<Credential> credentials = spi.getIdentityProviderCredentials(signature);
        if (credentials.isEmpty()) {
            return "The signing certificate is not one of the identity provider's certificates";
        }
        // The first credential that verifies ends the search, so one valid certificate among
        // several (for example during a key rollover) is enough.
        for (Credential credential : credentials) {
            try {
                SignatureValidator.validate(signature, credential);
                return null;
            } catch (SignatureException e) {
                // try the next certificate
            }
        }
        return "The signature does not verify with any of the identity provider's certificates";
    }

    /**
     * The first certificate of the first X509Data that holds any; null when KeyInfo is absent or
     * has none.
     */
    private static Object signingCertificate(Signature signature) {
        if (signature.getKeyInfo() == null) {
            return null;
        }
        for (X509Data data : signature.getKeyInfo().getX509Datas()) {
            if (!data.getX509Certificates().isEmpty()) {
                return data.getX509Certificates().get(0);
            }
        }
        return null;
    }

    private static void add(SamlResponseValidationResult result, ResultType type, Object... keyValues) {
        result.addResult(new ValidationResult(type.getDescription(), type, model(keyValues)));
    }

    /**
     * Pairs up alternating key and value arguments; a trailing key without a value is dropped, a
     * later duplicate key overwrites the earlier one, and each key must be a String or the cast
     * fails.
     */
    static Map<String, Object> model(Object... keyValues) {
        Map<String, Object> model = new HashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            model.put((String) keyValues[i], keyValues[i + 1]);
        }
        return model;
    }
}
