/*
 * Holds the OIDC-specific settings of an IdP on top of the shared IdpConfiguration settings. It
 * reports OIDC as its protocol and maps its IdP kind to the workaround string the OIDC library
 * expects. It also extends the superclass JSON with its own fields. The login and logout code read
 * these getters to build the library's parameter map, so getters that normalise values, such as
 * the issuer allowlist, shape what the library receives.
 */
package org.obredor.atlaskerb.identityproviders.oidc;

import com.obtetro.oidc.OidcStringLiterals;
import com.obtetro.oidc.Workaround;

import io.vavr.API;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.ManagedGroup;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.identityproviders.model.AssignGroupRule;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.login.RedirectProperties;
import org.obredor.atlaskerb.saml.util.JitGroupRule;

public class OidcIdpConfiguration extends IdpConfiguration {

    public static final String OIDC_ID_TOKEN_KEY = "ksso.oidc.idtoken";

    private final String clientId;
    private final String clientSecret;
    private final Long clientSecretExpiry;
    private final String discoveryUrl;
    private final Set<String> scopes;
    private final String[] issuerAllowList;
    private final OidcIdpUtil.IssuerValidationPolicyForAuthResponse issuerValidationPolicyForAuthResponse;
    /**
     * Passed to the library as allow_unsigned_claims at login.
     */
    private final boolean unsignedJwtClaimsAllowed;

    /**
     * The superclass takes the shared settings in an order that differs from this signature.
     * singleLogoutReturnURL moves after idpGroupsAttribute, and redirectProperties,
     * jsmRedirectProperties, storedUserAttributes and removeUnusedUserAttributes come from after
     * the OIDC parameters and are interleaved. Keep the super call aligned when changing either
     * signature, since several same-typed strings and booleans would swap without a compile error.
     */
    public OidcIdpConfiguration(boolean mfaRequired, String mfaAttribute, Set<AssignGroupRule> assignGroupRules, boolean autoUpdateKnownDomains, String customEmailAttribute, String customNameAttribute, String customGivenNameAttribute, String customSurnameAttribute, IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping, boolean enabled, String id, Optional<Long> jitDirectory, Kind kind, LinkedHashSet<String> knownDomains, boolean createAllIncomingGroups, boolean removeNonIdpGroupsFromUser, List<ManagedGroup> managedGroups, List<ManagedGroup> autoGroups, List<JitGroupRule> advancedGroupRules, boolean managedGroupsRequiredForJITCreation, String name, String notificationEmails, List<Pair<String, String>> userTransformationRegexes, List<Pair<UsernameAttribute, String>> usernameAttributePriority, boolean singleLogoutEnabled, String singleLogoutReturnURL, UserActivatePolicy userActivatePolicy, UserLookupAttribute userLookupAttribute, UserLookupTransform userLookupTransform, UsernamePolicy usernamePolicy, UserNotFoundPolicy userNotFoundPolicy, UserUpdateNamePolicy userUpdateNamePolicy, UserUpdateEmailPolicy userUpdateEmailPolicy, AutoCreateUserPolicy autoCreateUserPolicy, boolean hostedDomain, Set<String> idpGroupsAttribute, Map<String, String> userProfileKeyMapping, boolean authenticatedAnonymousBrowsingEnabled, String tlsFingerprint, int idpPriority, int loginPageDisplayOrder, String clientId, String clientSecret, Long clientSecretExpiry, String discoveryUrl, Set<String> scopes, String[] issuerAllowList, RedirectProperties redirectProperties, RedirectProperties jsmRedirectProperties, JSONArray storedUserAttributes, boolean removeUnusedUserAttributes, OidcIdpUtil.IssuerValidationPolicyForAuthResponse issuerValidationPolicyForAuthResponse, boolean unsignedJwtClaimsAllowed) {
        super(mfaRequired, mfaAttribute, assignGroupRules, autoUpdateKnownDomains, customEmailAttribute, customNameAttribute, customGivenNameAttribute, customSurnameAttribute, nameAttributeMapping, enabled, id, jitDirectory, kind, knownDomains, createAllIncomingGroups, removeNonIdpGroupsFromUser, managedGroups, autoGroups, advancedGroupRules, managedGroupsRequiredForJITCreation, name, notificationEmails, userTransformationRegexes, usernameAttributePriority, singleLogoutEnabled, userActivatePolicy, userLookupAttribute, userLookupTransform, usernamePolicy, userNotFoundPolicy, userUpdateNamePolicy, userUpdateEmailPolicy, autoCreateUserPolicy, hostedDomain, idpGroupsAttribute, singleLogoutReturnURL, userProfileKeyMapping, authenticatedAnonymousBrowsingEnabled, redirectProperties, jsmRedirectProperties, tlsFingerprint, idpPriority, loginPageDisplayOrder, storedUserAttributes, removeUnusedUserAttributes);
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.clientSecretExpiry = clientSecretExpiry;
        this.discoveryUrl = discoveryUrl;
        this.scopes = scopes;
        this.issuerAllowList = issuerAllowList;
        this.issuerValidationPolicyForAuthResponse = issuerValidationPolicyForAuthResponse;
        this.unsignedJwtClaimsAllowed = unsignedJwtClaimsAllowed;
    }

    /**
     * Kinds with a known library workaround map to its string. Every other kind falls to the
     * catch-all case and yields an empty string, which login and logout pass on as the workaround
     * parameter.
     */
    public static String getOidcLibRepresentation(final IdpConfiguration.Kind kind) {
        return API.Match(kind).of(
                API.Case(API.$(Kind.ADFS), Workaround.ADFS.toString()),
                API.Case(API.$(Kind.AZURE_AD), OidcStringLiterals.AZURE_AD),
                API.Case(API.$(Kind.GITHUB), OidcStringLiterals.GITHUB),
                API.Case(API.$(Kind.GOOGLE), OidcStringLiterals.GOOGLE),
                API.Case(API.$(), "")
        );
    }

    /**
     * Null or blank input yields an empty string. A non-blank name that is not a Kind constant
     * makes valueOf throw IllegalArgumentException, which Option.map does not catch.
     */
    public static String extractOidcWorkaround(String kind) {
        return Option.of(kind)
                .filter(StringUtils::isNotBlank)
                .map(IdpConfiguration.Kind::valueOf)
                .map(OidcIdpConfiguration::getOidcLibRepresentation)
                .getOrElse("");
    }

    /**
     * Unlike extractOidcWorkaround, no exception escapes here. Null or blank input becomes a
     * Failure from toTry, and an unknown name becomes a Failure through mapTry.
     */
    public static Try<IdpConfiguration.Kind> extractKind(String kind) {
        return Option.of(kind)
                .filter(StringUtils::isNotBlank)
                .toTry()
                .mapTry(IdpConfiguration.Kind::valueOf);
    }

    /**
     * These three overrides fix this subclass to the OIDC protocol.
     */
    @Override
    public Protocol getProtocol() {
        return Protocol.OIDC;
    }

    @Override
    public boolean isOidc() {
        return true;
    }

    @Override
    public boolean isSaml() {
        return false;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public Long getClientSecretExpiry() {
        return clientSecretExpiry;
    }

    public String getDiscoveryUrl() {
        return discoveryUrl;
    }

    /**
     * Never returns null: a missing allowlist becomes an empty array, which is what login passes
     * as issuer_allowlist.
     */
    public String[] getIssuerAllowList() {
        return Option.of(issuerAllowList).getOrElse(new String[0]);
    }

    public OidcIdpUtil.IssuerValidationPolicyForAuthResponse getIssuerValidationPolicyForAuthResponse() {
        return issuerValidationPolicyForAuthResponse;
    }

    public boolean isUnsignedJwtClaimsAllowed() {
        return unsignedJwtClaimsAllowed;
    }

    /**
     * Login reads the scopes through this getter and treats a null set as no scopes.
     */
    public Set<String> getScope() {
        return scopes;
    }

    /**
     * Delegates to the static mapping with this IdP's kind.
     */
    public String getOidcLibRepresentation() {
        return getOidcLibRepresentation(getKind());
    }

    /**
     * Returns the same set as getScope.
     */
    public Set<String> getScopes() {
        return scopes;
    }

    /**
     * Extends the superclass JSON. The client secret written here comes from
     * OidcIdpUtil.getClientSecretProcessEnv, not from the stored field. The issuer allowlist uses
     * the null-safe getter, so it is written as an empty array rather than left out.
     */
    public JSONObject asJson(OidcIdpUtil oidcIdpUtil) {
        JSONObject json = super.asJson();
        json.put("clientId", getClientId());
        json.put("clientSecret", oidcIdpUtil.getClientSecretProcessEnv(this));
        json.put("clientSecretExpiry", getClientSecretExpiry());
        json.put("discoveryUrl", getDiscoveryUrl());
        json.put("scopes", new JSONArray(getScope()));
        json.put("issuerAllowList", new JSONArray(getIssuerAllowList()));
        json.put("issuerValidationPolicy", getIssuerValidationPolicyForAuthResponse());
        json.put("unsignedJwtClaimsAllowed", isUnsignedJwtClaimsAllowed());
        return json;
    }
}
