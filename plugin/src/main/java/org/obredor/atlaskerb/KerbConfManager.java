/*
 * Holds this plugin's configuration and reads or writes every setting through one
 * PluginSettingsWrapper, keyed by the prefixed names in the KEYS enum. Boolean settings are stored
 * as "true"/"false" strings, enums as their names, and lists as comma- or newline-joined strings.
 * A few switches are not settings at all but marker files under the home directory, where the
 * file's presence turns a behaviour on or off. Marker-file checks, parsed keytab entries, the IP
 * restriction config and some group lists sit in a Guava cache with a one-minute expiry, so
 * writers call invalidateAll to make changes visible at once. Kerberos logins use a second
 * one-minute cache of JAAS Subjects keyed by service principal, cleared whenever the keytab
 * changes. The file-based methods dereference homeDirectoryResolver, so they rely on
 * setHomeDirectoryResolver having been called first.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.metadata.PluginMetadataManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.util.ContextClassLoaderSwitchingUtil;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import io.vavr.control.Option;
import io.vavr.control.Try;

import jakarta.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.login.LoginContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.apitokens.ApiTokenUtil;
import org.obredor.atlaskerb.cache.LastUserAgentsCache;
import org.obredor.atlaskerb.config.ConfigNameSpaces;
import org.obredor.atlaskerb.debuginfo.DebugInfo;
import org.obredor.atlaskerb.debuginfo.DebugInfoWriter;
import org.obredor.atlaskerb.jaas.JaasConfig;
import org.obredor.atlaskerb.kerberos.Stats;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;
import org.obredor.atlaskerb.security.PinnedCertificateTrustManager;
import org.obredor.atlaskerb.security.SameSiteCookiePolicy;
import org.obredor.atlaskerb.settings.PluginSettingsWrapper;
import org.obredor.atlaskerb.utils.CleanupUtils;
import org.obredor.atlaskerb.utils.ListParseUtils;
import org.obredor.atlaskerb.utils.Version;
import org.obredor.atlaskerb.wrapper.upm.LicenseManagerWrapper;
import org.evletor.serberuhs.DecodedKerberosToken;
import org.evletor.serberuhs.KerberosTokenDecoder;
import org.evletor.serberuhs.keytab.KeytabInfo;
import org.evletor.serberuhs.keytab.KeytabParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class KerbConfManager implements DebugInfo {
    /**
     * Cache key under which getKeytabInfos stores the parsed keytab entries in oneMinuteCache;
     * flushKeytabCaches invalidates only this entry and leaves the marker-file results cached.
     */
    private static final String KEYTAB_INFO_KEY = "keytabInfo";
    /**
     * Namespace passed to createSettingsForKey in buildSettings when choosing a per-key settings
     * store instead of the global one.
     */
    private static final String key = "atlaskerb";
    /**
     * Single marker file read by the three deprecated old* checks: its presence alone means
     * traditional login is off, and its text decides the JSD and basic-auth variants.
     */
    private static final String oldDisableLoginFileName = "disable_username_password_login.txt";

    /**
     * Marker file whose presence alone prevents traditional login; setTraditionalLoginPrevented
     * creates or deletes it and isTraditionalLoginPrevented tests for it.
     */
    private static final String disableTraditionalLoginFileName = "prevent_username_password_login.txt";
    private static final String disableJsmLoginFileName = "prevent_jsm_username_password_login.txt";

    /**
     * Marker file whose presence means basic auth is restricted; getBasicAuthPermissionType
     * returns ENABLE_ALL_USERS without looking at the stored type whenever this file is absent.
     */
    private static final String disableBasicAuthFileName = "disable_basic_auth_rest.txt";

    /**
     * This marker has the opposite sense to the others: the file being present enables the CSRF
     * origin check, and deleting it disables the check.
     */
    private static final String enableCsrfOriginCheckFileName = "enable_csrf_origin_check.txt";
    private static final String keytabFileName = "kerberos.keytab";
    /**
     * Marker files grouped by configuration subset so getFileNamesFromConfigSubset can tell which
     * files belong to an export or restore of that subset.
     */
    private static final List<String> commonSettingsFileNames = Arrays.asList(disableTraditionalLoginFileName, disableBasicAuthFileName, disableJsmLoginFileName, enableCsrfOriginCheckFileName);
    private static final List<String> kerberosSettingsFileNames = Arrays.asList(keytabFileName);

    /**
     * For the user-cleanup subset the entries are directory names from CleanupUtils, one per
     * cleanup mode, rather than marker file names.
     */
    private static final List<String> usercleanupSettingsFilePaths = Arrays.asList(CleanupUtils.getCleanupDirName(CleanupMode.USERS),CleanupUtils.getCleanupDirName(CleanupMode.JSM));

    /**
     * Filled once in the static block below and only read after that; subsets with no entry map to
     * null and are dropped by getFileNamesFromConfigSubset.
     */
    private static Map<ConfigNameSpaces.ConfigSubset, List<String>> configSubsetFileNames = new HashMap<>();
    static {
        configSubsetFileNames.put(ConfigNameSpaces.ConfigSubset.COMMON, commonSettingsFileNames);
        configSubsetFileNames.put(ConfigNameSpaces.ConfigSubset.KERBEROS, kerberosSettingsFileNames);
        configSubsetFileNames.put(ConfigNameSpaces.ConfigSubset.USER_CLEANUP, usercleanupSettingsFilePaths);
    }
    /**
     * One shared SecureRandom instance, so generating a key does not seed a new generator on each
     * call.
     */
    public static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * Draws 48 random bytes and Base64-encodes them; 48 is a multiple of 3, so the result is
     * always exactly 64 characters with no padding.
     */
    private String generateSecureRandomKey() {
        byte[] bytes = new byte[48];
        SECURE_RANDOM.nextBytes(bytes);
        return Base64.encodeBase64String(bytes);
    }
    /**
     * Keeps only the COMMON, KERBEROS and USER_CLEANUP subsets, looks up each one's file list,
     * flattens the lists and collects them into a set, so duplicates collapse. For example
     * {COMMON, IDP} yields the four common marker file names and nothing for IDP; an empty input
     * yields an empty set.
     */
    public static Set<String> getFileNamesFromConfigSubset(Set<ConfigNameSpaces.ConfigSubset> configSubset) {
        return configSubset.stream().filter(c ->
                c == ConfigNameSpaces.ConfigSubset.COMMON || c == ConfigNameSpaces.ConfigSubset.KERBEROS || c == ConfigNameSpaces.ConfigSubset.USER_CLEANUP).map(configSubsetFileNames::get).filter(Objects::nonNull).flatMap(List::stream).collect(Collectors.toSet());
    }

    /**
     * Default user-agent fragments that are always treated as disabled. Matching elsewhere is a
     * substring test, so "Java/" matches any agent string that contains it anywhere.
     * getDefaultDisabledUserAgents returns this same array instance.
     */
    private static final String[] defaultDisabledUserAgents = Arrays.asList("HttpClient", "Java/",
            "JIRA-", "JIRA/", "Bitbucket-", "Confluence-", "Confluence/", "FishEye-", "Bamboo-", "Axis/", "Monitoring Agent",
            "BB10", "BlackBerry", "AtlassianMobileApp", "AtlassianCompanion", "GoEdit")
            .toArray(new String[0]);

    /**
     * Marker file that restricts REST endpoints to API-token authentication; its text can also
     * carry completeLockdownContent.
     */
    private static final String restApiRestrictedFilename = "restrict_rest_api_to_api_tokens.txt";
    /**
     * In the old marker file, the presence of this text means JSD traditional login stays enabled
     * even though the file exists.
     */
    private static final String oldTraditionalLoginEnabledJsdContent = "isTraditionalLoginEnabledJSD=true";
    private static final String traditionalLoginDisabledJsmContent = "The existence of this file disables traditional username / password login for the Jira Service Management portal. If you need to enable traditional login for JSM, simply delete this file. No server restart is required. It takes up to one minute for the change to have effect.";
    /**
     * In the old marker file, the presence of this text means basic auth is disabled.
     */
    private static final String oldBasicAuthDisabledContent = "isBasicAuthDisabled=true";
    private static final String basicAuthDisabledContent = "The existence of this file disables Basic Auth with username and password on the REST interface. Now only Kerberos, OAuth, Personal access tokens or Obredor SSO API tokens are valid options for authenticating with the REST API."
        + "If you need to enable basic auth, simply delete this file. No server restart is required. It takes up to one minute for the change to have effect.";
    /**
     * Appended to the REST marker file by setRestApiRestrictedToApiTokens and searched for by
     * isRestApiCompleteLockdown; only this substring matters, not the rest of the file.
     */
    private static final String completeLockdownContent = "completeLockdown=true";
    /**
     * The texts below are written into marker files for whoever opens them on disk; the existence
     * checks ignore them, and only the REST file's lockdown line is ever read back.
     */
    private static final String traditionalLoginDisabledFileContent = "The existence of this file disables traditional username / password login. If you need to enable traditional login, simply delete this file. No server restart is required. It takes up to one minute for the change to have effect.";
    private static final String csrfOriginCheckFileContent = "The existence of this file enables CSRF origin checks and it is recommended to keep it due to security concerns. If you need to disable CSRF origin checks, simply delete this file. No server restart is required. It takes up to one minute for the change to have effect.";
    private static final String restApiRestrictedToApiTokenFileContent = "The existence of this file disables certain REST endpoints to only work with API token authentication. This may affect login mechanisms or other Atlassian functionality if not configured carefully. If you need to restore the original functionality, delete this file. No server restart is required. It may take up to one minute for the change to take effect.";

    private final PluginSettingsFactory pluginSettingsFactory;
    private final ApplicationProperties applicationProperties;
    private final PluginAccessor pluginAccessor;
    private final PluginMetadataManager pluginMetadataManager;
    private final Stats stats;
    /**
     * Holds values of mixed types under string keys (booleans, keytab lists, group strings, the IP
     * config), so each read site casts the value back. Every write to it happens through a loader,
     * and invalidateAll drops every entry at once.
     */
    private final Cache<String, Object> oneMinuteCache;
    /**
     * Maps a service principal name to the Subject obtained by logging in with the keytab, so a
     * login runs at most once per principal per expiry window.
     */
    private final Cache<String, Subject> subjectCache;

    private final LastUserAgentsCache lastUserAgentsCache;

    /**
     * Wires dependencies, builds both caches and the settings store, then registers the
     * HTTP-metadata predicate; settings must be assigned before that registration, since the
     * method reference reads settings when it is evaluated.
     */
    @Inject
    public KerbConfManager(@ComponentImport PluginSettingsFactory pluginSettingsFactory,
                           @ComponentImport ApplicationProperties applicationProperties,
                           @ComponentImport PluginLicenseManager licenseManager,
                           @ComponentImport PluginAccessor pluginAccessor,
                           @ComponentImport PluginMetadataManager pluginMetadataManager,
                           LastUserAgentsCache lastUserAgentsCache) {
        this.applicationProperties = applicationProperties;
        this.pluginSettingsFactory = pluginSettingsFactory;
        // Stats is created here rather than injected, so its counters belong to this component
        // instance and are reported by asJson.
        this.stats = new Stats();
        this.pluginAccessor = pluginAccessor;
        this.pluginMetadataManager = pluginMetadataManager;

        // Expiring a minute after each write is what lets marker files created or deleted outside
        // this code take effect within a minute without a restart.
        oneMinuteCache = CacheBuilder
                .newBuilder()
                .expireAfterWrite(1, TimeUnit.MINUTES)
                .build();

        // Expiring Subjects after a minute makes the keytab login run again for each principal at
        // most once a minute.
        subjectCache = CacheBuilder
                .newBuilder()
                .expireAfterWrite(1, TimeUnit.MINUTES)
                .build();

        this.lastUserAgentsCache = lastUserAgentsCache;

        // The license manager is wrapped so isLicenseDefined and the license part of asJson go
        // through the wrapper.
        this.licenseManagerWrapper = new LicenseManagerWrapper(licenseManager);
        // Which store backs every setting is decided once here; see buildSettings.
        this.settings = buildSettings();

        // Metadata over HTTP is allowed only while the "allow HTTP SAML metadata" setting is on
        PinnedCertificateTrustManager.allowHttpMetadataWhen(this::isAllowHttpSamlMetadata);
    }

    private final Logger log = LoggerFactory.getLogger(this.getClass());



    /**
     * Each constant holds the name of one stored setting. The constructor adds the plugin prefix,
     * so key is the name actually used in the settings store, and getKeyWithoutPrefix gives back
     * the bare alias in parentheses.
     */
    public enum KEYS {
        USE_LEGACY_KERBEROS("usingLegacyKerberos"),
        ADDITIONAL_USER_SUFFIX("additionalUserSuffix"),
        BASIC_AUTH_PERMISSION_TYPE("basicAuthPermissionType"),
        BASIC_AUTH_PERMISSION_SOME_USERS_CONFIG("basicAuthPermissionSomeUsersConfig"),
        /**
         * LEGACY_REGEX_LOOKUP shares this line; LEGACY_ constants keep the older stored names
         * alongside the version5-prefixed ones.
         */
        BASIC_AUTH_PERMISSION_GROUP("basicAuthPermissionGroup"), LEGACY_REGEX_LOOKUP("regexLookup"),
        LEGACY_REGEX_REPLACEMENT("regexReplacement"),
        KERBEROS_MULTI_REGEX("kerberosMultiRegex"),
        REGEX_LOOKUP_ENABLED("regexLookupEnabled"),
        ONLY_REGEX_TRANSFORMATION_LOOKUP("onlyRegexTransformationLookup"),
        LOOKUP_USERNAME_FROM_MAPPING_FILE("lookupUsernameFromMappingFile"),
        CROWD_AUTO_ADD_GROUPS("crowdAutoAddGroups"),
        /**
         * The legacy IP list names are kept so old stored values can still be addressed by these
         * constants next to the version5 names.
         */
        LEGACY_GLOBAL_IP_BLOCKEDLIST("ipblacklist"),
        LEGACY_GLOBAL_IP_UNBLOCKEDLIST("ipwhitelist"),
        GLOBAL_IP_BLOCKEDLIST("version5ipBlockedlist"),
        GLOBAL_IP_UNBLOCKEDLIST("version5ipUnblockedlist"),
        GLOBAL_IP_RESTRICTION_TYPE("iprestrictiontype"),

        LEGACY_REST_IP_BLOCKEDLIST("restipblacklist"),
        LEGACY_REST_IP_UNBLOCKEDLIST("restipwhitelist"),
        REST_IP_BLOCKEDLIST("version5restIpBlockedlist"),
        REST_IP_UNBLOCKEDLIST("version5restIpUnblockedlist"),
        REST_IP_RESTRICTION_TYPE("restiprestrictiontype"),

        CUSTOM_DISABLED_USER_AGENTS("customDisabledUserAgents"),
        IDP_DISABLED_USER_AGENTS("idpDisabledUserAgents"),
        KEYTAB_FILE("keytabFile"),
        PREEMPTIVE_AUTH_EXCLUDED_PATHS("preemptiveAuthExcludedPaths"),
        REST_EXCLUDED_PATHS("RestExcludedPaths"),
        VALID_USER_GROUPS("ValidUserGroups"),
        PREFERRED_PROXY_HEADER("preferredproxyheader"),
        PROXY_COUNT("proxyCount"),
        PRINCIPAL("principal"),
        REQUIRED_GROUP("requiredGroup"),
        BITBUCKET_SCM_URLS_DEFAULT("bitbucketScmUrlsDefault"),
        BITBUCKET_SCM_URLS_ENABLED("bitbucketScmUrlsEnabled"),
        BITBUCKET_KERBEROS_SCM_URLS_ENABLED("bitbucketKerberosScmUrlsEnabled"),
        BITBUCKET_SCM_URL_TYPES("bitbucketScmUrlTypes"),
        FAILURE_COLLECTION("failurecollection"),
        KERBEROS_ENABLED("kerberosEnabled"),
        REACTIVATE_USER_ON_LOGIN("reactivateUserOnLogin"),
        KERBEROS_USER_PERMISSION("kerberosUserPermission"),
        KERBEROS_USER_PERMISSION_SOME("kerberosUserPermissionSome"),
        KERBEROS_USER_PERMISSION_GROUP("kerberosUserPermissionGroup"),
        /**
         * MANUAL_LOGIN_LOG_ENABLED is declared on this same line. KEYTAB_UPLOADED is "true" when
         * the keytab was uploaded into the home directory rather than given as a path.
         */
        KEYTAB_UPLOADED("uploaded"), MANUAL_LOGIN_LOG_ENABLED("manualLoginLogEnabled"),
        /**
         * isRequireLogin reads this constant, whose stored name is "preemptiveAuthEnabled".
         */
        REQUIRE_LOGIN_ENABLED("preemptiveAuthEnabled"),
        SEND_TO_LOGIN_ENABLED("sendToLoginEnabled"),
        JIRA_REST_AUTH_ENABLED("jiraRestAuthEnabled"),
        KERBEROS_JSM_ENABLED("jiraKerberosJsmEnabled"),
        KERBEROS_KNOWLEDGEBASE_ENABLED("jiraKerberosKnowledgeBaseEnabled"),
        REST_AUTH_ENABLED("restAuthEnabled"),
        KERBEROS_REST_FROM_BROWSER_ENABLED("kerberosRestRequestFromBrowserEnabled"),
        USERNAME_ATTR_LOOKUP_ENABLED("userNameAttributeLookupEnabled"),
        USER_PRINCIPAL_ATTR_LOOKUP_ENABLED("userPrincipalNameLookupEnabled"),
        WEBDAV_ENABLED("webdavEnabled"),
        SHOW_WELCOME_MESSAGE("showWelcomeMessage"),
        ERROR_PAGE_MESSAGE("errorPageMessage"),
        TRADITIONAL_LOGIN_DISABLED_MESSAGE("traditionalLoginDisabledMessage"),
        /**
         * The JSM info box text is stored under the name "jsmTraditionalLoginDisabledMessage";
         * getJsmCustomInfoBoxContent reads it.
         */
        JSM_CUSTOM_INFO_BOX_CONTENT("jsmTraditionalLoginDisabledMessage"),
        ALL_TRADITIONAL_LOGIN_DISABLED_MESSAGE("allTraditionalLoginDisabledMessage"),
        SHOW_INFO_BOX_ON_JSM_LOGIN("showInfoBoxOnJsmLogin"),
        BASIC_AUTH_IP_RESTRICTION_TYPE("basicAuthIpRestrictionType"),
        BASIC_AUTH_IP_BLOCKEDLIST("version5BasicAuthIpBlockedList"),
        BASIC_AUTH_IP_UNBLOCKEDLIST("version5BasicAuthnIpUnblockedList"),
        BASIC_AUTH_IP_STRICT_BLOCKEDLIST("BasicAuthIpStrictBlockedList"),
        BASIC_AUTH_IP_STRICT_UNBLOCKEDLIST("BasicAuthIpStrictUnblockedList"),
        BASIC_AUTH_IP_OPEN_BLOCKEDLIST("BasicAuthIpOpenBlockedList"),
        BASIC_AUTH_IP_OPEN_UNBLOCKEDLIST("BasicAuthnIpOpenUnblockedList"),
        ALLOW_TRADITIONAL_LOGIN_GROUPS("allowTraditionalLoginGroups"),
        DISALLOW_TRADITIONAL_LOGIN_GROUPS("disallowTraditionalLoginGroups"),
        ALLOW_BASIC_AUTH_GROUPS("allowBasicAuthGroups"),
        DISALLOW_BASIC_AUTH_GROUPS("disallowBasicAuthGroups"),
        SAML_LOGIN_USERNAME_PLACEHOLDER("samlLoginUsernamePlaceholder"),
        USERNAME_FIELD_TEXT("usernameFieldText"),
        NEXT_BUTTON_TEXT("nextButtonText"),
        IDP_LIST_TITLE_TEXT("idpListTitleText"),
        SHARED_LOGIN_TITLE("sharedLoginTitle"),
        SHARED_LOGIN_SUBTITLE("sharedLoginSubtitle"),
        SHARED_LOGIN_ALTERNATIVE_DIVIDER("sharedLoginAlternativeDivider"),
        SHARED_CANNOT_LOGIN_TEXT("sharedCannotLoginText"),
        SHARED_CREATE_ACCOUNT_TEXT("sharedCreateAccountText"),
        AUTOMATIC_TRADITIONAL_LOGIN_BUTTON_TEXT("automaticTraditionalLoginButtonText"),
        MANUAL_USERNAME_LOGIN_SUBTITLE("manualUsernameLoginSubtitle"),
        MANUAL_USERNAME_PLACEHOLDER_TEXT("manualUsernamePlaceholderText"),
        MANUAL_CONTINUE_BUTTON_TEXT("manualContinueButtonText"),
        REDIRECT_REDIRECTION_TEXT("redirectRedirectionText"),
        REDIRECT_CANCEL_REDIRECT_BUTTON_TEXT("redirectCancelRedirectButtonText"),
        REDIRECT_REDIRECTION_HINT("redirectRedirectionHint"),
        ATLASSIAN_USE_SSO_BUTTON_TEXT("atlassianUseSsoButtonText"),
        LEGACY_HEADER_USERNAME_IP_UNBLOCKEDLIST("headerUsernameIpWhitelist"),
        HEADER_USERNAME_IP_UNBLOCKEDLIST("version5headerUsernameIpWhitelist"),
        HEADER_USERNAME_ATTRIBUTE("headerUsernameAttribute"),
        HEADERAUTH_USE_X_FORWARDED_FOR("headerauthUseXForwardedFor"),
        HEADER_EMAIL_ATTRIBUTE("headerEmailAttribute"),
        JSM_SIGNUP_EMAIL_UNBLOCKEDLIST("jsmSignupEmailUnblockedlist"),
        JSM_SIGNUP_FORM_URLPARTS("jsmSignupFormUrlparts"),
        REMEMBERME_COOKIE_ENABLED("remembermeCookieEnabled"),
        API_TOKENS_ENABLED("apiTokensEnabled"),
        API_TOKENS_ADDITIONAL_BEARER_KEY("apiTokensAdditionalBearerKey"),
        USER_API_TOKEN_ENABLED("userApiTokenEnabled"),
        API_TOKEN_USER_PERMISSION("apiTokenUserPermission"),
        API_TOKEN_ALLOWED_USER_GROUPS("apiTokenAllowedUserGroups"),
        LEGACY_API_TOKEN_IP_BLOCKEDLIST("apiTokenIpBlacklist"),
        LEGACY_API_TOKEN_IP_UNBLOCKEDLIST("apiTokenIpWhitelist"),
        API_TOKEN_IP_BLOCKEDLIST("version5ApiTokenIpBlockedList"),
        API_TOKEN_IP_UNBLOCKEDLIST("version5ApiTokenIpUnblockedList"),
        API_TOKEN_IP_RESTRICTION_TYPE("apiTokenIpRestrictionType"),
        API_TOKEN_USER_MAX_TIME_RESTRICTION("apiTokensUserMaxTimeRestriction"),
        API_TOKEN_GROUP_TIME_RESTRICTIONS("apiTokenGroupsTimeRestrictions"),
        SSO_ENABLED_FOR_USER_AVATAR("SSOEnabledForUserAvatar"),
        KSSO_CONFIG_VERSION("kssoVersion"),
        SAVED_HOSTAPP_SERVER_BASE_URL("savedHostAppServerBaseUrl"),
        CHANGED_HOSTAPP_SERVER_BASE_URL("changedHostAppServerBaseUrl"),
        LOCKED_REST_API_ERROR_PAGE_MESSAGE("lockedRestApiErrorPageMessage"),
        USER_DETAILS_IN_COMMENTS_ENABLED("userdetailsInComments"),
        ALLOW_KERBEROS_LOGIN_GROUPS("allowKerberosLoginGroups"),
        DISALLOW_KERBEROS_LOGIN_GROUPS("disallowKerberosLoginGroups"),
        API_TOKEN_ACCESS_URLS("apiTokenAccessUrls"),
        FORCED_SSO_URLS("forcedSsoUrls"),
        CONFIG_UPDATE_FAILURES("upgradeFailures"),
        SECURITY_HEADER_ALLOWED_HOST_NAMES("securityHeaderAllowedHostNames"),
        CONTENT_SECURITY_POLICY_HOST_NAMES("contentSecurityPolicyHostNames"),
        SAMESITE_COOKIE_POLICY("samesiteCookiePolicy"),
        USER_CLEANUP_RULE("userCleanupRule"),
        JSM_CLEANUP_RULE("jsmCleanupRule"),
        LDAP_FILTER_ENCODING("ldapFilterEncoding"),
        LICENSE_EXPIRY_NOTIFICATIONS_SNOOZE("licenseExpiryNotificationsSnooze"),
        SEND_TO_DASHBOARD_AFTER_LOGIN("sendToDashboardAfterLogin"),
        COLLECT_LAST_USER_AGENTS_LIST_ENABLED("collectLastUserAgentsList"),
        SHOULD_HIDE_USERNAME_FIELD("shouldHideUsernameField"),
        SHOW_CUSTOM_TEXT_BOX_ON_LOGIN_PAGE("showCustomTextBoxOnLoginPage"),
        WEBSUDO_SSO_ENABLED("websudoSsoEnabled"),
        WEBSUDO_SEND_USERNAME_TO_SSO_ENABLED("websudoSendUsernameToSsoEnabled"),
        CUSTOM_TEXT_ON_LOGIN_PAGE("customTextOnLoginPage"),
        LDAP_PASSWORD_ENCRYPTION_KEY("ldapPasswordEncryptionKey"),
        GROUP_ADD_MAPPING("groupAddMapping"),
        PASSWORD_LOGIN_GROUP_ADD_MAPPING("passwordGroupAddMapping"),
        ALLOW_LEGACY_SAFE_REDIRECT("allowLegacyRelativeSafeRedirect"),
        ALLOW_OIDC_LOGIN_WITHOUT_BROWSER_BINDING("allowOidcLoginWithoutBrowserBinding"),
        ALLOW_SAML_LOGIN_WITHOUT_BROWSER_BINDING("allowSamlLoginWithoutBrowserBinding"),
        ALLOW_MULTIPLE_SAML_ASSERTIONS("allowMultipleSamlAssertions"),
        ALLOW_WEAK_SAML_ENCRYPTION_ALGORITHMS("allowWeakSamlEncryptionAlgorithms"),
        ADDITIONAL_SAML_BASE_URLS("additionalSamlBaseUrls"),
        ALLOW_ANY_SAML_ISSUER("allowAnySamlIssuer"),
        ALLOW_HTTP_SAML_METADATA("allowHttpSamlMetadata"),
        CONFIGURED_TARGET_URL_PARAMETERS("configuredTargetUrlParameters"),
        KSSO_SCHEMA_VERSION("kssoConfigSchemaVersion"),
        UPGRADE_NOTES_SEEN_VERSION("upgradeNotesSeenVersion"),
        UPGRADE_NOTES_STATE("upgradeNotesState"),
        SHOULD_LOG_ERRORS_PASSING_FILTER("shouldLogErrorsPassingFilter");


        public final String key;

        KEYS(String key) {
            // The stored name is the prefixed form, so equality checks against raw property names
            // must use the prefixed or the stripped form explicitly.
            this.key = PluginKey.wrapKeyWithPrefixForPluginSettings(key);
        }
        public final String getKey() {
            return this.key;
        }

        /**
         * @return key without plugin setting prefix.
         */
        public final String getKeyWithoutPrefix() {
            // Strips the prefix added in the constructor, giving back the name in parentheses.
            return PluginKey.stripPluginPrefixForKey(key);
        }

        /**
         * Exact comparison against the prefixed name; hasNoPrefixAlias below compares against the
         * bare name.
         */
        public boolean hasAlias(String alias) {
            return key.equals(alias);
        }

        public boolean hasNoPrefixAlias(String alias) {
            return getKeyWithoutPrefix().equals(alias);
        }
    }

    /**
     * Each type stores key and also accepts legacyKey when parsing, so older stored values still
     * map. For example "WHITELIST" and "UNBLOCKEDLIST" both parse to STRICT.
     */
    public enum IpRestrictionType {
        UNRESTRICTED("UNRESTRICTED", "UNRESTRICTED"),
        STRICT("UNBLOCKEDLIST", "WHITELIST"),
        OPEN("BLOCKEDLIST", "BLACKLIST");

        public final String key;
        private final String legacyKey;

        IpRestrictionType(String key, String legacyKey) {
            this.key = key;
            this.legacyKey = legacyKey;
        }

        /**
         * Matches either key form. A null or unknown value matches nothing and throws
         * IllegalArgumentException, so callers must handle that for unset settings. Keys are
         * distinct across constants, so findAny has at most one candidate.
         */
        static public IpRestrictionType parseConfigValue(String val) {
            return Arrays.stream(IpRestrictionType.values())
                    .filter(m -> m.key.equals(val) || m.legacyKey.equals(val))
                    .findAny()
                    .orElseThrow(() -> new IllegalArgumentException());
        }

        /**
         * Display label for each type; the default branch is unreachable with the three constants
         * declared here.
         */
        public String stringValue() {
            switch (this) {
                case UNRESTRICTED:
                    return "Unrestricted";
                case STRICT:
                    return "Strict";
                case OPEN:
                    return "Open";
                default:
                    throw new IllegalArgumentException("Bad type");
            }
        }
    }

    /**
     * Stored by name through setKerberosUserPermission and read back with valueOf; unknown or
     * missing values fall back to ENABLE_ALL_USERS in the getter.
     */
    public enum KerberosUserPermissionType {
        ENABLE_ALL_USERS,
        ENABLE_SOME_USERS,
        DISABLE_ALL_USERS,
    }

    /**
     * Any value other than ENABLE_ALL_USERS makes setBasicAuthPermissionType create the basic-auth
     * marker file.
     */
    public enum BasicAuthUserPermissionType {
        ENABLE_ALL_USERS,
        IP_ADDRESS,
        IP_ADDRESS_GROUP_DIRECTORY,
        GROUP_DIRECTORY,
        DISABLE_ALL_USERS,
    }

    /**
     * Stored by name; the Kerberos getter falls back to GROUP and the basic-auth getter to
     * DIRECTORY when the value is missing or unknown.
     */
    public enum UserPermissionGroupDirectoryType {
        DIRECTORY,
        GROUP,
        DIRECTORY_AND_GROUP,
        DIRECTORY_OR_GROUP,
    }

    /**
     * Stored by name; both getters fall back to ENABLE_USERS_IN_GROUP.
     */
    public enum UserPermissionGroupType {
        ENABLE_USERS_IN_GROUP, ENABLE_USERS_NOT_IN_GROUP
    }

    /**
     * Chooses the per-key store only when the host display name, lowercased, contains "jira" or
     * "confluence" and that store already holds a keytab setting. In every other case, including a
     * fresh install on those hosts, the global settings store is used.
     */
    PluginSettingsWrapper buildSettings() {
        final String displayName = applicationProperties.getDisplayName().toLowerCase();
        if (displayName.contains("jira") || displayName.contains("confluence")) {
            PluginSettings settingsForKey = pluginSettingsFactory.createSettingsForKey(key);
            if (settingsForKeyHasProperties(settingsForKey)) {
                return PluginSettingsWrapper.of(settingsForKey).build();
            }
        }
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        return PluginSettingsWrapper.of(globalSettings).build();

    }

    /**
     * Requires the "Negotiate " prefix followed by at least one character (10 + 1 = 11).
     * Everything after the prefix is Base64-decoded, unwrapped from SPNEGO and decoded into a
     * Kerberos token. Any other input returns null, while parser errors propagate to the caller.
     */
    public DecodedKerberosToken decodeKerberosToken(String tokenString) throws Exception {
        if (tokenString != null && tokenString.startsWith("Negotiate ") && tokenString.length() >= 11) {
            byte[] token = Base64.decodeBase64(StandardCharsets.UTF_8.encode(tokenString.substring("Negotiate ".length())).array());
            byte[] kerberosToken = KerberosTokenDecoder.parseKerberosTokenFromSpnego(token);
            return DecodedKerberosToken.fromToken(kerberosToken);
        } else {
            return null;
        }
    }

    /**
     * Builds one map per key with five string entries: principal name, upper-cased algorithm,
     * realm, key type and version number. An empty list gives an empty list.
     */
    public static List<HashMap<String, String>> convertKerberosKeysToList(List<KerberosKey> keys) {
        List<HashMap<String, String>> keyList = new ArrayList<>();
        for (KerberosKey key : keys) {
            HashMap<String, String> keyMap = new HashMap<>();
            keyMap.put("principalName", key.getPrincipal().getName());
            keyMap.put("algorithm", key.getAlgorithm().toUpperCase());
            keyMap.put("realm", key.getPrincipal().getRealm());
            keyMap.put("keyType", String.valueOf(key.getKeyType()));
            keyMap.put("versionNumber", String.valueOf(key.getVersionNumber()));
            keyList.add(keyMap);
        }
        return keyList;
    }

    /**
     * Turns any stored setting into its string form while keeping null as null, so getKeytabFile
     * can tell "unset" from a value.
     */
    private static String nullsafe(Object param) {
        return param == null ? null : param.toString();
    }

    /**
     * Absolute base URL of the host followed by "/plugins/servlet/" and the plugin key base part;
     * getPluginRootUri is the same path without the base URL.
     */
    public String getPluginRootAbsoluteUrl() {
        return applicationProperties.getBaseUrl(UrlMode.ABSOLUTE) + "/plugins/servlet/" + PluginKey.getPluginKeyBasepart();
    }

    public String getPluginRootUri() {
        return "/plugins/servlet/" + PluginKey.getPluginKeyBasepart();
    }

    /**
     * Loads build properties from the classpath; an IOException is swallowed, so callers get an
     * empty Properties and getProperty returns null.
     */
    public static Properties getBuildInfo() {
        Properties buildInfo = new Properties();
        try (InputStream is = KerbConfManager.class.getResourceAsStream("/build-info.properties")) {
            buildInfo.load(is);
        } catch (IOException err) {
            //noop
        }
        return buildInfo;
    }

    private final LicenseManagerWrapper licenseManagerWrapper;
    private final PluginSettingsWrapper settings;
    /**
     * Not final and not set by the constructor; it stays null until setHomeDirectoryResolver runs,
     * and that method also passes it on to the settings wrapper.
     */
    private HomeDirectoryResolver homeDirectoryResolver;

    public boolean isLicenseDefined() {
        return licenseManagerWrapper.isLicenseDefined();
    }

    public Stats getStats() {
        return stats;
    }

    /**
     * Returns null for a null token. Otherwise it builds a Keytab from the cached entries, picks
     * the principal with getPrincipalForSubject, and returns the cached Subject or logs in to
     * obtain one. A failing login surfaces as a RuntimeException wrapping the ExecutionException.
     */
    public Subject getSubject(DecodedKerberosToken decodedKerberosToken) {
        if (decodedKerberosToken == null) {
            return null;
        }

        final Keytab keytab = new Keytab(getKeytabInfos());
        String tokenPrincipal = getPrincipalForSubject(decodedKerberosToken, keytab);

        try {
            // The login runs with the class loader of ComponentLocator as context loader, so JAAS
            // resolves its login module classes through that loader instead of the plugin's.
            return subjectCache.get(tokenPrincipal, () -> ContextClassLoaderSwitchingUtil.runInContext(ComponentLocator.class.getClassLoader(), () -> {
                JaasConfig config = new JaasConfig(getKeytabFile(), tokenPrincipal);
                // The callback handler only logs the callbacks it gets and supplies no values, so
                // the login depends entirely on the keytab named in JaasConfig.
                CallbackHandler cbh = (callbacks) -> log.info("{} callbacks: {}", callbacks.length, callbacks);
                // Passing the JaasConfig instance directly means the "atlaskerb" entry is resolved
                // from it and not from the system JAAS configuration.
                LoginContext ctx = new LoginContext("atlaskerb", null, cbh, config);
                ctx.login();

                return ctx.getSubject();
            }));
        } catch (ExecutionException e) {
            throw new RuntimeException("Failed to obtain Subject", e);
        }
    }

    /**
     * Returns null when there is no Authorization header or it does not start with "Negotiate".
     * This check has no trailing space, but the string overload then requires "Negotiate " with a
     * space and at least 11 characters, so "NegotiateX" also ends as null.
     */
    public DecodedKerberosToken decodeKerberosToken(HttpServletRequestFacade request) throws Exception {
        String authorization = request.getHeader("Authorization");

        if (authorization == null) {
            return null;
        }

        if (!authorization.startsWith("Negotiate")) {
            return null;
        }
        return decodeKerberosToken(authorization);
    }

    private String getPrincipalForSubject(DecodedKerberosToken decodedKerberosToken, Keytab keytab) {
        String tokenPrincipal = decodedKerberosToken.getService() + "/" + decodedKerberosToken.getHost()
                + "@" + decodedKerberosToken.getRealm();

        String oldConfiguredPrincipal = (String) settings.get(KEYS.PRINCIPAL.key);

        if (oldConfiguredPrincipal != null) {
            if (keytab.getEntries().size() == 1 && !oldConfiguredPrincipal.equals(tokenPrincipal)) {
                return oldConfiguredPrincipal;
            }
        }

        return tokenPrincipal;
    }

    /**
     * Synchronized so a keytab change cannot interleave its two invalidations with another flush.
     * Dropping the Subjects as well forces a fresh login against the new keytab.
     */
    public synchronized void flushKeytabCaches() {
        oneMinuteCache.invalidate(KEYTAB_INFO_KEY);
        subjectCache.invalidateAll();
    }

    public static String getRestApiRestrictedFilename() {
        return restApiRestrictedFilename;
    }

    /**
     * True when either the current key or the older principal-name key holds "true"; the setter
     * removes the older key so only one source remains afterwards.
     */
    public boolean isUserNameAttributeLookupEnabled() {
        Object userNameAttributeLookupEnabled = settings.get(KEYS.USERNAME_ATTR_LOOKUP_ENABLED.key);
        return "true".equals(userNameAttributeLookupEnabled) || "true".equals(settings.get(KEYS.USER_PRINCIPAL_ATTR_LOOKUP_ENABLED.key));
    }

    /**
     * Writes the current key first and then removes the legacy key, so the OR in the getter can no
     * longer be satisfied by a stale legacy "true".
     */
    public void setUserNameAttributeLookupEnabled(boolean userNameAttributeLookupEnabled) {
        settings.put(KEYS.USERNAME_ATTR_LOOKUP_ENABLED.key, Boolean.toString(userNameAttributeLookupEnabled));

        // Clean up the legacy property when the user name attribute lookup is configured
        settings.remove(KEYS.USER_PRINCIPAL_ATTR_LOOKUP_ENABLED.key);
    }

    // Sometimes we want to be able to use the legacy Kerberos functionality
    public boolean isUseLegacyKerberos() {
        // Only the exact string "true" enables this; a missing value reads as false.
        return "true".equals(settings.get(KEYS.USE_LEGACY_KERBEROS.key));
    }

    public void setUseLegacyKerberos(boolean useLegacyKerberos) {
        settings.put(KEYS.USE_LEGACY_KERBEROS.key, Boolean.toString(useLegacyKerberos));
    }

    public void setAllowLegacyRelativeSafeRedirect(boolean allowLegacyRelativeSafeRedirect) {
        settings.put(KEYS.ALLOW_LEGACY_SAFE_REDIRECT.key, Boolean.toString(allowLegacyRelativeSafeRedirect));
    }

    /**
     * Like the other opt-in flags below, a missing or non-"true" value reads as false.
     */
    public boolean isAllowLegacyRelativeSafeRedirect() {
        return "true".equals(settings.get(KEYS.ALLOW_LEGACY_SAFE_REDIRECT.key));
    }

    public void setAllowOidcLoginWithoutBrowserBinding(boolean allow) {
        settings.put(KEYS.ALLOW_OIDC_LOGIN_WITHOUT_BROWSER_BINDING.key, Boolean.toString(allow));
    }

    public boolean isAllowOidcLoginWithoutBrowserBinding() {
        return "true".equals(settings.get(KEYS.ALLOW_OIDC_LOGIN_WITHOUT_BROWSER_BINDING.key));
    }

    public void setAllowSamlLoginWithoutBrowserBinding(boolean allow) {
        settings.put(KEYS.ALLOW_SAML_LOGIN_WITHOUT_BROWSER_BINDING.key, Boolean.toString(allow));
    }

    public boolean isAllowSamlLoginWithoutBrowserBinding() {
        return "true".equals(settings.get(KEYS.ALLOW_SAML_LOGIN_WITHOUT_BROWSER_BINDING.key));
    }

    public void setAllowMultipleSamlAssertions(boolean allowMultipleSamlAssertions) {
        settings.put(KEYS.ALLOW_MULTIPLE_SAML_ASSERTIONS.key, Boolean.toString(allowMultipleSamlAssertions));
    }

    public boolean isAllowMultipleSamlAssertions() {
        return "true".equals(settings.get(KEYS.ALLOW_MULTIPLE_SAML_ASSERTIONS.key));
    }

    public void setAllowWeakSamlEncryptionAlgorithms(boolean allowWeakSamlEncryptionAlgorithms) {
        settings.put(KEYS.ALLOW_WEAK_SAML_ENCRYPTION_ALGORITHMS.key, Boolean.toString(allowWeakSamlEncryptionAlgorithms));
    }

    public boolean isAllowWeakSamlEncryptionAlgorithms() {
        return "true".equals(settings.get(KEYS.ALLOW_WEAK_SAML_ENCRYPTION_ALGORITHMS.key));
    }

    /**
     * Never returns null: an unset value becomes an empty string. The setter trims before storing,
     * and a null argument is stored as an empty string.
     */
    public String getAdditionalSamlBaseUrls() {
        return StringUtils.defaultString((String) settings.get(KEYS.ADDITIONAL_SAML_BASE_URLS.key));
    }

    public void setAdditionalSamlBaseUrls(String additionalSamlBaseUrls) {
        settings.put(KEYS.ADDITIONAL_SAML_BASE_URLS.key, StringUtils.trimToEmpty(additionalSamlBaseUrls));
    }

    public void setAllowAnySamlIssuer(boolean allowAnySamlIssuer) {
        settings.put(KEYS.ALLOW_ANY_SAML_ISSUER.key, Boolean.toString(allowAnySamlIssuer));
    }

    public boolean isAllowAnySamlIssuer() {
        return "true".equals(settings.get(KEYS.ALLOW_ANY_SAML_ISSUER.key));
    }

    public void setAllowHttpSamlMetadata(boolean allowHttpSamlMetadata) {
        settings.put(KEYS.ALLOW_HTTP_SAML_METADATA.key, Boolean.toString(allowHttpSamlMetadata));
    }

    public boolean isAllowHttpSamlMetadata() {
        return "true".equals(settings.get(KEYS.ALLOW_HTTP_SAML_METADATA.key));
    }

    /**
     * Opt-out flag: only the exact string "false" disables Kerberos, so a missing setting reads as
     * enabled.
     */
    public boolean isKerberosEnabled() {
        return !"false".equals(settings.get(KEYS.KERBEROS_ENABLED.key));
    }

    public void setKerberosEnabled(boolean kerberosEnabled) {
        settings.put(KEYS.KERBEROS_ENABLED.key, Boolean.toString(kerberosEnabled));
    }

    public boolean isReactivateUserOnLogin() {
        return "true".equals(settings.get(KEYS.REACTIVATE_USER_ON_LOGIN.key));
    }

    public void setReactivateUserOnLogin(boolean reactivateUserOnLogin) {
        settings.put(KEYS.REACTIVATE_USER_ON_LOGIN.key, Boolean.toString(reactivateUserOnLogin));
    }

    /**
     * A missing value makes toString throw, and an unknown name makes valueOf throw; both are
     * caught and give ENABLE_ALL_USERS.
     */
    public KerberosUserPermissionType getKerberosUserPermission() {
        try {
            String kerberosUserPermission = settings.get(KEYS.KERBEROS_USER_PERMISSION.key).toString();
            return KerberosUserPermissionType.valueOf(kerberosUserPermission);
        } catch (Exception e) {
            return KerberosUserPermissionType.ENABLE_ALL_USERS;
        }
    }

    public void setKerberosUserPermission(KerberosUserPermissionType kerberosUserPermission) {
        settings.put(KEYS.KERBEROS_USER_PERMISSION.key, kerberosUserPermission.toString());
    }

    /**
     * Same fallback pattern as above, with GROUP as the default when the value is missing or not a
     * valid name.
     */
    public UserPermissionGroupDirectoryType getKerberosUserPermissionSome() {
        try {
            String kerberosUserPermission = settings.get(KEYS.KERBEROS_USER_PERMISSION_SOME.key).toString();
            return UserPermissionGroupDirectoryType.valueOf(kerberosUserPermission);
        } catch (Exception e) {
            return UserPermissionGroupDirectoryType.GROUP;
        }
    }

    public void setKerberosUserPermissionSome(UserPermissionGroupDirectoryType kerberosUserPermissionSome) {
        settings.put(KEYS.KERBEROS_USER_PERMISSION_SOME.key, kerberosUserPermissionSome.toString());
    }

    /**
     * Falls back to ENABLE_USERS_IN_GROUP when the stored value is missing or not a valid name.
     */
    public UserPermissionGroupType getKerberosUserPermissionGroup() {
        try {
            String kerberosUserPermissionGroup = settings.get(KEYS.KERBEROS_USER_PERMISSION_GROUP.key).toString();
            return UserPermissionGroupType.valueOf(kerberosUserPermissionGroup);
        } catch (Exception e) {
            return UserPermissionGroupType.ENABLE_USERS_IN_GROUP;
        }
    }

    public void setKerberosUserPermissionGroup(UserPermissionGroupType kerberosUserPermissionGroup) {
        settings.put(KEYS.KERBEROS_USER_PERMISSION_GROUP.key, kerberosUserPermissionGroup.toString());
    }

    /**
     * Opt-out flag: shown unless the stored value is exactly "false".
     */
    public boolean showWelcomeMessage() {
        return !"false".equals(settings.get(KEYS.SHOW_WELCOME_MESSAGE.key));
    }

    public void setShowWelcomeMessage(boolean showWelcomeMessage) {
        settings.put(KEYS.SHOW_WELCOME_MESSAGE.key, Boolean.toString(showWelcomeMessage));
    }

    public boolean isManualLoginLogEnabled() {
        return "true".equals(settings.get(KEYS.MANUAL_LOGIN_LOG_ENABLED.key));
    }

    public void setManualLoginLogEnabled(boolean manualLoginLogEnabled) {
        settings.put(KEYS.MANUAL_LOGIN_LOG_ENABLED.key, Boolean.toString(manualLoginLogEnabled));
    }

    public boolean isCollectUserAgentsEnabled() {
        return "true".equals(settings.get(KEYS.COLLECT_LAST_USER_AGENTS_LIST_ENABLED.key));
    }

    public void setCollectUserAgentsEnabled(boolean collectUserAgentsEnabled) {
        settings.put(KEYS.COLLECT_LAST_USER_AGENTS_LIST_ENABLED.key, Boolean.toString(collectUserAgentsEnabled));
    }

    /**
     * The stored name for this flag is "preemptiveAuthEnabled"; missing means false.
     */
    public boolean isRequireLogin() {
        return "true".equals(settings.get(KEYS.REQUIRE_LOGIN_ENABLED.key));
    }

    public void setRequireLogin(boolean requireLogin) {
        settings.put(KEYS.REQUIRE_LOGIN_ENABLED.key, Boolean.toString(requireLogin));
    }

    public boolean isForceLogin() {
        return "true".equals(settings.get(KEYS.SEND_TO_LOGIN_ENABLED.key));
    }

    public void setForceLogin(boolean sendToLoginEnabledConfigured) {
        settings.put(KEYS.SEND_TO_LOGIN_ENABLED.key, Boolean.toString(sendToLoginEnabledConfigured));
    }

    /**
     * Null or empty falls back to the all-traditional-login-disabled default text, not to
     * getAllTraditionalLoginDisabledMessage, so a custom text stored under that other key is not
     * used here.
     */
    public String getJsmCustomInfoBoxContent() {
        String message = (String) settings.get(KEYS.JSM_CUSTOM_INFO_BOX_CONTENT.key);
        if (message != null && !message.isEmpty()) {
            return message;
        }
        return getAllTraditionalLoginDisabledDefaultMessage();
    }

    public void setJsmCustomInfoBoxContent(String message) {
        settings.put(KEYS.JSM_CUSTOM_INFO_BOX_CONTENT.key, message);
    }

    public boolean isShowInfoBoxOnJsmLogin() {
        return "true".equals(settings.get(KEYS.SHOW_INFO_BOX_ON_JSM_LOGIN.key));
    }

    public void setShowInfoBoxOnJsmLogin(boolean showInfoBoxOnJsmLogin) {
        settings.put(KEYS.SHOW_INFO_BOX_ON_JSM_LOGIN.key, Boolean.toString(showInfoBoxOnJsmLogin));
    }

    /**
     * Cached under its own key for up to a minute. The file must exist and be a regular file;
     * errors from the loader return false, which leaves login enabled.
     */
    @Deprecated
    public boolean oldIsTraditionalLoginDisabled() {
        try {
            return (boolean) oneMinuteCache.get("isTraditionalLoginDisabled", () -> {
                File disableLoginFile = new File(homeDirectoryResolver.getHomeDirectory(), oldDisableLoginFileName);
                return disableLoginFile.exists() && disableLoginFile.isFile();
            });
        } catch (ExecutionException e) {
            log.error("Unexpected error checking username password disable status", e.getCause());
            return false;
        }
    }

    /**
     * Disabled when the old file exists and lacks the JSD-enabled marker text, so an empty old
     * file disables JSD login as well. Loader errors return true, so the failure case treats login
     * as disabled.
     */
    @Deprecated
    public boolean oldIsTraditionalLoginDisabledJSD() {
        try {
            return (boolean) oneMinuteCache.get("isTraditionalLoginDisabledJSD", () -> {
                File disableLoginFile = new File(homeDirectoryResolver.getHomeDirectory(), oldDisableLoginFileName);
                if (!disableLoginFile.exists() || !disableLoginFile.isFile()) {
                    return false;
                }

                String fileContents = FileUtils.readFileToString(disableLoginFile);
                return !fileContents.contains(oldTraditionalLoginEnabledJsdContent);
            });
        } catch (ExecutionException e) {
            log.error("Unexpected error checking isTraditionalLoginDisabled status", e.getCause());
            return true;
        }
    }

    /**
     * True only when the old file exists and contains the basic-auth flag text; loader errors
     * return false.
     */
    @Deprecated
    public boolean oldIsBasicAuthDisabled() {
        try {
            return (boolean) oneMinuteCache.get("isBasicAuthDisabled", () -> {
                File disableLoginFile = new File(homeDirectoryResolver.getHomeDirectory(), oldDisableLoginFileName);
                if (!disableLoginFile.exists() || !disableLoginFile.isFile()) {
                    return false;
                }

                String fileContents = FileUtils.readFileToString(disableLoginFile, StandardCharsets.UTF_8);
                return fileContents.contains(oldBasicAuthDisabledContent);
            });
        } catch (ExecutionException e) {
            log.error("Unexpected error checking old isBasicAuthDisabled status", e.getCause());
            return false;
        }
    }

    /**
     * File existence check cached for a minute; loader errors return true, which treats
     * traditional login as prevented.
     */
    public boolean isTraditionalLoginPrevented() {
        try {
            return (boolean) oneMinuteCache.get("isTraditionalLoginPrevented", () -> {
                File disableLoginFile = new File(homeDirectoryResolver.getHomeDirectory(), disableTraditionalLoginFileName);
                return disableLoginFile.exists() && disableLoginFile.isFile();
            });
        } catch (ExecutionException e) {
            log.error("Unexpected error checking isTraditionalLoginDisabled status", e.getCause());
            return true;
        }
    }

    /**
     * Counts as fully prevented only when the marker file exists and no group is allowed through;
     * one allowed group is enough to make this false.
     */
    public boolean isAllTraditionalLoginPrevented() {
        return isTraditionalLoginPrevented() && getAllowTraditionalLoginGroups().isEmpty();
    }

    /**
     * Same pattern as the non-JSM check, with its own marker file and cache key; loader errors
     * return true.
     */
    public boolean isTraditionalLoginJsmPrevented() {
        try {
            return (boolean) oneMinuteCache.get("isTraditionalLoginJsmPrevented", () -> {
                File disableLoginFile = new File(homeDirectoryResolver.getHomeDirectory(), disableJsmLoginFileName);
                return disableLoginFile.exists() && disableLoginFile.isFile();
            });
        } catch (ExecutionException e) {
            log.error("Unexpected error checking disable traditional login jsm status", e.getCause());
            return true;
        }
    }

    /**
     * Loader errors return false here, the opposite default from the traditional-login checks.
     */
    public boolean isBasicAuthPreventedByFileExisting() {
        try {
            return (boolean) oneMinuteCache.get("isBasicAuthPrevented", () -> {
                File disableLoginFile = new File(homeDirectoryResolver.getHomeDirectory(), disableBasicAuthFileName);
                return disableLoginFile.exists() && disableLoginFile.isFile();
            });
        } catch (ExecutionException e) {
            log.error("Unexpected error checking isBasicAuthPrevented status", e.getCause());
            return false;
        }
    }

    /**
     * The marker file gates the stored type: while the file is absent the result is
     * ENABLE_ALL_USERS whatever is stored. With the file present, the stored type is used, and a
     * missing or unknown value also gives ENABLE_ALL_USERS.
     */
    public BasicAuthUserPermissionType getBasicAuthPermissionType() {
        if (!isBasicAuthPreventedByFileExisting()) {
            return BasicAuthUserPermissionType.ENABLE_ALL_USERS;
        }
        try {
            String basicAuthPermission = settings.get(KEYS.BASIC_AUTH_PERMISSION_TYPE.key).toString();
            return BasicAuthUserPermissionType.valueOf(basicAuthPermission);
        } catch (Exception e) {
            return BasicAuthUserPermissionType.ENABLE_ALL_USERS;
        }
    }

    /**
     * Creates the marker file for any type other than ENABLE_ALL_USERS and deletes it otherwise,
     * then stores the name. For example IP_ADDRESS creates the file and stores "IP_ADDRESS"; the
     * boolean from the file step is not checked.
     */
    public void setBasicAuthPermissionType(BasicAuthUserPermissionType basicAuthPermissionType) {
        setBasicAuthPreventedByFile(basicAuthPermissionType != BasicAuthUserPermissionType.ENABLE_ALL_USERS);
        settings.put(KEYS.BASIC_AUTH_PERMISSION_TYPE.key, basicAuthPermissionType.toString());
    }

    /**
     * The default for basic auth is DIRECTORY, unlike the Kerberos counterpart, which defaults to
     * GROUP.
     */
    public UserPermissionGroupDirectoryType getBasicAuthPermissionSomeUsersConfig() {
        try {
            String value = settings.get(KEYS.BASIC_AUTH_PERMISSION_SOME_USERS_CONFIG.key).toString();
            return UserPermissionGroupDirectoryType.valueOf(value);
        } catch (Exception e) {
            return UserPermissionGroupDirectoryType.DIRECTORY;
        }
    }

    public void setBasicAuthPermissionSome(UserPermissionGroupDirectoryType basicAuthPermissionSome) {
        settings.put(KEYS.BASIC_AUTH_PERMISSION_SOME_USERS_CONFIG.key, basicAuthPermissionSome.toString());
    }

    public UserPermissionGroupType getBasicAuthPermissionGroup() {
        try {
            final String value = settings.get(KEYS.BASIC_AUTH_PERMISSION_GROUP.key).toString();
            return UserPermissionGroupType.valueOf(value);
        } catch (Exception e) {
            return UserPermissionGroupType.ENABLE_USERS_IN_GROUP;
        }
    }

    public void setBasicAuthPermissionGroup(UserPermissionGroupType basicAuthPermissionGroup) {
        settings.put(KEYS.BASIC_AUTH_PERMISSION_GROUP.key, basicAuthPermissionGroup.toString());
    }

    /**
     * Each of these setters returns whether the file step succeeded, as reported by
     * addOrDeleteFile.
     */
    public boolean setTraditionalLoginPrevented(boolean traditionalLoginPrevented) {
        return addOrDeleteFile(traditionalLoginPrevented, disableTraditionalLoginFileName, traditionalLoginDisabledFileContent, "setTraditionalLoginPrevented");
    }

    public boolean setTraditionalLoginJsmPrevented(boolean traditionalLoginJsmPrevented) {
        return addOrDeleteFile(traditionalLoginJsmPrevented, disableJsmLoginFileName, traditionalLoginDisabledJsmContent, "setTraditionalLoginJsmPrevented");
    }

    public boolean setBasicAuthPreventedByFile(boolean basicAuthPrevented) {
        return addOrDeleteFile(basicAuthPrevented, disableBasicAuthFileName, basicAuthDisabledContent, "setBlockBasicAuth");
    }

    /**
     * Inverse of setBasicAuthPreventedByFile: enabling basic auth deletes the marker file and
     * disabling creates it.
     */
    public boolean setBasicAuthEnabledByFile(boolean basicAuthEnabled) {
        return addOrDeleteFile(!basicAuthEnabled, disableBasicAuthFileName, basicAuthDisabledContent, "setBlockBasicAuth");
    }

    /**
     * Creates missing parent directories and writes the content as UTF-8 (a null content writes an
     * empty file), or deletes the file if it exists. On success it clears the whole one-minute
     * cache and returns true; any exception is logged and false is returned.
     */
    private boolean addOrDeleteFile(boolean shouldFileExist, String fileName, String fileContent, String method) {
        final String action = shouldFileExist ? "create" : "delete";
        if (StringUtils.isBlank(fileName)) {
            log.error("No file to write to. Abort " + action + " file for " + method);
        }

        try {
            File disableLoginFile = new File(homeDirectoryResolver.getHomeDirectory(), fileName);
            if (shouldFileExist) {
                disableLoginFile.getParentFile().mkdirs();
                FileUtils.writeByteArrayToFile(disableLoginFile, Option.of(fileContent)
                        .getOrElse("")
                        .getBytes(StandardCharsets.UTF_8));
            } else {
                Files.deleteIfExists(Paths.get(disableLoginFile.getPath()));
            }
            // Without this, the existence checks could keep returning the old cached answer for up
            // to a minute after the file changed.
            oneMinuteCache.invalidateAll();
            return true;
        } catch (IOException e) {
            log.error("Unable to " + action + " file: " + fileName, e);
        } catch (Exception e) {
            log.error("Something failed when trying to" + action + " file: " + fileName, e);
        }
        return false;
    }

    /**
     * The file's presence means the check is enabled; loader errors return false, which leaves the
     * check disabled.
     */
    public boolean isCsrfOriginCheckEnabled() {
        try {
            return (boolean) oneMinuteCache.get("isCsrfOriginCheckDisabled", () -> {
                File enableCsrfOriginCheckFile = new File(homeDirectoryResolver.getHomeDirectory(), enableCsrfOriginCheckFileName);
                return enableCsrfOriginCheckFile.exists() && enableCsrfOriginCheckFile.isFile();
            });
        } catch (ExecutionException e) {
            log.error("Unexpected error checking CSRF origin check status", e.getCause());
            return false;
        }
    }

    /**
     * Same create-or-delete steps as addOrDeleteFile, done inline with this file's fixed content;
     * returns true on success and false after logging any exception.
     */
    public boolean setCsrfOriginCheckEnabled(boolean csrfOriginCheckEnabled) {
        try {
            File enableCsrfOriginCheckFile = new File(homeDirectoryResolver.getHomeDirectory(), enableCsrfOriginCheckFileName);
            if (csrfOriginCheckEnabled) {
                enableCsrfOriginCheckFile.getParentFile().mkdirs();
                FileUtils.writeByteArrayToFile(enableCsrfOriginCheckFile, csrfOriginCheckFileContent.getBytes(StandardCharsets.UTF_8));
            } else {
                Files.deleteIfExists(Paths.get(enableCsrfOriginCheckFile.getPath()));
            }
            oneMinuteCache.invalidateAll();
            return true;
        } catch (IOException e) {
            String action = csrfOriginCheckEnabled ? "create" : "delete";
            log.error("Unable to " + action + " file: " + enableCsrfOriginCheckFileName, e);
        } catch (Exception e) {
            String action = csrfOriginCheckEnabled ? "create" : "delete";
            log.error("Something failed when trying to" + action + " file: " + enableCsrfOriginCheckFileName, e);
        }
        return false;
    }

    /**
     * The marker file restricts REST to API tokens by existing at all. Its text also carries the
     * complete-lockdown flag, which is read by isRestApiCompleteLockdown. Failures are logged and
     * rethrown as a RuntimeException, so the caller does not report the change as applied.
     */
    public void setRestApiRestrictedToApiTokens(boolean restApiRestricted, boolean completeLockdown) {
        try {
            File restApiRestrictedFile = new File(homeDirectoryResolver.getHomeDirectory(), restApiRestrictedFilename);
            if (restApiRestricted) {
                String content = restApiRestrictedToApiTokenFileContent;
                // The lockdown line is appended after a blank line, and isRestApiCompleteLockdown
                // only searches for this substring.
                if (completeLockdown)
                    content += "\n\n" + completeLockdownContent;
                restApiRestrictedFile.getParentFile().mkdirs();
                FileUtils.writeByteArrayToFile(restApiRestrictedFile, content.getBytes(StandardCharsets.UTF_8));
            } else {
                Files.deleteIfExists(Paths.get(restApiRestrictedFile.getPath()));
            }
            // Clears both REST checks at once, since each keeps its own cache entry.
            oneMinuteCache.invalidateAll();
        } catch (IOException e) {
            String action = restApiRestricted ? "create" : "delete";
            log.error("Unable to " + action + " file: " + restApiRestrictedFilename, e);
            throw new RuntimeException(e);
        } catch (Exception e) {
            String action = restApiRestricted ? "create" : "delete";
            log.error("Something failed when trying to" + action + " file: " + restApiRestrictedFilename, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Passed straight through to the settings wrapper, which decides how legacy keys are read.
     */
    public void setReadLegacyDataFromConfigProperties(boolean useLegacyConfigKeysOnRead) {
        settings.setReadLegacyDataFromConfigProperties(useLegacyConfigKeysOnRead);
    }

    public boolean isReadLegacyDataFromConfigProperties() {
        return settings.isReadLegacyDataFromConfigProperties();
    }

    /**
     * Only the one-minute cache is cleared; the Subject cache is left as it is, unlike
     * flushCaches.
     */
    public void flushOneMinuteCache() {
        oneMinuteCache.invalidateAll();
    }

    /**
     * Existence alone decides this; the file's content is only read by isRestApiCompleteLockdown.
     */
    public boolean isRestApiRestrictedToApiTokens() {
        try {
            return (boolean) oneMinuteCache.get("isRestApiRestrictedToApiTokens", () -> {
                File restApiRestrictedFile = new File(homeDirectoryResolver.getHomeDirectory(), restApiRestrictedFilename);
                return restApiRestrictedFile.exists() && restApiRestrictedFile.isFile();
            });
        } catch (ExecutionException e) {
            log.error("Unexpected error checking isRestApiRestrictedToTokens status", e.getCause());
            return false;
        }
    }

    /**
     * False unless the file exists, is a regular file and contains the lockdown line; loader
     * errors, such as a failed read, return false.
     */
    public boolean isRestApiCompleteLockdown() {
        try {
            return (boolean) oneMinuteCache.get("isRestApiCompleteLockdown", () -> {
                File restApiRestrictedFile = new File(homeDirectoryResolver.getHomeDirectory(), restApiRestrictedFilename);
                if (!restApiRestrictedFile.exists() || !restApiRestrictedFile.isFile()) {
                    return false;
                }

                String fileContents = FileUtils.readFileToString(restApiRestrictedFile, StandardCharsets.UTF_8);
                return fileContents.contains(completeLockdownContent);
            });
        } catch (ExecutionException e) {
            log.error("Unexpected error checking isRestApiCompleteLockdown status", e.getCause());
            return false;
        }
    }

    /**
     * Returns null when unset; callers can then fall back to
     * getDefaultLockedRestApiErrorPageMessage.
     */
    @Nullable
    public String getLockedRestApiErrorPageMessage() {
        return (String) settings.get(KEYS.LOCKED_REST_API_ERROR_PAGE_MESSAGE.key);
    }

    /**
     * A null message leaves the stored value unchanged, because Option.of(null) is empty and peek
     * does nothing; there is no way to clear it through this method.
     */
    public void setLockedRestApiErrorPageMessage(String message) {
        Option.of(message).peek(msg -> settings.put(KEYS.LOCKED_REST_API_ERROR_PAGE_MESSAGE.key, msg));
    }

    public String getTemplateLockedRestApiErrorPageMessage() {
        return String.format("REST URL <requested REST URL> has been blocked for non-API token access by your Administrator in Obredor SSO. To open this endpoint, either do so under Rest API access in Obredor SSO, or remove the file %s on the server", restApiRestrictedFilename);
    }

    /**
     * A null URI is replaced by the placeholder "<REST API endpoint>" before formatting, and the
     * marker file name is quoted in the text.
     */
    public String getDefaultLockedRestApiErrorPageMessage(String maybeRequestUri) {
        final String requestedUri = Option.of(maybeRequestUri)
                .getOrElse("<REST API endpoint>");
        return String.format("The REST URL %s has been blocked for non-API token access by your Administrator in Obredor SSO. To open this endpoint, either do so under Rest API access in Obredor SSO, or remove the file '%s' on the server", requestedUri, restApiRestrictedFilename);
    }

    /* Returns the path of the kerberos home directory, or "" if it is not known */
    public String getKerberosHomeDirectoryPath() {
        if (homeDirectoryResolver != null && homeDirectoryResolver.getHomeDirectory() != null) {
            return homeDirectoryResolver.getHomeDirectory().getPath();
        }
        else {
            return "";
        }
    }

    /**
     * Any stored non-null value wins, including an empty string; the shared login texts below fall
     * back to the default on empty as well.
     */
    public String getErrorPageMessage() {
        if (settings.get(KEYS.ERROR_PAGE_MESSAGE.key) != null)
            return (String) settings.get(KEYS.ERROR_PAGE_MESSAGE.key);
        return getDefaultErrorPageMessage();
    }

    public void setErrorPageMessage(String message) {
        settings.put(KEYS.ERROR_PAGE_MESSAGE.key, message);
    }

    public String getTraditionalLoginDisabledDefaultMessage() {
        return "Username / password login is disabled for your account by your administrator";
    }

    /**
     * As with the error page, only null falls back to the default; a stored empty string is
     * returned as it is.
     */
    public String getTraditionalLoginDisabledMessage() {
        if (settings.get(KEYS.TRADITIONAL_LOGIN_DISABLED_MESSAGE.key) != null)
            return (String) settings.get(KEYS.TRADITIONAL_LOGIN_DISABLED_MESSAGE.key);
        return getTraditionalLoginDisabledDefaultMessage();
    }

    public void setTraditionalLoginDisabledMessage(String message) {
        settings.put(KEYS.TRADITIONAL_LOGIN_DISABLED_MESSAGE.key, message);
    }

    public String getAllTraditionalLoginDisabledDefaultMessage() {
        return "Username / password login is disabled by your administrator";
    }

    public String getAllTraditionalLoginDisabledMessage() {
        if (settings.get(KEYS.ALL_TRADITIONAL_LOGIN_DISABLED_MESSAGE.key) != null)
            return (String) settings.get(KEYS.ALL_TRADITIONAL_LOGIN_DISABLED_MESSAGE.key);
        return getAllTraditionalLoginDisabledDefaultMessage();
    }

    public void setAllTraditionalLoginDisabledMessage(String message) {
        settings.put(KEYS.ALL_TRADITIONAL_LOGIN_DISABLED_MESSAGE.key, message);
    }

    public String getSamlLoginUsernamePlaceholder() {
        if (settings.get(KEYS.SAML_LOGIN_USERNAME_PLACEHOLDER.key) != null)
            return (String) settings.get(KEYS.SAML_LOGIN_USERNAME_PLACEHOLDER.key);
        return getDefaultSamlLoginUsernamePlaceholder();
    }

    public void setSamlLoginUsernamePlaceholder(String placeholder) {
        settings.put(KEYS.SAML_LOGIN_USERNAME_PLACEHOLDER.key, placeholder);
    }

    public String getUsernameFieldText() {
        if (settings.get(KEYS.USERNAME_FIELD_TEXT.key) != null)
            return (String) settings.get(KEYS.USERNAME_FIELD_TEXT.key);
        return getDefaultUsernameFieldText();
    }

    public void setUsernameFieldText(String usernameFieldText) {
        settings.put(KEYS.USERNAME_FIELD_TEXT.key, usernameFieldText);
    }

    public String getDefaultUsernameFieldText() {
        return "Username";
    }

    public String getNextButtonText() {
        if (settings.get(KEYS.NEXT_BUTTON_TEXT.key) != null)
            return (String) settings.get(KEYS.NEXT_BUTTON_TEXT.key);
        return getDefaultNextButtonText();
    }

    public void setNextButtonText(String nextButtonText) {
        settings.put(KEYS.NEXT_BUTTON_TEXT.key, nextButtonText);
    }

    public String getDefaultNextButtonText() {
        return "Next";
    }

    public String getIdpListTitleText() {
        if (settings.get(KEYS.IDP_LIST_TITLE_TEXT.key) != null)
            return (String) settings.get(KEYS.IDP_LIST_TITLE_TEXT.key);
        return getDefaultIdpListTitleText();
    }

    public void setIdpListTitleText(String idpListTitleText) {
        settings.put(KEYS.IDP_LIST_TITLE_TEXT.key, idpListTitleText);
    }

    public String getDefaultIdpListTitleText() {
        return "Log in with";
    }

    public String getDefaultSamlLoginUsernamePlaceholder() {
        return "user.name@example.com";
    }

    public String getDefaultErrorPageMessage() {
        return "This can occur for a variety of reasons, but most likely you just need to try logging in again. If this fails, please try closing your browser completely before trying again. If the issue persists, please contact your administrator.";
    }

    /**
     * The custom value is used only when non-empty; an unset or empty custom title gives "Log in".
     */
    public String getSharedLoginTitle() {
        final String customSharedLoginTitle = getCustomSharedLoginTitle();
        return StringUtils.isNotEmpty(customSharedLoginTitle) ? customSharedLoginTitle : getDefaultSharedLoginTitle();
    }

    public String getDefaultSharedLoginTitle() {
        return "Log in";
    }

    /**
     * Returns "" rather than null when unset, so callers can test with isNotEmpty as
     * getSharedLoginTitle does.
     */
    public String getCustomSharedLoginTitle() {
        if (settings.get(KEYS.SHARED_LOGIN_TITLE.key) != null)
            return (String) settings.get(KEYS.SHARED_LOGIN_TITLE.key);
        return "";
    }

    /**
     * A null argument removes the key, so getCustomSharedLoginTitle returns "" and the default
     * shows again; an empty string is stored but also leads to the default.
     */
    public void setCustomSharedLoginTitle(String loginTitle) {
        if (loginTitle == null) {
            settings.remove(KEYS.SHARED_LOGIN_TITLE.key);
        } else {
            settings.put(KEYS.SHARED_LOGIN_TITLE.key, loginTitle);
        }
    }

    /**
     * The same custom-or-default pattern applies to every login-page text from here down to the
     * SSO button: an unset or empty custom value gives the default.
     */
    public String getSharedLoginSubtitle() {
        final String customSharedLoginSubtitle = getCustomSharedLoginSubtitle();
        return StringUtils.isNotEmpty(customSharedLoginSubtitle) ? customSharedLoginSubtitle : getDefaultSharedLoginSubtitle();
    }

    public String getDefaultSharedLoginSubtitle() {
        return "Log in with SSO";
    }

    public String getCustomSharedLoginSubtitle() {
        if (settings.get(KEYS.SHARED_LOGIN_SUBTITLE.key) != null)
            return (String) settings.get(KEYS.SHARED_LOGIN_SUBTITLE.key);
        return "";
    }

    /**
     * Like the other custom-text setters here, null removes the stored text and any other value,
     * including "", is stored.
     */
    public void setCustomSharedLoginSubtitle(String loginSubtitle) {
        if (loginSubtitle == null) {
            settings.remove(KEYS.SHARED_LOGIN_SUBTITLE.key);
        } else {
            settings.put(KEYS.SHARED_LOGIN_SUBTITLE.key, loginSubtitle);
        }
    }

    public String getSharedLoginAlternativeDivider() {
        final String customSharedLoginAlternativeDivider = getCustomSharedLoginAlternativeDivider();
        return StringUtils.isNotEmpty(customSharedLoginAlternativeDivider) ? customSharedLoginAlternativeDivider : getDefaultSharedLoginAlternativeDivider();
    }

    public String getDefaultSharedLoginAlternativeDivider() {
        return "or";
    }

    public String getCustomSharedLoginAlternativeDivider() {
        if (settings.get(KEYS.SHARED_LOGIN_ALTERNATIVE_DIVIDER.key) != null)
            return (String) settings.get(KEYS.SHARED_LOGIN_ALTERNATIVE_DIVIDER.key);
        return "";
    }

    public void setCustomSharedLoginAlternativeDivider(String loginAlternativeDivider) {
        if (loginAlternativeDivider == null) {
            settings.remove(KEYS.SHARED_LOGIN_ALTERNATIVE_DIVIDER.key);
        } else {
            settings.put(KEYS.SHARED_LOGIN_ALTERNATIVE_DIVIDER.key, loginAlternativeDivider);
        }
    }

    public String getSharedCannotLoginText() {
        final String customSharedLoginCannotLoginText = getCustomSharedCannotLoginText();
        return StringUtils.isNotEmpty(customSharedLoginCannotLoginText) ? customSharedLoginCannotLoginText : getDefaultSharedCannotLoginText();
    }

    public String getDefaultSharedCannotLoginText() {
        return "Can't log in?";
    }

    public String getCustomSharedCannotLoginText() {
        if (settings.get(KEYS.SHARED_CANNOT_LOGIN_TEXT.key) != null)
            return (String) settings.get(KEYS.SHARED_CANNOT_LOGIN_TEXT.key);
        return "";
    }

    public void setCustomSharedCannotLoginText(String cannotLoginText) {
        if (cannotLoginText == null) {
            settings.remove(KEYS.SHARED_CANNOT_LOGIN_TEXT.key);
        } else {
            settings.put(KEYS.SHARED_CANNOT_LOGIN_TEXT.key, cannotLoginText);
        }
    }

    public String getSharedCreateAccountText() {
        final String customSharedCreateAccountText = getCustomSharedCreateAccountText();
        return StringUtils.isNotEmpty(customSharedCreateAccountText) ? customSharedCreateAccountText : getDefaultSharedCreateAccountText();
    }

    public String getDefaultSharedCreateAccountText() {
        return "Sign up for an account";
    }

    public String getCustomSharedCreateAccountText() {
        if (settings.get(KEYS.SHARED_CREATE_ACCOUNT_TEXT.key) != null)
            return (String) settings.get(KEYS.SHARED_CREATE_ACCOUNT_TEXT.key);
        return "";
    }

    public void setCustomSharedCreateAccountText(String createAccountText) {
        if (createAccountText == null) {
            settings.remove(KEYS.SHARED_CREATE_ACCOUNT_TEXT.key);
        } else {
            settings.put(KEYS.SHARED_CREATE_ACCOUNT_TEXT.key, createAccountText);
        }
    }

    /**
     * For example, with no stored value this returns "Log in with username and password".
     */
    public String getAutomaticTraditionalLoginButtonText() {
        final String customAutomaticTraditionalLoginButtonText = getCustomAutomaticTraditionalLoginButtonText();
        return StringUtils.isNotEmpty(customAutomaticTraditionalLoginButtonText) ? customAutomaticTraditionalLoginButtonText : getDefaultAutomaticTraditionalLoginButtonText();
    }

    public String getDefaultAutomaticTraditionalLoginButtonText() {
        return "Log in with username and password";
    }

    public String getCustomAutomaticTraditionalLoginButtonText() {
        if (settings.get(KEYS.AUTOMATIC_TRADITIONAL_LOGIN_BUTTON_TEXT.key) != null)
            return (String) settings.get(KEYS.AUTOMATIC_TRADITIONAL_LOGIN_BUTTON_TEXT.key);
        return "";
    }

    public void setCustomAutomaticTraditionalLoginButtonText(String traditionalLoginButtonText) {
        if (traditionalLoginButtonText == null) {
            settings.remove(KEYS.AUTOMATIC_TRADITIONAL_LOGIN_BUTTON_TEXT.key);
        } else {
            settings.put(KEYS.AUTOMATIC_TRADITIONAL_LOGIN_BUTTON_TEXT.key, traditionalLoginButtonText);
        }
    }

    public String getManualUsernameLoginSubtitle() {
        final String customManualUsernameLoginSubtitle = getCustomManualUsernameLoginSubtitle();
        return StringUtils.isNotEmpty(customManualUsernameLoginSubtitle) ? customManualUsernameLoginSubtitle : getDefaultManualUsernameLoginSubtitle();
    }

    public String getDefaultManualUsernameLoginSubtitle() {
        return "Enter your username";
    }

    public String getCustomManualUsernameLoginSubtitle() {
        if (settings.get(KEYS.MANUAL_USERNAME_LOGIN_SUBTITLE.key) != null)
            return (String) settings.get(KEYS.MANUAL_USERNAME_LOGIN_SUBTITLE.key);
        return "";
    }

    public void setCustomManualUsernameLoginSubtitle(String usernameLoginSubtitle) {
        if (usernameLoginSubtitle == null) {
            settings.remove(KEYS.MANUAL_USERNAME_LOGIN_SUBTITLE.key);
        } else {
            settings.put(KEYS.MANUAL_USERNAME_LOGIN_SUBTITLE.key, usernameLoginSubtitle);
        }
    }

    public String getManualUsernamePlaceholderText() {
        final String customManualUsernamePlaceholderText = getCustomManualUsernamePlaceholderText();
        return StringUtils.isNotEmpty(customManualUsernamePlaceholderText) ? customManualUsernamePlaceholderText : getDefaultManualUsernamePlaceholderText();
    }

    public String getDefaultManualUsernamePlaceholderText() {
        return "Username";
    }

    public String getCustomManualUsernamePlaceholderText() {
        if (settings.get(KEYS.MANUAL_USERNAME_PLACEHOLDER_TEXT.key) != null)
            return (String) settings.get(KEYS.MANUAL_USERNAME_PLACEHOLDER_TEXT.key);
        return "";
    }

    public void setCustomManualUsernamePlaceholderText(String usernamePlaceholderText) {
        if (usernamePlaceholderText == null) {
            settings.remove(KEYS.MANUAL_USERNAME_PLACEHOLDER_TEXT.key);
        } else {
            settings.put(KEYS.MANUAL_USERNAME_PLACEHOLDER_TEXT.key, usernamePlaceholderText);
        }
    }

    public String getManualContinueButtonText() {
        final String customManualContinueWithLoginButton = getCustomManualContinueButtonText();
        return StringUtils.isNotEmpty(customManualContinueWithLoginButton) ? customManualContinueWithLoginButton : getDefaultManualContinueButtonText();
    }

    public String getDefaultManualContinueButtonText() {
        return "Continue";
    }

    public String getCustomManualContinueButtonText() {
        if (settings.get(KEYS.MANUAL_CONTINUE_BUTTON_TEXT.key) != null)
            return (String) settings.get(KEYS.MANUAL_CONTINUE_BUTTON_TEXT.key);
        return "";
    }

    public void setCustomManualContinueButtonText(String continueButtonText) {
        if (continueButtonText == null) {
            settings.remove(KEYS.MANUAL_CONTINUE_BUTTON_TEXT.key);
        } else {
            settings.put(KEYS.MANUAL_CONTINUE_BUTTON_TEXT.key, continueButtonText);
        }
    }

    /**
     * For example, with the custom value set to "" this returns "You are being redirected to".
     */
    public String getRedirectRedirectionText() {
        final String customRedirectRedirectionText = getCustomRedirectRedirectionText();
        return StringUtils.isNotEmpty(customRedirectRedirectionText) ? customRedirectRedirectionText : getDefaultRedirectRedirectionText();
    }

    public String getDefaultRedirectRedirectionText() {
        return "You are being redirected to";
    }

    public String getCustomRedirectRedirectionText() {
        if (settings.get(KEYS.REDIRECT_REDIRECTION_TEXT.key) != null)
            return (String) settings.get(KEYS.REDIRECT_REDIRECTION_TEXT.key);
        return "";
    }

    public void setCustomRedirectRedirectionText(String redirectionText) {
        if (redirectionText == null) {
            settings.remove(KEYS.REDIRECT_REDIRECTION_TEXT.key);
        } else {
            settings.put(KEYS.REDIRECT_REDIRECTION_TEXT.key, redirectionText);
        }
    }

    public String getRedirectCancelRedirectButtonText() {
        final String customRedirectCancelButtonText = getCustomRedirectCancelRedirectButtonText();
        return StringUtils.isNotEmpty(customRedirectCancelButtonText) ? customRedirectCancelButtonText : getDefaultRedirectCancelRedirectButtonText();
    }

    public String getDefaultRedirectCancelRedirectButtonText() {
        return "Cancel (ESC)";
    }

    public String getCustomRedirectCancelRedirectButtonText() {
        if (settings.get(KEYS.REDIRECT_CANCEL_REDIRECT_BUTTON_TEXT.key) != null)
            return (String) settings.get(KEYS.REDIRECT_CANCEL_REDIRECT_BUTTON_TEXT.key);
        return "";
    }

    public void setCustomRedirectCancelButtonText(String cancelRedirectButtonText) {
        if (cancelRedirectButtonText == null) {
            settings.remove(KEYS.REDIRECT_CANCEL_REDIRECT_BUTTON_TEXT.key);
        } else {
            settings.put(KEYS.REDIRECT_CANCEL_REDIRECT_BUTTON_TEXT.key, cancelRedirectButtonText);
        }
    }

    public String getRedirectRedirectionHint() {
        final String customRedirectRedirectionHint = getCustomRedirectRedirectionHint();
        return StringUtils.isNotEmpty(customRedirectRedirectionHint) ? customRedirectRedirectionHint : getDefaultRedirectRedirectionHint();
    }

    public String getDefaultRedirectRedirectionHint() {
        return "Hint: You can press Enter to immediately go to your identity provider or press Escape to cancel the redirect";
    }

    public String getCustomRedirectRedirectionHint() {
        if (settings.get(KEYS.REDIRECT_REDIRECTION_HINT.key) != null)
            return (String) settings.get(KEYS.REDIRECT_REDIRECTION_HINT.key);
        return "";
    }

    public void setCustomRedirectRedirectionHint(String redirectionHint) {
        if (redirectionHint == null) {
            settings.remove(KEYS.REDIRECT_REDIRECTION_HINT.key);
        } else {
            settings.put(KEYS.REDIRECT_REDIRECTION_HINT.key, redirectionHint);
        }
    }

    public String getAtlassianUseSsoButtonText() {
        final String customAtlassianUseSsoButtonText = getCustomAtlassianUseSsoButtonText();
        return StringUtils.isNotEmpty(customAtlassianUseSsoButtonText) ? customAtlassianUseSsoButtonText : getDefaultAtlassianUseSsoButtonText();
    }

    public String getDefaultAtlassianUseSsoButtonText() {
        return "Log in with SSO";
    }

    public String getCustomAtlassianUseSsoButtonText() {
        if (settings.get(KEYS.ATLASSIAN_USE_SSO_BUTTON_TEXT.key) != null)
            return (String) settings.get(KEYS.ATLASSIAN_USE_SSO_BUTTON_TEXT.key);
        return "";
    }

    public void setCustomAtlassianUseSsoButtonText(String useSsoButtonText) {
        if (useSsoButtonText == null) {
            settings.remove(KEYS.ATLASSIAN_USE_SSO_BUTTON_TEXT.key);
        } else {
            settings.put(KEYS.ATLASSIAN_USE_SSO_BUTTON_TEXT.key, useSsoButtonText);
        }
    }

    /**
     * Returns "" when unset; whether the box is shown is a separate flag read by
     * isCustomTextBoxOnLoginPageEnabled.
     */
    public String getCustomTextBoxOnLoginPageContent() {
        if (settings.get(KEYS.CUSTOM_TEXT_ON_LOGIN_PAGE.key) != null)
            return (String) settings.get(KEYS.CUSTOM_TEXT_ON_LOGIN_PAGE.key);
        return "";
    }

    /**
     * Puts each resolved login-page text, custom or default, into the given map under its template
     * name, and returns the same map instance after changing it.
     */
    public Map<String, Object> populateModelWithCustomLoginTexts(Map<String, Object> model) {
        model.put("sharedLoginTitle", getSharedLoginTitle());
        model.put("sharedLoginSubtitle", getSharedLoginSubtitle());
        model.put("sharedLoginAlternativeDivider", getSharedLoginAlternativeDivider());
        model.put("sharedCannotLoginText", getSharedCannotLoginText());
        model.put("sharedCreateAccountText", getSharedCreateAccountText());
        model.put("automaticTraditionalLoginButtonText", getAutomaticTraditionalLoginButtonText());
        model.put("manualUsernameLoginSubtitle", getManualUsernameLoginSubtitle());
        model.put("manualUsernamePlaceholderText", getManualUsernamePlaceholderText());
        model.put("manualContinueButtonText", getManualContinueButtonText());
        model.put("redirectRedirectionText", getRedirectRedirectionText());
        model.put("redirectCancelRedirectButtonText", getRedirectCancelRedirectButtonText());
        model.put("redirectRedirectionHint", getRedirectRedirectionHint());
        model.put("atlassianUseSsoButtonText", getAtlassianUseSsoButtonText());
        return model;
    }

    public void setCustomTextBoxOnLoginPageContent(String content) {
        settings.put(KEYS.CUSTOM_TEXT_ON_LOGIN_PAGE.key, content);
    }

    public boolean isCustomTextBoxOnLoginPageEnabled() {
        return "true".equals(settings.get(KEYS.SHOW_CUSTOM_TEXT_BOX_ON_LOGIN_PAGE.key));
    }

    public void setCustomTextBoxOnLoginPageEnabled(boolean enabled) {
        settings.put(KEYS.SHOW_CUSTOM_TEXT_BOX_ON_LOGIN_PAGE.key, Boolean.toString(enabled));
    }

    /**
     * Opt-out flag: enabled unless the stored value is exactly "false".
     */
    public boolean isWebsudoSSO() {
        return !"false".equals(settings.get(KEYS.WEBSUDO_SSO_ENABLED.key));
    }

    public void setWebsudoSSO(boolean enabled) {
        settings.put(KEYS.WEBSUDO_SSO_ENABLED.key, Boolean.toString(enabled));
    }

    /**
     * Also opt-out: usernames are sent unless the value is exactly "false".
     */
    public boolean isWebsudoSendUsernameToSso() {
        return !"false".equals(settings.get(KEYS.WEBSUDO_SEND_USERNAME_TO_SSO_ENABLED.key));
    }

    public void setWebsudoSendUsernameToSso(boolean enabled) {
        settings.put(KEYS.WEBSUDO_SEND_USERNAME_TO_SSO_ENABLED.key, Boolean.toString(enabled));
    }



    /**
     * The stored value is newline-separated; parsing it into an array is left to ListParseUtils.
     */
    public String[] getHeaderUsernameIpUnblockedList() {
        return ListParseUtils.parseArrayFromNewlines((String) settings.get(KEYS.HEADER_USERNAME_IP_UNBLOCKEDLIST.key));
    }

    /**
     * If the unblockedlist is set to empty string, set it to null.
     */
    public void setHeaderUsernameIpUnblockedList(String unblockedlist) {
        if (unblockedlist != null && unblockedlist.isEmpty())
            unblockedlist = null;

        // Clearing the one-minute cache here, as in the other IP and header setters, drops any
        // cached IP restriction config built from the old values.
        settings.put(KEYS.HEADER_USERNAME_IP_UNBLOCKEDLIST.key, unblockedlist);
        oneMinuteCache.invalidateAll();
    }

    public String getHeaderUsernameIpUnblockedListAsString() {
        return (String) settings.get(KEYS.HEADER_USERNAME_IP_UNBLOCKEDLIST.key);
    }

    public String getHeaderUsernameAttribute() {
        return (String) settings.get(KEYS.HEADER_USERNAME_ATTRIBUTE.key);
    }

    /**
     * An empty attribute name is stored as null, the same as clearing it.
     */
    public void setHeaderUsernameAttribute(String headerUsernameAttribute) {
        if (headerUsernameAttribute != null && headerUsernameAttribute.isEmpty())
            headerUsernameAttribute = null;

        settings.put(KEYS.HEADER_USERNAME_ATTRIBUTE.key, headerUsernameAttribute);
        oneMinuteCache.invalidateAll();
    }

    public String getHeaderEmailAttribute() {
        return (String) settings.get(KEYS.HEADER_EMAIL_ATTRIBUTE.key);
    }

    public void setHeaderEmailAttribute(String headerEmailAttribute) {
        if (headerEmailAttribute != null && headerEmailAttribute.isEmpty())
            headerEmailAttribute = null;

        settings.put(KEYS.HEADER_EMAIL_ATTRIBUTE.key, headerEmailAttribute);
        oneMinuteCache.invalidateAll();
    }

    public String getJsmSignupEmailUnblockedList() {
        return (String) settings.get(KEYS.JSM_SIGNUP_EMAIL_UNBLOCKEDLIST.key);
    }

    /**
     * The same empty-to-null rule applies to the JSM signup list and the URL parts below.
     */
    public void setJsmSignupEmailUnblockedList(String unblockedList) {
        if (unblockedList != null && unblockedList.isEmpty())
            unblockedList = null;

        settings.put(KEYS.JSM_SIGNUP_EMAIL_UNBLOCKEDLIST.key, unblockedList);
        oneMinuteCache.invalidateAll();
    }

    public String getJsmSignupFormUrlparts() {
        return (String) settings.get(KEYS.JSM_SIGNUP_FORM_URLPARTS.key);
    }

    public void setJsmSignupFormUrlparts(String urlPart) {
        if (urlPart != null && urlPart.isEmpty())
            urlPart = null;

        settings.put(KEYS.JSM_SIGNUP_FORM_URLPARTS.key, urlPart);
        oneMinuteCache.invalidateAll();
    }

    /**
     * Reads the merged set, which already holds the default paths, adds the URL and stores the
     * whole set comma-joined, so the defaults get stored as well.
     */
    public void addPreemptiveAuthExcludedPaths(String url) {
        Set<String> urls = getRequireLoginExcludedPaths();
        urls.add(url);
        settings.put(KEYS.PREEMPTIVE_AUTH_EXCLUDED_PATHS.key, ListParseUtils.iterableToCommaSeparatedString(urls));
    }

    /**
     * Removing one of the default paths changes the stored string, but
     * getRequireLoginExcludedPaths adds the defaults again on every read.
     */
    public void removePreemptiveAuthExcludedPaths(String url) {
        Set<String> urls = getRequireLoginExcludedPaths();
        urls.remove(url);
        settings.put(KEYS.PREEMPTIVE_AUTH_EXCLUDED_PATHS.key, ListParseUtils.iterableToCommaSeparatedString(urls));
    }

    /**
     * Excluded paths that are not configurable.
     */
    public Set<String> getDefaultRequireLoginExcludedPaths() {
        // A LinkedHashSet keeps these four paths in the order written here.
        Set<String> defaultExcludedPaths = new LinkedHashSet<>();
        defaultExcludedPaths.add("/plugins/servlet/no.obredor.saml"); // Saml 2.x Plugin
        defaultExcludedPaths.add("/plugins/servlet/ksso/scim"); // SCIM
        defaultExcludedPaths.add("/plugins/servlet/" + PluginKey.getPluginKeyBasepart()); // Kerberos admin interface (and SAML2 SP endpoint)
        defaultExcludedPaths.add("/ksso/"); // Kerberos admin interface (SAML2 endpoints, new URLs)
        return defaultExcludedPaths;
    }

    /**
     * Stored comma-separated paths plus the fixed defaults; the returned set is changed in place
     * by the add and remove methods above.
     */
    public Set<String> getRequireLoginExcludedPaths() {
        Set<String> excludedPaths = ListParseUtils.parseSetFromCommaSeparated((String) settings.get(KEYS.PREEMPTIVE_AUTH_EXCLUDED_PATHS.key));
        excludedPaths.addAll(getDefaultRequireLoginExcludedPaths());
        return excludedPaths;
    }

    /**
     * A missing or blank value gives an immutable empty set; otherwise the value is split on
     * commas without trimming, into an ordered mutable set.
     */
    public Set<String> getRestExcludedPaths() {
        String excludedPaths = (String) settings.get(KEYS.REST_EXCLUDED_PATHS.key);
        if (excludedPaths == null || excludedPaths.trim().isEmpty()) {
            return Collections.emptySet();
        }
        return new LinkedHashSet<>(Arrays.asList(excludedPaths.split(",")));
    }

    /**
     * Prefixes "/" where missing and joins with commas, so {"rest/api", "/x"} is stored as
     * "/rest/api,/x"; an empty set stores "", which the getter reads as empty.
     */
    public void setRestExcludedPaths(Set<String> excludedPaths) {
        StringBuilder sb = new StringBuilder();
        for (String path : excludedPaths) {
            if (!StringUtils.startsWith(path, "/")) {
                path = "/" + path;
            }
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(path);
        }
        settings.put(KEYS.REST_EXCLUDED_PATHS.key, sb.toString());
    }

    /**
     * Enabled only for the exact string "true".
     */
    public boolean isBitbucketScmUrlsEnabled() {
        Object bitbucketScmUrlsEnabled = settings.get(KEYS.BITBUCKET_SCM_URLS_ENABLED.key);
        return "true".equals(bitbucketScmUrlsEnabled);
    }

    public void setBitbucketScmUrlsEnabled(boolean bitbucketScmUrlsEnabled) {
        settings.put(KEYS.BITBUCKET_SCM_URLS_ENABLED.key, Boolean.toString(bitbucketScmUrlsEnabled));
    }

    /**
     * Tells whether this flag has ever been stored at all; a stored "false" still counts as used.
     */
    public boolean isBitbucketScmUrlsUsed() {
        Object bitbucketScmUrlsEnabled = settings.get(KEYS.BITBUCKET_SCM_URLS_ENABLED.key);
        return bitbucketScmUrlsEnabled != null;
    }

    public boolean isBitbucketKerberosScmUrlsDefault() {
        return "true".equals(settings.get(KEYS.BITBUCKET_SCM_URLS_DEFAULT.key));
    }

    public void setBitbucketKerberosScmUrlsDefault(boolean bitbucketKerberosScmUrlsDefault) {
        settings.put(KEYS.BITBUCKET_SCM_URLS_DEFAULT.key, Boolean.toString(bitbucketKerberosScmUrlsDefault));
    }

    public String getBitbucketKerberosScmUrlTypes() {
        return (String) settings.get(KEYS.BITBUCKET_SCM_URL_TYPES.key);
    }

    public void setBitbucketKerberosScmUrlTypes(String bitbucketKerberosScmUrlTypes) {
        settings.put(KEYS.BITBUCKET_SCM_URL_TYPES.key, bitbucketKerberosScmUrlTypes);
    }

    /**
     * True when either the older Jira-specific key or the current key is "true"; the setter writes
     * the current key and removes the older one.
     */
    public boolean isKerberosRestAuthEnabled() {
        Object jiraRestAuthEnabled = settings.get(KEYS.JIRA_REST_AUTH_ENABLED.key);
        Object restAuthEnabled = settings.get(KEYS.REST_AUTH_ENABLED.key);
        return "true".equals(jiraRestAuthEnabled) || "true".equals(restAuthEnabled);
    }

    public boolean isKerberosRestFromBrowserEnabled() {
        Object restFromBrowser = settings.get(KEYS.KERBEROS_REST_FROM_BROWSER_ENABLED.key);
        return "true".equals(restFromBrowser);
    }

    public void setKerberosRestFromBrowserEnabled(boolean browserKerberosRestAuthEnabled) {
        settings.put(KEYS.KERBEROS_REST_FROM_BROWSER_ENABLED.key, Boolean.toString(browserKerberosRestAuthEnabled));
    }

    public void setKerberosRestAuthEnabled(boolean restAuthEnabled) {
        settings.put(KEYS.REST_AUTH_ENABLED.key, Boolean.toString(restAuthEnabled));
        settings.remove(KEYS.JIRA_REST_AUTH_ENABLED.key);
    }

    public boolean isBitbucketKerberosScmUrlsEnabled() {
        Object bitbucketScmUrlsEnabled = settings.get(KEYS.BITBUCKET_KERBEROS_SCM_URLS_ENABLED.key);
        return "true".equals(bitbucketScmUrlsEnabled);
    }

    public void setBitbucketKerberosScmUrlsEnabled(boolean bitbucketKerberosScmUrlsEnabled) {
        settings.put(KEYS.BITBUCKET_KERBEROS_SCM_URLS_ENABLED.key, Boolean.toString(bitbucketKerberosScmUrlsEnabled));
    }

    public boolean isWebdavEnabled() {
        return "true".equals(settings.get(KEYS.WEBDAV_ENABLED.key));
    }

    public void setWebdavEnabled(boolean webdavEnabled) {
        settings.put(KEYS.WEBDAV_ENABLED.key, Boolean.toString(webdavEnabled));
    }

    /**
     * USERS reads the user rule and any other mode reads the JSM rule; both keys come from
     * ConfigNameSpaces here, while the setter uses the KEYS constants.
     */
    public String getCleanupRuleJSONString(CleanupMode cleanupMode) {
        if (cleanupMode.equals(CleanupMode.USERS))
            return (String) settings.get(ConfigNameSpaces.USER_CLEANUP_SETTINGS.USER_CLEANUP_RULE.key);
        else return (String) settings.get(ConfigNameSpaces.USER_CLEANUP_SETTINGS.JSM_CLEANUP_RULE.key);
    }

    public void setCleanupRuleJSONString(String cleanupRuleJson, CleanupMode cleanupMode) {
        if (cleanupMode.equals(CleanupMode.USERS))
            settings.put(KEYS.USER_CLEANUP_RULE.key, cleanupRuleJson);
        else settings.put(KEYS.JSM_CLEANUP_RULE.key, cleanupRuleJson);
    }

    public boolean isClientFailureCollectionEnabled() {
        return "true".equals(settings.get(KEYS.FAILURE_COLLECTION.key));
    }

    public void setClientFailureCollectionEnabled(boolean enabled) {
        settings.put(KEYS.FAILURE_COLLECTION.key, Boolean.toString(enabled));
    }

    /**
     * Must run before any marker-file or uploaded-keytab method; the settings wrapper gets the
     * same resolver.
     */
    public void setHomeDirectoryResolver(HomeDirectoryResolver homeDirectoryResolver) {
        this.homeDirectoryResolver = homeDirectoryResolver;
        settings.setHomeDirectoryResolver(homeDirectoryResolver);
    }

    /**
     * False when no keytab path is known; otherwise the path must exist and be a regular file.
     */
    public boolean isKeytabConfigured() {
        File keytabFile = getKeytabFile();

        if (keytabFile == null)
            return false;

        return keytabFile.exists() && keytabFile.isFile();
    }

    public boolean isKeytabUploaded() {
        return "true".equals(settings.get(KEYS.KEYTAB_UPLOADED.key));
    }

    /**
     * An uploaded keytab always lives at the fixed file name under the home directory; otherwise
     * the stored path is used, or null when none is stored.
     */
    public File getKeytabFile() {
        if (isKeytabUploaded()) {
            return getUploadedKeytabFile();
        } else {
            // Othwise get the keytab from plugin setting
            String keytabFile = nullsafe(settings.get(KEYS.KEYTAB_FILE.key));
            return keytabFile == null ? null : new File(keytabFile);
        }
    }

    public void setKeytabFile(File path) {
        settings.put(KEYS.KEYTAB_FILE.key, path.getAbsolutePath());
        settings.put(KEYS.KEYTAB_UPLOADED.key, "false");
        // We need to clean up this one, else we could end up authenticating for the wrong principal
        // afterwards
        settings.remove(KEYS.PRINCIPAL.key);
        // Flushing makes the next getKeytabInfos read the new file and the next getSubject log in
        // again.
        flushKeytabCaches();
    }

    /**
     * @return a set with all the required groups to log in, stored newline separated
     */
    public Set<String> getRequiredGroups() {
        // Returns an immutable empty set when the value is blank.
        String requiredGroups = (String) settings.get(KEYS.REQUIRED_GROUP.key);
        if (StringUtils.isBlank(requiredGroups))
            return Collections.emptySet();

        // Lines are split on "\n" and each is trimmed, then the TreeSet sorts and deduplicates
        // them. For example "b\n a \nb" gives [a, b].
        String[] groups = requiredGroups.trim().split("\\n");
        for (int i = 0; i < groups.length; i++) {
            groups[i] = groups[i].trim();
        }

        return new TreeSet<>(Arrays.asList(groups));
    }

    /**
     * A blank value removes the setting rather than storing whitespace.
     */
    public void setRequiredGroups(String requiredGroups) {
        if (StringUtils.isBlank(requiredGroups))
            settings.remove(KEYS.REQUIRED_GROUP.key);
        else
            settings.put(KEYS.REQUIRED_GROUP.key, requiredGroups);
    }

    public String getCrowdAutoAddGroups() {
        return (String) settings.get(KEYS.CROWD_AUTO_ADD_GROUPS.key);
    }

    public void setCrowdAutoAddGroups(String crowdAutoAddGroups) {
        settings.put(KEYS.CROWD_AUTO_ADD_GROUPS.key, crowdAutoAddGroups);
    }

    public String getAdditionalUserSuffix() {
        return (String) settings.get(KEYS.ADDITIONAL_USER_SUFFIX.key);
    }

    public void setAdditionalUserSuffix(String additionalUserSuffix) {
        settings.put(KEYS.ADDITIONAL_USER_SUFFIX.key, additionalUserSuffix);
    }

    public String getKerberosMultiRegex() {
        return (String) settings.get(KEYS.KERBEROS_MULTI_REGEX.key);
    }

    public void setKerberosMultiRegex(String regex) {
        settings.put(KEYS.KERBEROS_MULTI_REGEX.key, regex);
    }

    public boolean isRegexLookupEnabled() {
        return "true".equals(settings.get(KEYS.REGEX_LOOKUP_ENABLED.key));
    }

    public boolean isOnlyRegexTransformationLookup() {
        return "true".equals(settings.get(KEYS.ONLY_REGEX_TRANSFORMATION_LOOKUP.key));
    }

    public void setOnlyRegexTransformationLookup(boolean enabled) {
        settings.put(KEYS.ONLY_REGEX_TRANSFORMATION_LOOKUP.key, Boolean.toString(enabled));
    }

    public boolean isLookupUsernameFromMappingFile() {
        return "true".equals(settings.get(KEYS.LOOKUP_USERNAME_FROM_MAPPING_FILE.key));
    }

    public void setLookupUsernameFromMappingFile(boolean enabled) {
        settings.put(KEYS.LOOKUP_USERNAME_FROM_MAPPING_FILE.key, Boolean.toString(enabled));
    }

    public void setRegexLookupEnabled(boolean enabled) {
        settings.put(KEYS.REGEX_LOOKUP_ENABLED.key, Boolean.toString(enabled));
    }

    /**
     * Parsed entries are cached for a minute under KEYTAB_INFO_KEY. A missing file gives an empty
     * list, and a read or parse failure is rethrown as a RuntimeException.
     */
    public List<KeytabInfo> getKeytabInfos() {
        try {
            return (List<KeytabInfo>) oneMinuteCache.get(KEYTAB_INFO_KEY, () -> {
                final File file = getKeytabFile();
                if (file != null && file.exists() && file.isFile()) {
                    try (FileInputStream is = new FileInputStream(file)) {
                        return new KeytabParser().parse(is);
                    }
                } else {
                    return Collections.emptyList();
                }
            });
        } catch (ExecutionException e) {
            throw new RuntimeException("Failed reading keytab info", e);
        }
    }


    /**
     * Covers only KEYS constants and only String values, keyed by the prefixed name; unset and
     * non-string values are left out.
     */
    public Map<String, String> getSettings() {
        Map<String, String> result = new HashMap<>();
        for (KEYS keys : KEYS.values()) {
            Object value = settings.get(keys.key);
            if (value instanceof String) {
                result.put(keys.key, (String) value);
            }
        }
        return result;
    }

    /**
     * @param props   Key should be either plugin setting key or any alias
     * @param options Which parts of the configuration to restore
     */
    public void restoreSettings(Properties props, Set<ConfigNameSpaces.ConfigSubset> options) {
        if (options == null)
            return;
        if (options.contains(ConfigNameSpaces.ConfigSubset.KERBEROS)) {
            for (ConfigNameSpaces.KERBEROS_SETTINGS keys : ConfigNameSpaces.KERBEROS_SETTINGS.values()) {
                restoreSettings(keys.key, props);
            }
        }
        if (options.contains(ConfigNameSpaces.ConfigSubset.IDP)) {
            for (ConfigNameSpaces.IDP_SETTINGS keys : ConfigNameSpaces.IDP_SETTINGS.values()) {
                restoreSettings(keys.key, props);
            }
        }
        if (options.contains(ConfigNameSpaces.ConfigSubset.API_TOKENS)) {
            for (ConfigNameSpaces.API_TOKEN_SETTINGS keys : ConfigNameSpaces.API_TOKEN_SETTINGS.values()) {
                restoreSettings(keys.key, props);
            }
        }
        if (options.contains(ConfigNameSpaces.ConfigSubset.USER_CLEANUP)) {
            for (ConfigNameSpaces.USER_CLEANUP_SETTINGS keys : ConfigNameSpaces.USER_CLEANUP_SETTINGS.values()) {
                restoreSettings(keys.key, props);
            }
        }
        if (options.contains(ConfigNameSpaces.ConfigSubset.COMMON)) {
            for (ConfigNameSpaces.COMMON_SETTINGS keys : ConfigNameSpaces.COMMON_SETTINGS.values()) {
                restoreSettings(keys.key, props);
            }

        }
    }

    /**
     * @param key Should be plugin setting key or any alias
     */
    private void restoreSettings(String key, Properties props) {
        // The key is removed first, so a key absent from props stays unset after the restore
        // rather than keeping its old value.
        settings.remove(key);
        // Looks up the prefixed key first and then the bare alias, so props written with either
        // form are restored; for example a bare "kerberosEnabled" fills the prefixed setting.
        String value = Option.of(props.getProperty(key))
                .orElse(() -> Option.of(props.getProperty(PluginKey.stripPluginPrefixForKey(key))))
                .getOrNull();

        if (value != null) {
            settings.put(key, value);
        }
    }

    /**
     * Clears all marker and config entries, then the keytab entry and every cached Subject.
     */
    public synchronized void flushCaches() {
        oneMinuteCache.invalidateAll();
        flushKeytabCaches();
    }

    /**
     * Counts a store as in use only when it already holds a keytab setting, either the uploaded
     * flag or a path.
     */
    public static boolean settingsForKeyHasProperties(PluginSettings settingsForKey) {
        return settingsForKey.get(KEYS.KEYTAB_UPLOADED.key) != null || settingsForKey.get(KEYS.KEYTAB_FILE.key) != null;
    }

    public PluginLicenseManager getLicenseManager() {
        return licenseManagerWrapper.getLicenseManager();
    }

    /**
     * Without a preferred proxy header set, the socket address is returned as it is. Otherwise the
     * address list is always read from x-forwarded-for, with the socket address appended last.
     */
    public String getRemoteIpAddress(HttpServletRequestFacade req) {
        String remoteAddr = req.getRemoteAddr();
        if (getPreferredProxyHeader() == null) {
            return remoteAddr;
        }

        List<String> chain = new ArrayList<>();
        Enumeration<String> headerLines = req.getHeaders("x-forwarded-for");
        while (headerLines != null && headerLines.hasMoreElements()) {
            for (String ip : headerLines.nextElement().split(",")) {
                if (StringUtils.isNotBlank(ip)) {
                    chain.add(ip.trim());
                }
            }
        }
        if (chain.isEmpty()) {
            return remoteAddr;
        }

        chain.add(remoteAddr);

        int clientIndex = Math.max(0, chain.size() - 1 - getProxyCount());

        log.trace("Using x-forwarded-for IP address");
        return chain.get(clientIndex);
    }

    /**
     * Missing, unparsable or below-one values all give 1; for example "0" gives 1 and "3" gives 3.
     */
    public int getProxyCount() {
        Object proxyCount = settings.get(KEYS.PROXY_COUNT.key);
        try {
            return (proxyCount == null) ? 1 : Math.max(1, Integer.parseInt(proxyCount.toString()));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    public void setProxyCount(int proxyCount) {
        settings.put(KEYS.PROXY_COUNT.key, Integer.toString(proxyCount));
    }

    /**
     * Union of the built-in defaults and the custom list, returned in a new HashSet with no
     * defined order.
     */
    public Set<String> getDisabledUserAgents() {
        getIpRestrictionConfig();
        Set<String> set = new HashSet<String>(Arrays.asList(defaultDisabledUserAgents));
        set.addAll(getCustomDisabledUserAgents());
        return set;
    }

    /**
     * The custom list is kept in a TreeSet, so it is stored newline-joined in sorted order with
     * duplicates merged.
     */
    public void addCustomDisabledUserAgent(String userAgent) {
        Set<String> userAgents = getCustomDisabledUserAgents();
        userAgents.add(userAgent);
        settings.put(KEYS.CUSTOM_DISABLED_USER_AGENTS.key, ListParseUtils.iterableToLineSeparatedString.apply(userAgents));
    }

    public void removeCustomDisabledUserAgent(String userAgent) {
        Set<String> userAgents = getCustomDisabledUserAgents();
        userAgents.remove(userAgent);
        settings.put(KEYS.CUSTOM_DISABLED_USER_AGENTS.key, ListParseUtils.iterableToLineSeparatedString.apply(userAgents));
    }

    public Set<String> getCustomDisabledUserAgents() {
        return new TreeSet<String>(ListParseUtils.parseSetFromNewlines((String) settings.get(KEYS.CUSTOM_DISABLED_USER_AGENTS.key)));
    }

    /**
     * Same read-modify-write as the custom list, on the separate IdP list.
     */
    public void addIdpDisabledUserAgent(String userAgent) {
        Set<String> userAgents = getIdpDisabledUserAgents();
        userAgents.add(userAgent);
        settings.put(KEYS.IDP_DISABLED_USER_AGENTS.key, ListParseUtils.iterableToLineSeparatedString.apply(userAgents));
    }

    public void removeIdpDisabledUserAgent(String userAgent) {
        Set<String> userAgents = getIdpDisabledUserAgents();
        userAgents.remove(userAgent);
        settings.put(KEYS.IDP_DISABLED_USER_AGENTS.key, ListParseUtils.iterableToLineSeparatedString.apply(userAgents));
    }

    public Set<String> getIdpDisabledUserAgents() {
        return new TreeSet<String>(ListParseUtils.parseSetFromNewlines((String) settings.get(KEYS.IDP_DISABLED_USER_AGENTS.key)));
    }

    /**
     * Substring match, the same as the disabled-agent checks; a null agent is never counted as
     * IdP-disabled.
     */
    public boolean isIdpDisabledUserAgent(String userAgent) {
        if (userAgent == null) {
            return false;
        } else {
            for (String idpDisabledUserAgent : getIdpDisabledUserAgents()) {
                if (userAgent.contains(idpDisabledUserAgent)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the IP restriction config from settings once per minute under the class name; every
     * IP and basic-auth list setter clears the cache so the next call rebuilds it.
     */
    public IpRestrictionConfig getIpRestrictionConfig() {
        try {
            return (IpRestrictionConfig) oneMinuteCache.get(IpRestrictionConfig.class.getName(), () -> new IpRestrictionConfig(settings));
        } catch (ExecutionException e) {
            throw new RuntimeException("Couldn't read restriction configuration", e);
        }
    }

    /**
     * Raw access by constant or by full key; the put variants below skip the cache invalidation
     * that putAndInvalidateCache does.
     */
    public Object get(KEYS key) {
        return settings.get(key.key);
    }

    public Object get(String key) {
        return settings.get(key);
    }

    public void putAndInvalidateCache(KEYS key, Object value) {
        settings.put(key.key, value);
        oneMinuteCache.invalidateAll();
    }

    public void put(KEYS key, Object value) {
        settings.put(key.key, value);
    }

    public void put(String key, Object value) {
        settings.put(key, value);
    }

    public void removeUpdateFailures() {
        settings.remove(KEYS.CONFIG_UPDATE_FAILURES.key);
    }

    public PluginSettingsFactory getPluginSettingsFactory() {
        return pluginSettingsFactory;
    }

    public String getPreferredProxyHeader() {
        return (String) settings.get(KerbConfManager.KEYS.PREFERRED_PROXY_HEADER.key);
    }

    public void setPreferredProxyHeader(String preferredProxyHeader) {
        settings.put(KerbConfManager.KEYS.PREFERRED_PROXY_HEADER.key, preferredProxyHeader);
    }

    /**
     * An empty list is stored as null, the same as clearing it.
     */
    public void setGlobalIpUnblockedList(String unblockedlist) {
        if (unblockedlist != null && unblockedlist.isEmpty())
            unblockedlist = null;
        settings.put(KerbConfManager.KEYS.GLOBAL_IP_UNBLOCKEDLIST.key, unblockedlist);
        oneMinuteCache.invalidateAll();
    }

    public void setGlobalIpBlockedList(String blockedlist) {
        if (blockedlist != null && blockedlist.isEmpty())
            blockedlist = null;
        settings.put(KerbConfManager.KEYS.GLOBAL_IP_BLOCKEDLIST.key, blockedlist);
        oneMinuteCache.invalidateAll();
    }

    /**
     * Stores the type's key, not its legacy key, so parseConfigValue reads it back as the same
     * constant.
     */
    public void setGlobalIpRestrictionType(KerbConfManager.IpRestrictionType ipRestrictionType) {
        settings.put(KerbConfManager.KEYS.GLOBAL_IP_RESTRICTION_TYPE.key, ipRestrictionType.key);
        oneMinuteCache.invalidateAll();
    }

    public void setRestIpUnblockedList(String ipUnblockedlist) {
        if (ipUnblockedlist != null && ipUnblockedlist.isEmpty())
            ipUnblockedlist = null;
        settings.put(KerbConfManager.KEYS.REST_IP_UNBLOCKEDLIST.key, ipUnblockedlist);
        oneMinuteCache.invalidateAll();
    }

    public void setRestIpBlockedlist(String blockedlist) {
        if (blockedlist != null && blockedlist.isEmpty())
            blockedlist = null;
        settings.put(KerbConfManager.KEYS.REST_IP_BLOCKEDLIST.key, blockedlist);
        oneMinuteCache.invalidateAll();
    }

    public void setRestIpRestrictionType(KerbConfManager.IpRestrictionType type) {
        settings.put(KerbConfManager.KEYS.REST_IP_RESTRICTION_TYPE.key, type.key);
        oneMinuteCache.invalidateAll();
    }

    /**
     * An empty array is treated like null, and StringUtils.join of null gives null, so clearing
     * the list stores null.
     */
    public void setCustomDisabledUserAgents(String[] userAgents) {
        if (userAgents != null && userAgents.length == 0)
            userAgents = null;
        settings.put(KerbConfManager.KEYS.CUSTOM_DISABLED_USER_AGENTS.key, StringUtils.join(userAgents, "\n"));
        oneMinuteCache.invalidateAll();
    }


    public boolean isRemembermeCookieEnabled() {
        return "true".equals(settings.get(KerbConfManager.KEYS.REMEMBERME_COOKIE_ENABLED.key));
    }

    public void setRemembermeCookieEnabled(boolean value) {
        settings.put(KerbConfManager.KEYS.REMEMBERME_COOKIE_ENABLED.key, Boolean.toString(value));
    }

    //This is a user cleanup property, remove from here later
    public boolean isLdapFilterEncoding() {
        return !"false".equals(settings.get(KerbConfManager.KEYS.LDAP_FILTER_ENCODING.key));
    }

    //This is a user cleanup property, remove from here later
    public void setLdapFilterEncoding(boolean value) {
        settings.put(KerbConfManager.KEYS.LDAP_FILTER_ENCODING.key, Boolean.toString(value));
    }

    /**
     * Returns a boxed Boolean, but it is never null, because the comparison always gives a value.
     */
    public Boolean isApiTokensEnabled() {
        return "true".equals(settings.get(KerbConfManager.KEYS.API_TOKENS_ENABLED.key));
    }

    public void setApiTokensEnabled(boolean value) {
        settings.put(KerbConfManager.KEYS.API_TOKENS_ENABLED.key, Boolean.toString(value));
    }

    public String getAdditionalBearerKey() {
        return (String) settings.get(KerbConfManager.KEYS.API_TOKENS_ADDITIONAL_BEARER_KEY.key);
    }

    /**
     * A blank key is stored as null.
     */
    public void setAdditionalBearerKey(String bearerKey) {
        if (StringUtils.isBlank(bearerKey)) {
            bearerKey = null;
        }
        settings.put(KEYS.API_TOKENS_ADDITIONAL_BEARER_KEY.key, bearerKey);
        oneMinuteCache.invalidateAll();
    }

    /**
     * A stored name wins and is parsed with valueOf, so an unknown name throws. Without one, the
     * older boolean setting gives ALL_USERS, and otherwise the result is NO_USERS.
     */
    public ApiTokenUtil.TokenUserPermission getApiTokenUserPermission() {
        final String tokenUserPermission = (String) settings.get(KEYS.API_TOKEN_USER_PERMISSION.key);
        if (tokenUserPermission != null) {
            return ApiTokenUtil.TokenUserPermission.valueOf(tokenUserPermission);
        }

        final ApiTokenUtil.TokenUserPermission allUsers = checkOldConfigUserPermission();
        if (allUsers != null) return allUsers;

        // Default
        return ApiTokenUtil.TokenUserPermission.NO_USERS;
    }

    public void setApiTokenUserPermission(ApiTokenUtil.TokenUserPermission value) {
        settings.put(KEYS.API_TOKEN_USER_PERMISSION.key, value.name());
    }

    /**
     * Older configuration had only two options: ALL_USERS or none. It was stored in KEYS.USER_API_TOKEN_ENABLED.
     *
     * @return ALL_USERS if the old setting is enabled, otherwise null.
     */
    @Nullable
    private ApiTokenUtil.TokenUserPermission checkOldConfigUserPermission() {
        // Ensure previous functionality
        final String oldConfigTokenUserPermission = (String) settings.get(KEYS.USER_API_TOKEN_ENABLED.key);
        // The null check is covered by the equals test; only an exact "true" maps to ALL_USERS.
        if (oldConfigTokenUserPermission != null && "true".equals(settings.get(KEYS.USER_API_TOKEN_ENABLED.key))) {
            return ApiTokenUtil.TokenUserPermission.ALL_USERS;
        }
        return null;
    }

    public List<String> getApiTokenAllowedUserGroups() {
        String commaSeparatedAllowedGroups = (String) settings.get(KEYS.API_TOKEN_ALLOWED_USER_GROUPS.key);
        return ListParseUtils.parseListFromCommaSeparated(commaSeparatedAllowedGroups);
    }

    /**
     * A blank group list removes the setting instead of storing an empty string.
     */
    public void setApiTokenAllowedUserGroups(String commaSeparatedAllowedGroups) {
        if (StringUtils.isBlank(commaSeparatedAllowedGroups)) {
            settings.remove(KEYS.API_TOKEN_ALLOWED_USER_GROUPS.key);
        } else {
            settings.put(KEYS.API_TOKEN_ALLOWED_USER_GROUPS.key, commaSeparatedAllowedGroups);
        }
    }

    /**
     * trimToNull turns whitespace-only input into null, so "  " clears the list.
     */
    public void setApiTokenIpUnblockedList(String unblockedlist) {
        settings.put(KerbConfManager.KEYS.API_TOKEN_IP_UNBLOCKEDLIST.key, StringUtils.trimToNull(unblockedlist));
        oneMinuteCache.invalidateAll();
    }

    public void setApiTokenIpBlockedList(String blockedlist) {
        settings.put(KerbConfManager.KEYS.API_TOKEN_IP_BLOCKEDLIST.key, StringUtils.trimToNull(blockedlist));
        oneMinuteCache.invalidateAll();
    }

    public void setApiTokenIpRestrictionType(KerbConfManager.IpRestrictionType ipRestrictionType) {
        settings.put(KerbConfManager.KEYS.API_TOKEN_IP_RESTRICTION_TYPE.key, ipRestrictionType.key);
        oneMinuteCache.invalidateAll();
    }

    public void setBasicAuthIpUnblockedList(String unblockedlist) {
        settings.put(KerbConfManager.KEYS.BASIC_AUTH_IP_UNBLOCKEDLIST.key, StringUtils.trimToNull(unblockedlist));
        oneMinuteCache.invalidateAll();
    }

    public void setBasicAuthIpBlockedList(String blockedlist) {
        settings.put(KerbConfManager.KEYS.BASIC_AUTH_IP_BLOCKEDLIST.key, StringUtils.trimToNull(blockedlist));
        oneMinuteCache.invalidateAll();
    }

    /**
     * The strict and open basic-auth lists are stored comma-joined, unlike the newline-based
     * header list.
     */
    public void setBasicAuthIpStrictBlockedList(List<String> blockedlist) {
        settings.put(KerbConfManager.KEYS.BASIC_AUTH_IP_STRICT_BLOCKEDLIST.key, ListParseUtils.iterableToCommaSeparatedString(blockedlist));
        oneMinuteCache.invalidateAll();
    }

    /**
     * Starts from the cached IP config's array, removes the first entry equal to the rule
     * (List.remove removes only one occurrence) and writes the rest back comma-joined.
     */
    public void removeBasicAuthIpStrictBlockedList(String ipRule) {
        IpRestrictionConfig restrictionCfg = getIpRestrictionConfig();
        String[] ipRules = restrictionCfg.getBasicAuthIpStrictBlockedList();
        ArrayList<String> ipRulesNew = new ArrayList<>(Arrays.asList(ipRules));
        ipRulesNew.remove(ipRule);
        settings.put(KerbConfManager.KEYS.BASIC_AUTH_IP_STRICT_BLOCKEDLIST.key, ListParseUtils.iterableToCommaSeparatedString(ipRulesNew));
        oneMinuteCache.invalidateAll();
    }

    public void setBasicAuthIpOpenBlockedList(List<String> blockedlist) {
        settings.put(KerbConfManager.KEYS.BASIC_AUTH_IP_OPEN_BLOCKEDLIST.key, ListParseUtils.iterableToCommaSeparatedString(blockedlist));
        oneMinuteCache.invalidateAll();
    }

    public void removeBasicAuthIpOpenBlockedList(String ipRule) {
        IpRestrictionConfig restrictionCfg = getIpRestrictionConfig();
        String[] ipRules = restrictionCfg.getBasicAuthIpOpenBlockedList();
        ArrayList<String> ipRulesNew = new ArrayList<>(Arrays.asList(ipRules));
        ipRulesNew.remove(ipRule);
        settings.put(KerbConfManager.KEYS.BASIC_AUTH_IP_OPEN_BLOCKEDLIST.key, ListParseUtils.iterableToCommaSeparatedString(ipRulesNew));
        oneMinuteCache.invalidateAll();
    }


    public void setBasicAuthIpStrictUnblockedList(List<String> unblockedlist) {
        settings.put(KerbConfManager.KEYS.BASIC_AUTH_IP_STRICT_UNBLOCKEDLIST.key, ListParseUtils.iterableToCommaSeparatedString(unblockedlist));
        oneMinuteCache.invalidateAll();
    }

    public void removeBasicAuthIpStrictUnblockedList(String ipRule) {
        IpRestrictionConfig restrictionCfg = getIpRestrictionConfig();
        String[] ipRules = restrictionCfg.getBasicAuthIpStrictUnblockedList();
        ArrayList<String> ipRulesNew = new ArrayList<>(Arrays.asList(ipRules));
        ipRulesNew.remove(ipRule);
        settings.put(KerbConfManager.KEYS.BASIC_AUTH_IP_STRICT_UNBLOCKEDLIST.key, ListParseUtils.iterableToCommaSeparatedString(ipRulesNew));
        oneMinuteCache.invalidateAll();
    }

    public void setBasicAuthIpOpenUnblockedList(List<String> unblockedlist) {
        settings.put(KerbConfManager.KEYS.BASIC_AUTH_IP_OPEN_UNBLOCKEDLIST.key, ListParseUtils.iterableToCommaSeparatedString(unblockedlist));
        oneMinuteCache.invalidateAll();
    }

    public void removeBasicAuthIpOpenUnblockedList(String ipRule) {
        IpRestrictionConfig restrictionCfg = getIpRestrictionConfig();
        String[] ipRules = restrictionCfg.getBasicAuthIpOpenUnblockedList();
        ArrayList<String> ipRulesNew = new ArrayList<>(Arrays.asList(ipRules));
        ipRulesNew.remove(ipRule);
        settings.put(KerbConfManager.KEYS.BASIC_AUTH_IP_OPEN_UNBLOCKEDLIST.key, ListParseUtils.iterableToCommaSeparatedString(ipRulesNew));
        oneMinuteCache.invalidateAll();
    }

    public void setBasicAuthIpRestrictionType(KerbConfManager.IpRestrictionType ipRestrictionType) {
        settings.put(KerbConfManager.KEYS.BASIC_AUTH_IP_RESTRICTION_TYPE.key, ipRestrictionType.key);
        oneMinuteCache.invalidateAll();
    }

    /**
     * @return The maximum time an API token can have. Returns -1 if no restriction has been set by the admin.
     */
    public long getApiTokensUserMaxTimeRestriction() {
        // Returns -1 when no value is stored or the stored text fails to parse.
        final Try<Long> maybeRestriction = ApiTokenUtil.Validation.tryParseTokenTimeLimit((String) settings.get(KerbConfManager.KEYS.API_TOKEN_USER_MAX_TIME_RESTRICTION.key));
        return maybeRestriction.getOrElse(-1L);
    }

    /**
     * Input that fails to parse is ignored and the stored value stays as it was; valid input is
     * stored as the parsed number.
     */
    public void setApiTokensUserMaxTimeRestriction(String maxAllowedTime) {
        final Try<Long> maxAllowed = ApiTokenUtil.Validation.tryParseTokenTimeLimit(maxAllowedTime);
        if (maxAllowed.isSuccess()) {
            settings.put(KerbConfManager.KEYS.API_TOKEN_USER_MAX_TIME_RESTRICTION.key, maxAllowed.get().toString());
        }

    }

    /**
     * Parses the stored JSON array text, or returns a new empty array when none is stored.
     */
    public JSONArray getApiTokensGroupsTimeRestriction() {
        String apiTokensGroupsTimeRestriction = (String) settings.get(KEYS.API_TOKEN_GROUP_TIME_RESTRICTIONS.key);
        if (apiTokensGroupsTimeRestriction != null)
            return new JSONArray(apiTokensGroupsTimeRestriction);
        return new JSONArray();
    }

    /**
     * Appends an object with groupName, maxAllowed and isCustomTime; existing entries for the same
     * group are not removed first. Nothing is written when the time fails to parse.
     */
    public void setApiTokensGroupTimeRestriction(String userGroupName, String maxAllowedTime, boolean isCustomTime) {
        JSONArray originalTimeRestrictions = getApiTokensGroupsTimeRestriction();
        final Try<Long> maxAllowed = ApiTokenUtil.Validation.tryParseTokenTimeLimit(maxAllowedTime);
        if (maxAllowed.isSuccess()) {
            JSONObject newObject = new JSONObject();
            newObject.put("groupName", userGroupName);
            newObject.put("maxAllowed", maxAllowed.get());
            newObject.put("isCustomTime", isCustomTime);
            originalTimeRestrictions.put(newObject);
            settings.put(KEYS.API_TOKEN_GROUP_TIME_RESTRICTIONS.key, originalTimeRestrictions.toString());
        }
    }

    public void removeApiTokenGroupTimeRestriction(String userGroupName) {
        JSONArray originalTimeRestrictions = getApiTokensGroupsTimeRestriction();
        // Walking from the end keeps the indexes of the entries not yet checked valid while
        // entries are removed.
        for (int i = originalTimeRestrictions.length() - 1; i >= 0; --i) {
            JSONObject originalTimeRestriction = originalTimeRestrictions.getJSONObject(i);
            if (originalTimeRestriction.getString("groupName").equals(userGroupName)) {
                originalTimeRestrictions.remove(i);
            }
        }
        settings.put(KEYS.API_TOKEN_GROUP_TIME_RESTRICTIONS.key, originalTimeRestrictions.toString());
    }

    public boolean isSSOEnabledForUserAvatar() {
        return ("true".equals(settings.get(KerbConfManager.KEYS.SSO_ENABLED_FOR_USER_AVATAR.key)));
    }

    public void setSSOEnabledForUserAvatar(boolean isSSOEnabledForUserAvatar) {
        settings.put(KerbConfManager.KEYS.SSO_ENABLED_FOR_USER_AVATAR.key, Boolean.toString(isSSOEnabledForUserAvatar));
    }

    /**
     * @param userAgent
     * @return boolean when the user agent on the request is not part of any disabled set of user agents
     */
    public boolean isUserAgentEnabled(String userAgent) {
        // A null agent counts as not enabled; otherwise it must contain none of the default or
        // custom fragments.
        return isUserAgentEnabled(userAgent, getDisabledUserAgents());
    }

    public boolean isUserAgentEnabledByCustomList(String userAgent) {
        return isUserAgentEnabled(userAgent, getCustomDisabledUserAgents());
    }

    public boolean isUserAgentEnabledByDefaultList(String userAgent) {
        return isUserAgentEnabled(userAgent, new HashSet<>(Arrays.asList(defaultDisabledUserAgents)));
    }

    /**
     * Returns false at the first fragment the agent contains; a null list disables nothing.
     */
    private boolean isUserAgentEnabled(String userAgent, Set<String> listOfDisabledUserAgentNames) {
        if (userAgent == null) {
            return false;
        } else {
            if (listOfDisabledUserAgentNames != null) {
                for (String disabledUserAgent : listOfDisabledUserAgentNames) {
                    if (userAgent.contains(disabledUserAgent)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Synchronized so two uploads cannot write the file at the same time. A failed write throws
     * before any setting changes; on success the keytab is marked uploaded, the stored path and
     * principal are removed, and the caches are flushed.
     */
    public synchronized void setKeytabContent(byte[] bytes) {
        final File keytabFile = getUploadedKeytabFile();
        // mkdirs returns true only when it actually created the directory, so the debug line is
        // logged only then.
        if (keytabFile.getParentFile().mkdirs()) {
            log.debug("Created new file for keytab content");
        }
        try {
            FileUtils.writeByteArrayToFile(keytabFile, bytes);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        settings.put(KEYS.KEYTAB_UPLOADED.key, "true");
        settings.remove(KEYS.KEYTAB_FILE.key);
        settings.remove(KEYS.PRINCIPAL.key);
        flushKeytabCaches();
    }

    public ApplicationProperties getApplicationProperties() {
        return applicationProperties;
    }

    /**
     * Removes every KEYS setting but does not touch the marker files in the home directory.
     */
    public void resetConfiguration() {
        for (KerbConfManager.KEYS key : KerbConfManager.KEYS.values()) {
            settings.remove(key.key);
        }
    }

    private File getUploadedKeytabFile() {
        return new File(homeDirectoryResolver.getHomeDirectory(), keytabFileName);
    }

    /**
     * This display-name check is exact and case-sensitive, unlike the lowercase contains in
     * buildSettings. It returns true at the first plugin whose key starts with
     * "com.atlassian.servicedesk".
     */
    public boolean isJsmInstalled() {
        if ("JIRA".equals(applicationProperties.getDisplayName())) {
            for (Plugin plugin : pluginAccessor.getPlugins()) {
                String key = plugin.getKey();
                if (key != null) {
                    if (key.startsWith("com.atlassian.servicedesk")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Defaults to enabled when unset; only a stored value other than "true" disables it.
     */
    public boolean isKerberosJsmEnabled() {
        Object kerberosJsmEnabled = settings.get(KerbConfManager.KEYS.KERBEROS_JSM_ENABLED.key);
        return "true".equals(kerberosJsmEnabled) || kerberosJsmEnabled == null;
    }

    public void setKerberosJsmEnabled(boolean kerberosJsmEnabled) {
        settings.put(KerbConfManager.KEYS.KERBEROS_JSM_ENABLED.key, Boolean.toString(kerberosJsmEnabled));
    }

    public boolean isKerberosKnowledgeBaseEnabled() {
        Object kerberosKnowledgeBaseEnabled = settings.get(KerbConfManager.KEYS.KERBEROS_KNOWLEDGEBASE_ENABLED.key);
        return "true".equals(kerberosKnowledgeBaseEnabled) || kerberosKnowledgeBaseEnabled == null;
    }

    public void setKerberosKnowledgeBaseEnabled(boolean kerberosKnowledgeBaseEnabled) {
        settings.put(KerbConfManager.KEYS.KERBEROS_KNOWLEDGEBASE_ENABLED.key, Boolean.toString(kerberosKnowledgeBaseEnabled));
    }

    /**
     * A blank stored URL is treated as absent.
     */
    public Option<String> getSavedHostappBaseUrl() {
        return Option.of((String) settings.get(KEYS.SAVED_HOSTAPP_SERVER_BASE_URL.key))
                .filter(StringUtils::isNotBlank);
    }

    public Option<String> getHostappBaseUrlChanged() {
        return Option.of((String) settings.get(KEYS.CHANGED_HOSTAPP_SERVER_BASE_URL.key))
                .filter(StringUtils::isNotBlank);
    }

    public void removeHostappBaseUrlChanged() {
        settings.remove(KEYS.CHANGED_HOSTAPP_SERVER_BASE_URL.key);
    }

    public void setHostappBaseUrlChanged(String hostappBaseUrl) {
        settings.put(KEYS.CHANGED_HOSTAPP_SERVER_BASE_URL.key, hostappBaseUrl);
    }

    public void setSavedHostappBaseUrl(String hostappBaseUrl) {
        settings.put(KEYS.SAVED_HOSTAPP_SERVER_BASE_URL.key, hostappBaseUrl);
    }

    /**
     * Unlike getUpgradeNotesSeenVersion, a blank stored value is not filtered out before building
     * a Version.
     */
    public Option<Version> getSavedKssoConfigVersion() {
        return
                Option.of((String) settings.get(KerbConfManager.KEYS.KSSO_CONFIG_VERSION.key)).map(Version::new);
    }

    public Option<Version> getUpgradeNotesSeenVersion() {
        return Option.of((String) settings.get(KEYS.UPGRADE_NOTES_SEEN_VERSION.key))
                .filter(StringUtils::isNotBlank)
                .map(Version::new);
    }

    public void setUpgradeNotesSeenVersion(Version version) {
        settings.put(KEYS.UPGRADE_NOTES_SEEN_VERSION.key, version.stringValue());
    }

    public String getUpgradeNotesState() {
        return (String) settings.get(KEYS.UPGRADE_NOTES_STATE.key);
    }

    public void setUpgradeNotesState(String json) {
        settings.put(KEYS.UPGRADE_NOTES_STATE.key, json);
    }

    /**
     * @return The version of the running KSSO
     */
    public static Version getRunningKssoVersion() {
        // Reads "build.version" from the build properties loaded by getBuildInfo.
        return Version.of(getBuildInfo().getProperty("build.version"));
    }

    /**
     * A null version or blank version string is ignored, so a running version that cannot be read
     * never overwrites the stored one.
     */
    public void setKssoConfigVersion(Version version) {
        if (version != null && StringUtils.isNotBlank(version.stringValue)) {

            log.debug("Setting KSSO config version from {} to {}", getSavedKssoConfigVersion().map(Version::stringValue).getOrElse("<unknown>"), version.stringValue);
            settings.put(KerbConfManager.KEYS.KSSO_CONFIG_VERSION.key, version.stringValue);
        }
    }

    public void darkFeatureRemoveKssoConfigVersion() {
        log.debug("Dark feature: remove the KSSO config version {} ", getSavedKssoConfigVersion().map(Version::stringValue).getOrElse("<unknown>"));
        settings.remove(KEYS.KSSO_CONFIG_VERSION.key);
    }

    /**
     * Updates KSSO version in config to the value that is currently running.
     */
    public void upgradeKssoVersionInConfig() {
        setKssoConfigVersion(getRunningKssoVersion());
    }

    /**
     * If one of the config options is set
     */
    public boolean isAnySettingsConfigured() {
        // True as soon as any KEYS setting has a non-null value.
        return io.vavr.collection.List.of(KEYS.values()).exists(key -> Option.of(settings.get(key.key)).isDefined());
    }

    /**
     * Checks whether the home directory exists; unlike getKerberosHomeDirectoryPath it does not
     * guard against a missing resolver.
     */
    public boolean hasKerberosFolder() {
        return Files.exists(getHomeDirectoryResolver().getHomeDirectory().toPath());
    }

    public boolean isUserdetailsInCommentsEnabled() {
        Object userdetailsInCommentsEnabled = settings.get(KerbConfManager.KEYS.USER_DETAILS_IN_COMMENTS_ENABLED.key);
        return "true".equals(userdetailsInCommentsEnabled);
    }

    public void setUserdetailsInCommentsEnabled(boolean userdetailsInComments) {
        settings.put(KerbConfManager.KEYS.USER_DETAILS_IN_COMMENTS_ENABLED.key, Boolean.toString(userdetailsInComments));
    }

    /**
     * The raw comma-joined string is cached for a minute and parsed on each call; every setter for
     * this list clears the cache. A cache error is logged and an empty set returned.
     */
    public Set<String> getAllowTraditionalLoginGroups() {
        try {
            String loginGroups = (String) oneMinuteCache.get("getAllowTraditionalLoginGroups", () -> {
                return Option.of(settings.get(KEYS.ALLOW_TRADITIONAL_LOGIN_GROUPS.key))
                        .getOrElse("");
            });

            return ListParseUtils.parseSetFromCommaSeparated(loginGroups);
        } catch (ExecutionException e) {
            log.error("Unexpected error checking getAllowTraditionalLoginGroups status", e.getCause());
            return new HashSet<>();
        }
    }

    public void setAllowTraditionalLoginGroups(Set<String> groups) {
        settings.put(KEYS.ALLOW_TRADITIONAL_LOGIN_GROUPS.key, ListParseUtils.iterableToCommaSeparatedString(groups));
        oneMinuteCache.invalidateAll();
    }

    public void addAllowTraditionalLoginGroups(String group) {
        Set<String> groups = getAllowTraditionalLoginGroups();
        groups.add(group);
        settings.put(KerbConfManager.KEYS.ALLOW_TRADITIONAL_LOGIN_GROUPS.key, ListParseUtils.iterableToCommaSeparatedString(groups));
        oneMinuteCache.invalidateAll();
    }

    public void removeAllowTraditionalLoginGroups(String group) {
        Set<String> groups = getAllowTraditionalLoginGroups();
        groups.remove(group);
        settings.put(KerbConfManager.KEYS.ALLOW_TRADITIONAL_LOGIN_GROUPS.key, ListParseUtils.iterableToCommaSeparatedString(groups));
        oneMinuteCache.invalidateAll();
    }

    /**
     * Returns the groups held before removal, so the caller can report what was cleared.
     */
    public Set<String> emptyAllowTraditionalLoginGroups() {
        Set<String> groups = getAllowTraditionalLoginGroups();
        settings.remove(KerbConfManager.KEYS.ALLOW_TRADITIONAL_LOGIN_GROUPS.key);
        oneMinuteCache.invalidateAll();
        return groups;
    }

    /**
     * The Kerberos group lists are read straight from settings without caching, so their setters
     * do not clear the cache.
     */
    public Set<String> getAllowKerberosLoginGroups() {
        return ListParseUtils.parseSetFromCommaSeparated((String) settings.get(KEYS.ALLOW_KERBEROS_LOGIN_GROUPS.key));
    }

    public void setAllowKerberosLoginGroups(Set<String> groups) {
        settings.put(KEYS.ALLOW_KERBEROS_LOGIN_GROUPS.key, ListParseUtils.iterableToCommaSeparatedString(groups));
    }

    public void removeAllowKerberosLoginGroups(String group) {
        Set<String> groups = getAllowKerberosLoginGroups();
        groups.remove(group);
        settings.put(KerbConfManager.KEYS.ALLOW_KERBEROS_LOGIN_GROUPS.key, ListParseUtils.iterableToCommaSeparatedString(groups));
    }

    public Set<String> emptyAllowKerberosLoginGroups() {
        Set<String> groups = getAllowKerberosLoginGroups();
        settings.remove(KerbConfManager.KEYS.ALLOW_KERBEROS_LOGIN_GROUPS.key);
        return groups;
    }

    /**
     * Cached the same way as the allow list, under its own cache key.
     */
    public Set<String> getDisallowTraditionalLoginGroups() {
        try {
            String loginGroups = (String) oneMinuteCache.get("getDisallowTraditionalLoginGroups", () -> {
                return Option.of(settings.get(KEYS.DISALLOW_TRADITIONAL_LOGIN_GROUPS.key))
                        .getOrElse("");
            });

            return ListParseUtils.parseSetFromCommaSeparated(loginGroups);
        } catch (ExecutionException e) {
            log.error("Unexpected error checking getAllowTraditionalLoginGroups status", e.getCause());
            return new HashSet<>();
        }
    }

    public Set<String> getDisallowKerberosLoginGroups() {
        return ListParseUtils.parseSetFromCommaSeparated((String) settings.get(KEYS.DISALLOW_KERBEROS_LOGIN_GROUPS.key));
    }

    public void setDisallowKerberosLoginGroups(Set<String> groups) {
        settings.put(KEYS.DISALLOW_KERBEROS_LOGIN_GROUPS.key, ListParseUtils.iterableToCommaSeparatedString(groups));
    }

    public void removeDisallowKerberosLoginGroups(String group) {
        Set<String> groups = getDisallowKerberosLoginGroups();
        groups.remove(group);
        settings.put(KerbConfManager.KEYS.DISALLOW_KERBEROS_LOGIN_GROUPS.key, ListParseUtils.iterableToCommaSeparatedString(groups));
    }

    public Set<String> emptyDisallowKerberosLoginGroups() {
        Set<String> groups = getDisallowKerberosLoginGroups();
        settings.remove(KerbConfManager.KEYS.DISALLOW_KERBEROS_LOGIN_GROUPS.key);
        return groups;
    }

    public void setDisallowTraditionalLoginGroups(Set<String> groups) {
        settings.put(KEYS.DISALLOW_TRADITIONAL_LOGIN_GROUPS.key, ListParseUtils.iterableToCommaSeparatedString(groups));
        oneMinuteCache.invalidateAll();
    }

    public void addDisallowTraditionalLoginGroups(String group) {
        Set<String> groups = getDisallowTraditionalLoginGroups();
        groups.add(group);
        settings.put(KerbConfManager.KEYS.DISALLOW_TRADITIONAL_LOGIN_GROUPS.key, ListParseUtils.iterableToCommaSeparatedString(groups));
        oneMinuteCache.invalidateAll();
    }

    public void removeDisallowTraditionalLoginGroups(String group) {
        Set<String> groups = getDisallowTraditionalLoginGroups();
        groups.remove(group);
        settings.put(KerbConfManager.KEYS.DISALLOW_TRADITIONAL_LOGIN_GROUPS.key, ListParseUtils.iterableToCommaSeparatedString(groups));
        oneMinuteCache.invalidateAll();
    }

    public Set<String> emptyDisallowTraditionalLoginGroups() {
        Set<String> groups = getDisallowTraditionalLoginGroups();
        settings.remove(KerbConfManager.KEYS.DISALLOW_TRADITIONAL_LOGIN_GROUPS.key);
        oneMinuteCache.invalidateAll();
        return groups;
    }

    /**
     * Basic-auth group lists follow the same cached pattern and clear the cache on every change.
     */
    public Set<String> getAllowBasicAuthGroups() {
        try {
            String loginGroups = (String) oneMinuteCache.get("getAllowBasicAuthGroups", () -> {
                return Option.of(settings.get(KEYS.ALLOW_BASIC_AUTH_GROUPS.key))
                        .getOrElse("");
            });

            return ListParseUtils.parseSetFromCommaSeparated(loginGroups);
        } catch (ExecutionException e) {
            log.error("Unexpected error checking getAllowBasicAuthGroups status", e.getCause());
            return new HashSet<>();
        }
    }

    public void setAllowBasicAuthGroups(Set<String> groups) {
        settings.put(KEYS.ALLOW_BASIC_AUTH_GROUPS.key, ListParseUtils.iterableToCommaSeparatedString(groups));
        oneMinuteCache.invalidateAll();
    }

    public void removeAllowBasicAuthGroups(String group) {
        Set<String> groups = getAllowBasicAuthGroups();
        groups.remove(group);
        settings.put(KEYS.ALLOW_BASIC_AUTH_GROUPS.key, ListParseUtils.iterableToCommaSeparatedString(groups));
        oneMinuteCache.invalidateAll();
    }

    public Set<String> emptyAllowBasicAuthGroups() {
        Set<String> groups = getAllowBasicAuthGroups();
        settings.remove(KerbConfManager.KEYS.ALLOW_BASIC_AUTH_GROUPS.key);
        oneMinuteCache.invalidateAll();
        return groups;
    }

    public Set<String> getDisallowBasicAuthGroups() {
        try {
            String groups = (String) oneMinuteCache.get("getDisallowBasicAuthGroups", () -> {
                return Option.of(settings.get(KEYS.DISALLOW_BASIC_AUTH_GROUPS.key))
                        .getOrElse("");
            });

            return ListParseUtils.parseSetFromCommaSeparated(groups);
        } catch (ExecutionException e) {
            log.error("Unexpected error checking getDisallowBasicAuthGroups status", e.getCause());
            return new HashSet<>();
        }
    }

    public void setDisallowBasicAuthGroups(Set<String> groups) {
        settings.put(KEYS.DISALLOW_BASIC_AUTH_GROUPS.key, ListParseUtils.iterableToCommaSeparatedString(groups));
        oneMinuteCache.invalidateAll();
    }

    public void removeDisallowBasicAuthGroups(String group) {
        Set<String> groups = getDisallowBasicAuthGroups();
        groups.remove(group);
        settings.put(KerbConfManager.KEYS.DISALLOW_BASIC_AUTH_GROUPS.key, ListParseUtils.iterableToCommaSeparatedString(groups));
        oneMinuteCache.invalidateAll();
    }

    public Set<String> emptyDisallowBasicAuthGroups() {
        Set<String> groups = getDisallowBasicAuthGroups();
        settings.remove(KerbConfManager.KEYS.DISALLOW_BASIC_AUTH_GROUPS.key);
        oneMinuteCache.invalidateAll();
        return groups;
    }

    public Set<String> getApiTokenAccessUrls() {
        return ListParseUtils.parseSetFromCommaSeparated((String) settings.get(KEYS.API_TOKEN_ACCESS_URLS.key));
    }

    public void addApiTokenAccessUrls(String url) {
        Set<String> urls = getApiTokenAccessUrls();
        urls.add(url);
        settings.put(KerbConfManager.KEYS.API_TOKEN_ACCESS_URLS.key, ListParseUtils.iterableToCommaSeparatedString(urls));
    }

    /**
     * Removes the URL as given and then a copy with each "?" replaced by the Unicode replacement
     * character U+FFFD, so either stored form is dropped.
     */
    public void removeApiTokenAccessUrls(String url) {
        Set<String> urls = getApiTokenAccessUrls();
        urls.remove(url);
        url = url.replaceAll("\\?", "\uFFFD");
        urls.remove(url);
        settings.put(KerbConfManager.KEYS.API_TOKEN_ACCESS_URLS.key, ListParseUtils.iterableToCommaSeparatedString(urls));
    }

    public Set<String> getForcedSsoUrls() {
        return ListParseUtils.parseSetFromCommaSeparated((String) settings.get(KEYS.FORCED_SSO_URLS.key));
    }

    public void addForcedSsoUrls(String url) {
        Set<String> urls = getForcedSsoUrls();
        urls.add(url);
        settings.put(KerbConfManager.KEYS.FORCED_SSO_URLS.key, ListParseUtils.iterableToCommaSeparatedString(urls));
    }

    public void removeForcedSsoUrls(String url) {
        Set<String> urls = getForcedSsoUrls();
        urls.remove(url);
        settings.put(KerbConfManager.KEYS.FORCED_SSO_URLS.key, ListParseUtils.iterableToCommaSeparatedString(urls));
    }

    public Set<String> getSecurityHeaderAllowedHostNames() {
        return ListParseUtils.parseSetFromCommaSeparated((String) settings.get(KEYS.SECURITY_HEADER_ALLOWED_HOST_NAMES.key));
    }

    public void removeSecurityHeaderAllowedHostNames(String url) {
        Set<String> urls = getSecurityHeaderAllowedHostNames();
        urls.remove(url);
        settings.put(KerbConfManager.KEYS.SECURITY_HEADER_ALLOWED_HOST_NAMES.key, ListParseUtils.iterableToCommaSeparatedString(urls));
    }

    public void addSecurityHeaderAllowedHostNames(String url) {
        Set<String> urls = getSecurityHeaderAllowedHostNames();
        urls.add(url);
        settings.put(KerbConfManager.KEYS.SECURITY_HEADER_ALLOWED_HOST_NAMES.key, ListParseUtils.iterableToCommaSeparatedString(urls));
    }

    public Set<String> getContentSecurityPolicyHostNames() {
        return ListParseUtils.parseSetFromCommaSeparated((String) settings.get(KEYS.CONTENT_SECURITY_POLICY_HOST_NAMES.key));
    }

    public void removeContentSecurityPolicyHostNames(String url) {
        Set<String> urls = getContentSecurityPolicyHostNames();
        urls.remove(url);
        settings.put(KerbConfManager.KEYS.CONTENT_SECURITY_POLICY_HOST_NAMES.key, ListParseUtils.iterableToCommaSeparatedString(urls));
    }

    public void addContentSecurityPolicyHostNames(String url) {
        Set<String> urls = getContentSecurityPolicyHostNames();
        urls.add(url);
        settings.put(KerbConfManager.KEYS.CONTENT_SECURITY_POLICY_HOST_NAMES.key, ListParseUtils.iterableToCommaSeparatedString(urls));
    }

    /**
     * Stores the policy's value field; getSameSiteCookiePolicy hands the raw stored object to
     * SameSiteCookiePolicy.parse.
     */
    public void setSameSiteCookiePolicy(SameSiteCookiePolicy sameSiteCookiePolicy) {
        settings.put(KEYS.SAMESITE_COOKIE_POLICY.key, sameSiteCookiePolicy.value);
    }

    public SameSiteCookiePolicy getSameSiteCookiePolicy() {
        Object savedValue = settings.get(KEYS.SAMESITE_COOKIE_POLICY.key);
        return SameSiteCookiePolicy.parse(savedValue);
    }

    public HomeDirectoryResolver getHomeDirectoryResolver() {
        return homeDirectoryResolver;
    }


    /**
     * Builds the debug JSON from four parts: user-installed plugins from vendors not in the
     * excluded list, the Stats counters, the license and every KEYS setting by constant name.
     */
    @Override
    public JSONObject asJson() {
        // Plugin info
        JSONObject json = new JSONObject();
        JSONArray installedPlugins = new JSONArray(pluginAccessor.getPlugins().stream()
                // User-installed plugins only
                .filter(pluginMetadataManager::isUserInstalled)
                // Filter out common plugin vendors
                .filter(plugin -> !io.vavr.collection.List.of(
                        "Atlassian",
                        "Atlassian Community",
                        "Atlassian Software Systems",
                        "Atlassian Software Systems Pty Ltd",
                        "OSGi Alliance",
                        "The Apache Software Foundation"
                ).contains(plugin.getPluginInformation().getVendorName()))
                .map(plugin -> new JSONObject(io.vavr.collection.HashMap.of(
                        "key", plugin.getKey(),
                        "name", plugin.getName(),
                        "version", plugin.getPluginInformation().getVersion(),
                        "vendor", plugin.getPluginInformation().getVendorName(),
                        "pluginState", plugin.getPluginState()
                ).toJavaMap())
                ).collect(java.util.stream.Collectors.toList()));

        JSONObject statsJson = new JSONObject();
        // Pattern gives millisecond precision and the UTC offset for the stats start time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

        statsJson.put("attempts", stats.getAttempts());
        statsJson.put("authFailed", stats.getAuthFailed());
        statsJson.put("failedDecodingToken", stats.getFailedDecodingToken());
        statsJson.put("failedParsingToken", stats.getFailedParsingToken());
        statsJson.put("kerberosLockout", stats.getKerberosLockout());
        statsJson.put("lacksPermission", stats.getLacksPermission());
        statsJson.put("lacksRequiredGroup", stats.getLacksRequiredGroup());
        statsJson.put("missingUsers", stats.getMissingUsers());
        statsJson.put("since", dateFormat.format(stats.getSince().getTime()));
        statsJson.put("successes", stats.getSuccesses());
        statsJson.put("wrongTokenBasic", stats.getWrongTokenBasic());
        statsJson.put("wrongTokenNotKerberos", stats.getWrongTokenNotKerberos());
        statsJson.put("wrongTokenNotNegotiate", stats.getWrongTokenNotNegotiate());
        statsJson.put("wrongTokenNtlm", stats.getWrongTokenNtlm());

        JSONObject settingsJson = new JSONObject();
        // Reading settings runs inside Try, so a failure is only logged at debug level and the
        // entries already added are kept.
        Try.run(() -> {
            io.vavr.collection.List.of(KEYS.values())
                    .forEach(key -> settingsJson.put(key.name(), settings.get(key.key)));
        }).onFailure(throwable -> log.debug("Could not provide settings for json: ", throwable));

        // Add some relevant extra states from getters that are not stored in settings
        settingsJson.put("isTraditionalLoginPrevented", isTraditionalLoginPrevented());
        // These values come from marker files and derived getters rather than from single stored
        // settings, so they are added separately.
        settingsJson.put("isTraditionalLoginJsmPrevented", isTraditionalLoginJsmPrevented());
        settingsJson.put("isBasicAuthPreventedByFileExisting", isBasicAuthPreventedByFileExisting());
        settingsJson.put("basicAuthPermissionType", getBasicAuthPermissionType());
        settingsJson.put("basicAuthPermissionSomeUsersConfig", getBasicAuthPermissionSomeUsersConfig());
        settingsJson.put("isCsrfOriginCheckEnabled", isCsrfOriginCheckEnabled());

        json.put("stats", statsJson);
        json.put("license", licenseManagerWrapper.asJson());
        json.put("installedPlugins", installedPlugins);
        json.put("settings", settingsJson);

        return json;
    }

    public void setSendToDashboardAfterLogin(boolean sendToDashboardAfterLogin) {
        settings.put(KerbConfManager.KEYS.SEND_TO_DASHBOARD_AFTER_LOGIN.key, Boolean.toString(sendToDashboardAfterLogin));
    }

    /**
     * Opt-out flag: a missing value reads as true.
     */
    public boolean isSendToDashboardAfterLogin() {
        Object sendToDashboardAfterLogin = settings.get(KerbConfManager.KEYS.SEND_TO_DASHBOARD_AFTER_LOGIN.key);
        // Default to true. Must be explicitly false for this setting to be disabled for a app host
        return !"false".equals(sendToDashboardAfterLogin);
    }

    public void setShouldHideUsernameField(boolean shouldHideUsernameField) {
        settings.put(KerbConfManager.KEYS.SHOULD_HIDE_USERNAME_FIELD.key, Boolean.toString(shouldHideUsernameField));
    }

    public boolean shouldHideUsernameField() {
        Object shouldHideUsernameField = settings.get(KerbConfManager.KEYS.SHOULD_HIDE_USERNAME_FIELD.key);
        return "true".equals(shouldHideUsernameField);
    }

    public String[] getDefaultDisabledUserAgents() {
        return defaultDisabledUserAgents;
    }

    /**
     * Each element is an object with requiredGroup and addedGroup; an unset value gives an empty
     * array.
     */
    public JSONArray getGroupAddMapping() {
        String groupAddMapping = (String) settings.get(KEYS.GROUP_ADD_MAPPING.key);
        if (groupAddMapping != null)
            return new JSONArray(groupAddMapping);
        return new JSONArray();
    }

    /**
     * Rebuilds the array without elements whose two groups both match exactly, then stores it even
     * when nothing was removed.
     */
    public void removeGroupAddMapping(String requiredGroup, String addedGroup) {
        JSONArray currentArray = getGroupAddMapping();
        JSONArray updatedArray = new JSONArray();
        for (int i = 0; i < currentArray.length(); i++) {
            JSONObject obj = currentArray.getJSONObject(i);
            if (!(requiredGroup.equals(obj.getString("requiredGroup")) && addedGroup.equals(obj.getString("addedGroup")))) {
                updatedArray.put(obj);
            }
        }
        settings.put(KEYS.GROUP_ADD_MAPPING.key, updatedArray.toString());
    }

    /**
     * Removes any equal pair first and then re-reads and appends, so adding the same pair twice
     * leaves exactly one copy.
     */
    public void addGroupAddMapping(String requiredGroup, String addedGroup) {
        removeGroupAddMapping(requiredGroup, addedGroup);
        JSONObject newGroupAddMapping = new JSONObject().put("requiredGroup", requiredGroup).put("addedGroup", addedGroup);
        settings.put(KEYS.GROUP_ADD_MAPPING.key, getGroupAddMapping().put(newGroupAddMapping).toString());
    }

    /**
     * Returns a LDAP password encryption key, generates a new one if the key has not been set yet.
     */
    public String getLdapPasswordEncryptionKey() {
        String encryptionKey = (String) settings.get(KEYS.LDAP_PASSWORD_ENCRYPTION_KEY.key);
        if (StringUtils.isBlank(encryptionKey)) {
            encryptionKey = generateSecureRandomKey();
        }
        // The key is written back on every call, so the first call stores the generated key and
        // later calls return that same value.
        settings.put(KEYS.LDAP_PASSWORD_ENCRYPTION_KEY.key, encryptionKey);
        return encryptionKey;
    }

    public JSONArray getPasswordLoginGroupAddMapping() {
        String groupAddMapping = (String) settings.get(KEYS.PASSWORD_LOGIN_GROUP_ADD_MAPPING.key);
        if (groupAddMapping != null)
            return new JSONArray(groupAddMapping);
        return new JSONArray();
    }

    /**
     * Same remove pattern as the group-add mapping, on the password-login list.
     */
    public void removePasswordLoginGroupAddMapping(String requiredGroup, String addedGroup) {
        JSONArray currentArray = getPasswordLoginGroupAddMapping();
        JSONArray updatedArray = new JSONArray();
        for (int i = 0; i < currentArray.length(); i++) {
            JSONObject obj = currentArray.getJSONObject(i);
            if (!(requiredGroup.equals(obj.getString("requiredGroup")) && addedGroup.equals(obj.getString("addedGroup")))) {
                updatedArray.put(obj);
            }
        }
        settings.put(KEYS.PASSWORD_LOGIN_GROUP_ADD_MAPPING.key, updatedArray.toString());
    }

    /**
     * Same remove-then-append rule, so each pair appears at most once in the password-login list.
     */
    public void addPasswordGroupAddMapping(String requiredGroup, String addedGroup) {
        removePasswordLoginGroupAddMapping(requiredGroup, addedGroup);
        JSONObject newGroupAddMapping = new JSONObject().put("requiredGroup", requiredGroup).put("addedGroup", addedGroup);
        settings.put(KEYS.PASSWORD_LOGIN_GROUP_ADD_MAPPING.key, getPasswordLoginGroupAddMapping().put(newGroupAddMapping).toString());
    }

    public Set<String> getConfiguredTargetUrlParameters() {
        return ListParseUtils.parseSetFromCommaSeparated((String) settings.get(KEYS.CONFIGURED_TARGET_URL_PARAMETERS.key));
    }

    /**
     * Kept as a comma-joined set, so adding a parameter already present changes nothing.
     */
    public void addConfiguredTargetUrlParameters(String parameter) {
        Set<String> configuredParameters = getConfiguredTargetUrlParameters();
        configuredParameters.add(parameter);
        settings.put(KEYS.CONFIGURED_TARGET_URL_PARAMETERS.key,
                ListParseUtils.iterableToCommaSeparatedString(configuredParameters));
    }

    public void removeConfiguredTargetUrlParameters(String parameter) {
        Set<String> configuredParameters = getConfiguredTargetUrlParameters();
        configuredParameters.remove(parameter);
        settings.put(KEYS.CONFIGURED_TARGET_URL_PARAMETERS.key,
                ListParseUtils.iterableToCommaSeparatedString(configuredParameters));
    }

    /**
     * Opt-out flag: errors passing the filter are logged unless the value is exactly "false".
     */
    public boolean isShouldLogErrorsPassingFilters() {
        return !"false".equals(settings.get(KEYS.SHOULD_LOG_ERRORS_PASSING_FILTER.key));
    }

    public void setShouldLogErrorsPassingFilters(boolean shouldLog) {
        settings.put(KEYS.SHOULD_LOG_ERRORS_PASSING_FILTER.key, Boolean.toString(shouldLog));
    }

    /**
     * Passed straight through to the settings wrapper.
     */
    public void setDebugInfoWriter(DebugInfoWriter debugInfoWriter) {
        settings.setDebugInfoWriter(debugInfoWriter);
    }
}
