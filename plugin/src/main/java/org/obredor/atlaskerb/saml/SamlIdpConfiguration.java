/*
 * Holds the settings of one SAML identity provider on top of the shared IdpConfiguration. The
 * constructor passes the common settings to the superclass and keeps the SAML-only ones in final
 * fields, which the getters expose. asJson adds these SAML fields to the superclass's JSON and
 * turns each stored signing certificate into a summary built with CertTool. supportForceAuthn and
 * the protocol methods give fixed or derived answers, so callers can branch on the provider type
 * without checking the class.
 */
package org.obredor.atlaskerb.saml;

import io.vavr.control.Option;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.ManagedGroup;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.identityproviders.model.AssignGroupRule;
import org.obredor.atlaskerb.saml.login.RedirectProperties;
import org.obredor.atlaskerb.saml.util.JitGroupRule;
import org.obredor.samllib.validation.SAMLSessionIdentification;

public class SamlIdpConfiguration extends IdpConfiguration {



    /**
     * The arguments are positional and many share a type (Strings, booleans, enums), so a swapped
     * argument compiles but stores the wrong value; the SAML-only ones, including allowCreate near
     * the front, are kept here and all others go to super.
     */
    public SamlIdpConfiguration(boolean mfaRequired, String mfaAttribute, AllowCreate allowCreate, Set<AssignGroupRule> assignGroupRules, boolean autoUpdateKnownDomains, String customEmailAttribute, String customNameAttribute, String customGivenNameAttribute, String customSurnameAttribute, IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping, boolean enabled, String id, Optional<Long> jitDirectory, Kind kind, LinkedHashSet<String> knownDomains, boolean createAllIncomingGroups, boolean removeNonIdpGroupsFromUser, List<ManagedGroup> managedGroups, List<ManagedGroup> autoGroups, List<JitGroupRule> advancedGroupRules, boolean managedGroupsRequiredForJITCreation, String name, String notificationEmails, List<Pair<String, String>> userTransformationRegexes, List<Pair<UsernameAttribute, String>> usernameAttributePriority, boolean singleLogoutEnabled, UserActivatePolicy userActivatePolicy, UserLookupAttribute userLookupAttribute, UserLookupTransform userLookupTransform, UsernamePolicy usernamePolicy, UserNotFoundPolicy userNotFoundPolicy, UserUpdateNamePolicy userUpdateNamePolicy, UserUpdateEmailPolicy userUpdateEmailPolicy, AutoCreateUserPolicy autoCreateUserPolicy, boolean hostedDomain, Set<String> idpGroupsAttribute, Map<String, String> userProfileKeyTransformations, boolean authenticatedAnonymousBrowsingEnabled, String tlsFingerprint, int idpPriority, int loginPageDisplayOrder, String authnContextClassRef, String customNameIdFormat, boolean encryptedAssertionsRequired, boolean rejectUnsolicitedResponses, boolean instantLoginUrlInSession, boolean usePostBinding, String idpURL, String applicationId, String clientSecret, String issuer, IssuerPolicy issuerPolicy, String metadataURL, String idpEntityId, NameIdFormat nameIdFormat, SAMLSessionIdentification.ValidationPolicy sessionIdentificationValidationPolicy, List<byte[]> signingCerts, String singleLogoutServiceURL, String singleLogoutReturnURL, RequestedAuthnContextComparison requestedAuthnContextComparison, RequestedAuthnContextPolicy requestedAuthnContextPolicy, boolean autoRefreshMetadataEnabled, RedirectProperties redirectProperties, RedirectProperties jsmRedirectProperties, JSONArray storedUserAttributes, boolean removeUnusedUserAttributes) {
        // The superclass takes its arguments in its own order, not the order of this constructor's
        // list; for example singleLogoutReturnURL goes up right after idpGroupsAttribute, and
        // tlsFingerprint comes after jsmRedirectProperties.
        super(mfaRequired, mfaAttribute, assignGroupRules, autoUpdateKnownDomains, customEmailAttribute, customNameAttribute, customGivenNameAttribute, customSurnameAttribute, nameAttributeMapping, enabled, id, jitDirectory, kind, knownDomains, createAllIncomingGroups, removeNonIdpGroupsFromUser, managedGroups, autoGroups, advancedGroupRules, managedGroupsRequiredForJITCreation, name, notificationEmails, userTransformationRegexes, usernameAttributePriority, singleLogoutEnabled, userActivatePolicy, userLookupAttribute, userLookupTransform, usernamePolicy, userNotFoundPolicy, userUpdateNamePolicy, userUpdateEmailPolicy, autoCreateUserPolicy, hostedDomain, idpGroupsAttribute, singleLogoutReturnURL, userProfileKeyTransformations, authenticatedAnonymousBrowsingEnabled, redirectProperties, jsmRedirectProperties, tlsFingerprint, idpPriority, loginPageDisplayOrder, storedUserAttributes, removeUnusedUserAttributes);
        this.idpURL = idpURL;
        this.applicationId = applicationId;
        this.clientSecret = clientSecret;
        this.signingCerts = signingCerts;
        this.encryptedAssertionsRequired = encryptedAssertionsRequired;
        this.rejectUnsolicitedResponses = rejectUnsolicitedResponses;
        this.instantLoginUrlInSession = instantLoginUrlInSession;
        this.usePostBinding = usePostBinding;
        this.metadataURL = metadataURL;
        this.idpEntityId = idpEntityId;
        this.singleLogoutServiceURL = singleLogoutServiceURL;
        this.sessionIdentificationValidationPolicy = sessionIdentificationValidationPolicy;
        this.requestedAuthnContextPolicy = requestedAuthnContextPolicy;
        this.requestedAuthnContextComparison = requestedAuthnContextComparison;
        this.authnContextClassRef = authnContextClassRef;
        this.issuerPolicy = issuerPolicy;
        this.issuer = issuer;
        this.nameIdFormat = nameIdFormat;
        this.customNameIdFormat = customNameIdFormat;
        this.allowCreate = allowCreate;
        this.autoRefreshMetadataEnabled = autoRefreshMetadataEnabled;
    }


    public static final String SAML_SESSION_IDENTIFICATION = "ksso.saml.session.identification";

    /**
     * Together with isSaml returning true and isOidc returning false, this lets shared code choose
     * the SAML path from an IdpConfiguration reference.
     */
    public Protocol getProtocol() {
        return Protocol.SAML;
    }

    /**
     * Stored beside the issuer string; asJson writes both, the policy by its enum name.
     */
    public enum IssuerPolicy {
        DEFAULT,
        CUSTOM
    }

    private final String idpURL;

    public IssuerPolicy getIssuerPolicy() {
        return issuerPolicy;
    }

    public String getIssuer() {
        return issuer;
    }

    private final IssuerPolicy issuerPolicy;

    private final String issuer;

    private final String applicationId;

    public String getApplicationId() {
        return applicationId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    private final String clientSecret;

    private final String metadataURL;

    private final String idpEntityId;

    private final AllowCreate allowCreate;

    private final String singleLogoutServiceURL;

    /**
     * Paired with requestedAuthnContextComparison and authnContextClassRef; asJson exports the two
     * enums by name, so neither may be null when asJson runs.
     */
    private final RequestedAuthnContextPolicy requestedAuthnContextPolicy;


    private final RequestedAuthnContextComparison requestedAuthnContextComparison;

    private final String authnContextClassRef;

    public String getMetadataUrl() {
        return metadataURL;
    }

    public String getIdpEntityId() {
        return idpEntityId;
    }


    public String getSingleLogoutServiceURL() { return singleLogoutServiceURL; }

    /**
     * True only when an IdP URL is set and contains "/adfs/ls". A URL with a path such as
     * "/adfs/ls/" gives true, a null URL gives false, and any other path gives false.
     */
    public boolean supportForceAuthn() {
        return getIdpURL() != null && getIdpURL().contains("/adfs/ls");
    }

    public List<byte[]> getSigningCerts() {
        return signingCerts;
    }

    /**
     * Raw certificate bytes, one entry per certificate; asJson parses each entry again on every
     * call, and the getter returns this same list.
     */
    private final List<byte[]> signingCerts;

    private final boolean encryptedAssertionsRequired;

    private final boolean rejectUnsolicitedResponses;

    public enum RequestedAuthnContextPolicy {
        DO_NOT_SEND,
        CUSTOM
    }

    public enum RequestedAuthnContextComparison {
        EXACT,
        MINIMUM,
        MAXIMUM,
        BETTER;
        /**
         * Returns the constants in declaration order: EXACT, MINIMUM, MAXIMUM, BETTER.
         * Arrays.asList gives a fixed-size list, so callers cannot add to it or remove from it.
         */
        public static List<RequestedAuthnContextComparison> getValues() {
            return Arrays.asList(values());
        }
    }

    public RequestedAuthnContextPolicy getRequestedAuthnContextPolicy() {
        return requestedAuthnContextPolicy;
    }

    public RequestedAuthnContextComparison getRequestedAuthnContextComparison() {
        return requestedAuthnContextComparison;
    }

    public String getAuthnContextClassRef() {
        return authnContextClassRef;
    }

    public NameIdFormat getNameIdFormat() {return nameIdFormat; }

    public String getCustomNameIdFormat() {
        return customNameIdFormat;
    }

    private final NameIdFormat nameIdFormat;

    private final String customNameIdFormat;

    public boolean isEncryptedAssertionsRequired() {
        return encryptedAssertionsRequired;
    }

    public boolean isRejectUnsolicitedResponses() {
        return rejectUnsolicitedResponses;
    }

    public boolean isInstantLoginUrlInSession() {
        return instantLoginUrlInSession;
    }

    private final boolean instantLoginUrlInSession;

    public boolean isUsePostBinding() {
        return usePostBinding;
    }

    private final boolean usePostBinding;

    private final boolean autoRefreshMetadataEnabled;

    public String getIdpURL() {
        return idpURL;
    }

    private final SAMLSessionIdentification.ValidationPolicy sessionIdentificationValidationPolicy;

    public static final String DEFAULT_AUTHN_CONTEXT_CLASS_REF = "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport";

    public SAMLSessionIdentification.ValidationPolicy getSessionIdentificationValidationPolicy() {
        return sessionIdentificationValidationPolicy;
    }

    public AllowCreate getAllowCreate() {
        return allowCreate;
    }

    public boolean isAutoRefreshMetadataEnabled() {
        return autoRefreshMetadataEnabled;
    }

    public boolean isSaml() {
        return true;
    }

    public boolean isOidc() {
        return false;
    }

    /**
     * Starts from the superclass's JSON object, so a key written here replaces a superclass value
     * of the same name.
     */
    public JSONObject asJson() {
        JSONObject json = super.asJson();
        json.put("idpURL", getIdpURL());
        json.put("applictaitionId", getApplicationId());
        json.put("clientSecret", getClientSecret());
        // Each certificate is parsed and summarized in list order, so the JSON array matches
        // getSigningCerts index for index. The list is iterated, so it must not be null.
        json.put("signingCerts", new JSONArray(io.vavr.collection.List.ofAll(getSigningCerts()).map((bytes) -> {
            X509Certificate cert = CertTool.parse(bytes);
            JSONObject certJson = new JSONObject();
            certJson.put("subjectDn", cert.getSubjectDN().getName());
            certJson.put("notBefore", cert.getNotBefore().toString());
            certJson.put("notAfter", cert.getNotAfter().toString());
            certJson.put("sigAlgName", cert.getSigAlgName());
            // The key size is stored as a string, not as a JSON number.
            certJson.put("keySize", String.valueOf(CertTool.getKeySize(cert)));
            // The fingerprint is computed from the stored bytes, not from the parsed certificate
            // object.
            certJson.put("fingerPrint", CertTool.fingerPrint(bytes));
            return certJson;
        }).asJava()));
        json.put("encryptedAssertionsRequired", isEncryptedAssertionsRequired());
        json.put("rejectUnsolicitedResponses", isRejectUnsolicitedResponses());
        json.put("instantLoginUrlInSession", isInstantLoginUrlInSession());
        json.put("usePostBinding", isUsePostBinding());
        json.put("metadataURL", getMetadataUrl());
        json.put("idpEntityId", getIdpEntityId());
        json.put("singleLogoutServiceURL", getSingleLogoutServiceURL());
        // Calling name() here and on the next lines for issuerPolicy, allowCreate and nameIdFormat
        // throws if that enum field is null.
        json.put("requestedAuthnContextPolicy", getRequestedAuthnContextPolicy().name());
        json.put("requestedAuthnContextComparison", getRequestedAuthnContextComparison().name());
        json.put("authnContextClassRef", getAuthnContextClassRef());
        json.put("issuerPolicy", getIssuerPolicy().name());
        json.put("issuer", getIssuer());
        json.put("allowCreate", getAllowCreate().name());
        json.put("nameIdFormat", getNameIdFormat().name());
        json.put("customNameIdFormat", getCustomNameIdFormat());
        // Unlike the other enums, a null session policy does not throw here; it falls back to
        // ValidationPolicy.getDefault() before its name is written.
        json.put("sessionIdentificationValidationPolicy", Option.of(getSessionIdentificationValidationPolicy()).getOrElse(SAMLSessionIdentification.ValidationPolicy.getDefault()).name());
        return json;
    }

}
