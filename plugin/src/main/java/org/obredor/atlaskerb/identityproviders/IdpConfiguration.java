/*
 * Holds one identity provider's settings, shared by the SAML and OpenID Connect subclasses, which
 * add the protocol and the isOidc/isSaml answers. It also holds the enums that describe provider
 * kinds, protocols and the user, lookup and redirect policies. fold, ifOidc and ifSaml route work
 * to the concrete subclass. getFilteredGroupsForUser works out which groups to assign a user at
 * login, using the assign-group rules, the groups sent by the IdP and live membership queries
 * against the HostApp. asJson gives a debug snapshot, and compareTo orders configurations by
 * priority and then by name.
 */
package org.obredor.atlaskerb.identityproviders;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.google.common.collect.Sets;
import com.obtetro.oidc.OidcStringLiterals;

import io.vavr.API;
import io.vavr.Patterns;
import io.vavr.Tuple;
import io.vavr.control.Option;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.debuginfo.DebugInfo;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.identityproviders.model.AssignGroupRule;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;
import org.obredor.atlaskerb.saml.login.RedirectProperties;
import org.obredor.atlaskerb.saml.util.JitGroupRule;

/**
 * Most fields are final and set once by the constructor. idpPriority and loginPageDisplayPosition
 * have setters, and two group flags are package-visible and not final. compareTo reads
 * idpPriority, so a configuration kept in a sorted collection has to be removed before its
 * priority changes and added back afterwards, or the collection's ordering goes out of date.
 */
public abstract class IdpConfiguration implements DebugInfo, Comparable <IdpConfiguration> {

    public static final String IDP_ID_KEY = "ksso.idp.id.session.key";
    public static final String IDP_SESSION_USER = "ksso.idp.session.user";

    public static final String KSSO_AUTH_ANONYMOUS_BROWSING_SESSION_IDP_ID = "KSSO_AUTH_ANONYMOUS_BROWSING_SESSION_IDP_ID";
    public static final String KSSO_AUTH_ANONYMOUS_BROWSING_USER = "KSSO_AUTH_ANONYMOUS_BROWSING_USER";

    private boolean hasCustomIcon = false;

    private final Set<AssignGroupRule> assignGroupRules;
    private int idpPriority;
    private int loginPageDisplayPosition;
    /**
     * May be null. getUserProfileKeyMap turns null into an empty map, so callers never have to
     * check for it.
     */
    private final Map<String, String> userProfileKeyTransformations;
    private final boolean autoUpdateKnownDomains;
    private final String customEmailAttribute;
    private final String customNameAttribute;
    private final String customGivenNameAttribute;
    private final String customSurnameAttribute;
    private final IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping;
    private final boolean enabled;
    private final String id;
    /**
     * May be null. getIdpGroupsAttributes turns null into an empty set, and asJson then writes an
     * empty array.
     */
    private final Set<String> idpGroupsAttributes;
    /**
     * Id of the directory that just-in-time created users go into. When it is empty,
     * getMessageIfJitDirIsAD looks up id -1 instead and asJson leaves the key out.
     */
    private final Optional<Long> jitDirectory;
    private final Kind kind;
    /**
     * Insertion order is kept, so the knownDomains array in asJson lists the domains in the order
     * they were configured.
     */
    private final LinkedHashSet<String> knownDomains;
    private final List<ManagedGroup> managedGroups;
    private final List<ManagedGroup> autoGroups;
    private final List<JitGroupRule> advancedGroupRules;
    private final boolean managedGroupsRequiredForJITCreation;
    private final String name;
    private final String notificationEmails;
    private final List<Pair<String,String>> userTransformationRegexes;
    /**
     * Ordered list of username sources. asJson writes each pair as [attribute.toString(), value]
     * and keeps the list order.
     */
    private final List<Pair<UsernameAttribute,String>> usernameAttributePriority;
    private final boolean singleLogoutEnabled;
    private final String singleLogoutReturnURL;
    private final UserActivatePolicy userActivatePolicy;
    /**
     * Read only through getUserLookupAttribute, which overrides this value with USERNAME when
     * userNotFoundPolicy is CREATE.
     */
    private final UserLookupAttribute userLookupAttribute;
    private final UserLookupTransform userLookupTransform;
    private final UsernamePolicy usernamePolicy;
    private final UserNotFoundPolicy userNotFoundPolicy;
    private final UserUpdateNamePolicy userUpdateNamePolicy;
    private final UserUpdateEmailPolicy userUpdateEmailPolicy;
    private final AutoCreateUserPolicy autoCreateUserPolicy;
    private final boolean hostedDomain;
    private final boolean ssoProtectedAnonymousBrowsingEnabled;

    /**
     * Not final and has package access, so code in the same package can change this after
     * construction, unlike most other settings.
     */
    @SuppressWarnings("checkstyle:MemberName")
    boolean createAllIncomingGroups;
    @SuppressWarnings("checkstyle:MemberName")
    boolean removeNonIdpGroupsFromUser;
    private final String mfaAttribute;

    private final boolean requireMfa;
    private final RedirectProperties redirectProperties;
    private final RedirectProperties jsmRedirectProperties;
    /**
     * Upper limit that getMessageIfJitDirIsAD checks usernames against, but only when the JIT
     * directory is of type CONNECTOR.
     */
    public static final int MAX_USERNAME_LENGTH_JIT_IN_AD = 20;
    private final String tlsFingerprint;
    /**
     * Expected to be an array of JSONObjects, each mapping an attribute name to its stored alias.
     * containsStoredUserAttribute and getStoredUserAttributeNameAlias scan it in order and call
     * getJSONObject on every element, so a non-object element makes them throw.
     */
    private final JSONArray storedUserAttributes;
    private final boolean removeUnusedUserAttributes;

    /**
     * Stores every argument exactly as given, with no validation, defaults or copies. Only
     * userProfileKeyTransformations and idpGroupsAttributes are protected from null, by their
     * getters. asJson and the redirect helpers dereference the other references.
     */
    protected IdpConfiguration(boolean requireMfa, String mfaAttribute, Set<AssignGroupRule> assignGroupRules, boolean autoUpdateKnownDomains, String customEmailAttribute, String customNameAttribute,
                               String customGivenNameAttribute, String customSurnameAttribute, IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping,
                               boolean enabled, String id, Optional<Long> jitDirectory, Kind kind, LinkedHashSet<String> knownDomains, boolean createAllIncomingGroups,
                               boolean removeNonIdpGroupsFromUser, List<ManagedGroup> managedGroups, List<ManagedGroup> autoGroups, List<JitGroupRule> advancedGroupRules, boolean managedGroupsRequiredForJITCreation,
                               String name, String notificationEmails, List<Pair<String, String>> userTransformationRegexes, List<Pair<UsernameAttribute, String>> usernameAttributePriority,
                               boolean singleLogoutEnabled, UserActivatePolicy userActivatePolicy, UserLookupAttribute userLookupAttribute,
                               UserLookupTransform userLookupTransform, UsernamePolicy usernamePolicy, UserNotFoundPolicy userNotFoundPolicy,
                               UserUpdateNamePolicy userUpdateNamePolicy, UserUpdateEmailPolicy userUpdateEmailPolicy, AutoCreateUserPolicy autoCreateUserPolicy, boolean hostedDomain,
                               Set<String> idpGroupsAttributes, String singleLogoutReturnURL, Map<String, String> userProfileKeyTransformations, boolean ssoProtectedAnonymousBrowsingEnabled, RedirectProperties redirectProperties, RedirectProperties jsmRedirectProperties, String tlsFingerprint,
                               int idpPriority, int loginPageDisplayPosition, JSONArray storedUserAttributes, boolean removeUnusedUserAttributes) {
        this.requireMfa = requireMfa;
        this.mfaAttribute = mfaAttribute;
        this.assignGroupRules = assignGroupRules;
        this.autoUpdateKnownDomains = autoUpdateKnownDomains;
        this.customEmailAttribute = customEmailAttribute;
        this.customNameAttribute = customNameAttribute;
        this.customGivenNameAttribute = customGivenNameAttribute;
        this.customSurnameAttribute = customSurnameAttribute;
        this.nameAttributeMapping = nameAttributeMapping;
        this.enabled = enabled;
        this.id = id;
        this.idpGroupsAttributes = idpGroupsAttributes;
        this.jitDirectory = jitDirectory;
        this.kind = kind;
        this.knownDomains = knownDomains;
        this.createAllIncomingGroups = createAllIncomingGroups;
        this.removeNonIdpGroupsFromUser = removeNonIdpGroupsFromUser;
        this.managedGroups = managedGroups;
        this.autoGroups = autoGroups;
        this.advancedGroupRules = advancedGroupRules;
        this.managedGroupsRequiredForJITCreation = managedGroupsRequiredForJITCreation;
        this.name = name;
        this.notificationEmails = notificationEmails;
        this.userTransformationRegexes = userTransformationRegexes;
        this.usernameAttributePriority = usernameAttributePriority;
        this.singleLogoutEnabled = singleLogoutEnabled;
        this.singleLogoutReturnURL = singleLogoutReturnURL;
        this.userActivatePolicy = userActivatePolicy;
        this.userLookupAttribute = userLookupAttribute;
        this.userLookupTransform = userLookupTransform;
        this.usernamePolicy = usernamePolicy;
        this.userNotFoundPolicy = userNotFoundPolicy;
        this.userUpdateNamePolicy = userUpdateNamePolicy;
        this.userUpdateEmailPolicy = userUpdateEmailPolicy;
        this.autoCreateUserPolicy = autoCreateUserPolicy;
        this.hostedDomain = hostedDomain;
        this.userProfileKeyTransformations = userProfileKeyTransformations;
        this.ssoProtectedAnonymousBrowsingEnabled = ssoProtectedAnonymousBrowsingEnabled;
        this.redirectProperties = redirectProperties;
        this.jsmRedirectProperties = jsmRedirectProperties;
        this.tlsFingerprint = tlsFingerprint;

        this.idpPriority = idpPriority;
        this.loginPageDisplayPosition = loginPageDisplayPosition;
        this.storedUserAttributes = storedUserAttributes;
        this.removeUnusedUserAttributes = removeUnusedUserAttributes;
    }

    /**
     * vavr Option.of(null) gives None, so a null map comes back as an immutable empty map. Callers
     * must not try to add to the result.
     */
    public Map<String, String> getUserProfileKeyMap() {
        return Option.of(userProfileKeyTransformations).getOrElse(Collections.emptyMap());
    }

    public String getSingleLogoutReturnURL() {
        return singleLogoutReturnURL;
    }

    /**
     * Checks for SAML first. Any configuration that is not a SamlIdpConfiguration goes to ifOidc
     * after a cast to OidcIdpConfiguration, so the branch depends on the runtime subclass and not
     * on getProtocol.
     */
    public <T> T fold(Function<OidcIdpConfiguration, T> ifOidc, Function<SamlIdpConfiguration, T> ifSaml) {
        if (this instanceof SamlIdpConfiguration) {
            return ifSaml.apply((SamlIdpConfiguration) this);
        } else {
            return ifOidc.apply((OidcIdpConfiguration) this);
        }
    }

    /**
     * Reuses fold by wrapping the consumer in a function that returns null. For a SAML
     * configuration the other branch runs and the consumer is never called.
     */
    public void ifOidc(Consumer<OidcIdpConfiguration> consumer) {
        fold(cfg -> {
            consumer.accept(cfg);
            return null;
        }, ignored -> null);
    }

    /**
     * Mirror of ifOidc: the consumer runs only for a SamlIdpConfiguration, and the OIDC branch
     * does nothing.
     */
    public void ifSaml(Consumer<SamlIdpConfiguration> consumer) {
        fold(ignored -> null, cfg -> {
            consumer.accept(cfg);
            return null;
        });
    }

    public String getId() {
        return id;
    }

    public Kind getKind() {
        return kind;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }


    public abstract boolean isOidc();

    public abstract boolean isSaml();

    /**
     * Matches the pair (protocol, kind), and the first matching case wins. (OIDC, GITHUB) gives
     * false, any other OIDC kind gives true, and every non-OIDC protocol reaches the wildcard and
     * gives false. Example: (OIDC, OKTA) gives true and (SAML, OKTA) gives false. Moving the
     * second case above the first would make GitHub report true.
     */
    public boolean mfaSupported() {
        return API.Match(Tuple.of(getProtocol(), getKind())).of(
                API.Case(Patterns.$Tuple2(API.$(Protocol.OIDC), API.$(Kind.GITHUB)), false),
                API.Case(Patterns.$Tuple2(API.$(Protocol.OIDC), API.$()), true),
                API.Case(API.$(), false)
        );
    }

    public Set<String> getIdpGroupsAttributes() {
        return Option.of(idpGroupsAttributes).getOrElse(Collections.emptySet());
    }

    public String getTlsFingerprint() {
        return tlsFingerprint;
    }

    /**
     * Builds the debug snapshot through the getters, not the fields, so derived values appear: for
     * example, userLookupAttribute shows as USERNAME whenever userNotFoundPolicy is CREATE.
     */
    @Override
    public JSONObject asJson() {
        JSONObject json = new JSONObject();
        json.put("id", getId());
        json.put("name", getName());
        json.put("kind", getKind().toString());
        json.put("enabled", isEnabled());
        json.put("assignGroupRules", getAssignGroupRules());
        json.put("autoUpdateKnownDomains", isAutoUpdateKnownDomains());
        // The custom attribute getters trim to null, and org.json's put drops a key whose value is
        // null. A blank custom attribute therefore leaves no key at all, rather than an empty
        // string.
        json.put("customEmailAttribute", getCustomEmailAttribute());
        json.put("customNameAttribute", getCustomNameAttribute());
        json.put("customGivenNameAttribute", getCustomGivenNameAttribute());
        json.put("customSurnameAttribute", getCustomSurnameAttribute());
        json.put("nameAttributeMapping", getNameAttributeMapping());
        json.put("idpGroupsAttributes", new JSONArray(getIdpGroupsAttributes()));
        // An empty Optional becomes null, so the jitDirectory key is left out instead of being
        // written as a null value.
        json.put("jitDirectory", getJitDirectory().orElse(null));
        json.put("knownDomains", new JSONArray(getKnownDomains()));
        json.put("createAllIncomingGroups", isCreateAllIncomingGroups());
        json.put("removeNonIdpGroupsFromUser", isRemoveNonIdpGroupsFromUser());
        // Only group names are written. Any other data a ManagedGroup carries does not appear in
        // the snapshot.
        json.put("managedGroups", new JSONArray(getManagedGroups().stream().map(ManagedGroup::getName).collect(Collectors.toList())));
        json.put("autoGroups", new JSONArray(getAutoGroups().stream().map(ManagedGroup::getName).collect(Collectors.toList())));
        json.put("autoCreateUserPolicy", getAutoCreateUserPolicy());
        json.put("managedGroupsRequiredForJITCreation", isManagedGroupsRequiredForJITCreation());
        json.put("notificationEmails", getNotificationEmails());
        json.put("userTransformationRegexes", new JSONArray(getUserTransformationRegexes().stream().map(pair -> new JSONArray(new String[]{pair.getLeft(), pair.getRight()})).collect(Collectors.toList())));
        json.put("usernameAttributePriority", new JSONArray(getUsernameAttributePriority().stream()
                .map(pair -> new JSONArray(new String[]{pair.getLeft().toString(), pair.getRight()}))
                .collect(Collectors.toList())));
        json.put("singleLogoutEnabled", isSingleLogoutEnabled());
        json.put("singleLogoutReturnURL", getSingleLogoutReturnURL());
        // These policies are written with name(), so each policy field must be non-null or
        // serialization throws a NullPointerException.
        json.put("userActivatePolicy", getUserActivatePolicy().name());
        json.put("userLookupAttribute", getUserLookupAttribute().name());
        json.put("userLookupTransform", getUserLookupTransform().name());
        json.put("usernamePolicy", getUsernamePolicy().name());
        json.put("userNotFoundPolicy", getUserNotFoundPolicy().name());
        json.put("userUpdateNamePolicy", getUserUpdateNamePolicy().name());
        json.put("userUpdateEmailPolicy", getUserUpdateEmailPolicy().name());
        json.put("hostedDomain", isHostedDomain());
        json.put("ssoProtectedAnonymousBrowsingEnabled", isSsoProtectedAnonymousBrowsingEnabled());
        // Both RedirectProperties objects are dereferenced here, so a configuration built with
        // either one null cannot be serialized.
        json.put("redirectProperties", getRedirectProperties().asJson());
        json.put("jsmRedirectProperties", getJsmRedirectProperties().asJson());
        json.put("tlsFingerprint", getTlsFingerprint());
        // The snapshot ends with idpPriority. loginPageDisplayPosition, the MFA settings, the
        // stored user attributes and removeUnusedUserAttributes are not written.
        json.put("idpPriority", getIdpPriority());
        return json;
    }

    /**
     * Reads the JSM redirect settings, while isSsoAfterLogout reads the general ones. The two
     * flags are set independently.
     */
    public boolean isSsoAfterLogoutForJsm() {
        return jsmRedirectProperties.isSsoOnLogout();
    }

    public boolean isSsoAfterLogout() {
        return redirectProperties.isSsoOnLogout();
    }

    /**
     * toString returns the same text as the constant's name, so "IN" and "NOT_IN" are both valid
     * ways to parse a value back.
     */
    public enum MatchingPolicy {
        IN("IN"),
        NOT_IN("NOT_IN");
        private final String value;

        MatchingPolicy(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Each constant carries display names, default username attributes for SAML and OIDC, default
     * OIDC name and email claims, custom attribute names, a category, the protocols it supports,
     * an optional discovery URL template and an optional OIDC library identifier. The overloaded
     * constructors all lead to the twelve-argument one and fill the parts left out with "" or
     * null.
     */
    public enum Kind {
        /**
         * Eleven arguments, with both username attributes given as enums, so this uses the
         * constructor that passes null as the library identifier. SAML and OIDC both default to
         * UPN, and all custom attribute names are empty strings.
         */
        ADFS("AD FS", "AD FS (Active Directory Federation Services)", UsernameAttribute.UPN, UsernameAttribute.UPN, "", "", "", "", KindCategory.SERVER, Sets.newHashSet(Protocol.SAML, Protocol.OIDC), "https://{host url}/adfs/.well-known/openid-configuration"),
        /**
         * Goes through the (enum, String) constructor: SAML defaults to NAME_ID, while OIDC gets
         * CUSTOM_SAML_ATTRIBUTE_NAME with the custom name "username", and the SAML custom name is
         * null.
         */
        AUTH0("Auth0", "Auth0", UsernameAttribute.NAME_ID, "username", KindCategory.CLOUD, Sets.newHashSet(Protocol.SAML, Protocol.OIDC), "https://{identity server}/.well-known/openid-configuration"),
        /**
         * Both username arguments are Strings, so both protocols default to
         * CUSTOM_SAML_ATTRIBUTE_NAME with the custom name "username". OIDC is the only supported
         * protocol.
         */
        AWS_COGNITO("AWS Cognito", "AWS Cognito", "username", "username", KindCategory.CLOUD, Sets.newHashSet(Protocol.OIDC), "https://cognito-idp.{region}.amazonaws.com/{userPoolId}/.well-known/openid-configuration"),
        AZURE_AD("Entra ID", "Entra ID", UsernameAttribute.NAME, UsernameAttribute.PREFERRED_USERNAME, "name", "email",  "", "", KindCategory.CLOUD, Sets.newHashSet(Protocol.OIDC, Protocol.SAML), "https://login.microsoftonline.com/{tenant}/v2.0/.well-known/openid-configuration", OidcStringLiterals.AZURE_AD),
        AZURE_AD_B2C("Azure AD B2C", "Azure AD B2C", UsernameAttribute.NAME, UsernameAttribute.PREFERRED_USERNAME, "name", "email",  "", "", KindCategory.CLOUD, Sets.newHashSet(Protocol.OIDC), "https://{tenantname}.b2clogin.com/{tenantname}.onmicrosoft.com/{userflowpolicy}/v2.0/.well-known/openid-configuration"),
        BITIUM("Bitium", "Bitium", UsernameAttribute.NAME_ID, KindCategory.CLOUD, Sets.newHashSet(Protocol.SAML)),
        /**
         * Uses the eight-argument String constructor, so it has a library identifier but a null
         * discovery URL. The custom username name is "login" for both protocols. mfaSupported
         * returns false for this kind under OIDC.
         */
        GITHUB("GitHub", "GitHub", "login", "login", KindCategory.CLOUD, Sets.newHashSet(Protocol.OIDC), null, OidcStringLiterals.GITHUB),
        GITLAB("GitLab", "GitLab", "nickname", "nickname", KindCategory.SERVER, Sets.newHashSet(Protocol.OIDC), "https://{host url}/.well-known/openid-configuration"),
        /**
         * SAML defaults to NAME_ID. OIDC defaults to CUSTOM_SAML_ATTRIBUTE_NAME with the custom
         * OIDC name "email", and the SAML custom name is an empty string.
         */
        GOOGLE("Google Workspace", "Google Workspace", UsernameAttribute.NAME_ID, UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME, "", "", "", "email", KindCategory.CLOUD, Sets.newHashSet(Protocol.OIDC, Protocol.SAML), "https://accounts.google.com/.well-known/openid-configuration", OidcStringLiterals.GOOGLE),
        KEYCLOAK("Keycloak", "Keycloak", UsernameAttribute.NAME_ID, UsernameAttribute.PREFERRED_USERNAME, KindCategory.SERVER, Sets.newHashSet(Protocol.SAML, Protocol.OIDC), "https://{host url}/realms/{realm}/.well-known/openid-configuration"),
        OKTA("Okta", "Okta", UsernameAttribute.NAME_ID, UsernameAttribute.PREFERRED_USERNAME, KindCategory.CLOUD, Sets.newHashSet(Protocol.OIDC, Protocol.SAML), "https://{host url}/.well-known/openid-configuration"),
        ONELOGIN("OneLogin", "OneLogin", UsernameAttribute.NAME_ID, UsernameAttribute.PREFERRED_USERNAME, KindCategory.CLOUD, Sets.newHashSet(Protocol.OIDC, Protocol.SAML), "https://{subdomain}.onelogin.com/oidc/2/.well-known/openid-configuration"),
        PINGONE("Ping One", "PingOne", UsernameAttribute.NAME_ID, KindCategory.CLOUD, Sets.newHashSet(Protocol.SAML)),
        PINGFEDERATE("Ping Federate", "Ping Federate", UsernameAttribute.NAME_ID, UsernameAttribute.PREFERRED_USERNAME, KindCategory.SERVER, Sets.newHashSet(Protocol.SAML, Protocol.OIDC), "https://{host url}/.well-known/openid-configuration"),
        SALESFORCE("Salesforce", "Salesforce", UsernameAttribute.NAME_ID, UsernameAttribute.PREFERRED_USERNAME, KindCategory.CLOUD, Sets.newHashSet(Protocol.SAML, Protocol.OIDC), "https://login.salesforce.com/.well-known/openid-configuration"),
        WSO2("WSO2", "WSO2", UsernameAttribute.NAME_ID, UsernameAttribute.USERNAME, KindCategory.CLOUD, Sets.newHashSet(Protocol.SAML, Protocol.OIDC), "https://api.asgardeo.io/t/{organization_name}/oauth2/token/.well-known/openid-configuration"),
        /**
         * Its defaultName is an empty string, unlike every other constant, and it is the only one
         * in the GENERIC category.
         */
        GENERIC("", "Generic IDP", UsernameAttribute.NAME_ID, UsernameAttribute.SUB, KindCategory.GENERIC, Sets.newHashSet(Protocol.SAML, Protocol.OIDC), "https://{identity server}/.well-known/openid-configuration");

        private final String defaultName;
        private final String displayName;
        private final UsernameAttribute samlDefaultUsernameAttribute;
        private final UsernameAttribute oidcDefaultUsernameAttribute;
        private final String oidcDefaultNameAttribute;
        private final String oidcDefaultEmailAttribute;
        private final String samlCustomUsernameAttributeName;
        private final String oidcCustomUsernameAttributeName;
        private final String suggestedWellknownUrl;
        private final KindCategory category;
        private final Set<Protocol> supportedProtocols;
        private final String oidcLibRepresentation;


        /**
         * The only constructor that assigns fields. Every other overload passes its values through
         * here, so this is the place to add any new per-kind setting.
         */
        Kind(String defaultName, String displayName, UsernameAttribute samlDefaultUsernameAttribute,
             UsernameAttribute oidcDefaultUsernameAttribute, String oidcDefaultNameAttribute, String oidcDefaultEmailAttribute,
             String samlCustomUsernameAttributeName, String oidcCustomUsernameAttributeName, KindCategory category, Set<Protocol> supportedProtocols, String suggestedWellknownUrl,
             String oidcLibRepresentation) {
            this.defaultName = defaultName;
            this.displayName = displayName;
            this.samlDefaultUsernameAttribute = samlDefaultUsernameAttribute;
            this.oidcDefaultUsernameAttribute = oidcDefaultUsernameAttribute;
            this.oidcDefaultNameAttribute = oidcDefaultNameAttribute;
            this.oidcDefaultEmailAttribute = oidcDefaultEmailAttribute;
            this.samlCustomUsernameAttributeName = samlCustomUsernameAttributeName;
            this.oidcCustomUsernameAttributeName = oidcCustomUsernameAttributeName;
            this.category = category;
            this.supportedProtocols = supportedProtocols;
            this.suggestedWellknownUrl = suggestedWellknownUrl;
            this.oidcLibRepresentation = oidcLibRepresentation;
        }

        Kind(String defaultName, String displayName, UsernameAttribute samlDefaultUsernameAttribute, UsernameAttribute oidcDefaultUsernameAttribute,
             String oidcDefaultNameAttribute, String oidcDefaultEmailAttribute, String samlCustomUsernameAttributeName,
             String oidcCustomUsernameAttributeName, KindCategory category, Set<Protocol> supportedProtocols,
             String suggestedWellknownUrl) {
            this(defaultName, displayName, samlDefaultUsernameAttribute, oidcDefaultUsernameAttribute, oidcDefaultNameAttribute, oidcDefaultEmailAttribute,
                    samlCustomUsernameAttributeName, oidcCustomUsernameAttributeName, category, supportedProtocols, suggestedWellknownUrl, null);
        }

        /**
         * Used by constants that support SAML only. The same username attribute serves both
         * protocols, name and email defaults are "", and the custom names, discovery URL and
         * library identifier are null.
         */
        Kind(String defaultName, String displayName, UsernameAttribute defaultUsernameAttribute, KindCategory category, Set<Protocol> supportedProtocols) {
            this(defaultName, displayName, defaultUsernameAttribute, defaultUsernameAttribute, "", "", null, null, category, supportedProtocols, null, null);
        }

        Kind(String defaultName, String displayName, UsernameAttribute samlDefaultUsernameAttribute, UsernameAttribute oidcDefaultUsernameAttribute,
             KindCategory category, Set<Protocol> supportedProtocols, String suggestedWellknownUrl) {
            this(defaultName, displayName, samlDefaultUsernameAttribute, oidcDefaultUsernameAttribute, "", "", null, null, category, supportedProtocols, suggestedWellknownUrl, null);
        }

        /**
         * The OIDC username is given as a custom attribute name, so the OIDC default becomes
         * CUSTOM_SAML_ATTRIBUTE_NAME with that name, and the SAML custom name stays null.
         */
        Kind(String defaultName, String displayName, UsernameAttribute samlDefaultUsernameAttribute, String oidcDefaultUsernameAttribute,
             KindCategory category, Set<Protocol> supportedProtocols, String suggestedWellknownUrl) {
            this(defaultName, displayName, samlDefaultUsernameAttribute, UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME, "", "", null, oidcDefaultUsernameAttribute, category, supportedProtocols, suggestedWellknownUrl, null);
        }

        /**
         * Both protocols use CUSTOM_SAML_ATTRIBUTE_NAME, and the two strings become the SAML and
         * OIDC custom attribute names.
         */
        Kind(String defaultName, String displayName, String samlCustomUsernameAttributeName, String oidcCustomUsernameAttributeName,
             KindCategory category, Set<Protocol> supportedProtocols, String suggestedWellknownUrl) {
            this(defaultName, displayName, UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME, UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME, "", "", samlCustomUsernameAttributeName, oidcCustomUsernameAttributeName, category, supportedProtocols, suggestedWellknownUrl, null);
        }

        Kind(String defaultName, String displayName, String samlCustomUsernameAttributeName, String oidcCustomUsernameAttributeName,
             KindCategory category, Set<Protocol> supportedProtocols, String suggestedWellknownUrl, String oidcLibRepresentation) {
            this(defaultName, displayName, UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME, UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME, "", "", samlCustomUsernameAttributeName, oidcCustomUsernameAttributeName, category, supportedProtocols, suggestedWellknownUrl, oidcLibRepresentation);
        }

        public String getDefaultName() {
            return defaultName;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Only OIDC selects the OIDC default. SAML, UNKNOWN and TOKEN_INTROSPECTION all get the
         * SAML default. A null protocol throws, because equals is called on it.
         */
        public UsernameAttribute getDefaultUsernameAttribute(Protocol protocol) {
            if (protocol.equals(Protocol.OIDC)) {
                return oidcDefaultUsernameAttribute;
            } else {
                return samlDefaultUsernameAttribute;
            }
        }

        public UsernameAttribute getSamlDefaultUsernameAttribute() {
            return samlDefaultUsernameAttribute;
        }

        public UsernameAttribute getOidcDefaultUsernameAttribute() {
            return oidcDefaultUsernameAttribute;
        }

        public String getOidcDefaultNameAttribute() {
            return oidcDefaultNameAttribute;
        }

        public String getOidcDefaultEmailAttribute() {return oidcDefaultEmailAttribute;}

        public KindCategory getCategory() {
            return category;
        }

        public Set<Protocol> getSupportedProtocols() {
            return supportedProtocols;
        }

        /**
         * Overloads store null here, so this turns null into "". Callers then always get a String.
         */
        public String getSamlCustomUsernameAttributeName() {
            return samlCustomUsernameAttributeName == null ? "" : samlCustomUsernameAttributeName;
        }

        public String getOidcCustomUsernameAttributeName() {
            return oidcCustomUsernameAttributeName == null ? "" : oidcCustomUsernameAttributeName;
        }

        /**
         * Null for kinds built without a URL, such as BITIUM, PINGONE and GITHUB. Otherwise the
         * result still holds placeholders in braces, for example {tenant}.
         */
        public String getSuggestedWellknownUrl() {
            return suggestedWellknownUrl;
        }

        /**
         * Set only for AZURE_AD, GITHUB and GOOGLE. Every other kind returns null.
         */
        public String getOidcLibRepresentation() {
            return oidcLibRepresentation;
        }

        /**
         * The list follows declaration order and is fixed-size: set works on it, but add and
         * remove throw.
         */
        public static List<Kind> getValues() {
            return Arrays.asList(Kind.values());
        }

    }

    /**
     * The display names group the provider kinds, and each Kind constant points to exactly one of
     * these categories.
     */
    public enum KindCategory {
        CLOUD("Cloud"),
        SERVER("On-Premise"),
        GENERIC("General");

        private final String displayName;

        KindCategory(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * Both mfaSupported and getDefaultUsernameAttribute test only for OIDC, so UNKNOWN and
     * TOKEN_INTROSPECTION behave like SAML in those two places.
     */
    public enum Protocol {
        UNKNOWN("Unknown"),
        SAML("SAML"),
        OIDC("OpenID Connect"),
        /**
         * Used for OAuth Access token introspection.
         */
        TOKEN_INTROSPECTION("OAuth Token Introspection");

        private final String displayName;

        Protocol(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    public enum UserNotFoundPolicy {
        REJECT,
        CREATE
    }

    /**
     * Use UserUpdateNamePolicy or UserUpdateEmailPolicy
     */
    @Deprecated
    public enum UserUpdatePolicy {
        NONE,
        UPDATE
    }

    public enum UserUpdateNamePolicy {
        NONE,
        UPDATE_NAME
    }

    public enum UserUpdateEmailPolicy {
        NONE,
        UPDATE_EMAIL
    }

    public enum UserActivatePolicy {
        NONE,
        ACTIVATE
    }

    /**
     * Each constant has a lowercase key that differs from its name, so code that stores the key
     * must map it back through getKey and not through valueOf.
     */
    public enum UsernamePolicy {
        ANY("any"),
        KNOWN_DOMAINS("known_domains_only"),
        KNOWN_DOMAINS_ANONYMOUS_BROWSING("known_domains_anonymous_browsing");

        public final String key;

        UsernamePolicy(String key) {
            this.key = key;
        }

        public final String getKey() {
            return key;
        }
    }

    /**
     * The keys match the constant names exactly, so valueOf(key) gives back the same constant.
     */
    public enum AutoCreateUserPolicy {
        ALWAYS("ALWAYS"),
        ANY_GROUP("ANY_GROUP"),
        MATCHED_GROUPS("MATCHED_GROUPS"),
        ADVANCED("ADVANCED"),;

        public final String key;

        AutoCreateUserPolicy(String key) {
            this.key = key;
        }

        public final String getKey() {
            return key;
        }
    }

    public UserUpdateNamePolicy getUserUpdateNamePolicy() {
        return userUpdateNamePolicy;
    }

    public UserUpdateEmailPolicy getUserUpdateEmailPolicy() {
        return userUpdateEmailPolicy;
    }

    public UserActivatePolicy getUserActivatePolicy() {
        return userActivatePolicy;
    }

    public Set<AssignGroupRule> getAssignGroupRules() {
        return assignGroupRules;
    }

    /**
     * Tests every assign-group rule in turn and collects the assigned group of each rule that
     * passes shouldAddGroup. The HashSet merges two rules that assign the same group, and no rules
     * means an empty set. The rule set must be non-null.
     */
    public Set<String> getFilteredGroupsForUser(String usernameFromIdp, Set<String> incomingGroupsFromIdp, HostApp hostApp) {
        Set<String> filteredGroups = new HashSet<>();
        for (AssignGroupRule groupRule : getAssignGroupRules()) {
            if (shouldAddGroup(usernameFromIdp, groupRule, incomingGroupsFromIdp, hostApp)) {
                filteredGroups.add(groupRule.getAssignGroup());
            }
        }
        return filteredGroups;
    }

    /**
     * All three checks must pass, in this order, and && stops at the first failure. For example, a
     * username that fails the regex never triggers the HostApp membership queries made by the
     * group checks.
     */
    public boolean shouldAddGroup(String usernameFromIdp, AssignGroupRule groupRule, Set<String> incomingGroupsFromIdp, HostApp hostApp) {
        return (isUsernameRegexEmptyOrMatching(usernameFromIdp, groupRule.getUsernameRegex()) &&
                hasRequiredGroup(usernameFromIdp, groupRule.getRequiredGroup(), incomingGroupsFromIdp, hostApp) &&
                doesNotHaveDeniedGroup(usernameFromIdp, groupRule.getDeniedGroup(), incomingGroupsFromIdp, hostApp));
    }

    /**
     * A blank regex accepts any username, even null. Otherwise the regex must match the whole
     * string: with regex "j.*" the name "jdoe" passes, but with regex "doe" it fails. An invalid
     * regex throws PatternSyntaxException.
     */
    public boolean isUsernameRegexEmptyOrMatching(String username, String usernameRegex) {
        return StringUtils.isBlank(usernameRegex) ||
                username != null && username.matches(usernameRegex);
    }

    /**
     * The groups sent by the IdP are checked first, and the host application is asked only when
     * they do not contain the required group. Example: required "devs" with incoming {"devs"}
     * passes without a HostApp call.
     */
    public boolean hasRequiredGroup(String username, String requiredGroup, Set<String> userGroups, HostApp hostApp) {
        return StringUtils.isBlank(requiredGroup) || userGroups.contains(requiredGroup) ||
                hostApp.isUserInGroup(username, requiredGroup);
    }

    /**
     * Passes when no denied group is configured. Otherwise the user must lack the group both in
     * the IdP's incoming groups and in the host application. The HostApp query runs only if the
     * incoming set lacks the group.
     */
    public boolean doesNotHaveDeniedGroup(String username, String deniedGroup, Set<String> userGroups, HostApp hostApp) {
        return StringUtils.isBlank(deniedGroup) ||
                !userGroups.contains(deniedGroup) && !hostApp.isUserInGroup(username, deniedGroup);
    }

    public LinkedHashSet<String> getKnownDomains() {
        return knownDomains;
    }

    public Optional<Long> getJitDirectory() {
        return jitDirectory;
    }

    /**
     * With userNotFoundPolicy CREATE this always returns USERNAME, whatever lookup attribute was
     * configured. Otherwise it returns the configured attribute.
     */
    public UserLookupAttribute getUserLookupAttribute() {
        if (userNotFoundPolicy == UserNotFoundPolicy.CREATE) {
            return UserLookupAttribute.USERNAME;
        }
        return this.userLookupAttribute;
    }

    public UserLookupTransform getUserLookupTransform() {
        return this.userLookupTransform;
    }

    public String getMfaAttribute() {
        return mfaAttribute;
    }

    public boolean mfaRequired() {
        return requireMfa;
    }

    public String getNotificationEmails() {
        return notificationEmails;
    }

    public UsernamePolicy getUsernamePolicy() {
        return usernamePolicy;
    }

    public boolean isAutoUpdateKnownDomains() {
        return autoUpdateKnownDomains;
    }

    /**
     * This getter and the other custom attribute getters trim whitespace and return null for empty
     * or blank values: "  name " gives "name", and "   " gives null.
     */
    public String getCustomNameAttribute() {
        return StringUtils.trimToNull(customNameAttribute);
    }

    public String getCustomGivenNameAttribute() {
        return StringUtils.trimToNull(customGivenNameAttribute);
    }

    public String getCustomSurnameAttribute() {
        return StringUtils.trimToNull(customSurnameAttribute);
    }

    public IdpConfManager.NAME_ATTRIBUTE_MAPPING getNameAttributeMapping() {
        return nameAttributeMapping;
    }

    public String getCustomEmailAttribute() {
        return StringUtils.trimToNull(customEmailAttribute);
    }

    public boolean isCreateAllIncomingGroups() {
        return createAllIncomingGroups;
    }

    public boolean isRemoveNonIdpGroupsFromUser() {
        return removeNonIdpGroupsFromUser;
    }

    public List<ManagedGroup> getManagedGroups() {
        return managedGroups;
    }

    public List<ManagedGroup> getAutoGroups() {
        return autoGroups;
    }

    public List<JitGroupRule> getAdvancedGroupRules() {
        return advancedGroupRules;
    }

    public boolean isManagedGroupsRequiredForJITCreation() {
        return managedGroupsRequiredForJITCreation;
    }

    public boolean isHostedDomain() {
        return hostedDomain;
    }

    public boolean isSingleLogoutEnabled() {
        return singleLogoutEnabled;
    }

    public abstract Protocol getProtocol();

    public UserNotFoundPolicy getUserNotFoundPolicy() {
        return userNotFoundPolicy;
    }

    public AutoCreateUserPolicy getAutoCreateUserPolicy() {
        return autoCreateUserPolicy;
    }

    /**
     * ldapOnly marks lookups that rely on directory attributes such as userPrincipalName or uid.
     * attributeName holds the key to look up, and displayName holds the label.
     */
    @SuppressWarnings("checkstyle:VisibilityModifier")
    public enum UserLookupAttribute {
        USERNAME("Username", "username", false),
        MAIL("Mail", "mail", false),
        USER_PRINCIPAL_NAME("User Principal Name", "userPrincipalName", true),
        SAMACCOUNTNAME("sAMAccountName", "sAMAccountName", true),
        EMPLOYEEID("Employee-ID", "employeeId", true),
        UID("uid", "uid", true),
        SCIM_IdP_externalId("SCIM externalId from IdP", "SCIMidpExternalId", false);


        private final String attributeName;
        private final String displayName;
        private final boolean ldapOnly;

        UserLookupAttribute(String displayName, String attributeName, boolean ldapOnly) {
            this.displayName = displayName;
            this.attributeName = attributeName;
            this.ldapOnly = ldapOnly;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getAttributeName() {
            return attributeName;
        }

        public boolean isLdapOnly() {
            return ldapOnly;
        }

        public static List<UserLookupAttribute> getValues() {
            return Arrays.asList(UserLookupAttribute.values());
        }
    }

    /**
     * The keys are lowercase and differ from the constant names, so stored keys must be matched
     * through getKey.
     */
    public enum UserLookupTransform {
        NONE("none"),
        NAME_PART("name_part"),
        REGEX("regex"),
        LOOKUP_MAPPING("lookup_mapping");

        private final String key;

        UserLookupTransform(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * isManualRedirect treats KNOWN_DOMAIN, USER_DIRECTORY and USER_GROUP as manual. The
     * deprecated MANUAL constant is not counted.
     */
    public enum RedirectPolicy {
        @Deprecated // MANUAL-choice is Deprecated in favour of KNOWN_DOMAIN and USER_DIRECTORY
        MANUAL,
        /**
         * Also known as SOFT or Allow fallback, meaning fallback to IdP UI if one of the fields does not exist
         */
        FALLBACK,
        /**
         * FALLBACK ignored (which means ALL and HARD are considered equal)
         */
        ALL,
        /**
         * FALLBACK is required, meaning that if one of the fields does not exist, the login will fail - for security
         */
        HARD,
        /**
         * disabled - has no effect, the same as leaving all text boxes blank
         */
        NONE,
        /**
         * Only redirect external domains to IdP
         */
        KNOWN_DOMAIN,
        /**
         * Only redirect external domains to IdP if user is outside user directory
         */
        USER_DIRECTORY,
        /**
         * Only redirect to IdP Federation Gateway if this user is in one of the user groups specified
         */
        USER_GROUP;
    }

    public enum NameIdFormat {
        DEFAULT,
        CUSTOM;
    }

    public enum AllowCreate {
        TRUE,
        FALSE;
    }

    public List<Pair<String,String>> getUserTransformationRegexes() {
        return userTransformationRegexes;
    }

    public List<Pair<UsernameAttribute, String>> getUsernameAttributePriority() {
        return usernameAttributePriority;
    }

    public boolean isSsoProtectedAnonymousBrowsingEnabled() {
        return ssoProtectedAnonymousBrowsingEnabled;
    }

    public RedirectProperties getRedirectProperties() {
        return redirectProperties;
    }

    /**
     * Only the three replacement policies count, so a configuration still set to the deprecated
     * MANUAL policy returns false here. redirectProperties must be non-null.
     */
    public boolean isManualRedirect() {
        List<RedirectPolicy> manualRedirectPolicies = Arrays.asList(RedirectPolicy.USER_DIRECTORY, RedirectPolicy.USER_GROUP, RedirectPolicy.KNOWN_DOMAIN);
        return manualRedirectPolicies.contains(redirectProperties.getRedirectPolicy());
    }

    public RedirectProperties getJsmRedirectProperties() {
        return jsmRedirectProperties;
    }

    public int getIdpPriority() {
        return idpPriority;
    }

    /**
     * Changes the sort key that compareTo uses, so do not call this while the configuration is
     * inside a sorted set or map.
     */
    public void setIdpPriority(int priority) {
        this.idpPriority = priority;
    }

    public int getLoginPageDisplayPosition() {
        return loginPageDisplayPosition;
    }

    public void setLoginPageDisplayPosition(int position) {
        this.loginPageDisplayPosition = position;
    }

    /**
     * A lower idpPriority sorts first. Example: priorities 1 and 3 give 1 - 3 = -2, so the first
     * one comes first. When priorities are equal, names are compared ignoring case, so "okta" and
     * "Okta" compare as 0 and count as equal for ordering.
     */
    @Override
    public int compareTo(IdpConfiguration otherIdpConfiguration) {
        if (this.getIdpPriority() == otherIdpConfiguration.getIdpPriority()) {
            return this.getName().compareToIgnoreCase(otherIdpConfiguration.getName());
        } else {
            return this.getIdpPriority() - otherIdpConfiguration.getIdpPriority();
        }
    }

    /**
     * Returns an empty string when there is no problem, so callers can check the result with
     * isEmpty. A message comes back only for an over-long username going into a CONNECTOR-type JIT
     * directory.
     */
    @NotNull
    public String getMessageIfJitDirIsAD(UserRecipe userRecipe, HostApp hostApp) {
        String jitMessage = "";
        // When no JIT directory is configured, id -1 is looked up, and the null check below then
        // covers the case where nothing is found.
        Directory jitDir = hostApp.getCrowdDirectoryService().findDirectoryById(getJitDirectory().orElse(-1L));
        int usernameLength = userRecipe.getUsername().getValue().length();
        // Example: a 25-character username with a CONNECTOR directory gives a message naming the
        // 20-character limit and the length 25. At exactly 20 characters there is no message.
        if (jitDir != null && jitDir.getType() == DirectoryType.CONNECTOR && usernameLength > MAX_USERNAME_LENGTH_JIT_IN_AD){
            jitMessage = "When creating users in Active Directory, the maximum username length is " + MAX_USERNAME_LENGTH_JIT_IN_AD +
                    " characters. Your username is " + usernameLength + " characters.";
        }
        return jitMessage;
    }

    public JSONArray getStoredUserAttributes() {
        return storedUserAttributes;
    }

    /**
     * Returns true when any entry in the stored attributes has the given key. An empty array gives
     * false.
     */
    public boolean containsStoredUserAttribute(String storeUserAttribute) {
        for (int i = 0; i < storedUserAttributes.length(); i++) {
            if (storedUserAttributes.getJSONObject(i).has(storeUserAttribute)) {
                return true;
            }
        }
        return false;
    }

    public boolean isRemoveUnusedUserAttributes() {
        return removeUnusedUserAttributes;
    }

    /**
     * Returns the value stored under the attribute name in the first entry that has that key. If
     * no entry has it, the name itself comes back. Example: with [{"department":"dept"}],
     * "department" gives "dept" and "title" gives "title".
     */
    public String getStoredUserAttributeNameAlias(String storeUserAttribute) {
        for (int i = 0; i < storedUserAttributes.length(); i++) {
            JSONObject storedUserAttributeObject = storedUserAttributes.getJSONObject(i);
            if (storedUserAttributeObject.has(storeUserAttribute)) {
                return storedUserAttributeObject.getString(storeUserAttribute);
            }
        }
        return storeUserAttribute;
    }
}
