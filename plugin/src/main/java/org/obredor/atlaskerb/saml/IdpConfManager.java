/*
 * Manages identity provider configurations, the service provider's signing keys and recorded login
 * tests, all kept as files under a saml folder in the host application's home directory, while
 * global switches live in plugin settings. Each provider is stored in providers/<id>/provider.xml:
 * parseIdpProvider turns that file into a SAML or OIDC configuration, and persistProvider rebuilds
 * the file from a configuration. Reads go through currentState, which keeps the parsed providers
 * and drafts in an AtomicReference tagged with a state id held in settings. The writes to provider
 * and draft files store a fresh random id, so the next read parses the folders again. Signing keys
 * are keystore files named by the SHA-256 fingerprint of their certificate, and a marker file
 * names the active one. Test runs are per-test folders holding request and response files plus a
 * test.properties file; these are pruned to ten after a new test starts and dropped after three
 * days when listed.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.obtetro.jsonmapping.JsonMapping;
import com.obtetro.oidc.OidcData;
import com.obtetro.runtimetrust.Fingerprint;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import io.vavr.CheckedRunnable;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import jakarta.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import obredor.shaded.org.opensaml.security.credential.Credential;
import obredor.shaded.org.opensaml.security.x509.BasicX509Credential;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.config.ConfigNameSpaces;
import org.obredor.atlaskerb.debuginfo.DebugInfo;
import org.obredor.atlaskerb.debuginfo.DebugInfoWriter;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.FederatedIdentityResponseEvaluationResult;
import org.obredor.atlaskerb.identityproviders.GroupEvaluation;
import org.obredor.atlaskerb.identityproviders.GroupResult;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.ManagedGroup;
import org.obredor.atlaskerb.identityproviders.ResponseEvaluationCode;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.identityproviders.model.AssignGroupRule;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpUtil;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLibWrapper;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLibWrapperFactory;
import org.obredor.atlaskerb.identityproviders.oidc.evaluation.OidcResponseEvaluationResult;
import org.obredor.atlaskerb.identityproviders.oidc.evaluation.OidcTestRecord;
import org.obredor.atlaskerb.identityproviders.saml.evaluation.SAMLResponseEvaluationResult;
import org.obredor.atlaskerb.saml.login.RedirectProperties;
import org.obredor.atlaskerb.saml.util.JitGroupRule;
import org.obredor.atlaskerb.security.XmlSecurity;
import org.obredor.atlaskerb.settings.PluginSettingsWrapper;
import org.obredor.atlaskerb.upgrade.configuration.IdpConfigurationUpgrade;
import org.obredor.atlaskerb.utils.DateTimeUtil;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.obredor.atlaskerb.utils.ListParseUtils;
import org.obredor.samllib.OpenSamlInit;
import org.obredor.samllib.SigningKeyCrypto;
import org.obredor.samllib.tools.SamlKeyGenerator;
import org.obredor.samllib.validation.SAMLSessionIdentification;
import org.obredor.samllib.validation.SamlResponseValidationResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Spring component, built once by injection, that other classes share for provider lookup, URL
 * building, key handling and test recording. Its DebugInfo role is served by asJson, which reports
 * the redirect delay, the username/password link switch and the known settings values.
 */
@Component
public class IdpConfManager implements DebugInfo {

    /**
     * Used both as the folder name under the saml folder and as the path segment in admin URLs, so
     * getIdPIdFromPath and IdpServletUtil.getId find an id by looking for this same text in
     * request paths.
     */
    public static final String IDENTITY_PROVIDERS_URL_ROOT = "providers";
    public static final String MFA_ATTRIBUTE = "mfaAttribute";
    public static final String MFA_REQUIRED = "mfaRequired";
    public static final String SINGLE_LOGOUT_SERVICE_URL = "singleLogoutServiceURL";
    public static final String SINGLE_LOGOUT_RETURN_URL = "singleLogoutReturnURL";
    /**
     * Limits accepted ids in isValidIdpId and also sets the length of ids made by nextId, so a
     * generated id always passes the length check.
     */
    public static final int IDP_ID_MAX_LENGTH = 20;
    public static final String ENCRYPTED_ASSERTIONS_REQUIRED = "encryptedAssertionsRequired";
    public static final String REJECT_UNSOLICITED_RESPONSES = "rejectUnsolicitedResponses";
    public static final String INSTANT_LOGINURL_IN_SESSION = "instantLoginUrlInSession";
    public static final String USE_POST_BINDING = "usePostBinding";

    /**
     * IdP configuration XML fields.
     */
    private static final String IDP_URL = "idpURL";
    private static final String APPLICATION_ID = "applicationId";
    private static final String CLIENT_SECRET = "clientSecret";
    private static final String METADATA_URL = "metadataURL";
    private static final String IDP_ENTITY_ID = "idpEntityId";
    private static final String SINGLE_LOGOUT_ENABLED = "singleLogoutEnabled";
    private static final String TLS_FINGERPRINT = "tlsFingerprint";
    private static final String NAME = "name";
    private static final String PROVIDER_ELEM = "provider";
    private static final String USER_NOT_FOUND_POLICY = "userNotFoundPolicy";
    private static final String OLD_USER_UPDATE_POLICY = "userUpdatePolicy";
    private static final String USER_UPDATE_NAME_POLICY = "userUpdateNamePolicy";
    private static final String USER_UPDATE_EMAIL_POLICY = "userUpdateEmailPolicy";
    private static final String USER_ACTIVATE_POLICY = "userActivatePolicy";
    /**
     * Old structure of group mappings. Superseded by assignGroupRules and converted when parsing.
     */
    private static final String DEFAULT_GROUPS = "defaultGroups";
    /**
     * Old format of default group rules. Converted when parsing.
     */
    private static final String DEFAULT_GROUPS_RULES = "defaultGroupsRules";

    private static final String ASSIGN_GROUP_RULES = "assignGroupRules";
    private static final String KNOWN_DOMAINS = "knownDomains";
    private static final String AUTO_UPDATE_KNOWN_DOMAINS = "autoAddKnownDomains";
    private static final String REDIRECT_GROUPS = "redirectGroups";
    private static final String JIT_DIRECTORY = "jitDirectory";
    private static final String USER_PROFILE_KEY_MAPPING = "userProfileKeyMapping";
    private static final String ENABLED = "enabled";
    private static final String USERNAME_ATTRIBUTE = "usernameAttribute";
    private static final String CUSTOM_USERNAME_ATTRIBUTE_NAME = "customUsernameAttributeName";
    /**
     * One day in milliseconds, 86,400,000, held as an int; getRecordedTests multiplies it by 3,
     * giving 259,200,000, which still fits well below the int limit of 2,147,483,647.
     */
    private static final int DAY = 1000 * 60 * 60 * 24;
    private static final String TEST_NOTIFICATIONS_EMAIL = "testNotificationEmailAddresses";
    private static final String USERNAME_POLICY = "usernamePolicy";
    private static final String REDIRECT_POLICY = "redirectPolicy";
    private static final String JSM_REDIRECT_PROPERTIES = "jsmRedirectProperties";
    private static final String CERTIFICATE = "certificate";
    private static final String VISIBLE = "visible";
    private static final String SSO_ON_LOGOUT = "visibleOnLogout";
    private static final String HOSTED_DOMAIN = "hostedDomain";
    private static final String SEND_LOGIN_HINT = "sendLoginHint";
    private static final String REDIRECT_WHEN_USER_IS_NOT_FOUND = "redirectWhenUserIsNotFound";
    private static final String GROUP_MATCHING_POLICY = "groupMatchingPolicy";
    private static final String DIRECTORY_MATCHING_POLICY = "directoryMatchingPolicy";
    private static final String USER_LOOKUP_ATTRIBUTE = "userLookupAttribute";
    private static final String USER_LOOKUP_TRANSFORM = "userLookupTransform";
    private static final String KIND = "kind";
    private static final String PROTOCOL = "protocol";
    private static final String IDP_PRIORITY = "idpPriority";
    private static final String LOGIN_PAGE_DISPLAY_POSITION = "loginPageDisplayPosition";
    private static final String BASE_URL = "baseURL";
    private static final String SAML_STATE_ID = "samlStateId";
    private static final String CUSTOM_NAME_ATTRIBUTE = "customNameAttribute";
    private static final String CUSTOM_GIVEN_NAME_ATTRIBUTE = "customGivenNameAttribute";
    private static final String CUSTOM_SURNAME_ATTRIBUTE = "customSurnameAttribute";
    private static final String NAME_ATTRIBUTE_MAPPING_FIELD = "nameAttributeMapping";
    private static final String CUSTOM_EMAIL_ATTRIBUTE = "customEmailAttribute";
    private static final String REQUESTED_AUTHN_CONTEXT_POLICY = "requestedAuthnContextPolicy";
    private static final String REQUESTED_AUTHN_CONTEXT_COMPARISON = "requestedAuthnContextComparison";
    private static final String AUTHN_CONTEXT_CLASS_REF = "authnContextClassRef";
    private static final String ISSUER_POLICY = "issuerPolicy";
    private static final String ISSUER = "issuer";
    private static final String CREATE_ALL_INCOMING_GROUPS = "createAllIncomingGroups";
    private static final String REMOVE_NON_IDP_GROUPS_FROM_USER = "removeNonIdpGroupsFromUser";
    private static final String MANAGED_GROUP = "managedGroup";
    private static final String AUTO_GROUP = "autoGroup";
    /**
     * Old field for whether at least one managed group is required to create/activate. Superseded by
     * autoCreateUserPolicy.
     */
    private static final String MANAGED_GROUPS_REQUIRED_FOR_USER_CREATION = "atLeastOneManagedGroupRequiredForJITCreation";
    private static final String AUTO_CREATE_USER_POLICY = "autoCreateUserPolicy";
    private static final String ADVANCED_GROUP_BASED_JIT_RULES = "advancedGroupBasedJitRules";
    private static final String MATCHED_USER_DIRECTORIES = "userDirectories";
    private static final String ALLOW_CREATE = "allowCreate";
    private static final String NAMEID_FORMAT = "nameIdFormat";
    private static final String CUSTOM_NAMEID_FORMAT = "customNameIdFormat";
    private static final String REDIRECT_CUSTOM_PROGRESS_DELAY = "redirectCustomProgressDelay";
    private static final String USERNAME_PASSWORD_LOGIN_LINK_ENABLED = "usernamePasswordLoginLinkEnabled";
    private static final String LOGIN_ENABLED_FOR_JSD = "loginEnabledForJSD";
    private static final String INHERIT_REDIRECT_RULES_IN_JSM = "inheritRedirectRulesInJsm";
    private static final String REGEX_TUPLES = "regexTuples";
    private static final String USERNAME_ATTRIBUTE_PRIORITY = "usernameAttributePriority";
    private static final String KNOWN_AUTO_REDIRECT = "knownAutoRedirect";
    private static final String SESSION_IDENTIFICATION_VALIDATION_POLICY = "sessionIdentificationValidationPolicy";
    private static final String AUTO_REFRESH_METADATA_ENABLED = "autoRefreshMetadataEnabled";
    private static final String IDP_GROUPS_ATTRIBUTE = "idpGroupsAttribute";
    private static final String SSO_PROTECTED_ANONYMOUS_BROWSING_ENABLED = "authenticatedAnonymousBrowsingEnabled";
    private static final String OIDC_CLIENT_ID = "oidcClientId";
    private static final String OIDC_CLIENT_SECRET = "oidcClientSecret";
    private static final String OIDC_CLIENT_SECRET_EXPIRY = "oidcClientSecretExpiry";
    private static final String OIDC_DISCOVERY_URL = "oidcDiscoveryUrl";
    private static final String OIDC_SCOPES = "oidcScopes";
    private static final String OIDC_ISSUER_VALIDATION_POLICY_FOR_AUTH_RESPONSE = "oidcIssuerValidationPolicyForAuthResponse";
    private static final String OIDC_UNSIGNED_JWT_CLAIMS_ALLOWED = "oidcUnsignedJwtClaimsAllowed";
    private static final String OIDC_ISSUER_ALLOWLIST = "oidcIssuerAllowList";
    private static final String STORED_USER_ATTRIBUTES = "storedUserAttributes";
    private static final String REMOVE_UNUSED_USER_ATTRIBUTES = "removeUnusedUserAttributes";

    private static final Logger log = LoggerFactory.getLogger(IdpConfManager.class);

    /**
     * Source of the home directory that every file path here is built from, so all providers,
     * drafts, keys and tests sit below hostApp.getHomeDirectory()/saml.
     */
    private final HostApp hostApp;
    private final ApplicationProperties applicationProperties;
    private final PluginSettingsWrapper settings;
    private final PluginLicenseManager pluginLicenseManager;
    private final OidcLibWrapper oidcLibWrapper;
    private final OidcIdpUtil oidcIdpUtil;
    /**
     * Compare and set will be used to replace invalid or null providerState for concurrency.
     */
    private final AtomicReference<ProviderState> state = new AtomicReference<>();
    /**
     * One generator shared by keystore password creation and key generation in generateKeyFile.
     */
    private final SecureRandom secureRandom = new SecureRandom();
    /**
     * Mapping of username to redirect ISODateTime.
     */
    private final Map<String, String> doubleRedirectedUsers = Collections.synchronizedMap(new HashMap<>());

    /**
     * Cached service provider signing credential. promoteActiveCertificate sets it to null and
     * getSpSigningCredential reloads it from the active keystore when it is null or when the
     * active key id has moved on.
     */
    private Credential authnSigningCredentials;
    /**
     * Active key id the cached credential was loaded for; getSpSigningCredential compares it with
     * the cached marker value to notice that a different key has been made active.
     */
    private String localActiveSigningKeyShaId;
    /**
     * Holds only the key "activeSigningKeyShaId"; entries expire one minute after being written,
     * so the marker file is read at most about once a minute through
     * getActiveSigningKeyShaIdCached.
     */
    private final Cache<String, Object> oneMinuteCache;
    /**
     * Asked to rewrite the debug info file at the end of every persistProvider call.
     */
    private final DebugInfoWriter debugInfoWriter;

    /**
     * Decides whether a user may be created or activated, going by the provider's auto-create
     * policy. MATCHED_GROUPS needs one of the provider's auto groups among the IdP groups; for
     * example auto groups {admins} and IdP groups {dev, admins} give true. ANY_GROUP needs at
     * least one IdP group. ALWAYS and ADVANCED return true, ADVANCED being judged later when
     * creation is tried. A null policy or an unhandled value also gives true. Any exception,
     * including one from the debug logging, makes the result false.
     */
    public static boolean hasRequiredGroupsForCreationOrActivation(IdpConfiguration idp, GroupEvaluation evaluation) {
        try {
            // All the logging is behind the debug check, so the group sets are only joined into
            // strings when they will be printed.
            if (log.isDebugEnabled()) {
                log.debug("KSSO Group evaluation...");
                log.debug("KSSO groupEvaluation.getAllIdpGroupNames(): {}", ListParseUtils
                        .iterableToCommaSeparatedString(evaluation.getAllIdpGroupNames()));
                log.debug("KSSO groupEvaluation.getManagedGroups(): {}", Option
                        .of(evaluation.getManagedGroups())
                        .map(groups -> groups.stream().map(GroupResult::getName).collect(Collectors.toSet()))
                        .map(ListParseUtils::iterableToCommaSeparatedString)
                        .getOrElse("<empty>"));
                log.debug("KSSO groupEvaluation.getUnmanagedIdpGroups(): {}", ListParseUtils
                        .iterableToCommaSeparatedString(evaluation.getUnmanagedIdpGroups()));
                log.debug("KSSO groupEvaluation.getUnknownIdpGroups(): {}", ListParseUtils
                        .iterableToCommaSeparatedString(evaluation.getUnknownIdpGroups()));
            }
            // Check the user is in the required groups to be created or activated as specified
            IdpConfiguration.AutoCreateUserPolicy autoCreateUserPolicy = idp.getAutoCreateUserPolicy();
            if (log.isDebugEnabled()) {
                log.debug("Running KSSO Auto create groups...");
                log.debug("KSSO auto create user policy: {}", autoCreateUserPolicy);
            }
            // A null policy skips the switch and reaches the default return of true below.
            if (autoCreateUserPolicy != null) {
                switch (autoCreateUserPolicy) {
                    case MATCHED_GROUPS:
                        boolean responseContainsAutoGroups = isResponseContainsAutoGroups(idp, evaluation);
                        if (responseContainsAutoGroups) {
                            log.debug("KSSO Found matched groups, creating or activating user");
                            return responseContainsAutoGroups;
                        }
                        log.debug("KSSO Did not find any matched groups, will not create or activate user");
                        return responseContainsAutoGroups;
                    case ANY_GROUP:
                        boolean responseContainsGroups = isResponseContainsAnyGroup(evaluation);
                        if (responseContainsGroups) {
                            log.debug("KSSO Response contains groups, creating or activating user");
                            return responseContainsGroups;
                        }
                        log.debug("KSSO Response did not contain groups, will not create or activate user");
                        return responseContainsGroups;
                    case ALWAYS:
                        log.debug("Always create or activate user, creating or activating user");
                        return true;
                    case ADVANCED:
                        log.debug("Advanced group based jit");
                        // Evaluated when user is tried to be created or activated
                        return true;
                    default:
                        break;
                }
            }
            log.debug("Will create or activate user, no groups required"); // Default policy
            return true;
        } catch (Exception ignored) { }
        return false;
    }

    /**
     * A null group set is treated as empty, so a response carrying no group information counts as
     * having no groups and the ANY_GROUP policy returns false.
     */
    private static boolean isResponseContainsAnyGroup(GroupEvaluation groupEvaluation) {
        Set<String> groupNames = Option.of(groupEvaluation.getAllIdpGroupNames())
                .getOrElse(HashSet::new);
        return !groupNames.isEmpty();
    }

    /**
     * Builds the auto group names and the IdP group names as vavr lists, each falling back to an
     * empty list when the provider, the evaluation or its group set is null, and returns whether
     * they share any name. With auto groups {staff} and IdP groups {staff, dev} the result is
     * true; with no auto groups configured it is false whatever the IdP sends.
     */
    private static boolean isResponseContainsAutoGroups(IdpConfiguration idp, GroupEvaluation groupEvaluation) {
        io.vavr.collection.List<String> idpAutoGroupNames = Option.of(idp.getAutoGroups())
                .map(io.vavr.collection.List::ofAll)
                .map(autoGroups -> autoGroups.map(ManagedGroup::getName))
                .getOrElse(io.vavr.collection.List.empty());
        io.vavr.collection.List<String> idpGroupNames = Option.of(groupEvaluation)
                .flatMap(evaluation -> Option.of(evaluation.getAllIdpGroupNames()))
                .map(io.vavr.collection.List::ofAll)
                .getOrElse(io.vavr.collection.List.empty());
        return ListParseUtils.isListIntersection(idpGroupNames, idpAutoGroupNames);
    }

    /**
     * Accepts a non-blank id made only of letters and digits with at most 20 characters. For
     * example "abc123" passes, while "abc-1" fails on the hyphen, a 21 character id fails on
     * length, and null or blank fails at the first filters.
     */
    public static boolean isValidIdpId(String id) {
        return Option.of(id)
                .filter(StringUtils::isNotBlank)
                .filter(StringUtils::isAlphanumeric)
                .filter(idStr -> idStr.length() <= IDP_ID_MAX_LENGTH)
                .isDefined();
    }

    /**
     * Wires collaborators and loads the first provider snapshot. readState must run before
     * anything that calls currentState, because currentState dereferences the cached snapshot;
     * getSpSigningCredential reaches currentState through hasSamlProviders, so the state is read
     * first. The instance registers itself with hostApp and with the debug writer so those can
     * call back into it.
     */
    @Inject
    public IdpConfManager(@ComponentImport ApplicationProperties applicationProperties,
            @ComponentImport PluginSettingsFactory pluginSettingsFactory,
            @ComponentImport PluginLicenseManager pluginLicenseManager,
            JsonWrapper jsonWrapper,
            OidcLibWrapperFactory oidcLibWrapperFactory,
            HostAppFactory hostAppFactory,
            OidcIdpUtil oidcIdpUtil,
            DebugInfoWriter debugInfoWriter) {
        this.hostApp = hostAppFactory.getInstance();
        hostApp.setIdpConfManager(this);
        this.applicationProperties = applicationProperties;
        this.pluginLicenseManager = pluginLicenseManager;
        this.oidcLibWrapper = oidcLibWrapperFactory.getInstance();
        this.oidcIdpUtil = oidcIdpUtil;
        OpenSamlInit.init();

        // Settings are global plugin settings wrapped so the wrapper can resolve the home
        // directory and report to the debug writer.
        this.settings = PluginSettingsWrapper.of(pluginSettingsFactory.createGlobalSettings())
                .setHomedirectoryResolver(hostApp::getHomeDirectory)
                .setDebugInfoWriter(debugInfoWriter)
                .build();

        readState();
        authnSigningCredentials = getSpSigningCredential();
        localActiveSigningKeyShaId = getActiveSigningKeyShaId();
        oneMinuteCache = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.MINUTES).build();
        this.debugInfoWriter = debugInfoWriter;
        debugInfoWriter.setIdpConfManager(this);
    }

    /**
     * Collects only the keys listed in IDP_CONFIG_KEYS and only when their stored value is a
     * String; absent keys and values of other types are left out of the map.
     */
    public Map<String, String> getSettings() {
        Map<String, String> result = new HashMap<>();
        for (IDP_CONFIG_KEYS keys : IDP_CONFIG_KEYS.values()) {
            Object value = settings.get(keys.key);
            if (value instanceof String) {
                result.put(keys.key, (String) value);
            }
        }
        return result;
    }

    /**
     * Restores the known IdP settings from a backup properties set when the IDP subset is
     * requested; a null subset set does nothing. Each key is first removed, then looked up under
     * its prefixed name and, failing that, under its unprefixed name. A key missing under both
     * names therefore ends up removed rather than keeping its old value.
     */
    public void restoreSettings(Properties props, Set<ConfigNameSpaces.ConfigSubset> configOptions) {
        if (configOptions == null) {
            return;
        }
        if (configOptions.contains(ConfigNameSpaces.ConfigSubset.IDP)) {
            for (IDP_CONFIG_KEYS keys : IDP_CONFIG_KEYS.values()) {
                settings.remove(keys.key);
                String value = Option.of(props.getProperty(keys.key)).orElse(()
                        -> Option.of(props.getProperty(PluginKey.stripPluginPrefixForKey(keys.key)))).getOrNull();
                if (value != null) {
                    settings.put(keys.key, value);
                }
            }
            // A new state id marks the cached snapshot as stale, and the currentState call parses
            // the provider and draft folders again straight away.
            updateStateId();
            currentState();
        }
    }

    /**
     * Global IdP settings keys. Each stored key carries the plugin prefix added in the
     * constructor; hasAlias compares against that prefixed form, while hasNoPrefixAlias and
     * getKeyWithoutPrefix work with the stripped form, which is also the fallback name
     * restoreSettings reads from backups.
     */
    public enum IDP_CONFIG_KEYS {
        SAML_STATE_ID("samlStateId"),
        SAML_ENABLED("samlEnabled"),
        WARN_SAML_KEY_EXPIRES("warnSamlKeyExpires"),
        SAML_PRIVATE_KEY_PASSWORD("samlPrivateKeyPassword"),
        REDIRECT_CUSTOM_PROGRESS_DELAY("redirectCustomProgressDelay"),
        LOGIN_ENABLED_FOR_JSD("loginEnabledForJSD"),
        USE_ICON("useIcon"),
        USE_IDP_PRIORITY("useIdpPriority"),
        SAML_CERTIFICATE_ALGORITHM("samlCertificateAlgorithm")
        ;
        public final String key;
        public final ConfigNameSpaces.ConfigSubset configOption = ConfigNameSpaces.ConfigSubset.IDP;

        IDP_CONFIG_KEYS(String key) {
            this.key = PluginKey.wrapKeyWithPrefixForPluginSettings(key);
        }

        public final String getKeyWithoutPrefix() {
            return PluginKey.stripPluginPrefixForKey(key);
        }

        public boolean hasAlias(String alias) {
            return key.equals(alias);
        }

        public boolean hasNoPrefixAlias(String alias) {
            return getKeyWithoutPrefix().equals(alias);
        }
    }

    public enum NAME_ATTRIBUTE_MAPPING { FULL_NAME, FIRST_AND_LAST_NAME }

    /**
     * Rebuilds the snapshot from disk unconditionally and stores it, whatever the cached state id
     * says.
     */
    public void readState() {
        state.set(readState(currentStateId()));
    }

    /**
     * The id can be null when no write has ever stored one; ProviderState.isCurrent treats a null
     * stored id as matching a snapshot built with a null id.
     */
    private String currentStateId() {
        return (String) settings.get(IDP_CONFIG_KEYS.SAML_STATE_ID.key);
    }

    /**
     * A random UUID replaces the stored id, which makes every cached snapshot stale; callers use
     * this after changing provider or draft files.
     */
    private void updateStateId() {
        String nextId = UUID.randomUUID().toString();
        settings.put(IDP_CONFIG_KEYS.SAML_STATE_ID.key, nextId);
    }

    /**
     * Reads providers and drafts together so a snapshot and its state id always describe the same
     * moment as far as this instance can tell.
     */
    private ProviderState readState(String stateId) {
        return new ProviderState(stateId, readIdpConfigurations(), readDrafts());
    }

    public Collection<IdpConfiguration> getIdentityProviders() {
        return currentState().getIdpConfigurations();
    }

    /**
     * Renumbers providers 1, 2, 3 and so on in their natural sort order and saves only those whose
     * priority changed. For example priorities 1, 2 and 5 become 1, 2 and 3 with only the third
     * provider written. The loop works over a collected list, so the state id changes made by
     * persistProvider do not disturb it.
     */
    public void validateAndUpdateIdpPriorities() {
        int priority = 1;
        for (IdpConfiguration idpConfiguration : getIdentityProviders().stream().sorted().collect(Collectors.toList())) {
            if (idpConfiguration.getIdpPriority() != priority) {
                idpConfiguration.setIdpPriority(priority);
                persistProvider(idpConfiguration);
            }
            priority++;
        }
    }

    /**
     * Same renumbering for login page display positions, ordered by the stored position. Positions
     * 2, 9999 and 9999 become 1, 2 and 3, and all three providers are rewritten because none
     * matched.
     */
    public void validateAndUpdateIdpDisplayPositions() {
        int position = 1;
        for (IdpConfiguration idpConfiguration : getIdentityProvidersSortedByLoginDisplayPosition()) {
            if (idpConfiguration.getLoginPageDisplayPosition() != position) {
                idpConfiguration.setLoginPageDisplayPosition(position);
                persistProvider(idpConfiguration);
            }
            position++;
        }
    }

    /**
     * When priority use is on, which is the default unless the setting is "false", providers are
     * sorted by their natural order; otherwise they keep the stored snapshot order, which is
     * sorted by name when read.
     */
    public ArrayList<IdpConfiguration> getSortedIdentityProviders() {
        if (isUseIdpPriority()) {
            return getIdentityProviders().stream().sorted().collect(Collectors.toCollection(ArrayList::new));
        }

        return new ArrayList<>(getIdentityProviders());
    }

    public List<IdpConfiguration> getIdentityProvidersSortedByLoginDisplayPosition() {
        return getIdentityProviders().stream()
                .sorted(Comparator.comparing(IdpConfiguration::getLoginPageDisplayPosition))
                .collect(Collectors.toList());
    }

    public boolean hasEnabledIdentityProviders() {
        return io.vavr.collection.List.ofAll(getIdentityProviders()).exists(IdpConfiguration::isEnabled);
    }

    public boolean hasEnabledSamlProviders() {
        return io.vavr.collection.List.ofAll(getIdentityProviders()).exists(idp -> idp.isEnabled() && idp.isSaml());
    }

    public boolean hasSamlProviders() {
        return io.vavr.collection.List.ofAll(getIdentityProviders()).exists(IdpConfiguration::isSaml);
    }

    public Collection<JSONObject> getDrafts() {
        return currentState().getDrafts();
    }

    /**
     * Returns the cached snapshot while its id matches the id in settings. On a mismatch it parses
     * a new snapshot and tries to install it with compare-and-set; if another thread installed a
     * snapshot first, that one is returned instead, so concurrent callers do not overwrite each
     * other's newer state.
     */
    private ProviderState currentState() {
        ProviderState cachedState = state.get();
        String currentStateId = currentStateId();
        if (!cachedState.isCurrent(currentStateId)) {
            ProviderState nextState = readState(currentStateId);
            if (state.compareAndSet(cachedState, nextState)) {
                return nextState;
            } else {
                return state.get();
            }
        } else {
            return cachedState;
        }
    }

    /**
     * Parses each provider folder that holds a provider.xml; the folder name becomes the provider
     * id. A missing providers folder or a failed listing gives an empty list, and a provider whose
     * file fails to parse is logged and left out rather than failing the whole read.
     */
    private Collection<IdpConfiguration> readIdpConfigurations() {
        File providersDir = getProvidersDirectory();
        if (!providersDir.exists()) {
            return Collections.emptyList();
        }
        File[] providerDirs = providersDir.listFiles(file -> file.isDirectory() && getProviderXmlFile(file).exists());
        if (providerDirs == null) {
            return Collections.emptyList();
        }

        List<IdpConfiguration> configurations = new ArrayList<>();
        for (File providerDir : providerDirs) {
            File providerXmlFile = getProviderXmlFile(providerDir);
            try {
                IdpConfiguration provider = parseIdpProvider(providerXmlFile);
                configurations.add(provider);
            } catch (Exception e) {
                log.error("Exception parsing provider xml file: {}", providerXmlFile.getAbsolutePath(), e);
            }
        }

        // Sorting by name fixes the order used when priority sorting is switched off.
        configurations.sort(Comparator.comparing(IdpConfiguration::getName));
        return configurations;
    }

    /**
     * Loads the drafts that are still in progress: a draft is kept only when
     * commonWizardState.submitStatus is non-empty and not "submitted". For example "inProgress" is
     * kept, while an empty status or "submitted" is dropped. A draft without commonWizardState
     * makes getJSONObject throw, which is logged and that draft skipped.
     */
    private Collection<JSONObject> readDrafts() {
        File draftsDir = getDraftsDirectory();
        if (!draftsDir.exists()) {
            return Collections.emptyList();
        }
        File[] providerDirs = draftsDir.listFiles(file -> file.isDirectory() && getDraftFile(file).exists());
        if (providerDirs == null) {
            return Collections.emptyList();
        }

        List<JSONObject> drafts = new ArrayList<>();
        for (File providerDir : providerDirs) {
            File draftFile = getDraftFile(providerDir);
            try (InputStream is = Files.newInputStream(draftFile.toPath())) {
                String jsonText = IOUtils.toString(is, StandardCharsets.UTF_8);
                JSONObject draft = new JSONObject(jsonText);
                boolean shouldShowDraft = Option.of(draft.getJSONObject("commonWizardState"))
                        .map(json -> json.optString("submitStatus"))
                        .filter(StringUtils::isNotEmpty)
                        .filter(status -> !status.equals("submitted"))
                        .isDefined();
                if (shouldShowDraft) {
                    drafts.add(draft);
                }
            } catch (Exception e) {
                log.error("Exception parsing draft json file: " + draftFile.getAbsolutePath(), e);
            }
        }
        return drafts;
    }

    private File getProviderXmlFile(File providerDir) {
        return new File(providerDir, "provider.xml");
    }

    private File getDraftFile(File providerDir) {
        return new File(providerDir, "provider_draft.json");
    }

    /**
     * Builds a configuration from the stored XML. DOM getAttribute returns an empty string for an
     * absent attribute, so most defaults below are chosen by testing for emptiness. Enum values
     * read with valueOf throw on unknown names, which makes readIdpConfigurations log and skip
     * this provider. The same attribute names are written by persistProvider, so a field added
     * here also needs writing there.
     */
    private IdpConfiguration parseIdpProvider(File providerFile) {
        Document doc = SamlXmlParser.parseProviderDocument(providerFile);
        Element element = doc.getDocumentElement();
        String name = element.getAttribute(NAME);
        String idpURL = element.getAttribute(IDP_URL);
        String applicationid = element.getAttribute(APPLICATION_ID);
        String clientSecret = element.getAttribute(CLIENT_SECRET);
        Map<String, String> userProfileKeyMapping = JsonMapping.Read.stringMapFromJson(
                element.getAttribute(USER_PROFILE_KEY_MAPPING)).getOrElse(HashMap::new);
        // getAttribute never returns null, so an absent attribute yields "" here and the fallback
        // only guards against null.
        String mfaAttribute = Option.of(element.getAttribute(MFA_ATTRIBUTE)).getOrElse("");
        // An absent attribute gives Boolean.valueOf(""), which is false, so MFA is not required
        // unless the stored value is "true".
        boolean mfaRequired = Try.of(() -> element.getAttribute(MFA_REQUIRED))
                .mapTry(Boolean::valueOf)
                .getOrElse(Boolean.FALSE);
        // Blank means REJECT; a non-blank unknown name throws and the provider is skipped.
        String userNotFoundPolicyName = element.getAttribute(USER_NOT_FOUND_POLICY);
        IdpConfiguration.UserNotFoundPolicy userNotFoundPolicy = IdpConfiguration.UserNotFoundPolicy.REJECT;
        if (StringUtils.isNotBlank(userNotFoundPolicyName)) {
            userNotFoundPolicy = IdpConfiguration.UserNotFoundPolicy.valueOf(userNotFoundPolicyName);
        }
        String autoCreateUserPolicyName = element.getAttribute(AUTO_CREATE_USER_POLICY);
        IdpConfiguration.AutoCreateUserPolicy autoCreateUserPolicy = Try.of(() -> IdpConfiguration.AutoCreateUserPolicy.valueOf(autoCreateUserPolicyName))
                .getOrElse(() -> Try.of(() -> Boolean.parseBoolean(element.getAttribute(MANAGED_GROUPS_REQUIRED_FOR_USER_CREATION))
                        ? IdpConfiguration.AutoCreateUserPolicy.ANY_GROUP
                        : IdpConfiguration.AutoCreateUserPolicy.ALWAYS)
                        .getOrElse(IdpConfiguration.AutoCreateUserPolicy.ALWAYS));
        String userActivatePolicyName = element.getAttribute(USER_ACTIVATE_POLICY);
        IdpConfiguration.UserActivatePolicy userActivatePolicy = IdpConfiguration.UserActivatePolicy.NONE;
        if (StringUtils.isNotBlank(userActivatePolicyName)) {
            userActivatePolicy = IdpConfiguration.UserActivatePolicy.valueOf(userActivatePolicyName);
        }
        // The defaultGroups set and defaultGroupsRules map are read only so the conversion call
        // further down can fold them into assignGroupRules.
        Set<String> defaultGroups = SamlXmlParser.parseSet(element.getAttribute(DEFAULT_GROUPS));
        Map<String, String> defaultGroupsRules = JsonMapping.Read.stringMapFromJson(
                element.getAttribute(DEFAULT_GROUPS_RULES)).getOrElse(HashMap::new);
        Set<AssignGroupRule> assignGroupRules;
        // An absent attribute makes new JSONArray("") throw, so the rules fall back to an empty
        // mutable set that the conversion step can still add to.
        try {
            assignGroupRules = AssignGroupRule.getAssignRulesFromJSONArray(new JSONArray(element.getAttribute(ASSIGN_GROUP_RULES)));
        } catch (Exception e) {
            assignGroupRules = new HashSet<>();
        }
        LinkedHashSet<String> knownDomains = SamlXmlParser.parseSet(element.getAttribute(KNOWN_DOMAINS));
        // Only the exact text "true" enables this; any other value, including "TRUE", reads as
        // false.
        boolean autoUpdateKnownDomains = "true".equals(element.getAttribute(AUTO_UPDATE_KNOWN_DOMAINS));
        Set<String> redirectGroups = SamlXmlParser.parseSet(element.getAttribute(REDIRECT_GROUPS));
        String metadataURL = element.getAttribute(METADATA_URL);
        // A blank entity id becomes null, which matches persistProvider writing the attribute only
        // when it is not blank.
        String idpEntityId = StringUtils.trimToNull(element.getAttribute(IDP_ENTITY_ID));
        String tlsFingerprint = element.getAttribute(TLS_FINGERPRINT);
        // The id comes from the folder name, not from an attribute, so moving the folder changes
        // the id; updateId relies on this.
        String id = providerFile.getParentFile().getName();
        // Enabled unless stored as exactly "false", so a file lacking the attribute gives an
        // enabled provider, whereas flags such as visible below need an explicit "true".
        boolean enabled = !"false".equals(element.getAttribute(ENABLED));
        boolean singleLogoutEnabled = Boolean.parseBoolean(element.getAttribute(SINGLE_LOGOUT_ENABLED));
        String singleLogoutserviceURL = element.getAttribute(SINGLE_LOGOUT_SERVICE_URL);
        String singleLogoutReturnURL = element.getAttribute(SINGLE_LOGOUT_RETURN_URL);
        boolean authenticatedAnonymousBrowsingEnabled = Boolean.parseBoolean(element.getAttribute(SSO_PROTECTED_ANONYMOUS_BROWSING_ENABLED));
        // A blank value gives null; persistProvider omits the default policy, so both a missing
        // attribute and the default come back as null here.
        SAMLSessionIdentification.ValidationPolicy sessionIdentificationValidationPolicy = Optional.of(element.getAttribute(SESSION_IDENTIFICATION_VALIDATION_POLICY))
                .filter(StringUtils::isNotBlank)
                .map(SAMLSessionIdentification.ValidationPolicy::valueOf)
                .orElse(null);
        // Empty addresses become null, matching persistProvider, which writes the attribute only
        // for a non-null value.
        String notificationEmails = element.getAttribute(TEST_NOTIFICATIONS_EMAIL);
        if (notificationEmails.isEmpty()) {
            notificationEmails = null;
        }
        String usernamePolicyName = element.getAttribute(USERNAME_POLICY);
        IdpConfiguration.UsernamePolicy usernamePolicy;
        if (StringUtils.isBlank(usernamePolicyName)) {
            usernamePolicy = IdpConfiguration.UsernamePolicy.ANY;
        } else {
            usernamePolicy = IdpConfiguration.UsernamePolicy.valueOf(usernamePolicyName);
        }
        // Optional.of("") is present, so an absent attribute still maps through
        // Boolean.valueOf("") to false.
        boolean encryptedAssertionsRequired = Optional.of(element.getAttribute(ENCRYPTED_ASSERTIONS_REQUIRED))
                .map(Boolean::valueOf)
                .orElse(Boolean.FALSE);
        boolean rejectUnsolicitedResponses = Boolean.parseBoolean(element.getAttribute(REJECT_UNSOLICITED_RESPONSES));
        boolean instantLoginUrlInSession = Optional.of(element.getAttribute(INSTANT_LOGINURL_IN_SESSION))
                .map(Boolean::valueOf)
                .orElse(Boolean.FALSE);
        boolean usePostBinding = Optional.of(element.getAttribute(USE_POST_BINDING))
                .map(Boolean::valueOf)
                .orElse(Boolean.FALSE);
        List<byte[]> certs = new ArrayList<>();
        NodeList certList = element.getElementsByTagName(CERTIFICATE);
        for (int i = 0; i < certList.getLength(); i++) {
            Element certE = (Element) certList.item(i);
            certs.add(Base64.decodeBase64(certE.getTextContent()));
        }
        boolean visible = "true".equals(element.getAttribute(VISIBLE));
        boolean visibleOnLogout = "true".equals(element.getAttribute(SSO_ON_LOGOUT));
        boolean hostedDomain = "true".equals(element.getAttribute(HOSTED_DOMAIN));
        // Login hints are sent unless stored as exactly "false".
        boolean sendLoginHint = !"false".equals(element.getAttribute(SEND_LOGIN_HINT));
        boolean redirectWhenUserIsNotFound = "true".equals(element.getAttribute(REDIRECT_WHEN_USER_IS_NOT_FOUND));
        IdpConfiguration.MatchingPolicy groupMatchingPolicy;
        // When no groupMatchingPolicy is stored, the older invertRedirectGroups="true" selects
        // NOT_IN. Otherwise only the exact text "NOT_IN" selects NOT_IN and every other value,
        // including blank, selects IN.
        if (StringUtils.isBlank(element.getAttribute(GROUP_MATCHING_POLICY)) && element.getAttribute("invertRedirectGroups").equals("true")) {
            groupMatchingPolicy = IdpConfiguration.MatchingPolicy.NOT_IN;
        } else {
            groupMatchingPolicy = "NOT_IN".equals(element.getAttribute(GROUP_MATCHING_POLICY))
                    ? IdpConfiguration.MatchingPolicy.NOT_IN
                    : IdpConfiguration.MatchingPolicy.IN;
        }
        IdpConfiguration.MatchingPolicy directoryMatchingPolicy = "NOT_IN".equals(element.getAttribute(DIRECTORY_MATCHING_POLICY))
                ? IdpConfiguration.MatchingPolicy.NOT_IN
                : IdpConfiguration.MatchingPolicy.IN;
        // Empty gives USERNAME lookup; a non-empty unknown name throws.
        String userLookupVal = element.getAttribute(USER_LOOKUP_ATTRIBUTE);
        IdpConfiguration.UserLookupAttribute userLookupAttribute = IdpConfiguration.UserLookupAttribute.USERNAME;
        if (!userLookupVal.isEmpty()) {
            userLookupAttribute = IdpConfiguration.UserLookupAttribute.valueOf(userLookupVal);
        }
        String userLookupTransformVal = element.getAttribute(USER_LOOKUP_TRANSFORM);
        IdpConfiguration.UserLookupTransform userLookupTransform = IdpConfiguration.UserLookupTransform.NONE;
        if (!userLookupTransformVal.isEmpty()) {
            userLookupTransform = IdpConfiguration.UserLookupTransform.valueOf(userLookupTransformVal);
        }
        // The Try absorbs both a blank value and an unknown name, so kind falls back to GENERIC
        // instead of rejecting the provider, unlike protocol below which throws on unknown names.
        IdpConfiguration.Kind kind = Try.of(() -> element.getAttribute(KIND)).filter(StringUtils::isNotBlank).mapTry(IdpConfiguration.Kind::valueOf).getOrElse(IdpConfiguration.Kind.GENERIC);
        IdpConfiguration.Protocol protocol = IdpConfiguration.Protocol.SAML; // Default
        String protocolAttr = element.getAttribute(PROTOCOL);
        if (!protocolAttr.isEmpty()) {
            protocol = IdpConfiguration.Protocol.valueOf(protocolAttr);
        }
        // A stored MANUAL policy is mapped to KNOWN_DOMAIN when known domains exist and to
        // USER_DIRECTORY otherwise, which is why knownDomains has to be parsed earlier. Empty
        // means ALL.
        IdpConfiguration.RedirectPolicy redirectPolicy = IdpConfiguration.RedirectPolicy.ALL;
        String redirectPolicyVal = element.getAttribute(REDIRECT_POLICY);
        if (!redirectPolicyVal.isEmpty()) {
            redirectPolicy = IdpConfiguration.RedirectPolicy.valueOf(redirectPolicyVal);
            // Upgrading from the old manual redirect policy
            if (redirectPolicy == IdpConfiguration.RedirectPolicy.MANUAL) {
                if (!knownDomains.isEmpty()) {
                    redirectPolicy = IdpConfiguration.RedirectPolicy.KNOWN_DOMAIN;
                } else {
                    redirectPolicy = IdpConfiguration.RedirectPolicy.USER_DIRECTORY;
                }
            }
        }

        String customNameAttribute = element.getAttribute(CUSTOM_NAME_ATTRIBUTE);
        String customGivenNameAttribute = element.getAttribute(CUSTOM_GIVEN_NAME_ATTRIBUTE);
        String customSurnameAttribute = element.getAttribute(CUSTOM_SURNAME_ATTRIBUTE);
        // Only the exact text "FIRST_AND_LAST_NAME" selects that mapping; anything else, including
        // empty, selects FULL_NAME.
        NAME_ATTRIBUTE_MAPPING nameAttributeMapping =
                "FIRST_AND_LAST_NAME".equals(element.getAttribute(NAME_ATTRIBUTE_MAPPING_FIELD))
                        ? NAME_ATTRIBUTE_MAPPING.FIRST_AND_LAST_NAME
                        : NAME_ATTRIBUTE_MAPPING.FULL_NAME;
        String customEmailAttribute = element.getAttribute(CUSTOM_EMAIL_ATTRIBUTE);
        SamlIdpConfiguration.RequestedAuthnContextComparison requestedAuthnContextComparison =
                SamlIdpConfiguration.RequestedAuthnContextComparison.EXACT;
        String authnContextClassRef = element.getAttribute(AUTHN_CONTEXT_CLASS_REF);
        String requestedAuthnContextPolicyVal = element.getAttribute(REQUESTED_AUTHN_CONTEXT_POLICY);
        SamlIdpConfiguration.RequestedAuthnContextPolicy requestedAuthnContextPolicy;
        // With no stored policy the request asks for the password protected transport class with
        // EXACT comparison, except that AZURE_AD kind sends none; any stored class reference is
        // overwritten in this branch. This relies on kind having been read above.
        if (requestedAuthnContextPolicyVal.isEmpty()) {
            // Default policy when none is stored: password protected transport.
            requestedAuthnContextPolicy = SamlIdpConfiguration.RequestedAuthnContextPolicy.CUSTOM;
            authnContextClassRef = "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport";
            // Azure AD gets no requested authn context by default
            if (kind == IdpConfiguration.Kind.AZURE_AD) {
                requestedAuthnContextPolicy = SamlIdpConfiguration.RequestedAuthnContextPolicy.DO_NOT_SEND;
            }
        } else {
            requestedAuthnContextPolicy =
                    SamlIdpConfiguration.RequestedAuthnContextPolicy.valueOf(requestedAuthnContextPolicyVal);

            String requestedAuthnContextComparisonVal = element.getAttribute(REQUESTED_AUTHN_CONTEXT_COMPARISON);
            if (!requestedAuthnContextComparisonVal.isEmpty()) {
                requestedAuthnContextComparison =
                        SamlIdpConfiguration.RequestedAuthnContextComparison.valueOf(requestedAuthnContextComparisonVal);
            }

            // A stored policy with an empty class reference still gets the password protected
            // transport class.
            if (authnContextClassRef.isEmpty()) {
                authnContextClassRef = "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport";
            }
        }
        SamlIdpConfiguration.IssuerPolicy issuerPolicy = SamlIdpConfiguration.IssuerPolicy.DEFAULT; // Default
        String issuerPolicyVal = element.getAttribute(ISSUER_POLICY);
        if (!issuerPolicyVal.isEmpty()) {
            issuerPolicy = SamlIdpConfiguration.IssuerPolicy.valueOf(issuerPolicyVal);
        }
        String issuer = element.getAttribute(ISSUER);
        // Empty issuer becomes null, matching persistProvider, which writes it only when non-null.
        if (issuer.isEmpty()) {
            issuer = null;
        }
        IdpConfiguration.AllowCreate allowCreate = IdpConfiguration.AllowCreate.TRUE; // Default
        String allowCreateVal = element.getAttribute(ALLOW_CREATE);
        if (!allowCreateVal.isEmpty()) {
            allowCreate = IdpConfiguration.AllowCreate.valueOf(allowCreateVal);
        }
        IdpConfiguration.NameIdFormat nameIdFormat = IdpConfiguration.NameIdFormat.DEFAULT;
        String nameIdFormatVal = element.getAttribute(NAMEID_FORMAT);
        if (!nameIdFormatVal.isEmpty()) {
            nameIdFormat = IdpConfiguration.NameIdFormat.valueOf(nameIdFormatVal);
        }
        String customNameIdFormat = element.getAttribute(CUSTOM_NAMEID_FORMAT);
        // Absent attributes read as "" and Boolean.valueOf("") is false, so these three flags
        // default to off.
        boolean createAllIncomingGroups = Option.of(element.getAttribute(CREATE_ALL_INCOMING_GROUPS))
                .map(Boolean::valueOf)
                .getOrElse(false);
        boolean removeNonIdpGroupsFromUser = Option.of(element.getAttribute(REMOVE_NON_IDP_GROUPS_FROM_USER))
                .map(Boolean::valueOf)
                .getOrElse(false);
        boolean autoRefreshMetadataEnabled = Option.of(element.getAttribute(AUTO_REFRESH_METADATA_ENABLED))
                .map(Boolean::valueOf)
                .getOrElse(false);
        // parseGroups returns a map; only its values are kept, copied into mutable lists so the
        // conversion step can replace or change them.
        List<ManagedGroup> managedGroups =
                new ArrayList<>(SamlXmlParser.parseGroups(element.getElementsByTagName(MANAGED_GROUP)).values());
        List<ManagedGroup> autoGroups =
                new ArrayList<>(SamlXmlParser.parseGroups(element.getElementsByTagName(AUTO_GROUP)).values());
        List<JitGroupRule> advancedGroupRules =
                SamlXmlParser.parseAdvancedGroupRules(element.getElementsByTagName(ADVANCED_GROUP_BASED_JIT_RULES));
        boolean atLeastOneManagedGroupRequiredForJITCreation = false;
        /*
         * Old policy, converted to autoCreateUserPolicy below.
         * MANAGED_GROUPS_REQUIRED_FOR_USER_CREATION -> autoCreateUserPolicy
         */
        String atLeastOneManagedGroupRequiredVal = element.getAttribute(MANAGED_GROUPS_REQUIRED_FOR_USER_CREATION);
        // The old flag is kept only for the conversion call and the constructors; an empty
        // attribute leaves it false.
        if (!atLeastOneManagedGroupRequiredVal.isEmpty()) {
            atLeastOneManagedGroupRequiredForJITCreation = Boolean.parseBoolean(atLeastOneManagedGroupRequiredVal);
        }
        // TreeSet keeps directory ids in ascending order, so they are written back in that order.
        Set<Long> matchedUserDirectoryIds = new TreeSet<>(SamlXmlParser.parseLongSet(element.getAttribute(MATCHED_USER_DIRECTORIES)));
        // Known-domain auto redirect stays on unless stored as exactly "false".
        boolean knownAutoRedirect = !"false".equals(element.getAttribute(KNOWN_AUTO_REDIRECT));
        List<Pair<String, String>> regexTuples = new ArrayList<>();
        // Only the first regexTuples element is read, and its child nodes hold the tuples.
        Node tuplesNode = element.getElementsByTagName(REGEX_TUPLES).item(0);
        if (tuplesNode != null) {
            NodeList tupleNodeList = tuplesNode.getChildNodes();
            regexTuples = SamlXmlParser.parseRegexTuples(tupleNodeList);
        }

        List<Pair<UsernameAttribute, String>> usernameAttributePriority = new ArrayList<>();
        Node node = element.getElementsByTagName(USERNAME_ATTRIBUTE_PRIORITY).item(0);
        if (node != null) {
            NodeList nodeList = node.getChildNodes();
            usernameAttributePriority = SamlXmlParser.parseUsernameAttributePriority(nodeList);
        }

        // The default username attribute depends on kind and protocol; a non-blank stored name
        // overrides it and an unknown name throws.
        UsernameAttribute usernameAttribute = kind.getDefaultUsernameAttribute(protocol);
        String usernameAttributeValue = element.getAttribute(USERNAME_ATTRIBUTE);
        if (StringUtils.isNotBlank(usernameAttributeValue)) {
            usernameAttribute = UsernameAttribute.valueOf(usernameAttributeValue);
        }

        String customUsernameAttributeName = element.getAttribute(CUSTOM_USERNAME_ATTRIBUTE_NAME);
        // Without a stored priority list, one entry is made from the single attribute and its
        // custom name; for example CUSTOM with "uid" gives [(CUSTOM, "uid")], and persistProvider
        // then writes that list back.
        if (usernameAttributePriority.isEmpty()) {
            usernameAttributePriority.add(Pair.of(usernameAttribute, customUsernameAttributeName));
        }

        Optional<Long> jitDirectory;
        // Only an all-digit value becomes a directory id; "10001" gives 10001, while "abc" and
        // "-1" give empty because isNumeric rejects letters and the minus sign.
        if (StringUtils.isNotBlank(element.getAttribute(JIT_DIRECTORY)) && StringUtils.isNumeric(element.getAttribute(JIT_DIRECTORY))) {
            jitDirectory = Optional.of(Long.valueOf(element.getAttribute(JIT_DIRECTORY)));
        } else {
            jitDirectory = Optional.empty();
        }

        // Splits on commas without trimming and drops empty entries, so an absent attribute, which
        // splits into one empty string, gives an empty set, and "a,b" gives {a, b}.
        Set<String> idpGroupsAttributes = new HashSet<>(Arrays.asList(element.getAttribute(IDP_GROUPS_ATTRIBUTE).split(",")));
        idpGroupsAttributes.removeIf(s -> StringUtils.equals(s, ""));

        RedirectProperties redirectProperties = new RedirectProperties(
                redirectPolicy,
                redirectGroups,
                sendLoginHint,
                knownAutoRedirect,
                visible,
                visibleOnLogout,
                matchedUserDirectoryIds,
                groupMatchingPolicy,
                directoryMatchingPolicy,
                redirectWhenUserIsNotFound
        );

        // Only the first jsmRedirectProperties element is used; when none exists the JSM
        // properties are the same object as the main redirect properties.
        Element jsmRedirectPropertiesElement = (Element) element.getElementsByTagName(JSM_REDIRECT_PROPERTIES).item(0);

        JSONArray storedUserAttributes = getStoredUserAttributes(element);
        boolean removeUnusedUserAttributes = "true".equals(element.getAttribute(REMOVE_UNUSED_USER_ATTRIBUTES));


        // Same parsing rules as the main redirect properties, except that the older
        // invertRedirectGroups attribute is not consulted here.
        RedirectProperties jsmRedirectProperties;
        if (jsmRedirectPropertiesElement != null){
            IdpConfiguration.RedirectPolicy jsmRedirectPolicy = IdpConfiguration.RedirectPolicy.ALL;
            String jsmRedirectPolicyVal = jsmRedirectPropertiesElement.getAttribute(REDIRECT_POLICY);
            if (!jsmRedirectPolicyVal.isEmpty()) {
                jsmRedirectPolicy = IdpConfiguration.RedirectPolicy.valueOf(jsmRedirectPolicyVal);
            }

            Set<String> jsmRedirectGroups = SamlXmlParser.parseSet(jsmRedirectPropertiesElement.getAttribute(REDIRECT_GROUPS));
            boolean jsmSendLoginHint = !"false".equals(jsmRedirectPropertiesElement.getAttribute(SEND_LOGIN_HINT));
            boolean jsmRedirectWhenUserIsNotFound = "true".equals(jsmRedirectPropertiesElement.getAttribute(REDIRECT_WHEN_USER_IS_NOT_FOUND));
            boolean jsmKnownAutoRedirect = !"false".equals(jsmRedirectPropertiesElement.getAttribute(KNOWN_AUTO_REDIRECT));
            Set<Long> jsmMatchedUserDirectoryIds = new TreeSet<>(SamlXmlParser.parseLongSet(jsmRedirectPropertiesElement.getAttribute(MATCHED_USER_DIRECTORIES)));
            boolean jsmVisible = "true".equals(jsmRedirectPropertiesElement.getAttribute(VISIBLE));
            boolean jsmSsoOnLogout = "true".equals(jsmRedirectPropertiesElement.getAttribute(SSO_ON_LOGOUT));
            IdpConfiguration.MatchingPolicy jsmGroupMatchingPolicy = "NOT_IN".equals(jsmRedirectPropertiesElement.getAttribute(GROUP_MATCHING_POLICY))
                    ? IdpConfiguration.MatchingPolicy.NOT_IN
                    : IdpConfiguration.MatchingPolicy.IN;
            IdpConfiguration.MatchingPolicy jsmDirectoryMatchingPolicy = "NOT_IN".equals(jsmRedirectPropertiesElement.getAttribute(DIRECTORY_MATCHING_POLICY))
                    ? IdpConfiguration.MatchingPolicy.NOT_IN
                    : IdpConfiguration.MatchingPolicy.IN;

            jsmRedirectProperties = new RedirectProperties(
                    jsmRedirectPolicy,
                    jsmRedirectGroups,
                    jsmSendLoginHint,
                    jsmKnownAutoRedirect,
                    jsmVisible,
                    jsmSsoOnLogout,
                    jsmMatchedUserDirectoryIds,
                    jsmGroupMatchingPolicy,
                    jsmDirectoryMatchingPolicy,
                    jsmRedirectWhenUserIsNotFound
            );
        } else {
            jsmRedirectProperties = redirectProperties;
        }

        int idpPriority;
        // A missing or non-numeric priority becomes 9999, which is kept until
        // validateAndUpdateIdpPriorities renumbers the providers.
        if (StringUtils.isNotBlank(element.getAttribute(IDP_PRIORITY)) && StringUtils.isNumeric(element.getAttribute(IDP_PRIORITY))) {
            idpPriority = Integer.parseInt(element.getAttribute(IDP_PRIORITY));
        } else {
            idpPriority = 9999;
        }

        // Same rule for the login page display position; validateAndUpdateIdpDisplayPositions
        // renumbers these.
        int loginPageDisplayPosition;
        if (StringUtils.isNotBlank(element.getAttribute(LOGIN_PAGE_DISPLAY_POSITION))
                && StringUtils.isNumeric(element.getAttribute(LOGIN_PAGE_DISPLAY_POSITION))) {
            loginPageDisplayPosition = Integer.parseInt(element.getAttribute(LOGIN_PAGE_DISPLAY_POSITION));
        } else {
            loginPageDisplayPosition = 9999;
        }

        /*
         * Convert old policies if needed.
         * 	USER_UPDATE_POLICY -> USER_UPDATE_POLICY_NAME/EMAIL
         */
        String deprecatedUserUpdatePolicyName = element.getAttribute(OLD_USER_UPDATE_POLICY);
        // The older combined update policy and the newer name and email policies are passed
        // together to IdpConfigurationUpgrade, which picks the value for each.
        String userUpdateNamePolicyName = element.getAttribute(USER_UPDATE_NAME_POLICY);
        String userUpdateEmailPolicyName = element.getAttribute(USER_UPDATE_EMAIL_POLICY);

        IdpConfiguration.UserUpdateNamePolicy userUpdateNamePolicy = IdpConfigurationUpgrade.convertNamePolicyFromOldConfig(deprecatedUserUpdatePolicyName, userUpdateNamePolicyName);
        IdpConfiguration.UserUpdateEmailPolicy userUpdateEmailPolicy = IdpConfigurationUpgrade.convertEmailPolicyFromOldConfig(deprecatedUserUpdatePolicyName, userUpdateEmailPolicyName);

        // Upgrade default groups to assignGroupRules
        IdpConfigurationUpgrade.updateFromDefaultGroupsToAssignGroupRules(assignGroupRules, defaultGroups, defaultGroupsRules);
        // Upgrade managed groups required for JIT creation to auto groups
        List<ManagedGroup> updatedAutoGroups = IdpConfigurationUpgrade.updateManagedGroupsRequiredForJITCreation(createAllIncomingGroups, atLeastOneManagedGroupRequiredForJITCreation, managedGroups);
        if (updatedAutoGroups != null) {
            autoGroups = updatedAutoGroups;
            atLeastOneManagedGroupRequiredForJITCreation = false;
            autoCreateUserPolicy = IdpConfiguration.AutoCreateUserPolicy.MATCHED_GROUPS;
        }

        // OIDC providers use the OIDC constructor and read their own attributes; SAML-only
        // attributes parsed above are simply not passed on.
        if (protocol == IdpConfiguration.Protocol.OIDC) {
            String clientId = element.getAttribute(OIDC_CLIENT_ID);
            String oidcClientSecret = element.getAttribute(OIDC_CLIENT_SECRET);
            // The expiry is read as a long from its attribute.
            Long clientSecretExpiry = Long.parseLong(element.getAttribute(OIDC_CLIENT_SECRET_EXPIRY));
            String discoveryUrl = element.getAttribute(OIDC_DISCOVERY_URL);
            boolean unsignedJwtClaimsAllowed = "true".equals(element.getAttribute(OIDC_UNSIGNED_JWT_CLAIMS_ALLOWED));
            OidcIdpUtil.IssuerValidationPolicyForAuthResponse issuerValidationPolicyForAuthResponse;
            try {
                // valueOf on an empty or unknown name throws IllegalArgumentException, which
                // selects IGNORE_ISS_URL_PARAM; persistProvider writes the same value when the
                // configuration has none.
                issuerValidationPolicyForAuthResponse = OidcIdpUtil.IssuerValidationPolicyForAuthResponse.valueOf(
                        element.getAttribute(OIDC_ISSUER_VALIDATION_POLICY_FOR_AUTH_RESPONSE)
                );
            } catch (IllegalArgumentException e) {
                // Default when missing or invalid
                issuerValidationPolicyForAuthResponse = OidcIdpUtil.IssuerValidationPolicyForAuthResponse.IGNORE_ISS_URL_PARAM;
            }
            // Whitespace is removed before splitting, and StringUtils.split drops empty tokens, so
            // " a, ,b " becomes "a,,b" and then ["a", "b"].
            String[] issuerAllowList = Try.of(() -> element.getAttribute(OIDC_ISSUER_ALLOWLIST))
                    .mapTry(StringUtils::deleteWhitespace)
                    .mapTry(str -> StringUtils.split(str, ","))
                    .getOrElse(new String[0]);
            boolean shouldDoUpdate = false;
            Set<String> scopes;
            // When the scopes attribute is missing entirely, as opposed to empty, scopes are found
            // by discovery: all nine candidates when the IdP lists no supported scopes, otherwise
            // only the candidates it supports. For example a supported list of openid, email and
            // offline_access gives {openid, email}. If creating the OIDC data or discovery fails,
            // the error is logged and the scope set stays empty.
            if (!element.hasAttribute(OIDC_SCOPES)) {
                // Upgrade scopes
                Set<String> migrationScopes = new HashSet<>();
                Either<String, OidcData> maybeOidcData = oidcLibWrapper.createOidcData(io.vavr.collection.HashMap.of(
                        "discovery_url", discoveryUrl,
                        "workaround", kind
                ));
                if (maybeOidcData.isLeft()) {
                    log.error(ErrorUtils.createErrorMessage(
                            "KSSO-811AXICDRJ",
                            "Failed to run OIDC while parsing IdP: " + maybeOidcData.getLeft()
                    ));
                } else {
                    OidcData oidcData = maybeOidcData.get();
                    Either<String, OidcData> maybeDiscovery = oidcLibWrapper.discover(oidcData);
                    if (maybeDiscovery.isLeft()) {
                        log.error(ErrorUtils.createErrorMessage(
                                "KSSO-Z5BGY9CVOF",
                                "Failed to perform discovery while parsing IdP: " + maybeDiscovery.getLeft()
                        ));
                    } else {
                        oidcData = maybeDiscovery.get();
                        io.vavr.collection.List<String> scopesSupported = oidcData.getScopesSupported();
                        io.vavr.collection.HashSet<String> upgradeScopes = io.vavr.collection.HashSet.of(
                                "openid",
                                "address",
                                "email",
                                "profile",
                                "phone",
                                "name",
                                "groups",
                                "read:user",
                                "user:email"
                        );
                        if (scopesSupported.isEmpty()) {
                            migrationScopes = upgradeScopes.toJavaSet();
                        } else {
                            migrationScopes = upgradeScopes.filter(scopesSupported::contains).toJavaSet();
                        }
                    }
                }
                scopes = migrationScopes;
                // The update is flagged even when discovery failed, so the attribute gets written,
                // possibly empty, and later parses take the else branch instead of discovering
                // again.
                shouldDoUpdate = true;
            } else {
                scopes = SamlXmlParser.parseSet(element.getAttribute(OIDC_SCOPES));
            }
            OidcIdpConfiguration configuration = new OidcIdpConfiguration(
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
                    advancedGroupRules,
                    atLeastOneManagedGroupRequiredForJITCreation,
                    name,
                    notificationEmails,
                    regexTuples,
                    usernameAttributePriority,
                    singleLogoutEnabled,
                    singleLogoutReturnURL,
                    userActivatePolicy,
                    userLookupAttribute,
                    userLookupTransform,
                    usernamePolicy,
                    userNotFoundPolicy,
                    userUpdateNamePolicy,
                    userUpdateEmailPolicy,
                    autoCreateUserPolicy,
                    hostedDomain,
                    idpGroupsAttributes,
                    userProfileKeyMapping,
                    authenticatedAnonymousBrowsingEnabled,
                    tlsFingerprint,
                    idpPriority,
                    loginPageDisplayPosition,
                    clientId,
                    oidcClientSecret,
                    clientSecretExpiry,
                    discoveryUrl,
                    scopes,
                    issuerAllowList,
                    redirectProperties,
                    jsmRedirectProperties,
                    storedUserAttributes,
                    removeUnusedUserAttributes,
                    issuerValidationPolicyForAuthResponse,
                    unsignedJwtClaimsAllowed
            );
            // Persist the upgraded scopes
            if (shouldDoUpdate) {
                // Writing here changes the state id, so the snapshot being built is treated as
                // stale on the next currentState call; the second parse then finds the scopes
                // attribute and writes nothing.
                updateIdpConfiguration(configuration);
            }
            return configuration;
        }
        // Every non-OIDC protocol value is built as a SAML configuration, including the authn
        // context, issuer, NameID and certificate settings read above.
        return new SamlIdpConfiguration(
                mfaRequired,
                mfaAttribute,
                allowCreate,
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
                advancedGroupRules,
                atLeastOneManagedGroupRequiredForJITCreation,
                name,
                notificationEmails,
                regexTuples,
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
                idpGroupsAttributes,
                userProfileKeyMapping,
                authenticatedAnonymousBrowsingEnabled,
                tlsFingerprint,
                idpPriority,
                loginPageDisplayPosition,
                authnContextClassRef,
                customNameIdFormat,
                encryptedAssertionsRequired,
                rejectUnsolicitedResponses,
                instantLoginUrlInSession,
                usePostBinding,
                idpURL,
                applicationid,
                clientSecret,
                issuer,
                issuerPolicy,
                metadataURL,
                idpEntityId,
                nameIdFormat,
                sessionIdentificationValidationPolicy,
                certs,
                singleLogoutserviceURL,
                singleLogoutReturnURL,
                requestedAuthnContextComparison,
                requestedAuthnContextPolicy,
                autoRefreshMetadataEnabled,
                redirectProperties,
                jsmRedirectProperties,
                storedUserAttributes,
                removeUnusedUserAttributes
        );
    }

    public File getProvidersDirectory() {
        return new File(getSamlDirectory(), IDENTITY_PROVIDERS_URL_ROOT);
    }

    public File getDraftsDirectory() {
        return new File(getSamlDirectory(), "drafts");
    }

    private static String getIdpFilePathRootName() {
        return "saml";
    }

    /**
     * Paths relative to the home directory that a backup of the IDP subset covers: provider
     * folders, drafts and signing keys.
     */
    private static final List<String> filePathsForBackupRestore =
            Arrays.asList(getIdpFilePathRootName() + "/" + IDENTITY_PROVIDERS_URL_ROOT,
                    getIdpFilePathRootName() + "/drafts",
                    getIdpFilePathRootName() + "/keys");

    /**
     * Only the IDP subset has files; getFileNamesFromConfigSubset filters on it, so other subsets
     * add nothing.
     */
    private static final Map<ConfigNameSpaces.ConfigSubset, List<String>> configSubsetFileNames = new HashMap<>();

    static {
        configSubsetFileNames.put(ConfigNameSpaces.ConfigSubset.IDP, filePathsForBackupRestore);
    }

    /**
     * Returns the backup paths for the IDP subset when it is requested and an empty set otherwise,
     * including for an empty input set.
     */
    public static Set<String> getFileNamesFromConfigSubset(Set<ConfigNameSpaces.ConfigSubset> configSubset) {
        return configSubset.stream()
                .filter(c -> c == ConfigNameSpaces.ConfigSubset.IDP)
                .map(configSubsetFileNames::get)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    private File getSamlDirectory() {
        return new File(hostApp.getHomeDirectory(), getIdpFilePathRootName());
    }

    /**
     * The count is taken before the new provider is saved, existing providers are renumbered 1..n,
     * and the new one goes last at n+1; with two existing providers it gets priority 3. When
     * exactly one provider already exists, priority use is switched on because there will now be
     * two. Signing keys are made if none are active, using the provider name for the certificate,
     * before the folder and file are written.
     */
    public void addIdpConfiguration(IdpConfiguration config) {
        int numberOfIdentityProviders = getIdentityProviders().size();
        validateAndUpdateIdpPriorities();
        config.setIdpPriority(numberOfIdentityProviders + 1);
        if(numberOfIdentityProviders == 1) {
            this.setUseIdpPriority(true);
        }

        String id = config.getId();
        ensureKeysExist(config.getName());
        getProviderDirectory(id).mkdirs();
        persistProvider(config);
    }

    /**
     * Creates the folder in case it is missing, then rewrites provider.xml from the configuration,
     * which also changes the state id.
     */
    public void updateIdpConfiguration(IdpConfiguration config) {
        getProviderDirectory(config.getId()).mkdirs();
        persistProvider(config);
    }

    /**
     * 32 random bytes are turned into a SHA-1 fingerprint string that serves as the keystore
     * password.
     */
    String generateSamlPrivateKeyPassword() {
        byte[] passwordBytes = new byte[32];
        secureRandom.nextBytes(passwordBytes);
        return Fingerprint.sha1Fingerprint(passwordBytes);
    }

    /**
     * A missing or non-numeric setting gives 2 seconds.
     */
    public int getRedirectProgressDelay() {
        try {
            return Integer.parseInt((String) settings.get(REDIRECT_CUSTOM_PROGRESS_DELAY));
        } catch (Exception ignored) {
        }
        return 2;
    }

    /**
     * Bad input is stored as "2", so the setting always holds a number.
     */
    public void setRedirectProgressDelay(String delaySeconds) {
        int savedSeconds = 2;
        try {
            savedSeconds = Integer.parseInt(delaySeconds);
        } catch (Exception ignored) {
        }
        this.settings.put(REDIRECT_CUSTOM_PROGRESS_DELAY, "" + savedSeconds);
    }

    // Unless set, the link is shown when the legacy login experience is not used
    public boolean isUsernamePasswordLinkEnabled() {
        // A stored value wins; when unset, the link is shown unless the host uses the legacy login
        // experience.
        try {
            if (this.settings.get(USERNAME_PASSWORD_LOGIN_LINK_ENABLED) != null) {
                return Boolean.parseBoolean((String) this.settings.get(USERNAME_PASSWORD_LOGIN_LINK_ENABLED));
            }
        } catch (Exception ignored) {
        }
        return !hostApp.shouldUseLegacyLoginExperience();
    }

    public void setUsernamePasswordLinkEnabled(boolean value) {
        this.settings.put(USERNAME_PASSWORD_LOGIN_LINK_ENABLED, "" + value);
    }

    /**
     * Defaults to true when no value is stored or reading it fails.
     */
    public boolean isLoginEnabledForJSM() {
        boolean returnValue = true;
        try {
            if (this.settings.get(LOGIN_ENABLED_FOR_JSD) != null) {
                returnValue = Boolean.parseBoolean((String) this.settings.get(LOGIN_ENABLED_FOR_JSD));
            }
        } catch (Exception ignored) {
        }
        return returnValue;
    }

    public void setInheritRedirectRulesInJsm(boolean value) {
        this.settings.put(INHERIT_REDIRECT_RULES_IN_JSM, ""+value);
    }

    public boolean getInheritRedirectRulesInJsm() {
        // Defaults to true when unset, the same rule as isLoginEnabledForJSM.
        boolean returnValue = true;
        try {
            if (this.settings.get(INHERIT_REDIRECT_RULES_IN_JSM) != null){
                returnValue = Boolean.parseBoolean((String) settings.get(INHERIT_REDIRECT_RULES_IN_JSM));
            }
        } catch (Exception ignored) {
        }
        return returnValue;
    }

    public void setLoginEnabledForJSD(boolean value) {
        this.settings.put(LOGIN_ENABLED_FOR_JSD, "" + value);
    }

    /**
     * Password used to open every signing keystore; it has to match the password the keystores
     * were written with, which updateSigningKeyPassword keeps in step.
     */
    String getSamlPrivateKeyPassword() {
        return (String) settings.get(IDP_CONFIG_KEYS.SAML_PRIVATE_KEY_PASSWORD.key);
    }

    // This will not do anything to the keystore, it will just change the store.
    void setSamlPrivateKeyPassword(String samlPrivateKeyPassword) {
        settings.put(IDP_CONFIG_KEYS.SAML_PRIVATE_KEY_PASSWORD.key, samlPrivateKeyPassword);
    }

    /**
     * Does nothing while a readable active key exists. Otherwise it builds a key with the
     * algorithm from settings, writes its keystore and marks it active, so after the call the
     * marker names the new key.
     */
    public void ensureKeysExist(String serverName) {
        if (!isActiveSigningKeyDefined()) {
            String algorithm = getSamlCertificateAlgorithm();
            SigningKeyCrypto skc = buildSigningKeyCrypto(algorithm);
            String id = generateKeyFile(serverName, skc);
            promoteActiveCertificate(id);
        }
    }

    /**
     * A null algorithm gives RSA_2048, and an unknown name is logged at info level and also gives
     * RSA_2048, so key generation never stops on a bad setting.
     */
    private SigningKeyCrypto buildSigningKeyCrypto(String algorithm) {
        SigningKeyCrypto signingKeyCrypto = null;
        SigningKeyCrypto.PublicKeyAlgorithm DEFAULT_ALGORITHM = SigningKeyCrypto.PublicKeyAlgorithm.RSA_2048;
        if (algorithm == null) {
            return new SigningKeyCrypto(DEFAULT_ALGORITHM);
        }
        try {
            signingKeyCrypto = new SigningKeyCrypto(SigningKeyCrypto.PublicKeyAlgorithm.valueOf(algorithm));
        }
        catch (Exception e){
            log.info("Could not create signing key crypto from algorithm string: '" +algorithm
                    + "'. Using default encryption 'RSA_2048'", e);
            signingKeyCrypto =  new SigningKeyCrypto(DEFAULT_ALGORITHM);
        }
        return signingKeyCrypto;
    }

    /**
     * Generates another keystore without touching the marker, so the new key stays standby until
     * promoteActiveCertificate is called with its id.
     */
    void addStandbyKey(String serverName, String algorithm) {
        SigningKeyCrypto signingKeyCrypto = buildSigningKeyCrypto(algorithm);
        generateKeyFile(serverName, signingKeyCrypto);
    }

    /**
     * Lists keystores other than the active one, judged by the file name not starting with the
     * active id, and only when an active key is defined. Files whose certificate cannot be parsed
     * are logged and left out. The list is sorted newest first by the certificate's notBefore
     * date.
     */
    public List<CertDetails> getStandbyCertificates() {
        if (isActiveSigningKeyDefined()) {
            String active = getActiveSigningKeyShaId();
            File[] files = getSigningKeysDirectory().listFiles(pathname -> pathname.getName().endsWith(".jks") && !pathname.getName().startsWith(active));
            if (files != null && files.length > 0) {
                List<CertDetails> certs = new ArrayList<>();
                for (File file : files) {
                    try {
                        X509Certificate cert = parseCert(SamlKeyGenerator.getSigningCertificate(file));
                        certs.add(new CertDetails(cert, file.getName()));
                    } catch (Exception e) {
                        log.error("Exception parsing certificate file: " + file, e);
                    }
                }
                certs.sort((o1, o2) -> o2.getCert().getNotBefore().compareTo(o1.getCert().getNotBefore()));
                return certs;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Finds a standby certificate whose SHA-256 fingerprint from CertTool equals the given hash,
     * comparing the bytes with MessageDigest.isEqual; the hash must use the same text format as
     * CertTool.sha256FingerPrint. Returns null when none matches.
     */
    public CertDetails getStandbyCertificate(String hash) {
        List<CertDetails> certs = getStandbyCertificates();
        for (CertDetails cert : certs) {
            try {
                if (MessageDigest.isEqual(hash.getBytes(StandardCharsets.UTF_8),
                        CertTool.sha256FingerPrint(cert.getCert().getEncoded()).getBytes(StandardCharsets.UTF_8))) {
                    return cert;
                }
            } catch (CertificateEncodingException e) {
                log.warn("Unable to read cert file: " + cert.getFilename());
            }
        }
        return null;
    }

    /**
     * Writes the id to a temporary file and moves it over the marker, so the marker is replaced in
     * one move instead of being rewritten in place. Clearing the cached credential makes
     * getSpSigningCredential load the newly active key.
     */
    void promoteActiveCertificate(String id) {
        try {
            File activeSigningKeyFile = getActiveSigningKeyMarkerFile();
            File temp = new File(getSigningKeysDirectory(), ".temp");
            FileUtils.writeStringToFile(temp, id);
            renameFile(temp, activeSigningKeyFile);
            authnSigningCredentials = null; // resetting in-memory signing credentials
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The id is the keystore file name; the result of delete is not checked.
     */
    void deleteCertificate(String id) {
        new File(getSigningKeysDirectory(), id).delete();
    }

    /**
     * Creates a keystore protected by the stored password, reads the certificate under the alias
     * "myCert", and names the file after that certificate's SHA-256 fingerprint; the returned
     * fingerprint is the id the marker and standby lookups use.
     */
    private String generateKeyFile(String serverName, SigningKeyCrypto signingKeyCrypto) {
        try {
            KeyStore keyStore = SamlKeyGenerator.generateKeyStore(serverName, getSamlPrivateKeyPassword(), secureRandom, signingKeyCrypto);
            String sha256 = Fingerprint.sha256Fingerprint(keyStore.getCertificate("myCert").getEncoded());
            File keyFile = new File(getSigningKeysDirectory(), sha256 + ".jks");
            SamlKeyGenerator.writeKeyStore(keyFile, keyStore);
            return sha256;
        } catch (CertificateEncodingException | KeyStoreException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the path from the marker's current content, so the result depends on the marker file;
     * isActiveSigningKeyDefined checks the marker before relying on this.
     */
    private File getActiveSigningKeyFile() {
        return new File(getSigningKeysDirectory(), getActiveSigningKeyShaId() + ".jks");
    }

    /**
     * True only when the marker exists, the keystore it names exists and that keystore's
     * certificate can be read; a read failure is logged and gives false, which lets
     * ensureKeysExist generate a new key.
     */
    public boolean isActiveSigningKeyDefined() {
        File markerFile = getActiveSigningKeyMarkerFile();
        if (!markerFile.exists()) {
            return false;
        }
        File activeSigningKeyFile = getActiveSigningKeyFile(getActiveSigningKeyShaId());
        if (!activeSigningKeyFile.exists()) {
            return false;
        }
        try {
            getSigningCert();
            return true;
        } catch (Exception e) {
            log.error("Exception parsing signing key file: " + activeSigningKeyFile.getAbsolutePath(), e);
            return false;
        }
    }

    /**
     * Trimmed content of the marker, or null when the marker cannot be read, for example before
     * any key has been made.
     */
    public String getActiveSigningKeyShaId() {
        try {
            return FileUtils.readFileToString(getActiveSigningKeyMarkerFile(), Charset.defaultCharset()).trim();
        }
        catch (IOException e){
            log.debug("readFileToString gave: ",e);
        }
        return null;
    }

    private File getActiveSigningKeyMarkerFile() {
        return new File(getSigningKeysDirectory(), "activekey-sha256.txt");
    }

    private File getActiveSigningKeyFile(String sha256) {
        return new File(getSigningKeysDirectory(), sha256 + ".jks");
    }

    public File getSigningKeysDirectory() {
        return new File(getSamlDirectory(), "keys");
    }

    private File getProviderDirectory(String uid) {
        File providersDirectory = getProvidersDirectory();
        return new File(providersDirectory, uid);
    }

    /**
     * The provider file is rebuilt from the configuration on every write, so anything not written
     * here is dropped from the stored file. Single logout URLs, metadata URL, entity id, issuer and
     * the test notification addresses are written only when present. This matches the
     * empty-string defaults used when parsing.
     */
    private void persistProvider(IdpConfiguration config) {
        // The provider element is created from scratch on each save, so the existing file content
        // is not merged in; certificates added only by addIdpCert survive only if the
        // configuration's signing cert list holds them.
        File providerDir = getProviderDirectory(config.getId());
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element provider = document.createElement(PROVIDER_ELEM);
            provider.setAttribute(MFA_ATTRIBUTE, config.getMfaAttribute());
            provider.setAttribute(MFA_REQUIRED, Boolean.toString(config.mfaRequired()));
            provider.setAttribute(KIND, config.getKind().name());
            provider.setAttribute(PROTOCOL, config.getProtocol().toString());
            provider.setAttribute(NAME, config.getName());
            provider.setAttribute(USER_NOT_FOUND_POLICY, config.getUserNotFoundPolicy().name());
            provider.setAttribute(USER_UPDATE_NAME_POLICY, config.getUserUpdateNamePolicy().name());
            provider.setAttribute(USER_UPDATE_EMAIL_POLICY, config.getUserUpdateEmailPolicy().name());
            provider.setAttribute(USER_ACTIVATE_POLICY, config.getUserActivatePolicy().name());
            // The policy's key field is written rather than its name; the parser reads this back
            // with valueOf, so the two must line up.
            provider.setAttribute(AUTO_CREATE_USER_POLICY, config.getAutoCreateUserPolicy().key);
            provider.setAttribute(USERNAME_POLICY, config.getUsernamePolicy().name());
            provider.setAttribute(ASSIGN_GROUP_RULES, AssignGroupRule.getAssignRulesAsJSONArray(config.getAssignGroupRules()));
            provider.setAttribute(KNOWN_DOMAINS, commaSeparated(config.getKnownDomains()));
            provider.setAttribute(AUTO_UPDATE_KNOWN_DOMAINS, Boolean.toString(config.isAutoUpdateKnownDomains()));
            provider.setAttribute(CREATE_ALL_INCOMING_GROUPS, Boolean.toString(config.isCreateAllIncomingGroups()));
            provider.setAttribute(REMOVE_NON_IDP_GROUPS_FROM_USER, Boolean.toString(config.isRemoveNonIdpGroupsFromUser()));
            provider.setAttribute(SINGLE_LOGOUT_ENABLED, String.valueOf(config.isSingleLogoutEnabled()));
            provider.setAttribute(MANAGED_GROUPS_REQUIRED_FOR_USER_CREATION, Boolean.toString(config.isManagedGroupsRequiredForJITCreation()));
            provider.setAttribute(ENABLED, Boolean.toString(config.isEnabled()));
            provider.setAttribute(HOSTED_DOMAIN, Boolean.toString(config.isHostedDomain()));
            provider.setAttribute(USER_LOOKUP_ATTRIBUTE, config.getUserLookupAttribute().name());
            provider.setAttribute(USER_LOOKUP_TRANSFORM, config.getUserLookupTransform().name());
            provider.setAttribute(SSO_PROTECTED_ANONYMOUS_BROWSING_ENABLED, Boolean.toString(config.isSsoProtectedAnonymousBrowsingEnabled()));
            provider.setAttribute(IDP_GROUPS_ATTRIBUTE, String.join(",", config.getIdpGroupsAttributes()));
            provider.setAttribute(USER_PROFILE_KEY_MAPPING, JsonMapping.Write.mapAsJson(config.getUserProfileKeyMap())
                    .mapTry(json -> json.toString(0))
                    .getOrElse(""));
            addGroupElements(provider, MANAGED_GROUP, config.getManagedGroups());
            addGroupElements(provider, AUTO_GROUP, config.getAutoGroups());
            addAdvancedGroupJitRulesElements(provider, ADVANCED_GROUP_BASED_JIT_RULES, config.getAdvancedGroupRules());
            provider.setAttribute(IDP_PRIORITY, String.valueOf(config.getIdpPriority()));
            provider.setAttribute(LOGIN_PAGE_DISPLAY_POSITION, String.valueOf(config.getLoginPageDisplayPosition()));
            // An absent JIT directory writes no attribute, which the parser reads back as empty.
            if(config.getJitDirectory().isPresent()) {
                provider.setAttribute(JIT_DIRECTORY, String.valueOf(config.getJitDirectory().get()));
            }
            // On a fresh element removeAttribute changes nothing, so a null custom attribute
            // simply leaves the attribute out and the parser then reads an empty string.
            if (config.getCustomNameAttribute() != null){
                provider.setAttribute(CUSTOM_NAME_ATTRIBUTE, config.getCustomNameAttribute());
            } else {
                provider.removeAttribute(CUSTOM_NAME_ATTRIBUTE);
            }
            if (config.getCustomGivenNameAttribute() != null){
                provider.setAttribute(CUSTOM_GIVEN_NAME_ATTRIBUTE, config.getCustomGivenNameAttribute());
            } else {
                provider.removeAttribute(CUSTOM_GIVEN_NAME_ATTRIBUTE);
            }
            if (config.getCustomSurnameAttribute() != null){
                provider.setAttribute(CUSTOM_SURNAME_ATTRIBUTE, config.getCustomSurnameAttribute());
            } else {
                provider.removeAttribute(CUSTOM_SURNAME_ATTRIBUTE);
            }
            if (config.getCustomEmailAttribute() != null){
                provider.setAttribute(CUSTOM_EMAIL_ATTRIBUTE, config.getCustomEmailAttribute());
            } else {
                provider.removeAttribute(CUSTOM_EMAIL_ATTRIBUTE);
            }
            if (config.getNameAttributeMapping() != null){
                provider.setAttribute(NAME_ATTRIBUTE_MAPPING_FIELD, config.getNameAttributeMapping().toString());
            }
            // The tuple helper may return null, and then no regexTuples element is added.
            Element regexTupleListElement = SamlXmlParser.listOfTuplesToXml(document, REGEX_TUPLES, config.getUserTransformationRegexes());
            if (regexTupleListElement != null){
                provider.appendChild(regexTupleListElement);
            }
            Element usernameAttributePriority = listOfTuplesToXml(document, config.getUsernameAttributePriority());
            if (usernameAttributePriority != null){
                provider.appendChild(usernameAttributePriority);
            }
            String singleLogoutReturnURL = config.getSingleLogoutReturnURL();
            if (StringUtils.isNotBlank(singleLogoutReturnURL)) {
                provider.setAttribute(SINGLE_LOGOUT_RETURN_URL, singleLogoutReturnURL);
            }
            if (config.getNotificationEmails() != null) {
                provider.setAttribute(TEST_NOTIFICATIONS_EMAIL, config.getNotificationEmails());
            }
            // The main redirect properties go on the provider element itself, using the attribute
            // names the parser reads at the top level.
            RedirectProperties redirectProperties = config.getRedirectProperties();
            provider.setAttribute(REDIRECT_POLICY, redirectProperties.getRedirectPolicy().name());
            provider.setAttribute(MATCHED_USER_DIRECTORIES, commaSeparatedLongs(redirectProperties.getMatchedUserDirectoryIds()));
            provider.setAttribute(REDIRECT_GROUPS, commaSeparated(redirectProperties.getRedirectGroups()));
            provider.setAttribute(VISIBLE, Boolean.toString(redirectProperties.isVisible()));
            provider.setAttribute(SSO_ON_LOGOUT, Boolean.toString(redirectProperties.isSsoOnLogout()));
            provider.setAttribute(GROUP_MATCHING_POLICY, redirectProperties.getGroupMatchingPolicy().toString());
            provider.setAttribute(DIRECTORY_MATCHING_POLICY, redirectProperties.getDirectoryMatchingPolicy().toString());
            provider.setAttribute(KNOWN_AUTO_REDIRECT, Boolean.toString(redirectProperties.isKnownAutoRedirect()));
            provider.setAttribute(SEND_LOGIN_HINT, Boolean.toString(redirectProperties.isSendLoginHint()));
            provider.setAttribute(REDIRECT_WHEN_USER_IS_NOT_FOUND, Boolean.toString(redirectProperties.isRedirectWhenUserIsNotFound()));

            // The JSM element is always written, so once a provider is saved the parser finds it
            // and no longer falls back to sharing the main redirect properties.
            RedirectProperties jsmRedirectProperties = config.getJsmRedirectProperties();
            Element jsmRedirectPropertiesElement = provider.getOwnerDocument().createElement(JSM_REDIRECT_PROPERTIES);
            jsmRedirectPropertiesElement.setAttribute(REDIRECT_POLICY, jsmRedirectProperties.getRedirectPolicy().name());
            jsmRedirectPropertiesElement.setAttribute(MATCHED_USER_DIRECTORIES, commaSeparatedLongs(jsmRedirectProperties.getMatchedUserDirectoryIds()));
            jsmRedirectPropertiesElement.setAttribute(REDIRECT_GROUPS, commaSeparated(jsmRedirectProperties.getRedirectGroups()));
            jsmRedirectPropertiesElement.setAttribute(VISIBLE, Boolean.toString(jsmRedirectProperties.isVisible()));
            jsmRedirectPropertiesElement.setAttribute(GROUP_MATCHING_POLICY, jsmRedirectProperties.getGroupMatchingPolicy().toString());
            jsmRedirectPropertiesElement.setAttribute(DIRECTORY_MATCHING_POLICY, jsmRedirectProperties.getDirectoryMatchingPolicy().toString());
            jsmRedirectPropertiesElement.setAttribute(KNOWN_AUTO_REDIRECT, Boolean.toString(jsmRedirectProperties.isKnownAutoRedirect()));
            jsmRedirectPropertiesElement.setAttribute(SSO_ON_LOGOUT, Boolean.toString(jsmRedirectProperties.isSsoOnLogout()));
            jsmRedirectPropertiesElement.setAttribute(SEND_LOGIN_HINT, Boolean.toString(jsmRedirectProperties.isSendLoginHint()));
            jsmRedirectPropertiesElement.setAttribute(REDIRECT_WHEN_USER_IS_NOT_FOUND, Boolean.toString(jsmRedirectProperties.isRedirectWhenUserIsNotFound()));
            provider.appendChild(jsmRedirectPropertiesElement);

            // A blank fingerprint is passed as null.
            provider.setAttribute(TLS_FINGERPRINT, StringUtils.trimToNull(config.getTlsFingerprint()));

            if (config.getStoredUserAttributes() != null) provider.setAttribute(STORED_USER_ATTRIBUTES, config.getStoredUserAttributes().toString());
            provider.setAttribute(REMOVE_UNUSED_USER_ATTRIBUTES, Boolean.toString(config.isRemoveUnusedUserAttributes()));

            // SAML-only attributes are written only for SAML configurations, and the OIDC block
            // below only for OIDC ones.
            config.ifSaml(samlConfig -> {
                provider.setAttribute(IDP_URL, samlConfig.getIdpURL());
                provider.setAttribute(APPLICATION_ID, samlConfig.getApplicationId());
                provider.setAttribute(CLIENT_SECRET, samlConfig.getClientSecret());
                provider.setAttribute(ENCRYPTED_ASSERTIONS_REQUIRED, Boolean.toString(samlConfig.isEncryptedAssertionsRequired()));
                provider.setAttribute(REJECT_UNSOLICITED_RESPONSES, Boolean.toString(samlConfig.isRejectUnsolicitedResponses()));
                provider.setAttribute(INSTANT_LOGINURL_IN_SESSION, Boolean.toString(samlConfig.isInstantLoginUrlInSession()));
                provider.setAttribute(USE_POST_BINDING, Boolean.toString(samlConfig.isUsePostBinding()));
                provider.setAttribute(REQUESTED_AUTHN_CONTEXT_POLICY, samlConfig.getRequestedAuthnContextPolicy().name());
                provider.setAttribute(REQUESTED_AUTHN_CONTEXT_COMPARISON, samlConfig.getRequestedAuthnContextComparison().name());
                provider.setAttribute(AUTHN_CONTEXT_CLASS_REF, samlConfig.getAuthnContextClassRef());
                provider.setAttribute(ISSUER_POLICY, samlConfig.getIssuerPolicy().name());
                provider.setAttribute(ALLOW_CREATE, samlConfig.getAllowCreate().name());
                provider.setAttribute(NAMEID_FORMAT, samlConfig.getNameIdFormat().name());
                provider.setAttribute(CUSTOM_NAMEID_FORMAT, samlConfig.getCustomNameIdFormat());
                provider.setAttribute(AUTO_REFRESH_METADATA_ENABLED, Boolean.toString(samlConfig.isAutoRefreshMetadataEnabled()));
                // On a fresh element there is nothing to remove, and addCertificate drops repeated
                // certificates, so each distinct certificate is written once.
                replaceCertificates(provider, samlConfig.getSigningCerts());
                SAMLSessionIdentification.ValidationPolicy siPolicy = samlConfig.getSessionIdentificationValidationPolicy();
                // The default session policy is not written; the parser reads a missing attribute
                // as null.
                if (siPolicy != null && siPolicy != SAMLSessionIdentification.ValidationPolicy.getDefault()){
                    provider.setAttribute(SESSION_IDENTIFICATION_VALIDATION_POLICY, siPolicy.name());
                }
                String singleLogoutServiceURL = samlConfig.getSingleLogoutServiceURL();
                if (StringUtils.isNotBlank(singleLogoutServiceURL)){
                    provider.setAttribute(SINGLE_LOGOUT_SERVICE_URL, singleLogoutServiceURL);
                }
                if (StringUtils.isNotBlank(samlConfig.getMetadataUrl())) {
                    provider.setAttribute(METADATA_URL, samlConfig.getMetadataUrl());
                }
                if (StringUtils.isNotBlank(samlConfig.getIdpEntityId())) {
                    provider.setAttribute(IDP_ENTITY_ID, samlConfig.getIdpEntityId());
                }
                if (samlConfig.getIssuer() != null) {
                    provider.setAttribute(ISSUER, samlConfig.getIssuer());
                }
            });

            config.ifOidc(oidcConfig -> {
                provider.setAttribute(OIDC_CLIENT_ID, oidcConfig.getClientId());
                provider.setAttribute(OIDC_CLIENT_SECRET, oidcIdpUtil.getClientSecretProcessEnv(oidcConfig));
                provider.setAttribute(OIDC_CLIENT_SECRET_EXPIRY, oidcConfig.getClientSecretExpiry().toString());
                provider.setAttribute(OIDC_DISCOVERY_URL, oidcConfig.getDiscoveryUrl());
                provider.setAttribute(OIDC_SCOPES, commaSeparated(oidcConfig.getScope()));
                provider.setAttribute(OIDC_ISSUER_ALLOWLIST, commaSeparated(oidcConfig.getIssuerAllowList()));
                // A missing policy is written as IGNORE_ISS_URL_PARAM, the same default the parser
                // uses.
                OidcIdpUtil.IssuerValidationPolicyForAuthResponse issuerValidationPolicy = oidcConfig.getIssuerValidationPolicyForAuthResponse() == null
                        ? OidcIdpUtil.IssuerValidationPolicyForAuthResponse.IGNORE_ISS_URL_PARAM
                        : oidcConfig.getIssuerValidationPolicyForAuthResponse();
                provider.setAttribute(OIDC_ISSUER_VALIDATION_POLICY_FOR_AUTH_RESPONSE, issuerValidationPolicy.toString());
                provider.setAttribute(OIDC_UNSIGNED_JWT_CLAIMS_ALLOWED, Boolean.toString(oidcConfig.isUnsignedJwtClaimsAllowed()));
            });

            // The provider element is attached only after all attributes and children are set, and
            // then the document is written through a temporary file.
            document.appendChild(provider);

            persistProviderDocument(providerDir, document);

        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
        debugInfoWriter.writeDebugInfoFile();
    }

    /**
     * Converts each pair to text for the shared tuple writer, turning the attribute to its name
     * and a null custom name into "", so a pair like (EMAIL, null) is stored as ("EMAIL", "").
     */
    private static Element listOfTuplesToXml(Document document, List<Pair<UsernameAttribute, String>> tuples){
        List<Pair<String, String>> tupString = new ArrayList<>();
        for (Pair<UsernameAttribute, String> p : tuples){
            tupString.add(Pair.of(p.getLeft().toString(), p.getRight() == null ? "" : p.getRight()));
        }
        return SamlXmlParser.listOfTuplesToXml(document, USERNAME_ATTRIBUTE_PRIORITY, tupString);
    }

    /**
     * Matching certificate elements are collected before removal because the NodeList is live and
     * removing while walking it would skip entries. The new certificates are then added one by
     * one.
     */
    private void replaceCertificates(Element provider, List<byte[]> signingCerts) {
        NodeList existing = provider.getElementsByTagName(CERTIFICATE);
        List<Element> toRemove = new LinkedList<>();
        for (int i = 0; i < existing.getLength(); i++) {
            toRemove.add((Element) existing.item(i));
        }
        for (Element element : toRemove) {
            provider.removeChild(element);
        }

        for (byte[] certBytes : signingCerts) {
            addCertificate(provider, certBytes);
        }
    }

    /**
     * Skips a certificate whose Base64 text already appears among the existing certificate
     * elements, so adding the same bytes twice leaves one element.
     */
    private void addCertificate(Element provider, byte[] certBytes) {
        String base64 = Base64.encodeBase64String(certBytes);
        NodeList existingCerts = provider.getElementsByTagName(CERTIFICATE);
        for (int i = 0; i < existingCerts.getLength(); i++) {
            if (base64.equals(existingCerts.item(i).getTextContent())) {
                return;
            }
        }
        Element certE = provider.getOwnerDocument().createElement(CERTIFICATE);
        certE.setTextContent(base64);
        provider.appendChild(certE);
    }

    /**
     * Uses getSession(false) so checking never creates a session; a missing request, session or
     * attribute gives false.
     */
    public boolean isIdpSessionActive(HttpServletRequestFacade request) {
        return Option.of(request)
                .flatMap(req -> Option.of(req.getSession(false)))
                .map(session -> session.getAttribute("ksso.idp.id.session.key") != null)
                .getOrElse(Boolean.FALSE);
    }

    /**
     * True only when the session attribute holds the id of a provider that still exists, enabled
     * or not; a deleted provider's id gives false.
     */
    public boolean isAuthenticatedAnonymousBrowsingSessionActive(HttpServletRequestFacade request) {
        return Option.of(request)
                .flatMap(req -> Option.of(req.getSession(false)))
                .map(session -> (String) session.getAttribute("KSSO_AUTH_ANONYMOUS_BROWSING_SESSION_IDP_ID"))
                .flatMap(this::findIdentityProviderById)
                .isDefined();
    }

    /**
     * Writes the XML to _provider.xml in the same folder and then moves it over provider.xml, so
     * readers do not see a half-written provider file. A new state id is stored afterwards so the
     * cached snapshot is reparsed.
     */
    private void persistProviderDocument(File providerDir, Document document) {
        try {
            File tempFile = new File(providerDir, "_provider.xml");
            Transformer transformer = XmlSecurity.secureTransformer();
            try (OutputStreamWriter out = new OutputStreamWriter(Files.newOutputStream(tempFile.toPath()),
                    StandardCharsets.UTF_8)) {
                transformer.transform(new DOMSource(document), new StreamResult(out));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            renameFile(tempFile, getProviderXmlFile(tempFile.getParentFile()));
            updateStateId();
        } catch (TransformerException e) {
            throw new RuntimeException(e);
        }
    }

    private void renameFile(File sourceFile, File destFile) {
        try{
            Files.move(sourceFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Joins with ", ", for example {a, b} becomes "a, b", in the set's own iteration order; an
     * empty set gives "".
     */
    public String commaSeparated(Set<String> groups) {
        StringBuilder sb = new StringBuilder();
        for (String g : groups) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(g);
        }
        return sb.toString();
    }

    /**
     * The array goes through a set, so duplicates are dropped and the order may change; a null
     * array gives "".
     */
    String commaSeparated(String [] items) {
        return Option.of(items)
                .map(Arrays::stream)
                .map(stream -> stream.collect(Collectors.toSet()))
                .map(this::commaSeparated)
                .getOrElse("");
    }

    public IdpConfiguration getEnabledIdentityProviderById(String id) {
        IdpConfiguration config = getIdentityProviderById(id);
        return config != null && config.isEnabled() ? config : null;
    }

    /**
     * Linear scan of the current snapshot; returns null when no id matches, including for a null
     * id.
     */
    public IdpConfiguration getIdentityProviderById(String id) {
        for (IdpConfiguration configuration : getIdentityProviders()) {
            if (configuration.getId().equals(id)) {
                return configuration;
            }
        }
        return null;
    }

    /**
     * Option form of the lookup; a null id never matches, so the result is empty rather than an
     * exception.
     */
    public Option<IdpConfiguration> findIdentityProviderById(String maybeId) {
        return Option.of(getIdentityProviders())
                .map(io.vavr.collection.List::ofAll)
                .flatMap(idpConfigurations -> idpConfigurations.find(idpConfiguration -> Option.of(idpConfiguration.getId())
                        .exists(id -> Option.of(maybeId).contains(id))));
    }

    public Option<IdpConfiguration> findIdentityProviderByIdFromPath(HttpServletRequestFacade request) {
        return findIdentityProviderById(getIdPIdFromPath(request));
    }

    public String getIdentityProvidersSubpathRoot() {
        return IDENTITY_PROVIDERS_URL_ROOT;
    }

    /**
     * Takes the text between "providers/" and the next "/" of the internal path; for example
     * "/plugins/servlet/x/providers/abc/config" gives "abc". A null request or a path without
     * "providers" gives "".
     */
    public String getIdPIdFromPath(HttpServletRequestFacade request) {
        return Option.of(request)
                .map(HttpUrlUtils::getInternalPath)
                .filter(path -> path.contains(getIdentityProvidersSubpathRoot()))
                .map(path -> StringUtils.substringBetween(path, getIdentityProvidersSubpathRoot() + "/", "/"))
                .getOrElse("");
    }

    /**
     * Throws when the id belongs to a non-SAML provider, so callers can rely on the cast.
     */
    public SamlIdpConfiguration getSamlIdpById(String id) {
        IdpConfiguration cfg = getIdentityProviderById(id);
        if (!(cfg instanceof SamlIdpConfiguration)) {
            throw new RuntimeException(id + " is not SAMLIdpConfiguration: " + cfg.getClass().getSimpleName());
        }
        return (SamlIdpConfiguration) cfg;
    }

    public OidcIdpConfiguration getOidcIdpById(String id) {
        IdpConfiguration cfg = getIdentityProviderById(id);
        if (!(cfg instanceof OidcIdpConfiguration)) {
            throw new RuntimeException(id + " is not OidcIdpConfiguration: " + cfg.getClass().getSimpleName());
        }
        return (OidcIdpConfiguration) cfg;
    }

    /**
     * The Try absorbs every failure, so a missing id, a non-SAML provider or any error gives
     * false.
     */
    public boolean isEncryptedAssertionsRequiredForIdpOrDraft(String id) {
        return Try.of(() -> getIdentityProviderById(id))
                .filter(IdpConfiguration::isSaml)
                .map(SamlIdpConfiguration.class::cast)
                .map(SamlIdpConfiguration::isEncryptedAssertionsRequired)
                .getOrElse(Boolean.FALSE);
    }

    public boolean isInstantLoginUrlInSession(String id) {
        return Try.of(() -> getIdentityProviderById(id))
                .filter(IdpConfiguration::isSaml)
                .map(SamlIdpConfiguration.class::cast)
                .map(SamlIdpConfiguration::isInstantLoginUrlInSession)
                .getOrElse(Boolean.FALSE);
    }

    /**
     * A missing provider gives false.
     */
    public boolean isSingleLogoutEnabledForIdpOrDraft(String id) {
        return Option.of(getIdentityProviderById(id))
                .map(IdpConfiguration::isSingleLogoutEnabled)
                .getOrElse(Boolean.FALSE);
    }

    /**
     * Reads the certificate bytes of the keystore the marker currently names.
     */
    public byte[] getSigningCert() {
        File signingKeys = getActiveSigningKeyFile();
        return SamlKeyGenerator.getSigningCertificate(signingKeys);
    }

    /**
     * Builds a credential from an X.509 certificate given as bytes; a parse failure is rethrown
     * unchecked.
     */
    Credential getIdpSigningCredential(byte[] buf) {
        try (InputStream in = new ByteArrayInputStream(buf)) {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(in);
            return new BasicX509Credential(certificate);
        } catch (CertificateException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the marker through the one minute cache; a loader failure is logged and gives null.
     */
    public String getActiveSigningKeyShaIdCached() {
        try {
            return (String) oneMinuteCache.get("activeSigningKeyShaId", this::getActiveSigningKeyShaId);
        } catch (ExecutionException e) {
            log.error("Unexpected error fetching getActiveSigningKeyShaIdCached", e.getCause());
            return null;
        }
    }

    /**
     * Reloads the credential only when SAML providers exist and either no credential is cached or
     * the active key id differs from the one it was loaded with. A load failure is ignored, so the
     * previous credential, possibly null, is returned.
     */
    public Credential getSpSigningCredential() {
        if (hasSamlProviders()
                && (authnSigningCredentials == null || !StringUtils.equals(localActiveSigningKeyShaId, getActiveSigningKeyShaIdCached()))) {
            try {
                authnSigningCredentials = SamlKeyGenerator.getSpSigningCredentials(getActiveSigningKeyFile(), getSamlPrivateKeyPassword());
                localActiveSigningKeyShaId = getActiveSigningKeyShaIdCached();
            } catch (Exception ignored) { }
        }
        return authnSigningCredentials;
    }

    public String getIdpConfigUrl(HttpServletRequestFacade request) {
        return getPluginAdminBase(request) + "/" + getIdentityProvidersSubpathRoot();
    }

    /**
     * Plugin admin base under the request's context path; for example context "/jira" gives
     * "/jira/plugins/servlet/<plugin key base part>".
     */
    private String getPluginAdminBase(HttpServletRequestFacade request) {
        return request.getContextPath() + "/plugins/servlet/" + PluginKey.getPluginKeyBasepart();
    }

    private String getSAMLRequestCertPath(HttpServletRequestFacade request) {
        return getPluginAdminBase(request) + "/certs/request/" + request.getServerName() + "-saml-request-cert.cer";
    }

    /**
     * Takes scheme, host and port from the canonical base URL and joins them with the
     * request-based certificate path, so any path in the base URL is replaced by the request's
     * context path.
     */
    public String getSAMLRequestCertUrl(HttpServletRequestFacade request) {
        try {
            URI uri = new URI(applicationProperties.getBaseUrl(UrlMode.CANONICAL));
            URI serviceUri = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(),
                    getSAMLRequestCertPath(request), null, null);
            return serviceUri.toString();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    public String getProviderOverviewUrl(HttpServletRequestFacade request, String spId) {
        return getIdpConfigUrl(request) + "/" + spId + "/overview";
    }

    public String getProviderAdminUrl(String spId, HttpServletRequestFacade request) {
        return getIdpConfigUrl(request) + "/" + spId + "/config";
    }

    public String getServiceProviderLoginUrl(HttpServletRequestFacade req, String id) {
        return getServiceProviderUrl(req, id, "/login");
    }

    public String getServiceProviderLoginUrl(String id) {
        return getServiceProviderUrl(id, "/login");
    }

    public String getServiceProviderTestUrl(HttpServletRequestFacade req, String id) {
        return getIdpConfigUrl(req) + "/" + id + "/test";
    }

    public String getServiceProviderNonAdminTestUrl(HttpServletRequestFacade req, String id) {
        return getServiceProviderUrl(req, id, "/usertest");
    }

    public String getServiceProviderNonAdminTestUrl(String id) {
        return getServiceProviderUrl(id, "/usertest");
    }

    public String getServiceProviderEvaluateTestUrl(HttpServletRequestFacade req, String id) {
        return getIdpConfigUrl(req) + "/" + id + "/evaluate-test";
    }

    public String getServiceProviderMetadataUrl(HttpServletRequestFacade req, String id) {
        return getServiceProviderUrl(req, id, "/metadata.xml");
    }

    public String getServiceProviderLogoutServiceUrl(HttpServletRequestFacade req, String id) {
        return getServiceProviderUrl(req, id, "/logout");
    }

    private String getServiceProviderUrl(HttpServletRequestFacade req, String id, String path) {
        return getServiceProviderUrl(id, path);
    }

    /**
     * A null base URL becomes "", which leaves only the relative servlet path.
     */
    private String getServiceProviderUrl(String id, String path) {
        String baseUrl = Option.of(applicationProperties.getBaseUrl(UrlMode.CANONICAL)).getOrElse("");

        return baseUrl + getServiceProviderPath(id, path);
    }

    /**
     * Example: id "abc" with "/login" gives "/plugins/servlet/no.obredor.saml/sp/abc/login".
     */
    public static String getServiceProviderPath(String id, String path) {
        return "/plugins/servlet/no.obredor.saml/sp/" + id + path;
    }

    /**
     * Parses DER or PEM certificate bytes with the standard X509 factory, rethrowing failures
     * unchecked.
     */
    public X509Certificate parseCert(byte[] signingCert) {
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X509");
            return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(signingCert));
        } catch (CertificateException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only enabled providers of the given kind are returned, in snapshot order.
     */
    public List<IdpConfiguration> getProvidersByKind(IdpConfiguration.Kind identityProviderKind) {
        return getIdentityProviders().stream().filter(idp -> idp.getKind() == identityProviderKind && idp.isEnabled()).collect(Collectors.toList());
    }

    /**
     * Uses the priority-sorted list, so the matches come back in priority order when that setting
     * is on.
     */
    public List<IdpConfiguration> getProvidersByRedirectPolicy(IdpConfiguration.RedirectPolicy redirectPolicy) {
        return getSortedIdentityProviders().stream().filter(idp -> idp.getRedirectProperties().getRedirectPolicy() == redirectPolicy && idp.isEnabled()).collect(Collectors.toList());
    }

    /**
     * Uses the unsorted snapshot and the JSM redirect properties, keeping enabled providers only.
     */
    public List<IdpConfiguration> getProvidersByJsmRedirectPolicy(IdpConfiguration.RedirectPolicy redirectPolicy) {
        return getIdentityProviders().stream().filter(idp -> idp.getJsmRedirectProperties().getRedirectPolicy() == redirectPolicy && idp.isEnabled()).collect(Collectors.toList());
    }

    /**
     * Deletes the whole provider folder, tests included, only for a known id, and then changes the
     * state id; an unknown id returns false without touching files.
     */
    public boolean removeIdentityProvider(String id) {
        File providerDirectory;
        for (IdpConfiguration idpConf : getIdentityProviders()) {
            if (idpConf.getId().equals(id)) {
                providerDirectory = getProviderDirectory(id);
                try {
                    FileUtils.deleteDirectory(providerDirectory);
                    updateStateId();
                    return true;
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return false;
    }

    /**
     * Stores the request XML by writing _request.xml and moving it to request.xml, then merges
     * request time, address and protocol into test.properties. Afterwards only the ten newest
     * tests of this provider are kept.
     */
    public void recordTestStarted(String idpConfigurationId, String id, String xml, String remoteAddr) {
        File testDirectory = getTestDirectory(idpConfigurationId, id);
        //noinspection ResultOfMethodCallIgnored
        testDirectory.mkdirs();
        try {
            File tmpFile = new File(testDirectory, "_request.xml");
            FileUtils.writeStringToFile(tmpFile, xml, StandardCharsets.UTF_8);
            File requestFile = getRecordedTestRequestFile(idpConfigurationId, id);
            renameFile(tmpFile, requestFile);

            Properties props = readTestProperties(testDirectory);
            props.setProperty("requestTime", ISODateTimeFormat.dateTime().print(DateTime.now()));
            props.setProperty("requestAddress", remoteAddr);
            props.setProperty("ssoProtocol", IdpConfiguration.Protocol.SAML.name());
            writeTestProperties(testDirectory, props);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        deleteOldTests(idpConfigurationId, getTestDirectories(idpConfigurationId));
    }

    /**
     * The response is filed under the folder named by the AuthnRequest id, so it joins the test
     * whose request was recorded under that id. A null XML writes no response file but still
     * updates the properties.
     */
    void recordTestResult(String idpConfigurationId,
            SamlResponseValidationResult result, SAMLResponseEvaluationResult evaluationResult,
            String xml, String remoteAddr) {
        File testDirectory = getTestDirectory(idpConfigurationId, result.getAuthnRequestID());
        // noinspection ResultOfMethodCallIgnored
        testDirectory.mkdirs();

        File tmpFile = new File(testDirectory, "_response.xml");
        File responseFile = getRecordedTestResponseFile(idpConfigurationId, result.getAuthnRequestID());

        if (xml != null) {
            try {
                FileUtils.writeStringToFile(tmpFile, xml, StandardCharsets.UTF_8);
                renameFile(tmpFile, responseFile);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        Properties props = readTestProperties(testDirectory);
        props.setProperty("ssoProtocol", IdpConfiguration.Protocol.SAML.name());
        updateResultProps(evaluationResult, props);
        // The response time comes from the validation result and is formatted in the system time
        // zone.
        Instant instant = result.getNow();
        ZonedDateTime zonedDateTime = instant.atZone(ZoneId.systemDefault());
        props.setProperty("responseTime", DateTimeFormatter.ISO_DATE_TIME.format(zonedDateTime));
        props.setProperty("responseAddress", remoteAddr);

        writeTestProperties(testDirectory, props);
    }

    /**
     * Test folders are named by the OIDC state, or by a random UUID when there is none.
     * writeStringToFile creates the missing folders. A SecurityException is logged rather than
     * thrown, and pruning to ten tests still runs.
     */
    public void recordOidcTestStarted(String idpConfigurationId, String targetUrl, OidcData oidcData) {
        // The OIDC state is used as the test id
        String testId = oidcData.get("state").getOrElse(UUID.randomUUID().toString());
        try {
            File testDirectory = getTestDirectory(idpConfigurationId, testId);
            File tmpFile = new File(testDirectory, "_oidcProcedureInit.json");
            // A sanitized form of the OIDC data is recorded; when that cannot be produced a fixed
            // error text is stored instead.
            String json = oidcData.sanitizedStringRepresentation()
                    .getOrElse("{'error':'Failed test recording'}");
            FileUtils.writeStringToFile(tmpFile, json, StandardCharsets.UTF_8);
            File requestFile = getRecordedTestStartedOIDCProcedureFile(idpConfigurationId, testId);
            renameFile(tmpFile, requestFile);

            Properties props = readTestProperties(testDirectory);
            props.setProperty("requestTime", ISODateTimeFormat.dateTime().print(DateTime.now()));
            Option.of(targetUrl).peek(url -> props.setProperty("targetUrl", url));
            props.setProperty("ssoProtocol", IdpConfiguration.Protocol.OIDC.name());
            writeTestProperties(testDirectory, props);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (SecurityException e) {
            log.warn(ErrorUtils.createErrorMessage("KSSO-51ZKNC8IWP", "Failed saving OIDC test started: " + e));
        }
        deleteOldTests(idpConfigurationId, getTestDirectories(idpConfigurationId));
    }

    /**
     * Stores the profile JSON as response.json through a temporary file, then adds the evaluation
     * fields, time and protocol to test.properties.
     */
    public void recordOidcTestResult(
            String idpConfigurationId,
            String testId,
            OidcResponseEvaluationResult evaluationResult,
            JSONObject profileJson
    ) {
        File testDirectory = getTestDirectory(idpConfigurationId, testId);
        // noinspection ResultOfMethodCallIgnored
        testDirectory.mkdirs();

        File tmpFile = new File(testDirectory, "_response.json");
        File responseFile = getRecordedOidcTestResponseFile(idpConfigurationId, testId);
        try {
            FileUtils.writeStringToFile(tmpFile, profileJson.toString(), StandardCharsets.UTF_8);
            renameFile(tmpFile, responseFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Properties props = readTestProperties(testDirectory);
        updateResultProps(evaluationResult, props);
        props.setProperty("responseTime", ISODateTimeFormat.dateTime().print(DateTime.now()));
        props.setProperty("ssoProtocol", IdpConfiguration.Protocol.OIDC.name());
        writeTestProperties(testDirectory, props);
    }

    /**
     * Records the OIDC data before the request goes out; error fields and the response code are
     * added only when given, and earlier values stay in the properties otherwise.
     */
    public void recordTestOidcDataBeforeRequest(
            String idpConfigurationId,
            String testId,
            OidcData oidcData,
            ErrorUtils.KssoError kssoError,
            ResponseEvaluationCode code
    ) {
        File testDirectory = getTestDirectory(idpConfigurationId, testId);
        // noinspection ResultOfMethodCallIgnored
        testDirectory.mkdirs();

        File tmpFile = new File(testDirectory, "_oidcProcedureSetupBeforeRequest.json");
        File responseFile = getRecordedTestOidcProcedureFileBeforeRequest(idpConfigurationId, testId);
        try {
            String json = oidcData.sanitizedStringRepresentation()
                    .getOrElse("{'error':'Failed test recording'}");
            FileUtils.writeStringToFile(tmpFile, json, StandardCharsets.UTF_8);
            renameFile(tmpFile, responseFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Properties props = readTestProperties(testDirectory);
        Option.of(kssoError).peek(error -> {
            props.setProperty("errorCode", error.code);
            props.setProperty("errorMessage", error.message);
            props.setProperty("error", error.toString());
        });
        Option.of(code).peek(respCode -> props.setProperty("code", respCode.name()));
        props.setProperty("ssoProtocol", IdpConfiguration.Protocol.OIDC.name());

        writeTestProperties(testDirectory, props);
    }

    /**
     * Shortcut without an error, so only the code, if any, is recorded.
     */
    public void recordTestOidcProcedureBeforeRequest(
            String idpConfigurationId,
            String testId,
            OidcData oidcData,
            ResponseEvaluationCode code
    ) {
        recordTestOidcDataBeforeRequest(idpConfigurationId, testId, oidcData, null, code);
    }

    /**
     * Same as the before-request recording but into the after-response file, also stamping the
     * response time.
     */
    public void recordTestOidcDataAfterResponse(
            String idpConfigurationId,
            String testId,
            OidcData oidcData,
            ErrorUtils.KssoError kssoError,
            ResponseEvaluationCode code
    ) {
        File testDirectory = getTestDirectory(idpConfigurationId, testId);
        // noinspection ResultOfMethodCallIgnored
        testDirectory.mkdirs();

        File tmpFile = new File(testDirectory, "_oidcProcedureSetupAfterResponse.json");
        File responseFile = getRecordedTestOidcProcedureFileAfterResponse(idpConfigurationId, testId);
        try {
            String json = oidcData.sanitizedStringRepresentation()
                    .getOrElse("{'error':'Failed test recording'}");
            FileUtils.writeStringToFile(tmpFile, json, StandardCharsets.UTF_8);
            renameFile(tmpFile, responseFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Properties props = readTestProperties(testDirectory);
        props.setProperty("responseTime", ISODateTimeFormat.dateTime().print(DateTime.now()));
        props.setProperty("ssoProtocol", IdpConfiguration.Protocol.OIDC.name());
        Option.of(kssoError).peek(error -> {
            props.setProperty("errorCode", error.code);
            props.setProperty("errorMessage", error.message);
            props.setProperty("error", error.toString());
        });
        Option.of(code).peek(respCode -> props.setProperty("code", respCode.name()));

        writeTestProperties(testDirectory, props);
    }

    public void recordTestOidcProcedureAfterResponse(
            String idpConfigurationID,
            String testId,
            OidcData oidcData,
            ResponseEvaluationCode code
    ) {
        recordTestOidcDataAfterResponse(idpConfigurationID, testId, oidcData, null, code);
    }

    /**
     * Updates only test.properties for an existing SAML test, writing no request or response file.
     */
    void updateAndStoreTestresults(String idpConfigurationID, SamlResponseValidationResult result, SAMLResponseEvaluationResult evaluationResult) {
        File testDirectory = getTestDirectory(idpConfigurationID, result.getAuthnRequestID());
        Properties props = readTestProperties(testDirectory);
        props.setProperty("ssoProtocol", IdpConfiguration.Protocol.SAML.name());
        updateResultProps(evaluationResult, props);
        writeTestProperties(testDirectory, props);
    }

    void updateAndStoreTestresults(
            String idpConfigurationID,
            String testRecordId,
            OidcResponseEvaluationResult evaluationResult
    ) {
        File testDirectory = getTestDirectory(idpConfigurationID, testRecordId);
        Properties props = readTestProperties(testDirectory);
        props.setProperty("ssoProtocol", IdpConfiguration.Protocol.OIDC.name());
        updateResultProps(evaluationResult, props);
        writeTestProperties(testDirectory, props);
    }

    /**
     * Does nothing for a null result. A null username removes any earlier username so a stale
     * value is not shown, while a null full name leaves an earlier full name in place.
     */
    private void updateResultProps(FederatedIdentityResponseEvaluationResult evaluationResult, Properties props) {
        if (evaluationResult != null) {
            ResponseEvaluationCode code = evaluationResult.getCode();
            props.setProperty("code", code.name());

            String username = evaluationResult.getFoundUsername();
            if (username != null) {
                props.setProperty("username", username);
            } else {
                props.remove("username");
            }
            String fullname = evaluationResult.getFullname();
            if (fullname != null) {
                props.setProperty("fullname", fullname);
            }
        }
    }

    Properties getTestProperties(String idpConfigurationID, TestRecord testRecord) {
        return readTestProperties(getTestDirectory(idpConfigurationID, testRecord.getId()));
    }

    /**
     * A missing file gives empty properties; a read failure is rethrown unchecked.
     */
    private Properties readTestProperties(File testDirectory) {
        File testPropertiesFile = getTestPropertiesFile(testDirectory);
        Properties p = new Properties();
        if (testPropertiesFile.exists()) {
            try (InputStream is = new FileInputStream(testPropertiesFile)) {
                p.load(is);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return p;
    }

    /**
     * Rewrites the whole file with the given properties; callers read it first and merge their
     * fields so earlier fields are kept.
     */
    private void writeTestProperties(File testDirectory, Properties props) {
        try (OutputStream out = new FileOutputStream(getTestPropertiesFile(testDirectory))) {
            props.store(out, null);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private File getTestPropertiesFile(File testDirectory) {
        return new File(testDirectory, "test.properties");
    }

    /**
     * Expects folders sorted newest first and deletes from the end down to index 10, keeping the
     * ten newest; with 13 folders, indexes 12, 11 and 10 are deleted.
     */
    private void deleteOldTests(String idpConfigurationID, File[] testDirs) {
        final int MAX_TEST_RECORDS = 10;
        if (testDirs.length > MAX_TEST_RECORDS) {
            for (int i = testDirs.length - 1; i >= MAX_TEST_RECORDS; i--) {
                deleteTestDirectory(idpConfigurationID, testDirs[i]);
            }
        }
    }

    /**
     * Sorts folders newest first by modification time; the comparator takes the sign of the long
     * difference instead of casting it to int, so large gaps cannot flip the order.
     */
    private File[] getTestDirectories(String idpConfigurationID) {
        File directory = getTestsDirectory(idpConfigurationID);
        File[] testDirs = directory.listFiles(File::isDirectory);
        if (testDirs == null) {
            return new File[0];
        }
        Arrays.sort(testDirs, (o1, o2) -> {
            long diff = o2.lastModified() - o1.lastModified();
            return diff > 0 ? 1 : diff < 0 ? -1 : 0;
        });
        return testDirs;
    }

    /**
     * Rejects unusable names before building the path, so the test folder is always a direct child
     * of the provider's tests folder.
     */
    private File getTestDirectory(String idpConfigurationID, String testName) {
        if (!isValidTestName(testName)) {
            throw new IllegalArgumentException("Invalid test id");
        }
        return new File(getTestsDirectory(idpConfigurationID), testName);
    }

    /**
     * Rejects null, empty, "." and "..", and any name containing a slash, backslash or NUL
     * character; for example "abc-123" passes while "../x" and "a/b" fail.
     */
    public static boolean isValidTestName(String testName) {
        return testName != null && !testName.isEmpty() && !testName.equals(".") && !testName.equals("..") &&
                testName.indexOf('/') < 0 && testName.indexOf('\\') < 0 && testName.indexOf('\0') < 0;
    }

    private File getTestsDirectory(String idpConfigurationID) {
        File providerDirectory = getProviderDirectory(idpConfigurationID);
        return new File(providerDirectory, "tests");
    }

    /**
     * Tests older than three days by folder modification time are deleted while listing; the rest
     * are returned newest first.
     */
    public List<TestRecord> getRecordedTests(String idpConfigurationID) {
        List<TestRecord> records = new ArrayList<>();
        for (File dir : getTestDirectories(idpConfigurationID)) {
            if (System.currentTimeMillis() - dir.lastModified() > DAY * 3) {
                deleteTestDirectory(idpConfigurationID, dir);
            } else {
                records.add(readRecord(dir));
            }
        }
        return records;
    }

    private TestRecord readRecord(File dir) {
        Properties props = readTestProperties(dir);
        return new TestRecord(dir.getName(), new Date(dir.lastModified()), props);
    }

    /*
        Reads recorded oidc test
     */
    private OidcTestRecord readOidcRecord(File dir) {
        Properties props = readTestProperties(dir);
        return new OidcTestRecord(dir.getName(), new Date(dir.lastModified()), props);
    }

    TestRecord getRecordedTest(String idpConfigurationID, String evaluateId) {
        return readRecord(getTestDirectory(idpConfigurationID, evaluateId));
    }

    /*
        Get recorded OIDC test
     */
    OidcTestRecord getRecordedOIDCTest(String idpConfigurationID, String evaluateId) {
        return readOidcRecord(getTestDirectory(idpConfigurationID, evaluateId));
    }

    /**
     * The request and response files below are the final names; the recording methods write
     * underscore-prefixed temporary files first and move them onto these names.
     */
    public File getRecordedTestRequestFile(String idpConfigurationID, String id) {
        return new File(getTestDirectory(idpConfigurationID, id), "request.xml");
    }

    public File getRecordedTestResponseFile(String idpConfigurationID, String id) {
        return new File(getTestDirectory(idpConfigurationID, id), "response.xml");
    }

    /*
       Obtains recorded oidc procedure from when the test was started
     */
    public File getRecordedTestStartedOIDCProcedureFile(String idpConfigurationID, String id) {
        return new File(getTestDirectory(idpConfigurationID, id), "oidcProcedureInit.json");
    }

    /*
       Obtains recorded procedure of oidc auth procedure before the auth request
     */
    public File getRecordedTestOidcProcedureFileBeforeRequest(String idpConfigurationID, String id) {
        return new File(getTestDirectory(idpConfigurationID, id), "oidcProcedureSetupBeforeRequest.json");
    }

    /*
        Obtains recorded oidc test response
    */
    public File getRecordedOidcTestResponseFile(String idpConfigurationID, String id) {
        return new File(getTestDirectory(idpConfigurationID, id), "response.json");
    }

    /*
        Obtains recorded procedure of oidc auth procedure after the auth response
     */
    public File getRecordedTestOidcProcedureFileAfterResponse(String idpConfigurationID, String id) {
        return new File(getTestDirectory(idpConfigurationID, id), "oidcProcedureSetupAfterResponse.json");
    }

    public void deleteTestDirectory(String idpConfigurationID, String testId) {
        File testDirectory = getTestDirectory(idpConfigurationID, testId);
        deleteTestDirectory(idpConfigurationID, testDirectory);
    }

    /**
     * Deletes only when the folder sits directly under this provider's tests folder, so a folder
     * from elsewhere is ignored.
     */
    private void deleteTestDirectory(String idpConfigurationID, File testDir) {
        if (getTestsDirectory(idpConfigurationID).equals(testDir.getParentFile())) {
            try {
                FileUtils.deleteDirectory(testDir);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Draws a random 20 character alphanumeric id and, when it already belongs to a provider,
     * calls itself for a new draw until a free id is found.
     */
    public String nextId() {
        return Try.of(() -> RandomStringUtils.randomAlphanumeric(IDP_ID_MAX_LENGTH))
                .filter(this::idpIdNotTaken)
                .getOrElse(this::nextId);
    }

    private boolean idpIdNotTaken(String id) {
        return getIdentityProviderById(id) == null;
    }

    /**
     * Renames a provider by copying its folder to the new id, deleting the old folder, storing a
     * new state id and rereading the state. Nothing happens unless the old id exists and the new
     * id is valid and unused. Tests move with the folder because they live inside it. Any failing
     * step stops the rest of the chain without raising an error.
     */
    public void updateId(String oldIdpId, String newIdpId) {
        File idpDir = new File(getSamlDirectory(), IDENTITY_PROVIDERS_URL_ROOT);
        Option.of(oldIdpId)
                .flatMap(oldId -> Option.of(getIdentityProviderById(oldId)))
                .map(IdpConfiguration::getId)
                .map(oldId -> new File(idpDir, oldId))
                .peek(oldIdpPath ->
                        Option.of(newIdpId)
                        .filter(IdpConfManager::isValidIdpId)
                        .filter(this::idpIdNotTaken)
                        .map(newId -> new File(idpDir, newId))
                        .peek(newIdpPath ->
                                Try.run(() -> FileUtils.copyDirectory(oldIdpPath, newIdpPath))
                                .andThenTry(() -> FileUtils.deleteDirectory(oldIdpPath))
                                .andThenTry((CheckedRunnable) this::updateStateId)
                                .andThenTry((CheckedRunnable) this::readState)
                        )
                );
    }

    /**
     * A null id returns false at once.
     */
    boolean isIdentityProvider(String id) {
        if (id == null) {
            return false;
        }
        for (IdpConfiguration idpConfiguration : getIdentityProviders()) {
            if (idpConfiguration.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a certificate by editing the stored XML directly instead of going through a
     * configuration; null or empty bytes are ignored and a certificate already present is not
     * added twice. Saving changes the state id.
     */
    public void addIdpCert(String id, byte[] certBytes) {
        if (certBytes == null || certBytes.length == 0) {
            return;
        }
        Document document = SamlXmlParser.parseProviderDocument(getProviderXmlFile(getProviderDirectory(id)));
        Element element = document.getDocumentElement();
        addCertificate(element, certBytes);
        persistProviderDocument(getProviderDirectory(id), document);
    }

    /**
     * deleteFingerprint must be in the format Fingerprint.formatSha1Fingerprint produces.
     */
    public void deleteIdpCert(String id, String deleteFingerprint) {
        // Compares each stored certificate's SHA-1 fingerprint, formatted by
        // Fingerprint.formatSha1Fingerprint, with the given text and removes the matches before
        // saving the document.
        Document document = SamlXmlParser.parseProviderDocument(getProviderXmlFile(getProviderDirectory(id)));
        Element element = document.getDocumentElement();
        NodeList certificates = element.getElementsByTagName(CERTIFICATE);
        for (int i = 0; i < certificates.getLength(); i++) {
            Node certE = certificates.item(i);
            String textContent = certE.getTextContent();
            byte[] certBytes = Base64.decodeBase64(textContent);
            String fingerprint = Fingerprint.formatSha1Fingerprint(certBytes);
            if (deleteFingerprint.equals(fingerprint)) {
                element.removeChild(certE);
            }
        }
        persistProviderDocument(getProviderDirectory(id), document);
    }

    /**
     * No license gives false; otherwise the license's own validity decides.
     */
    public boolean isLicenseValid() {
        com.atlassian.upm.api.util.Option<PluginLicense> optionalLicense = pluginLicenseManager.getLicense();
        if (!optionalLicense.isDefined()) {
            return false;
        }
        PluginLicense pluginLicense = optionalLicense.get();
        return pluginLicense.isValid();
    }

    public int countActiveProviders() {
        return io.vavr.collection.List.ofAll(getIdentityProviders())
                .filter(IdpConfiguration::isEnabled)
                .size();
    }

    public boolean isAnyProviderForcingReLoginAfterLogoutForJsm() {
        return io.vavr.collection.List.ofAll(getIdentityProviders())
                .filter(IdpConfiguration::isEnabled)
                .exists(IdpConfiguration::isSsoAfterLogoutForJsm);
    }

    public boolean isAnyProviderForcingReLoginAfterLogout() {
        return io.vavr.collection.List.ofAll(getIdentityProviders())
                .filter(IdpConfiguration::isEnabled)
                .exists(IdpConfiguration::isSsoAfterLogout);
    }

    public boolean isAnyProvidersSaved() {
        return !getIdentityProviders().isEmpty();
    }

    /**
     * True when any of the known settings keys has a stored value.
     */
    public boolean isAnySettingsConfigured() {
        return io.vavr.collection.List.of(IDP_CONFIG_KEYS.values())
                .exists(key -> Option.of(settings.get(key.key)).isDefined());
    }

    /**
     * Enabled unless the setting is exactly "false", so an unset value means enabled; the same
     * rule holds for the key expiry warning, priority use and icon use.
     */
    public boolean isFederatedSsoEnabled() {
        return !"false".equals(settings.get(IDP_CONFIG_KEYS.SAML_ENABLED.key));
    }

    public void setFederatedSsoEnabled(boolean idpLoginEnabled) {
        settings.put(IDP_CONFIG_KEYS.SAML_ENABLED.key, Boolean.toString(idpLoginEnabled));
    }

    public boolean isWarnSamlKeyExpires() {
        return !"false".equals(settings.get(IDP_CONFIG_KEYS.WARN_SAML_KEY_EXPIRES.key));
    }

    public void setWarnSamlKeyExpires(boolean warnSamlKeyExpires) {
        settings.put(IDP_CONFIG_KEYS.WARN_SAML_KEY_EXPIRES.key, Boolean.toString(warnSamlKeyExpires));
    }

    public boolean isUseIdpPriority() {
        return !"false".equals(settings.get(IDP_CONFIG_KEYS.USE_IDP_PRIORITY.key));
    }

    public void setUseIdpPriority(boolean useIdpPriority) {
        settings.put(IDP_CONFIG_KEYS.USE_IDP_PRIORITY.key, Boolean.toString(useIdpPriority));
    }

    public void setUseIcon(boolean useIcon){ this.settings.put(IDP_CONFIG_KEYS.USE_ICON.key, Boolean.toString(useIcon)); }
    public void setSamlCertificateAlgorithm(String algorithm){
        this.settings.put(IDP_CONFIG_KEYS.SAML_CERTIFICATE_ALGORITHM.key, algorithm);
    }
    public String getSamlCertificateAlgorithm() {
        return (String) settings.get(IDP_CONFIG_KEYS.SAML_CERTIFICATE_ALGORITHM.key);
    }

    public boolean isUseIcon() {
        return !"false".equals(settings.get(IDP_CONFIG_KEYS.USE_ICON.key));
    }

    /**
     * True when any enabled provider reports manual redirect.
     */
    public boolean isAtLeastOneManualRedirect() {
        return getIdentityProviders().stream().filter(IdpConfiguration::isEnabled).anyMatch(IdpConfiguration::isManualRedirect);
    }

    /**
     * Resolves the draft folder as "<id>.draft" in the drafts folder and checks through canonical
     * paths that its parent really is that folder; an id such as "../x" resolves elsewhere and is
     * rejected with IllegalArgumentException.
     */
    private File getDraftDirectory(String id) {
        File draftsDir = getDraftsDirectory();
        File draftDir = new File(draftsDir, id + ".draft");
        try {
            if (!draftsDir.getCanonicalFile().equals(draftDir.getCanonicalFile().getParentFile())) {
                throw new IllegalArgumentException("Invalid draft id");
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid draft id", e);
        }
        return draftDir;
    }

    /**
     * A failed delete is only logged; the state id changes only after a successful delete.
     */
    public void removeDraft(String id) {
        File draftDirectory = getDraftDirectory(id);
        try {
            FileUtils.deleteDirectory(draftDirectory);
            updateStateId();
        } catch (IOException e) {
            log.error("Unable to remove draft.", e);
        }
    }

    /**
     * The id is read from commonWizardState.idp_id; a missing field makes getString throw. The
     * draft is written as provider_draft.json inside the draft folder, whose parent folders
     * writeStringToFile creates, and a new state id makes the drafts be read again.
     */
    public void addDraft(JSONObject data) throws IOException {
        String idp_id = Option.of(data.getJSONObject("commonWizardState").getString("idp_id"))
                .getOrElseThrow(() -> new IllegalArgumentException("idp_id invalid"));

        File draftJsonFile = Option.of(getDraftDirectory(idp_id))
                .map(draftDir -> new File(draftDir, "provider_draft.json"))
                .getOrElseThrow(() -> new InternalError("Could not create draft file"));

        FileUtils.writeStringToFile(draftJsonFile, data.toString(), StandardCharsets.UTF_8);

        updateStateId();
    }

    /**
     * Returns null when no draft file exists or it cannot be read.
     */
    Properties readDraft(String id) {
        File draft = getDraftFile(getDraftDirectory(id));
        if (!draft.exists()) {
            return null;
        }
        Properties props = new Properties();
        try (InputStreamReader in = new InputStreamReader(Files.newInputStream(draft.toPath()), StandardCharsets.UTF_8)) {
            props.load(in);
        } catch (IOException e) {
            log.error("Unable to read drafts.", e);
            return null;
        }
        return props;
    }

    /**
     * Same ", " joining as commaSeparated, for directory ids; for example {1, 2} gives "1, 2".
     */
    private String commaSeparatedLongs(Set<Long> longs) {
        StringBuilder sb = new StringBuilder();
        for (Long l : longs) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(l);
        }
        return sb.toString();
    }

    /**
     * Writes one child element per group, carrying only its name.
     */
    private void addGroupElements(Element provider, String key, Collection<? extends ManagedGroup> managedGroups) {
        for (ManagedGroup managedGroup : managedGroups) {
            Element element = provider.getOwnerDocument().createElement(key);
            element.setAttribute(NAME, managedGroup.getName());
            provider.appendChild(element);
        }
    }

    /**
     * Writes one element per rule with its id, priority, enabled flag, comparison type and result
     * as attributes and one group child per group name.
     */
    private void addAdvancedGroupJitRulesElements(Element provider, String key, List<JitGroupRule> rules) {
        for (JitGroupRule rule : rules) {
            Element element = provider.getOwnerDocument().createElement(key);
            element.setAttribute("id", String.valueOf(rule.getId()));
            for (String name : rule.getGroups()) {
                Element groupElement = element.getOwnerDocument().createElement("group");
                groupElement.setAttribute(NAME, name);
                element.appendChild(groupElement);
            }
            element.setAttribute("priority", String.valueOf(rule.getPriority()));
            element.setAttribute("isEnabled", String.valueOf(rule.isEnabled()));
            element.setAttribute("comparisonType", rule.getComparisonType().toString());
            element.setAttribute("result", rule.getResult().toString());
            provider.appendChild(element);
        }
    }

    public boolean hasMultipleIdentityProviders() {
        return getIdentityProviders().size() > 1;
    }

    /**
     * Re-protects every keystore when the password changes; nothing happens when both passwords
     * are null or equal, or when no active key is defined. The first loop opens the private key of
     * every keystore with the current password before the second loop changes any password.
     * Storing the new password in settings is left to setSamlPrivateKeyPassword.
     */
    void updateSigningKeyPassword(String currentPassword, String newPassword) {
        if (currentPassword == null && newPassword == null) {
            return;
        }
        if (currentPassword != null && currentPassword.equals(newPassword)) {
            return;
        }
        if (isActiveSigningKeyDefined()) {
            File[] keystoreFiles = getSigningKeysDirectory().listFiles(pathname -> pathname.getName().endsWith(".jks"));
            if (keystoreFiles != null) {
                for (File file : keystoreFiles) {
                    SamlKeyGenerator.getPrivateKey(file, currentPassword);
                }
                for (File file : keystoreFiles) {
                    SamlKeyGenerator.updatePassword(file, currentPassword, newPassword);
                }
            }
        }
    }

    @Override
    public JSONObject asJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("redirectProgressDelay", getRedirectProgressDelay());
        jsonObject.put("isUsernamePasswordLinkEnabled", isUsernamePasswordLinkEnabled());
        jsonObject.put("settings", getSettings());
        return jsonObject;
    }

    /**
     * Direct access to settings: the enum overloads use the prefixed key, while the String
     * overloads use the key exactly as given.
     */
    public Object get(IDP_CONFIG_KEYS key) {
        return settings.get(key.key);
    }

    public Object get(String key) {
        return settings.get(key);
    }

    public void put(IDP_CONFIG_KEYS key, Object value) {
        settings.put(key.key, value);
    }

    public void put(String key, Object value) {
        settings.put(key, value);
    }

    /**
     * Starts a ten second window for the user only when no window is currently open, so repeated
     * calls inside the window do not extend it.
     */
    public void setDoubleRedirectedUser(String username) {
        if (shouldUserBeDoubleRedirected(username)) {
            doubleRedirectedUsers.put(username, DateTimeUtil.getNowWithSecondsOffset(10));
        }
    }

    /**
     * False while the user's stored time is still in the future; an expired entry is removed and
     * true returned, as for an unknown user. For example a window set at 12:00:00 gives false
     * until 12:00:10.
     */
    public boolean shouldUserBeDoubleRedirected(String username) {
        if (doubleRedirectedUsers.containsKey(username)) {
            if (DateTimeUtil.isTimestampAfterNow(doubleRedirectedUsers.get(username))) {
                return false;
            }
            doubleRedirectedUsers.remove(username);
        }
        return true;
    }

    /**
     * Names of all supported signing key algorithms, the values buildSigningKeyCrypto accepts.
     */
    public String[] getAlgorithms() {
        return Arrays.stream(SigningKeyCrypto.PublicKeyAlgorithm.values()).map(SigningKeyCrypto.PublicKeyAlgorithm::name).toArray(String[]::new);
    }

    /**
     * A blank attribute gives an empty array; text that is not a JSON array throws, which makes
     * readIdpConfigurations skip the provider.
     */
    public JSONArray getStoredUserAttributes(Element element) {
        String storedUserAttributes = element.getAttribute(STORED_USER_ATTRIBUTES);
        if (StringUtils.isBlank(storedUserAttributes)) {
            return new JSONArray();
        }
        return new JSONArray(storedUserAttributes);
    }

    /**
     * Snapshot of parsed providers and drafts tied to the state id they were read under;
     * currentState compares that id with the one in settings to decide whether to parse again.
     */
    private static class ProviderState {
        private final String stateId;
        private final Collection<IdpConfiguration> idpConfigurations;
        private final Collection<JSONObject> drafts;

        ProviderState(String stateId, Collection<IdpConfiguration> idpConfigurations, Collection<JSONObject> drafts) {
            this.stateId = stateId;
            this.idpConfigurations = idpConfigurations;
            this.drafts = drafts;
        }

        Collection<IdpConfiguration> getIdpConfigurations() {
            return idpConfigurations;
        }

        Collection<JSONObject> getDrafts() {
            return drafts;
        }

        /**
         * A null id counts as current only for a snapshot built with a null id; otherwise the ids
         * must be equal.
         */
        boolean isCurrent(String stateId) {
            if (stateId == null) {
                return this.stateId == null;
            }
            return stateId.equals(this.stateId);
        }
    }

    public static class IdpServletUtil {
        /**
         * Extracts the part after "providers/" up to the next slash from the path info; for
         * example "/providers/abc/config" gives "abc". A path that does not match the pattern is
         * returned unchanged, and a null request or path info gives "".
         */
        public static String getId(HttpServletRequestFacade req) {
            return Option.of(req)
                    .map(HttpServletRequestFacade::getPathInfo)
                    .map(pathInfo -> pathInfo.replaceAll("(.*providers/)(.+?)(/.*)", "$2"))
                    .getOrElse("");
        }
    }
}
