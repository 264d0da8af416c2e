/*
 * Holds the settings of an OpenID Connect identity provider: client credentials, discovery URL,
 * scopes and an issuer allowlist, layered on the common provider settings kept by
 * IdpConfiguration. All fields are set once in the constructor and only read afterwards. Static
 * helpers turn a provider kind, given as an enum or as its name, into the matching OIDC library
 * constant, with an empty string for kinds that have no case. asJson extends the superclass JSON
 * with the OIDC fields.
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

public class OidcIdpConfiguration extends IdpConfiguration {
    public static final String ID_TOKEN_SESSION_KEY = "ksso.oidc.idtoken";
    public static final String IDP_ID_SESSION_KEY = "ksso.oidc.idp.id";

    public static final String SESSION_USER = "ksso.oidc.session.user";

    private final String clientId;
    private final String clientSecret;
    private final Long clientSecretExpiry;
    private final String discoveryUrl;
    /**
     * Stored as passed in, not copied.
     */
    private final Set<String> scopes;
    /**
     * May be null; getIssuerAllowList replaces null with an empty array.
     */
    private final String[] issuerAllowList;

    public OidcIdpConfiguration(
            boolean mfaRequired,
            String mfaAttribute,
            Set<AssignGroupRule> assignGroupRules,
            boolean autoUpdateKnownDomains,
            String customEmailAttribute,
            String customNameAttribute,
            String customGivenNameAttribute,
            String customSurnameAttribute,
            IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping,
            boolean enabled,
            String id,
            Optional<Long> jitDirectory,
            Kind kind,
            LinkedHashSet<String> knownDomains,
            boolean createAllIncomingGroups,
            boolean removeNonIdpGroupsFromUser,
            List<ManagedGroup> managedGroups,
            List<ManagedGroup> autoGroups,
            boolean managedGroupsRequiredForJITCreation,
            String name,
            String notificationEmails,
            List<Pair<String, String>> userTransformationRegexes,
            List<Pair<UsernameAttribute, String>> usernameAttributePriority,
            boolean singleLogoutEnabled,
            String singleLogoutReturnURL,
            UserActivatePolicy userActivatePolicy,
            UserLookupAttribute userLookupAttribute,
            UserLookupTransform userLookupTransform,
            UsernamePolicy usernamePolicy,
            UserNotFoundPolicy userNotFoundPolicy,
            UserUpdateNamePolicy userUpdateNamePolicy,
            UserUpdateEmailPolicy userUpdateEmailPolicy,
            AutoCreateUserPolicy autoCreateUserPolicy,
            boolean hostedDomain,
            Set<String> idpGroupsAttribute,
            Map<String, String> userProfileKeyMapping,
            boolean authenticatedAnonymousBrowsingEnabled,
            String tlsFingerprint,
            int idpPriority,
            String clientId,
            String clientSecret,
            Long clientSecretExpiry,
            String discoveryUrl,
            Set<String> scopes,
            String[] issuerAllowList,
            RedirectProperties redirectProperties,
            RedirectProperties jsmRedirectProperties
    ) {
        // The superclass takes its arguments in a different order from this constructor:
        // singleLogoutReturnURL comes after idpGroupsAttribute, and the redirect properties come
        // before tlsFingerprint. Several neighbours are Strings, so a swapped position still
        // compiles; match any change position by position.
        super(
                mfaRequired,
                mfaAttribute,
                assignGroupRules,
                autoUpdateKnownDomains,
                customEmailAttribute,
                customNameAttribute,
                customGivenNameAttribute,
                customSurnameAttribute,
                nameAttributeMapping,
                enabled,
                id,
                jitDirectory,
                kind,
                knownDomains,
                createAllIncomingGroups,
                removeNonIdpGroupsFromUser,
                managedGroups,
                autoGroups,
                managedGroupsRequiredForJITCreation,
                name,
                notificationEmails,
                userTransformationRegexes,
                usernameAttributePriority,
                singleLogoutEnabled,
                userActivatePolicy,
                userLookupAttribute,
                userLookupTransform,
                usernamePolicy,
                userNotFoundPolicy,
                userUpdateNamePolicy,
                userUpdateEmailPolicy,
                autoCreateUserPolicy,
                hostedDomain,
                idpGroupsAttribute,
                singleLogoutReturnURL,
                userProfileKeyMapping,
                authenticatedAnonymousBrowsingEnabled,
                redirectProperties,
                jsmRedirectProperties,
                tlsFingerprint,
                idpPriority
        );

        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.clientSecretExpiry = clientSecretExpiry;
        this.discoveryUrl = discoveryUrl;
        this.scopes = scopes;
        this.issuerAllowList = issuerAllowList;
    }

    public static String getOidcLibRepresentation(Kind kind) {
        // ADFS maps through the library's Workaround enum and three other kinds map to
        // OidcStringLiterals constants. The final wildcard case returns "", so every other kind
        // yields an empty string rather than a MatchError.
        return API.<Kind, String>Match(kind).of(
                API.Case(API.$(Kind.ADFS), Workaround.ADFS.toString()),
                API.Case(API.$(Kind.AZURE_AD), OidcStringLiterals.AZURE_AD),
                API.Case(API.$(Kind.GITHUB), OidcStringLiterals.GITHUB),
                API.Case(API.$(Kind.GOOGLE), OidcStringLiterals.GOOGLE),
                API.Case(API.$(), "")
        );
    }

    /**
     * Null or blank input gives "", while a non-blank name that is not a Kind constant makes
     * Kind.valueOf throw IllegalArgumentException out of this method; for example "GITHUB" gives
     * OidcStringLiterals.GITHUB.
     */
    public static String extractOidcWorkaround(String kind) {
        return Option.of(kind).filter(StringUtils::isNotBlank)
                .map(IdpConfiguration.Kind::valueOf)
                .map(OidcIdpConfiguration::getOidcLibRepresentation)
                .getOrElse("");
    }

    /**
     * Unlike extractOidcWorkaround, failures are returned rather than thrown. Null or blank input
     * gives a Failure holding the NoSuchElementException from toTry, and an unknown name gives a
     * Failure holding the IllegalArgumentException caught by mapTry.
     */
    public static Try<IdpConfiguration.Kind> extractKind(String kind) {
        return Option.of(kind)
                .filter(StringUtils::isNotBlank)
                .toTry()
                .mapTry(IdpConfiguration.Kind::valueOf);
    }

    /**
     * The protocol and the isOidc/isSaml flags are fixed for this subclass.
     */
    @Override
    public SSOProtocol getProtocol() {
        return SSOProtocol.OIDC;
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
     * Get the issuer allowlist for OIDC provider configuration.
     * <p>
     * Will return an empty array if no allowlist found.
     */
    public String[] getIssuerAllowList() {
        // A null allowlist yields a fresh empty array on each call; a non-null one is returned
        // itself, so writes to the returned array change this object's data.
        return Option.of(issuerAllowList).getOrElse(new String[0]);
    }

    /**
     * Returns the same stored set as getScopes.
     */
    public Set<String> getScope() {
        return scopes;
    }

    /**
     * Delegates to the static mapping with this provider's kind, so kinds without a case give an
     * empty string.
     */
    public String getOidcLibRepresentation() {
        return OidcIdpConfiguration.getOidcLibRepresentation(getKind());
    }

    public Set<String> getScopes() {
        return scopes;
    }

    @Override
    public JSONObject asJson() {
        // Starts from the superclass JSON so the common fields keep their keys, then adds the OIDC
        // ones. org.json's put drops a key whose value is null, so a null clientSecretExpiry or
        // discoveryUrl leaves that key out.
        JSONObject json = super.asJson();
        json.put("clientId", getClientId());
        json.put("clientSecret", getClientSecret());
        json.put("clientSecretExpiry", getClientSecretExpiry());
        json.put("discoveryUrl", getDiscoveryUrl());

        json.put("scopes", new JSONArray(getScope()));
        // Goes through the getter, so a null allowlist is written as an empty array rather than
        // omitted.
        json.put("issuerAllowList", new JSONArray(getIssuerAllowList()));

        return json;
    }
}
