/*
 * Collects every setting of one SAML or OIDC identity-provider configuration in mutable fields and
 * turns them into a SamlIdpConfiguration or OidcIdpConfiguration with a single constructor call.
 * The static factories start a builder in one of two ways: empty, from an id and a kind with the
 * declared field defaults, or seeded from an existing configuration so that a caller can change a
 * few values and build a modified copy. Settings common to both protocols live in the abstract
 * base. Protocol-specific ones live in the nested Oidc and Saml builders, whose getThis lets the
 * inherited setters chain on the concrete type. Setters may be called in any order before build,
 * which reads every getter and passes the values positionally to the configuration constructor.
 */
package org.obredor.atlaskerb.identityproviders;

import com.atlassian.crowd.embedded.api.Directory;

import io.vavr.control.Option;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.identityproviders.model.AssignGroupRule;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpUtil;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;
import org.obredor.atlaskerb.saml.login.RedirectProperties;
import org.obredor.atlaskerb.saml.util.JitGroupRule;
import org.obredor.samllib.validation.SAMLSessionIdentification;

/**
 * V is the concrete builder type that the fluent setters return, and T is the configuration type
 * that build produces. Each nested subclass binds V to itself, so a chain such as
 * oidc(...).setEnabled(false).setOidcClientId(...) keeps access to the subclass setters without
 * casts.
 */
public abstract class IdpConfigurationBuilder<V, T extends IdpConfiguration> {

    /**
     * Starts an empty SAML builder. The id is checked in the constructor, so a null or invalid id
     * throws IllegalArgumentException here. Every other field starts at the default declared on
     * it.
     */
    public static Saml saml(String id, IdpConfiguration.Kind kind) {
        return new Saml(id, kind);
    }

    /**
     * Same as saml but returns the OIDC builder, whose extra fields start at their own declared
     * defaults.
     */
    public static Oidc oidc(String id, IdpConfiguration.Kind kind) {
        return new Oidc(id, kind);
    }

    /**
     * Seeds an OIDC builder with every common and OIDC-specific value of the source. The source's
     * id passes through the same validity check as a new id.
     */
    public static Oidc of(OidcIdpConfiguration source) {
        return new Oidc(source);
    }

    /**
     * Seeds a SAML builder with every common and SAML-specific value of the source.
     */
    public static Saml of(SamlIdpConfiguration source) {
        return new Saml(source);
    }

    /**
     * Lets fold pick the branch for the source's concrete type; the compiler resolves each
     * IdpConfigurationBuilder::of reference to the overload matching that fold parameter. Because
     * V is a wildcard here, a setter called on the result returns an unknown type, so chaining a
     * further call such as build after a setter needs the concrete builder instead.
     */
    public static IdpConfigurationBuilder<?, ?> ofGeneric(IdpConfiguration config) {
        return config.fold(
                IdpConfigurationBuilder::of,
                IdpConfigurationBuilder::of
        );
    }

    /**
     * Each call constructs a new configuration from the builder's current field values, so the
     * builder can be changed and built again. The collections and arrays it holds are handed over
     * as the same objects, not copied here.
     */
    public T build() {
        return buildInternal();
    }

    /**
     * Package-private so that only the nested subclasses implement it; an implementation must pass
     * every getter in the exact order its configuration constructor expects.
     */
    abstract T buildInternal();

    // Returns this builder typed as the concrete subclass, for fluent setters.
    abstract V getThis();

    /**
     * Fixed at construction and never reassigned; no setter exists for id or kind.
     */
    private final String id;
    private final IdpConfiguration.Kind kind;

    /**
     * Option.of(null) is empty, so a null id fails the same way as one rejected by isValidIdpId:
     * with an IllegalArgumentException that carries no message. The kind is stored unchecked and
     * may be null.
     */
    protected IdpConfigurationBuilder(String id, IdpConfiguration.Kind kind) {
        this.id = Option.of(id)
                .filter(IdpConfManager::isValidIdpId)
                .getOrElseThrow(IllegalArgumentException::new);
        this.kind = kind;
    }

    /**
     * this(...) runs the other constructor first, including all field initializers, and only then
     * does the body overwrite every default with the source's value. Collections, arrays and
     * property objects are assigned exactly as the source getters return them; nothing here copies
     * them, so whether the builder and the source share objects depends on those getters.
     */
    protected IdpConfigurationBuilder(IdpConfiguration source) {
        this(source.getId(), source.getKind());
        mfaAttribute = source.getMfaAttribute();
        mfaRequired = source.mfaRequired();
        assignGroupRules = source.getAssignGroupRules();
        userProfileKeyMapping = source.getUserProfileKeyMap();
        autoUpdateKnownDomains = source.isAutoUpdateKnownDomains();
        customEmailAttribute = source.getCustomEmailAttribute();
        customNameAttribute = source.getCustomNameAttribute();
        customGivenNameAttribute = source.getCustomGivenNameAttribute();
        customSurnameAttribute = source.getCustomSurnameAttribute();
        nameAttributeMapping = source.getNameAttributeMapping();
        enabled = source.isEnabled();
        // Unpacks the source's Optional into the nullable field. getJitDirectory wraps it again,
        // so an absent directory stays absent across the round trip and build passes it on as
        // Optional.
        jitDirectory = source.getJitDirectory().orElse(null);
        // The builder keeps whatever LinkedHashSet the source returns, so the field's own mutable
        // default is replaced by that object.
        knownDomains = source.getKnownDomains();
        managedGroups = source.getManagedGroups();
        autoGroups = source.getAutoGroups();
        advancedGroupJitRules = source.getAdvancedGroupRules();
        createAllIncomingGroups = source.isCreateAllIncomingGroups();
        removeNonIdpGroupsFromUser = source.isRemoveNonIdpGroupsFromUser();
        managedGroupsRequiredForJITCreation = source.isManagedGroupsRequiredForJITCreation();
        name = source.getName();
        notificationEmails = source.getNotificationEmails();
        userTransformationRegexes = source.getUserTransformationRegexes();
        usernameAttributePriority = source.getUsernameAttributePriority();
        singleLogoutEnabled = source.isSingleLogoutEnabled();
        singleLogoutReturnURL = source.getSingleLogoutReturnURL();
        userActivatePolicy = source.getUserActivatePolicy();
        userLookupAttribute = source.getUserLookupAttribute();
        userLookupTransform = source.getUserLookupTransform();
        usernamePolicy = source.getUsernamePolicy();
        userNotFoundPolicy = source.getUserNotFoundPolicy();
        userUpdateNamePolicy = source.getUserUpdateNamePolicy();
        userUpdateEmailPolicy = source.getUserUpdateEmailPolicy();
        autoCreateUserPolicy = source.getAutoCreateUserPolicy();
        hostedDomain = source.isHostedDomain();
        idpGroupsAttributes = source.getIdpGroupsAttributes();
        // The source getter has a different name from this field; keep both sides in step when
        // renaming either one.
        authenticatedAnonymousBrowsingEnabled = source.isSsoProtectedAnonymousBrowsingEnabled();
        redirectProperties = source.getRedirectProperties();
        jsmRedirectProperties = source.getJsmRedirectProperties();
        tlsFingerprint = source.getTlsFingerprint();
        idpPriority = source.getIdpPriority();
        loginPageDisplayPosition = source.getLoginPageDisplayPosition();
        storedUserAttributes = source.getStoredUserAttributes();
        removeUnusedUserAttributes = source.isRemoveUnusedUserAttributes();
    }

    /**
     * Null in the field means no JIT directory; callers receive Optional.empty() instead of null.
     */
    public Optional<Long> getJitDirectory() {
        return Optional.ofNullable(jitDirectory);
    }

    public String getId() {
        return id;
    }

    public IdpConfiguration.Kind getKind() {
        return kind;
    }

    /**
     * Unlike the other fields, these two are package-private, so code in the same package can
     * write them directly without going through a setter.
     */
    boolean createAllIncomingGroups = false;

    boolean removeNonIdpGroupsFromUser = false;

    private String customEmailAttribute;

    private String customNameAttribute;

    private String customGivenNameAttribute;

    private String customSurnameAttribute;

    private IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping;

    private String customUsernameAttributeName;

    /**
     * A boxed Long so that null can stand for no directory; see getJitDirectory and
     * setJitDirectoryIfPresent.
     */
    private Long jitDirectory;

    private boolean knownAutoRedirect;

    private boolean managedGroupsRequiredForJITCreation;

    private String name;

    private String notificationEmails;

    private boolean singleLogoutEnabled;

    private String singleLogoutReturnURL;

    private String mfaAttribute;

    private boolean mfaRequired;

    /**
     * The Collections.empty* defaults are immutable. On a fresh builder, adding through the object
     * a getter returns throws UnsupportedOperationException; pass a new collection to the setter
     * instead.
     */
    private Set<AssignGroupRule> assignGroupRules = Collections.emptySet();

    private Map<String, String> userProfileKeyMapping = Collections.emptyMap();

    private Set<String> idpGroupsAttributes = Collections.emptySet();

    /**
     * Starts as a mutable, insertion-ordered set, so on a fresh builder domains can be added
     * through getKnownDomains and keep their order, for example a.com then b.com.
     */
    private LinkedHashSet<String> knownDomains = new LinkedHashSet<>();

    private List<ManagedGroup> managedGroups = Collections.emptyList();

    private List<ManagedGroup> autoGroups = Collections.emptyList();

    private List<JitGroupRule> advancedGroupJitRules = Collections.emptyList();

    private List<Pair<String, String>> userTransformationRegexes = Collections.emptyList();

    /**
     * Starts mutable, unlike the other list defaults, so entries can be appended in priority order
     * through the getter on a fresh builder.
     */
    private List<Pair<UsernameAttribute, String>> usernameAttributePriority = new ArrayList<>();

    private UsernameAttribute usernameAttribute;

    private boolean autoUpdateKnownDomains = false;

    /**
     * A fresh builder produces an enabled configuration unless setEnabled(false) is called.
     */
    private boolean enabled = true;

    private boolean hostedDomain = true;

    /**
     * These policy defaults only matter for builders created by saml or oidc; the copy constructor
     * overwrites every one of them from the source.
     */
    private IdpConfiguration.UserLookupTransform userLookupTransform = IdpConfiguration.UserLookupTransform.NONE;

    private IdpConfiguration.UserLookupAttribute userLookupAttribute = IdpConfiguration.UserLookupAttribute.USERNAME;

    private IdpConfiguration.UserActivatePolicy userActivatePolicy = IdpConfiguration.UserActivatePolicy.NONE;

    private IdpConfiguration.UsernamePolicy usernamePolicy = IdpConfiguration.UsernamePolicy.ANY;

    private IdpConfiguration.UserNotFoundPolicy userNotFoundPolicy = IdpConfiguration.UserNotFoundPolicy.REJECT;

    private IdpConfiguration.UserUpdateNamePolicy userUpdateNamePolicy = IdpConfiguration.UserUpdateNamePolicy.NONE;

    private IdpConfiguration.UserUpdateEmailPolicy userUpdateEmailPolicy = IdpConfiguration.UserUpdateEmailPolicy.NONE;

    private IdpConfiguration.AutoCreateUserPolicy autoCreateUserPolicy = IdpConfiguration.AutoCreateUserPolicy.ALWAYS;

    private String serverName;

    private boolean authenticatedAnonymousBrowsingEnabled = false;

    /**
     * Default redirect settings for a fresh builder, passed positionally to RedirectProperties.
     * The argument order must match that constructor, which takes several adjacent booleans and
     * two MatchingPolicy values that the compiler cannot tell apart.
     */
    private RedirectProperties redirectProperties = new RedirectProperties(
            IdpConfiguration.RedirectPolicy.ALL,
            Collections.emptySet(),
            true,
            false,
            true,
            false,
            Collections.emptySet(),
            IdpConfiguration.MatchingPolicy.IN,
            IdpConfiguration.MatchingPolicy.IN,
                false);

    /**
     * Must stay declared below redirectProperties. Java runs field initializers in textual order
     * and rejects a forward reference by simple name, so this default is built from the finished
     * default above through the RedirectProperties constructor that takes another instance.
     */
    private RedirectProperties jsmRedirectProperties = new RedirectProperties(redirectProperties);

    private String tlsFingerprint;

    /**
     * Both ints default to 0 on a fresh builder.
     */
    private int idpPriority;

    private int loginPageDisplayPosition;

    /**
     * Null on a fresh builder; nothing here substitutes an empty array before build.
     */
    private JSONArray storedUserAttributes;

    private boolean removeUnusedUserAttributes = false;

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Like every fluent setter in this class, stores the value and returns getThis(), so calls
     * chain on the concrete builder type.
     */
    public V setEnabled(boolean enabled) {
        this.enabled = enabled;
        return getThis();
    }

    public boolean isMfaRequired() {
        return mfaRequired;
    }

    public V setMfaRequired(boolean mfaRequired) {
        this.mfaRequired = mfaRequired;
        return getThis();
    }

    public String getMfaAttribute() {
        return mfaAttribute;
    }

    public V setMfaAttribute(String mfaAttribute) {
        this.mfaAttribute = mfaAttribute;
        return getThis();
    }

    public Set<AssignGroupRule> getAssignGroupRules() {
        return assignGroupRules;
    }

    /**
     * Stores the given set itself. Later changes the caller makes to that set are visible to the
     * builder and to anything built from it.
     */
    public V setAssignGroupRules(Set<AssignGroupRule> assignGroupRules) {
        this.assignGroupRules = assignGroupRules;
        return getThis();
    }

    public Map<String, String> getUserProfileKeyMapping() {
        return userProfileKeyMapping;
    }

    public V setUserProfileKeyMapping(Map<String, String> userProfileKeyMapping) {
        this.userProfileKeyMapping = userProfileKeyMapping;
        return getThis();
    }

    public boolean isAutoUpdateKnownDomains() {
        return autoUpdateKnownDomains;
    }

    public V setAutoUpdateKnownDomains(boolean autoUpdateKnownDomains) {
        this.autoUpdateKnownDomains = autoUpdateKnownDomains;
        return getThis();
    }

    public boolean isCreateAllIncomingGroups() {
        return createAllIncomingGroups;
    }

    public V setCreateAllIncomingGroups(boolean createAllIncomingGroups) {
        this.createAllIncomingGroups = createAllIncomingGroups;
        return getThis();
    }

    public boolean isRemoveNonIdpGroupsFromUser() {
        return removeNonIdpGroupsFromUser;
    }

    /**
     * Fluent counterpart of setRemoveNonIdpGroupsFromUser further down; both write the same field,
     * but only this one returns the builder for chaining.
     */
    public V setremoveNonIdpGroupsFromUser(boolean removeNonIdpGroupsFromUser) {
        this.removeNonIdpGroupsFromUser = removeNonIdpGroupsFromUser;
        return getThis();
    }

    public String getCustomEmailAttribute() {
        return customEmailAttribute;
    }

    public V setCustomEmailAttribute(String customEmailAttribute) {
        this.customEmailAttribute = customEmailAttribute;
        return getThis();
    }

    public String getCustomNameAttribute() {
        return customNameAttribute;
    }

    public V setCustomNameAttribute(String customNameAttribute) {
        this.customNameAttribute = customNameAttribute;
        return getThis();
    }

    public V setCustomGivenNameAttribute(String customGivenNameAttribute) {
        this.customGivenNameAttribute = customGivenNameAttribute;
        return getThis();
    }

    public String getCustomGivenNameAttribute() {
        return customGivenNameAttribute;
    }

    public V setCustomSurnameAttribute(String customSurnameAttribute) {
        this.customSurnameAttribute = customSurnameAttribute;
        return getThis();
    }

    public String getCustomSurnameAttribute() {
        return customSurnameAttribute;
    }

    public V setNameAttributeMapping(IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping) {
        this.nameAttributeMapping = nameAttributeMapping;
        return getThis();
    }

    public IdpConfManager.NAME_ATTRIBUTE_MAPPING getNameAttributeMapping() {
        return nameAttributeMapping;
    }

    public String getCustomUsernameAttributeName() {
        return customUsernameAttributeName;
    }

    public V setCustomUsernameAttributeName(String customUsernameAttributeName) {
        this.customUsernameAttributeName = customUsernameAttributeName;
        return getThis();
    }

    public Set<String> getIdpGroupsAttributes() {
        return idpGroupsAttributes;
    }

    public V setIdpGroupsAttributes(Set<String> idpGroupsAttributes) {
        this.idpGroupsAttributes = idpGroupsAttributes;
        return getThis();
    }

    /**
     * Null is accepted and means no JIT directory.
     */
    public V setJitDirectory(Long jitDirectory) {
        this.jitDirectory = jitDirectory;
        return getThis();
    }

    /**
     * An empty Optional leaves the current value alone rather than clearing it. For example, a
     * builder seeded from a configuration with directory 10000 and then given Optional.empty()
     * still builds with 10000. To clear the value, call setJitDirectory(null).
     */
    public V setJitDirectoryIfPresent(Optional<Directory> maybeJitDirectory) {
        return maybeJitDirectory
                .map(directory -> setJitDirectory(directory.getId()))
                .orElseGet(this::getThis);
    }

    public LinkedHashSet<String> getKnownDomains() {
        return knownDomains;
    }

    /**
     * Keeps the caller's set object, so its iteration order is the one build passes on.
     */
    public V setKnownDomains(LinkedHashSet<String> knownDomains) {
        this.knownDomains = knownDomains;
        return getThis();
    }

    public boolean isKnownAutoRedirect() {
        return knownAutoRedirect;
    }

    public V setKnownAutoRedirect(boolean knownAutoRedirect) {
        this.knownAutoRedirect = knownAutoRedirect;
        return getThis();
    }

    public List<ManagedGroup> getManagedGroups() {
        return managedGroups;
    }

    public V setManagedGroups(List<ManagedGroup> managedGroups) {
        this.managedGroups = managedGroups;
        return getThis();
    }

    public List<ManagedGroup> getAutoGroups() {
        return autoGroups;
    }

    public V setAutoGroups(List<ManagedGroup> autoGroups) {
        this.autoGroups = autoGroups;
        return getThis();
    }

    public List<JitGroupRule> getAdvancedGroupJitRules() {
        return advancedGroupJitRules;
    }

    public V setAdvancedGroupJitRules(List<JitGroupRule> advancedGroupJitRules) {
        this.advancedGroupJitRules = advancedGroupJitRules;
        return getThis();
    }

    public boolean isManagedGroupsRequiredForJITCreation() {
        return managedGroupsRequiredForJITCreation;
    }

    public V setManagedGroupsRequiredForJITCreation(boolean managedGroupsRequiredForJITCreation) {
        this.managedGroupsRequiredForJITCreation = managedGroupsRequiredForJITCreation;
        return getThis();
    }

    public String getName() {
        return name;
    }

    public V setName(String name) {
        this.name = name;
        return getThis();
    }

    public String getNotificationEmails() {
        return notificationEmails;
    }

    public V setNotificationEmails(String notificationEmails) {
        this.notificationEmails = notificationEmails;
        return getThis();
    }

    public List<Pair<String, String>> getUserTransformationRegexes() {
        return userTransformationRegexes;
    }

    public V setUserTransformationRegexes(List<Pair<String, String>> userTransformationRegexes) {
        this.userTransformationRegexes = userTransformationRegexes;
        return getThis();
    }

    public List<Pair<UsernameAttribute, String>> getUsernameAttributePriority() {
        return usernameAttributePriority;
    }

    /**
     * The fully qualified Pair is the same commons-lang3 type as the imported one.
     */
    public V setUsernameAttributePriority(List<org.apache.commons.lang3.tuple.Pair<UsernameAttribute, String>> usernameAttributePriority) {
        this.usernameAttributePriority = usernameAttributePriority;
        return getThis();
    }

    public boolean isSingleLogoutEnabled() {
        return singleLogoutEnabled;
    }

    public V setSingleLogoutEnabled(boolean singleLogoutEnabled) {
        this.singleLogoutEnabled = singleLogoutEnabled;
        return getThis();
    }

    /**
     * The field is nullable; both build implementations turn an empty result back into null with
     * orElse(null).
     */
    public Optional<String> getSingleLogoutReturnURL() {
        return Optional.ofNullable(singleLogoutReturnURL);
    }

    public V setSingleLogoutReturnURL(String singleLogoutReturnURL) {
        this.singleLogoutReturnURL = singleLogoutReturnURL;
        return getThis();
    }

    public IdpConfiguration.UserActivatePolicy getUserActivatePolicy() {
        return userActivatePolicy;
    }

    public V setUserActivatePolicy(IdpConfiguration.UserActivatePolicy userActivatePolicy) {
        this.userActivatePolicy = userActivatePolicy;
        return getThis();
    }

    /**
     * Returns nothing, so unlike the fluent setters it cannot appear inside a chain.
     */
    public void setRemoveNonIdpGroupsFromUser(boolean removeNonIdpGroupsFromUser) {
        this.removeNonIdpGroupsFromUser = removeNonIdpGroupsFromUser;
    }

    public IdpConfiguration.AutoCreateUserPolicy getAutoCreateUserPolicy() {
        return autoCreateUserPolicy;
    }

    public V setAutoCreateUserPolicy(IdpConfiguration.AutoCreateUserPolicy autoCreateUserPolicy) {
        this.autoCreateUserPolicy = autoCreateUserPolicy;
        return getThis();
    }

    public IdpConfiguration.UserLookupAttribute getUserLookupAttribute() {
        return userLookupAttribute;
    }

    public V setUserLookupAttribute(IdpConfiguration.UserLookupAttribute userLookupAttribute) {
        this.userLookupAttribute = userLookupAttribute;
        return getThis();
    }

    public IdpConfiguration.UserLookupTransform getUserLookupTransform() {
        return userLookupTransform;
    }

    public V setUserLookupTransform(IdpConfiguration.UserLookupTransform userLookupTransform) {
        this.userLookupTransform = userLookupTransform;
        return getThis();
    }

    public IdpConfiguration.UsernamePolicy getUsernamePolicy() {
        return usernamePolicy;
    }

    public V setUsernamePolicy(IdpConfiguration.UsernamePolicy usernamePolicy) {
        this.usernamePolicy = usernamePolicy;
        return getThis();
    }

    public boolean isHostedDomain() {
        return hostedDomain;
    }

    public V setHostedDomain(boolean hostedDomain) {
        this.hostedDomain = hostedDomain;
        return getThis();
    }

    public IdpConfiguration.UserNotFoundPolicy getUserNotFoundPolicy() {
        return userNotFoundPolicy;
    }

    public V setUserNotFoundPolicy(IdpConfiguration.UserNotFoundPolicy userNotFoundPolicy) {
        this.userNotFoundPolicy = userNotFoundPolicy;
        return getThis();
    }

    public IdpConfiguration.UserUpdateNamePolicy getUserUpdateNamePolicy() {
        return userUpdateNamePolicy;
    }

    public V setUserUpdateNamePolicy(IdpConfiguration.UserUpdateNamePolicy userUpdateNamePolicy) {
        this.userUpdateNamePolicy = userUpdateNamePolicy;
        return getThis();
    }

    public IdpConfiguration.UserUpdateEmailPolicy getUserUpdateEmailPolicy() {
        return userUpdateEmailPolicy;
    }

    public V setUserUpdateEmailPolicy(IdpConfiguration.UserUpdateEmailPolicy userUpdateEmailPolicy) {
        this.userUpdateEmailPolicy = userUpdateEmailPolicy;
        return getThis();
    }

    /**
     * Feeds the value that the copy constructor reads from the source's
     * isSsoProtectedAnonymousBrowsingEnabled.
     */
    public V setAuthenticatedAnonymousBrowsingEnabled(boolean authenticatedAnonymousBrowsingEnabled) {
        this.authenticatedAnonymousBrowsingEnabled = authenticatedAnonymousBrowsingEnabled;
        return getThis();
    }

    public boolean isAuthenticatedAnonymousBrowsingEnabled() {
        return authenticatedAnonymousBrowsingEnabled;
    }

    public V setServerName(String serverName) {
        this.serverName = serverName;
        return getThis();
    }

    public RedirectProperties getRedirectProperties() {
        return redirectProperties;
    }

    /**
     * The builder keeps this object; setting it does not change jsmRedirectProperties, which holds
     * its own value.
     */
    public V setRedirectProperties(RedirectProperties redirectProperties) {
        this.redirectProperties = redirectProperties;
        return getThis();
    }

    public RedirectProperties getJsmRedirectProperties() {
        return jsmRedirectProperties;
    }

    public V setJsmRedirectProperties(RedirectProperties jsmRedirectProperties) {
        this.jsmRedirectProperties = jsmRedirectProperties;
        return getThis();
    }

    public String getServerName() {
        return serverName;
    }

    public String getTlsFingerprint() {
        return tlsFingerprint;
    }

    public V setTlsFingerprint(String tlsFingerprint) {
        this.tlsFingerprint = tlsFingerprint;
        return getThis();
    }

    public int getIdpPriority() {
        return idpPriority;
    }

    /**
     * Values are stored as given; no range is checked here.
     */
    public V setIdpPriority(int idpPriority) {
        this.idpPriority = idpPriority;
        return getThis();
    }

    public int getLoginPageDisplayPosition() {
        return loginPageDisplayPosition;
    }

    public V setLoginPageDisplayPosition(int position) {
        this.loginPageDisplayPosition = position;
        return getThis();
    }


    public JSONArray getStoredUserAttributes() {
        return storedUserAttributes;
    }

    /**
     * Void setter: call it as a separate statement, since it does not return the builder.
     */
    public void setStoredUserAttributes(JSONArray storedUserAttribute) {
        this.storedUserAttributes = storedUserAttribute;
    }

    public boolean isRemoveUnusedUserAttributes() {
        return removeUnusedUserAttributes;
    }

    /**
     * Void like setStoredUserAttributes, so it also breaks a fluent chain.
     */
    public void setRemoveUnusedUserAttributes(boolean removeUnusedUserAttributes) {
        this.removeUnusedUserAttributes = removeUnusedUserAttributes;
    }


    /**
     * Builds OidcIdpConfiguration. It adds the client credentials, discovery URL, scopes, issuer
     * allow-list and the JWT-related settings to the common fields.
     */
    public static class Oidc extends IdpConfigurationBuilder<Oidc, OidcIdpConfiguration> {

        /**
         * super(source) first copies the common fields and validates the id; then the OIDC-only
         * values replace their declared defaults.
         */
        public Oidc(OidcIdpConfiguration source) {
            super(source);
            this.oidcDiscoveryUrl = source.getDiscoveryUrl();
            this.oidcClientId = source.getClientId();
            this.oidcClientSecret = source.getClientSecret();
            this.clientSecretExpiry = source.getClientSecretExpiry();
            this.scopes = source.getScope();
            this.issuerAllowList = source.getIssuerAllowList();
            this.issuerValidationPolicyForAuthResponse = source.getIssuerValidationPolicyForAuthResponse();
            this.unsignedJwtClaimsAllowed = source.isUnsignedJwtClaimsAllowed();
        }

        /**
         * Leaves every OIDC-only field at its declared default: null for the strings, scopes and
         * allow-list, 0L for the secret expiry, and true for unsigned JWT claims.
         */
        public Oidc(String id, IdpConfiguration.Kind kind) {
            super(id, kind);
        }

        /**
         * Arguments are positional and must follow the OidcIdpConfiguration constructor exactly.
         * Swapping two of the same type, such as the client id and client secret strings, still
         * compiles but silently swaps their values. The jit directory goes in as Optional, while
         * the single-logout return URL is unwrapped to null.
         */
        @Override
        OidcIdpConfiguration buildInternal() {
            return new OidcIdpConfiguration(
                    isMfaRequired(),
                    getMfaAttribute(),
                    getAssignGroupRules(),
                    isAutoUpdateKnownDomains(),
                    getCustomEmailAttribute(),
                    getCustomNameAttribute(),
                    getCustomGivenNameAttribute(),
                    getCustomSurnameAttribute(),
                    getNameAttributeMapping(),
                    isEnabled(),
                    getId(),
                    getJitDirectory(),
                    getKind(),
                    getKnownDomains(),
                    isCreateAllIncomingGroups(),
                    isRemoveNonIdpGroupsFromUser(),
                    getManagedGroups(),
                    getAutoGroups(),
                    getAdvancedGroupJitRules(),
                    isManagedGroupsRequiredForJITCreation(),
                    getName(),
                    getNotificationEmails(),
                    getUserTransformationRegexes(),
                    getUsernameAttributePriority(),
                    isSingleLogoutEnabled(),
                    getSingleLogoutReturnURL().orElse(null),
                    getUserActivatePolicy(),
                    getUserLookupAttribute(),
                    getUserLookupTransform(),
                    getUsernamePolicy(),
                    getUserNotFoundPolicy(),
                    getUserUpdateNamePolicy(),
                    getUserUpdateEmailPolicy(),
                    getAutoCreateUserPolicy(),
                    isHostedDomain(),
                    getIdpGroupsAttributes(),
                    getUserProfileKeyMapping(),
                    isAuthenticatedAnonymousBrowsingEnabled(),
                    getTlsFingerprint(),
                    getIdpPriority(),
                    getLoginPageDisplayPosition(),
                    getOidcClientId(),
                    getOidcClientSecret(),
                    getClientSecretExpiry(),
                    getOidcDiscoveryUrl(),
                    getScopes(),
                    getIssuerAllowList(),
                    getRedirectProperties(),
                    getJsmRedirectProperties(),
                    getStoredUserAttributes(),
                    isRemoveUnusedUserAttributes(),
                    getIssuerValidationPolicy(),
                    isUnsignedJwtClaimsAllowed()
            );
        }

        /**
         * Returning this with the concrete type is what lets the inherited setters hand back an
         * Oidc.
         */
        @Override
        Oidc getThis() {
            return this;
        }

        /**
         * Stored and passed on by reference, so changes to the array's elements after setting it
         * reach the built configuration.
         */
        private String[] issuerAllowList;

        private String oidcDiscoveryUrl;

        private String oidcClientId;

        private String oidcClientSecret;

        /**
         * Defaults to 0L rather than null, but the setter accepts null and build passes it through
         * unchanged.
         */
        private Long clientSecretExpiry = 0L;

        private Set<String> scopes;

        private OidcIdpUtil.IssuerValidationPolicyForAuthResponse issuerValidationPolicyForAuthResponse;

        /**
         * Defaults to true on a fresh builder; the copy constructor takes the source's value
         * instead.
         */
        private boolean unsignedJwtClaimsAllowed = true;

        public String getOidcDiscoveryUrl() {
            return oidcDiscoveryUrl;
        }

        public Oidc setOidcDiscoveryUrl(String oidcDiscoveryUrl) {
            this.oidcDiscoveryUrl = oidcDiscoveryUrl;
            return this;
        }

        public String getOidcClientId() {
            return oidcClientId;
        }

        public Oidc setOidcClientId(String oidcClientId) {
            this.oidcClientId = oidcClientId;
            return this;
        }

        public String getOidcClientSecret() {
            return oidcClientSecret;
        }

        public Oidc setOidcClientSecret(String oidcClientSecret) {
            this.oidcClientSecret = oidcClientSecret;
            return this;
        }

        public Long getClientSecretExpiry() {
            return clientSecretExpiry;
        }

        public Oidc setClientSecretExpiry(Long clientSecretExpiry) {
            this.clientSecretExpiry = clientSecretExpiry;
            return this;
        }

        public Set<String> getScopes() {
            return scopes;
        }

        public Oidc setScopes(Set<String> scopes) {
            this.scopes = scopes;
            return this;
        }

        /**
         * JSONArray is iterable, so its elements are collected into an insertion-ordered vavr set,
         * each one is turned into its toString form, and the result is converted to a
         * java.util.Set. Duplicates disappear: ["openid","email","openid"] yields the two scopes
         * openid and email. Two different elements with the same text, such as the number 1 and
         * the string "1", also merge into one after mapping.
         */
        public Oidc setScopes(JSONArray scopes) {
            this.scopes = io.vavr.collection.LinkedHashSet.ofAll(scopes).map(Object::toString).toJavaSet();
            return this;
        }

        public String[] getIssuerAllowList() {
            return issuerAllowList;
        }

        public Oidc setIssuerAllowList(String[] issuerAllowList) {
            this.issuerAllowList = issuerAllowList;
            return this;
        }

        /**
         * The setter and its getter use a shorter name than the field; build reads the value
         * through getIssuerValidationPolicy.
         */
        public Oidc setIssuerValidationPolicy(OidcIdpUtil.IssuerValidationPolicyForAuthResponse issuerValidationPolicyForAuthResponse) {
            this.issuerValidationPolicyForAuthResponse = issuerValidationPolicyForAuthResponse;
            return this;
        }

        public Oidc setUnsignedJwtClaimsAllowed(boolean unsignedJwtClaimsAllowed) {
            this.unsignedJwtClaimsAllowed = unsignedJwtClaimsAllowed;
            return this;
        }

        public OidcIdpUtil.IssuerValidationPolicyForAuthResponse getIssuerValidationPolicy() {
            return issuerValidationPolicyForAuthResponse;
        }

        public boolean isUnsignedJwtClaimsAllowed() {
            return unsignedJwtClaimsAllowed;
        }

    }

    /**
     * Builds SamlIdpConfiguration. It adds the endpoint URLs, application id and secret, signing
     * certificates, NameID, issuer and AuthnContext settings, and the assertion-handling flags to
     * the common fields.
     */
    public static class Saml extends IdpConfigurationBuilder<Saml, SamlIdpConfiguration> {

        /**
         * super(source) copies the common fields and validates the id; then each SAML-only field
         * is overwritten from the source, including the ones that have non-null declared defaults.
         */
        public Saml(SamlIdpConfiguration source) {
            super(source);
            this.idpUrl = source.getIdpURL();
            this.applicationId = source.getApplicationId();
            this.clientSecret = source.getClientSecret();
            this.signingCerts = source.getSigningCerts();
            this.encryptedAssertionsRequired = source.isEncryptedAssertionsRequired();
            this.rejectUnsolicitedResponses = source.isRejectUnsolicitedResponses();
            this.instantLoginUrlInSession = source.isInstantLoginUrlInSession();
            this.usePostBinding = source.isUsePostBinding();
            this.metadataURL = source.getMetadataUrl();
            this.idpEntityId = source.getIdpEntityId();
            this.idpSingleLogoutServiceURL = source.getSingleLogoutServiceURL();
            this.requestedAuthnContextPolicy = source.getRequestedAuthnContextPolicy();
            this.requestedAuthnContextComparison = source.getRequestedAuthnContextComparison();
            this.authnCtxClassRef = source.getAuthnContextClassRef();
            this.issuerPolicy = source.getIssuerPolicy();
            this.issuer = source.getIssuer();
            this.allowCreate = source.getAllowCreate();
            this.customNameIdFormat = source.getCustomNameIdFormat();
            this.nameIdFormat = source.getNameIdFormat();
            this.sessionIdValidationPolicy = source.getSessionIdentificationValidationPolicy();
            this.autoRefreshMetadataEnabled = source.isAutoRefreshMetadataEnabled();
        }

        /**
         * Leaves the SAML-only fields at their declared defaults: false for the flags and the
         * listed enum values for the policies.
         */
        public Saml(String id, IdpConfiguration.Kind kind) {
            super(id, kind);
        }

        /**
         * Positional like the OIDC version but in a different order: allowCreate comes third, and
         * the single-logout return URL follows the IdP logout service URL near the end. Each
         * Optional-returning getter is unwrapped with orElse(null), so an unset or null value
         * reaches the constructor as null, while nameIdFormat and issuerPolicy go through as plain
         * values.
         */
        @Override
        protected SamlIdpConfiguration buildInternal() {
            return  new SamlIdpConfiguration(
                    isMfaRequired(),
                    getMfaAttribute(),
                    getAllowCreate(),
                    getAssignGroupRules(),
                    isAutoUpdateKnownDomains(),
                    getCustomEmailAttribute(),
                    getCustomNameAttribute(),
                    getCustomGivenNameAttribute(),
                    getCustomSurnameAttribute(),
                    getNameAttributeMapping(),
                    isEnabled(),
                    getId(),
                    getJitDirectory(),
                    getKind(),
                    getKnownDomains(),
                    isCreateAllIncomingGroups(),
                    isRemoveNonIdpGroupsFromUser(),
                    getManagedGroups(),
                    getAutoGroups(),
                    getAdvancedGroupJitRules(),
                    isManagedGroupsRequiredForJITCreation(),
                    getName(),
                    getNotificationEmails(),
                    getUserTransformationRegexes(),
                    getUsernameAttributePriority(),
                    isSingleLogoutEnabled(),
                    getUserActivatePolicy(),
                    getUserLookupAttribute(),
                    getUserLookupTransform(),
                    getUsernamePolicy(),
                    getUserNotFoundPolicy(),
                    getUserUpdateNamePolicy(),
                    getUserUpdateEmailPolicy(),
                    getAutoCreateUserPolicy(),
                    isHostedDomain(),
                    getIdpGroupsAttributes(),
                    getUserProfileKeyMapping(),
                    isAuthenticatedAnonymousBrowsingEnabled(),
                    getTlsFingerprint(),
                    getIdpPriority(),
                    getLoginPageDisplayPosition(),
                    getAuthnCtxClassRef(),
                    getCustomNameIdFormat().orElse(null),
                    isEncryptedAssertionsRequired(),
                    isRejectUnsolicitedResponses(),
                    isInstantLoginUrlInSession(),
                    isUsePostBinding(),
                    getIdpUrl(),
                    getApplicationId(),
                    getClientSecret(),
                    getIssuer().orElse(null),
                    getIssuerPolicy(),
                    getMetadataURL().orElse(null),
                    getIdpEntityId().orElse(null),
                    getNameIdFormat(),
                    getSessionIdValidationPolicy().orElse(null),
                    getSigningCerts(),
                    getIdpSingleLogoutServiceURL().orElse(null),
                    getSingleLogoutReturnURL().orElse(null),
                    getRequestedAuthnContextComparison(),
                    getRequestedAuthnContextPolicy(),
                    isAutoRefreshMetadataEnabled(),
                    getRedirectProperties(),
                    getJsmRedirectProperties(),
                    getStoredUserAttributes(),
                    isRemoveUnusedUserAttributes()
            );
        }

        /**
         * Returning this with the concrete type is what lets the inherited setters hand back a
         * Saml.
         */
        @Override
        Saml getThis() {
            return this;
        }

        private String idpUrl;

        private String applicationId;

        private String clientSecret;

        private String idpSingleLogoutServiceURL;

        /**
         * Null on a fresh builder. The list and its byte arrays are held and passed on by
         * reference.
         */
        private List<byte[]> signingCerts;

        private String metadataURL;

        private String idpEntityId;

        private String customNameIdFormat;

        private String issuer;

        private boolean encryptedAssertionsRequired = false;

        private boolean rejectUnsolicitedResponses = false;

        private boolean instantLoginUrlInSession = false;

        private boolean usePostBinding = false;

        private boolean autoRefreshMetadataEnabled = false;

        /**
         * Defaults to the SAML 2.0 authentication context class for password-protected transport.
         * How it is used depends on requestedAuthnContextPolicy, which defaults to DO_NOT_SEND.
         */
        private String authnCtxClassRef = "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport";

        private IdpConfiguration.AllowCreate allowCreate = IdpConfiguration.AllowCreate.TRUE;

        private SamlIdpConfiguration.IssuerPolicy issuerPolicy = SamlIdpConfiguration.IssuerPolicy.DEFAULT;

        private IdpConfiguration.NameIdFormat nameIdFormat = IdpConfiguration.NameIdFormat.DEFAULT;

        /**
         * Non-null by default through getDefault(), but setSessionIdValidationPolicy accepts null.
         * In that case the getter returns empty and build passes null.
         */
        private SAMLSessionIdentification.ValidationPolicy sessionIdValidationPolicy = SAMLSessionIdentification.ValidationPolicy.getDefault();

        private SamlIdpConfiguration.RequestedAuthnContextComparison requestedAuthnContextComparison = SamlIdpConfiguration.RequestedAuthnContextComparison.EXACT;

        private SamlIdpConfiguration.RequestedAuthnContextPolicy requestedAuthnContextPolicy = SamlIdpConfiguration.RequestedAuthnContextPolicy.DO_NOT_SEND;

        public String getIdpUrl() {
            return idpUrl;
        }

        public String getApplicationId() {
            return applicationId;
        }

        public String getClientSecret() {
            return clientSecret;
        }

        public Saml setIdpUrl(String idpUrl) {
            this.idpUrl = idpUrl;
            return this;
        }

        public Saml setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Saml setClientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
            return this;
        }

        /**
         * The field is nullable, so callers get an Optional; build unwraps it back to null.
         */
        public Optional<String> getIdpSingleLogoutServiceURL() {
            return Optional.ofNullable(idpSingleLogoutServiceURL);
        }

        public Saml setIdpSingleLogoutServiceURL(String idpSingleLogoutServiceURL) {
            this.idpSingleLogoutServiceURL = idpSingleLogoutServiceURL;
            return this;
        }

        public List<byte[]> getSigningCerts() {
            return signingCerts;
        }

        /**
         * Keeps the caller's list, so certificates added to it later are also visible to build.
         */
        public Saml setSigningCerts(List<byte[]> signingCerts) {
            this.signingCerts = signingCerts;
            return this;
        }

        public boolean isEncryptedAssertionsRequired() {
            return encryptedAssertionsRequired;
        }

        public Saml setEncryptedAssertionsRequired(boolean encryptedAssertionsRequired) {
            this.encryptedAssertionsRequired = encryptedAssertionsRequired;
            return this;
        }

        public boolean isRejectUnsolicitedResponses() {
            return rejectUnsolicitedResponses;
        }

        public Saml setRejectUnsolicitedResponses(boolean rejectUnsolicitedResponses) {
            this.rejectUnsolicitedResponses = rejectUnsolicitedResponses;
            return this;
        }

        public boolean isInstantLoginUrlInSession() {
            return instantLoginUrlInSession;
        }

        public Saml setInstantLoginUrlInSession(boolean instantLoginUrlInSession) {
            this.instantLoginUrlInSession = instantLoginUrlInSession;
            return this;
        }

        public boolean isUsePostBinding() {
            return usePostBinding;
        }

        public Saml setUsePostBinding(boolean usePostBinding) {
            this.usePostBinding = usePostBinding;
            return this;
        }

        /**
         * Null on a fresh builder, so the result is empty until setMetadataURL is called with a
         * value.
         */
        public Optional<String> getMetadataURL() {
            return Optional.ofNullable(metadataURL);
        }

        public Saml setMetadataURL(String metadataURL) {
            this.metadataURL = metadataURL;
            return this;
        }

        public Optional<String> getIdpEntityId() {
            return Optional.ofNullable(idpEntityId);
        }

        public Saml setIdpEntityId(String idpEntityId) {
            this.idpEntityId = idpEntityId;
            return this;
        }

        public IdpConfiguration.AllowCreate getAllowCreate() {
            return allowCreate;
        }

        public Saml setAllowCreate(IdpConfiguration.AllowCreate allowCreate) {
            this.allowCreate = allowCreate;
            return this;
        }

        public String getAuthnCtxClassRef() {
            return authnCtxClassRef;
        }

        public Saml setAuthnCtxClassRef(String authnCtxClassRef) {
            this.authnCtxClassRef = authnCtxClassRef;
            return this;
        }

        /**
         * Null means no custom format; build passes null in that case, next to the separate
         * nameIdFormat enum.
         */
        public Optional<String> getCustomNameIdFormat() {
            return Optional.ofNullable(customNameIdFormat);
        }

        public Saml setCustomNameIdFormat(String customNameIdFormat) {
            this.customNameIdFormat = customNameIdFormat;
            return this;
        }

        /**
         * Returns empty until set. build passes null together with the issuerPolicy value, which
         * defaults to DEFAULT.
         */
        public Optional<String> getIssuer() {
            return Optional.ofNullable(issuer);
        }

        public Saml setIssuer(String issuer) {
            this.issuer = issuer;
            return this;
        }

        public SamlIdpConfiguration.IssuerPolicy getIssuerPolicy() {
            return issuerPolicy;
        }

        public Saml setIssuerPolicy(SamlIdpConfiguration.IssuerPolicy issuerPolicy) {
            this.issuerPolicy = issuerPolicy;
            return this;
        }

        public IdpConfiguration.NameIdFormat getNameIdFormat() {
            return nameIdFormat;
        }

        public Saml setNameIdFormat(IdpConfiguration.NameIdFormat nameIdFormat) {
            this.nameIdFormat = nameIdFormat;
            return this;
        }

        /**
         * Wrapped because a null can be set even though the default is not null.
         */
        public Optional<SAMLSessionIdentification.ValidationPolicy> getSessionIdValidationPolicy() {
            return Optional.ofNullable(sessionIdValidationPolicy);
        }

        public Saml setSessionIdValidationPolicy(SAMLSessionIdentification.ValidationPolicy sessionIdValidationPolicy) {
            this.sessionIdValidationPolicy = sessionIdValidationPolicy;
            return this;
        }

        public SamlIdpConfiguration.RequestedAuthnContextComparison getRequestedAuthnContextComparison() {
            return requestedAuthnContextComparison;
        }

        public Saml setRequestedAuthnContextComparison(SamlIdpConfiguration.RequestedAuthnContextComparison requestedAuthnContextComparison) {
            this.requestedAuthnContextComparison = requestedAuthnContextComparison;
            return this;
        }

        public SamlIdpConfiguration.RequestedAuthnContextPolicy getRequestedAuthnContextPolicy() {
            return requestedAuthnContextPolicy;
        }

        public Saml setRequestedAuthnContextPolicy(SamlIdpConfiguration.RequestedAuthnContextPolicy requestedAuthnContextPolicy) {
            this.requestedAuthnContextPolicy = requestedAuthnContextPolicy;
            return this;
        }

        public boolean isAutoRefreshMetadataEnabled() {
            return autoRefreshMetadataEnabled;
        }

        /**
         * Defaults to false on a fresh builder; the copy constructor takes the source's value.
         */
        public Saml setAutoRefreshMetadataEnabled(boolean autoRefreshMetadataEnabled) {
            this.autoRefreshMetadataEnabled = autoRefreshMetadataEnabled;
            return this;
        }

    }

}
