/*
 * Holds the plugin's configuration and reads and writes it through SAL plugin settings, under the
 * string keys carried by the KEYS enum. Some switches are files instead: a file's presence in the
 * directory given by HomeDirectoryResolver turns a feature on. Those file checks are cached for
 * one minute, so a file added or removed by hand takes effect within a minute. The writers here
 * clear the cache so their own changes apply at once. setHomeDirectoryResolver must be called
 * before any file-based method runs. asJson gathers stats, license, installed plugins and settings
 * into one debug document.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.metadata.PluginMetadataManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.Organization;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import io.vavr.collection.List;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.kerberos.Stats;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;
import org.obredor.atlaskerb.utils.ListParseUtils;
import org.obredor.atlaskerb.utils.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * One instance per component scan; the Stats object and both caches live as long as this instance.
 */
@Component
public class KerbConfManager implements DebugInfo {
	/**
	 * Cache key under which keytab details sit in oneMinuteCache; flushKeytabCaches removes just
	 * this entry.
	 */
	private static final String KEYTAB_INFO_KEY = "keytabInfo";
	/**
	 * Namespace passed to createSettingsForKey when settings() picks the per-key store on Jira or
	 * Confluence.
	 */
	private final static String key = "atlaskerb";

	/**
	 * Legacy marker file read by the three deprecated old* checks; its contents decide the JSD and
	 * basic-auth answers.
	 */
	private final static String oldDisableLoginFileName = "disable_username_password_login.txt";
	/**
	 * Marker file names are resolved against the home directory; for these the file's existence
	 * alone is the switch, and its text is ignored.
	 */
	private final static String disableTraditionalLoginFileName = "prevent_username_password_login.txt";
	private final static String disableJsmLoginFileName = "prevent_jsm_username_password_login.txt";
	private final static String disableBasicAuthFileName = "disable_basic_auth_rest.txt";
	private final static String enableCsrfOriginCheckFileName = "enable_csrf_origin_check.txt";
	/**
	 * Default user-agent fragments, built through Arrays.asList and then copied into a plain
	 * String array.
	 */
	public static final String[] defaultDisabledUserAgents = Arrays.asList("HttpClient","Java/","JIRA-","JIRA/","Bitbucket-","Confluence-","Confluence/","FishEye-","Bamboo-","Axis/","Monitoring Agent","BB10","BlackBerry","AtlassianMobileApp","AtlassianCompanion","GoEdit").toArray(new String[0]);

	public final String restApiRestrictedFilename = "restrict_rest_api_to_api_tokens.txt";

	/**
	 * Text looked for inside the legacy file; if present, oldIsTraditionalLoginDisabledJSD reports
	 * JSD login as not disabled.
	 */
	final String oldTraditionalLoginEnabledJsdContent = "isTraditionalLoginEnabledJSD=true";
	/**
	 * Explanatory text meant to be written into a marker file; the checks read only whether the
	 * file exists, not this text.
	 */
	final String traditionalLoginDisabledJsmContent = "The existence of this file disables traditional username / password login for the Jira Service Management portal. If you need to enable traditional login for JSM, simply delete this file. No server restart is required. It takes up to one minute for the change to have effect.";
	/**
	 * Text looked for inside the legacy file; only when it is present does oldIsBasicAuthDisabled
	 * report true.
	 */
	final String oldBasicAuthDisabledContent = "isBasicAuthDisabled=true";
	final String basicAuthDisabledContent = "The existence of this file disables Basic Auth with username and password on the REST interface. " +
		"Now only Kerberos, OAuth, Personal access tokens or Obredor SSO API tokens are valid options for authenticating with the REST API." +
		"If you need to enable basic auth, simply delete this file. No server restart is required. It takes up to one minute for the change to have effect.";
	final String completeLockdownContent = "completeLockdown=true";
	final String traditionalLoginDisabledFileContent = "The existence of this file disables traditional username / password login. If you need to enable traditional login, simply delete this file. No server restart is required. It takes up to one minute for the change to have effect.";
	/**
	 * Written into the CSRF marker file by setCsrfOriginCheckEnabled so an admin who finds the
	 * file knows what deleting it does.
	 */
	final String csrfOriginCheckFileContent = "The existence of this file enables CSRF origin checks and it is recommended to keep it due to security concerns. If you need to disable CSRF origin checks, simply delete this file. No server restart is required. It takes up to one minute for the change to have effect.";
	final String restApiRestrictedToApiTokenFileContent = "The existence of this file disables certain REST endpoints to only work with API token authentication. This may affect login mechanisms or other Atlassian functionality if not configured carefully. If you need to restore the original functionality, delete this file. No server restart is required. It may take up to one minute for the change to take effect.";

	private final PluginSettingsFactory pluginSettingsFactory;
	private final ApplicationProperties applicationProperties;
	private final PluginAccessor pluginAccessor;
	private final PluginMetadataManager pluginMetadataManager;
	private final PluginLicenseManager licenseManager;
	private final Stats stats;
	/**
	 * Maps string keys to cached Boolean file checks and keytab info; entries expire one minute
	 * after they are written, which bounds how stale a marker check can be.
	 */
	private final Cache<String, Object> oneMinuteCache;
	/**
	 * Cache of Kerberos subjects with the same one-minute expiry; only flushKeytabCaches clears it
	 * by hand.
	 */
	private final Cache<String, Subject> subjectCache;

	private final Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Set through the setter, not the constructor; it stays null until then, and every file-based
	 * method dereferences it.
	 */
	private HomeDirectoryResolver homeDirectoryResolver;

	/**
	 * Each constant maps to the stored settings key string. getSettings, restoreSettings,
	 * resetConfiguration, isAnySettingsConfigured and asJson all walk values(), so a new constant
	 * is at once part of backup, restore, reset and the debug dump.
	 */
	public enum KEYS {
		ADDITIONAL_USER_SUFFIX("additionalUserSuffix"),
		REGEX_LOOKUP("regexLookup"),
		REGEX_REPLACEMENT("regexReplacement"),
		REGEX_LOOKUP_ENABLED("regexLookupEnabled"),
		ONLY_REGEX_TRANSFORMATION_LOOKUP("onlyRegexTransformationLookup"),
		CROWD_AUTO_ADD_GROUPS("crowdAutoAddGroups"),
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
		PRINCIPAL("principal"),
		REQUIRED_GROUP("requiredGroup"),
		BITBUCKET_SCM_URLS_DEFAULT("bitbucketScmUrlsDefault"),
		BITBUCKET_SCM_URLS_ENABLED("bitbucketScmUrlsEnabled"),
		BITBUCKET_KERBEROS_SCM_URLS_ENABLED("bitbucketKerberosScmUrlsEnabled"),
		BITBUCKET_SCM_URL_TYPES("bitbucketScmUrlTypes"),
		FAILURE_COLLECTION("failurecollection"),
		KERBEROS_ENABLED("kerberosEnabled"),
		KEYTAB_UPLOADED("uploaded"),
		MANUAL_LOGIN_LOG_ENABLED("manualLoginLogEnabled"),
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
		TRADITIONALLOGINDISABLEDMESSAGE("traditionalLoginDisabledMessage"),
		ALLTRADITIONALLOGINDISABLEDMESSAGE("allTraditionalLoginDisabledMessage"),
		BASIC_AUTH_IP_RESTRICTION_TYPE("basicAuthIpRestrictionType"),
		BASIC_AUTH_IP_BLOCKEDLIST("version5BasicAuthIpBlockedList"),
		BASIC_AUTH_IP_UNBLOCKEDLIST("version5BasicAuthnIpUnblockedList"),
		ALLOW_TRADITIONAL_LOGIN_GROUPS("allowTraditionalLoginGroups"),
		DISALLOW_TRADITIONAL_LOGIN_GROUPS("disallowTraditionalLoginGroups"),
		ALLOW_BASIC_AUTH_GROUPS("allowBasicAuthGroups"),
		DISALLOW_BASIC_AUTH_GROUPS("disallowBasicAuthGroups"),
		SAML_LOGIN_USERNAME_PLACEHOLDER("samlLoginUsernamePlaceholder"),
		USERNAME_FIELD_TEXT("usernameFieldText"),
		NEXT_BUTTON_TEXT("nextButtonText"),
		IDP_LIST_TITLE_TEXT("idpListTitleText"),
		LEGACY_HEADER_USERNAME_IP_UNBLOCKEDLIST("headerUsernameIpWhitelist"),
		HEADER_USERNAME_IP_UNBLOCKEDLIST("version5headerUsernameIpWhitelist"),
		HEADER_USERNAME_ATTRIBUTE("headerUsernameAttribute"),
		HEADERAUTH_USE_X_FORWARDED_FOR("headerauthUseXForwardedFor"),
		HEADER_EMAIL_ATTRIBUTE("headerEmailAttribute"),
		JSM_SIGNUP_EMAIL_UNBLOCKEDLIST("jsmSignupEmailUnblockedlist"),
		JSM_SIGNUP_FORM_URLPARTS("jsmSignupFormUrlparts"),
		REMEMBERME_COOKIE_ENABLED("remembermeCookieEnabled"),
		API_TOKENS_ENABLED("apiTokensEnabled"),
		USER_API_TOKEN_ENABLED("userApiTokenEnabled"),
		API_TOKEN_USER_PERMISSION("apiTokenUserPermission"),
		API_TOKEN_ALLOWED_USER_GROUPS("apiTokenAllowedUserGroups"),
		LEGACY_API_TOKEN_IP_BLOCKEDLIST("apiTokenIpBlacklist"),
		LEGACY_API_TOKEN_IP_UNBLOCKEDLIST("apiTokenIpWhitelist"),
		API_TOKEN_IP_BLOCKEDLIST("version5ApiTokenIpBlockedList"),
		API_TOKEN_IP_UNBLOCKEDLIST("version5ApiTokenIpUnblockedList"),
		API_TOKEN_IP_RESTRICTION_TYPE("apiTokenIpRestrictionType"),
		API_TOKEN_USER_MAX_TIME_RESTRICTION("apiTokensUserMaxTimeRestriction"),
		SSO_ENABLED_FOR_USER_AVATAR("SSOEnabledForUserAvatar"),
		KSSO_CONFIG_VERSION("kssoVersion"),
		LOCKED_REST_API_ERROR_PAGE_MESSAGE("lockedRestApiErrorPageMessage"),
		USER_DETAILS_IN_COMMENTS_ENABLED("userdetailsInComments"),
		ALLOW_KERBEROS_LOGIN_GROUPS("allowKerberosLoginGroups"),
		DISALLOW_KERBEROS_LOGIN_GROUPS("disallowKerberosLoginGroups"),
		API_TOKEN_ACCESS_URLS("apiTokenAccessUrls"),
		FORCED_SSO_URLS("forcedSsoUrls"),
		CONFIG_UPDATE_FAILURES("upgradeFailures"),
		MS_TEAMS_AUTHENTICATION_ENABLED("msTeamsAuthenticationEnabled"),
		MS_TEAMS_SECURITY_HEADERS_ENABLED("msTeamsSecurityHeadersEnabled"),
		SECURITY_HEADER_ALLOWED_HOST_NAMES("securityHeaderAllowedHostNames"),
		MS_TEAMS_CLIENT_ID("msTeamsClientId"),
		MS_TEAMS_SECRET("msTeamsSecret"),
		USER_CLEANUP_RULE("userCleanupRule"),
		JSM_CLEANUP_RULE("jsmCleanupRule"),
		LDAP_FILTER_ENCODING("ldapFilterEncoding"),
		LICENSE_EXPIRY_NOTIFICATIONS_SNOOZE("licenseExpiryNotificationsSnooze"),
		SEND_TO_DASHBOARD_AFTER_LOGIN("sendToDashboardAfterLogin"),
		SHOULD_HIDE_USERNAME_FIELD("shouldHideUsernameField");
		/**
		 * Raw key used in PluginSettings; it differs from name(), and asJson uses name() as the
		 * JSON field.
		 */
		public final String key;
		KEYS(String key) {
			this.key = key;
		}
	}

	/**
	 * The alias keeps the stored strings WHITELIST and BLACKLIST readable while the constants
	 * carry the newer names.
	 */
	public enum IpRestrictionType {
		UNRESTRICTED("UNRESTRICTED"),
		UNBLOCKEDLIST("WHITELIST"),
		BLOCKEDLIST("BLACKLIST");

		private final String alias;

		IpRestrictionType(String alias) {
			this.alias = alias;
		}

		/**
		 * Matches on either the constant name or the alias, so both "UNBLOCKEDLIST" and
		 * "WHITELIST" give UNBLOCKEDLIST. Any other string, null included, throws
		 * IllegalArgumentException because neither equals check passes.
		 */
		public static IpRestrictionType getValueByNameOrAlias(String name) {
			return Arrays.stream(values()).filter(m -> m.name().equals(name) || m.alias.equals(name)).findAny().orElseThrow(IllegalArgumentException::new);
		}

		/**
		 * Label for display; the default branch cannot be reached with the three constants that
		 * exist now.
		 */
		public String stringValue() {
			switch (this) {
			case UNBLOCKEDLIST:
				return "Unblocked list";
			case BLOCKEDLIST:
				return "Blocked list";
			case UNRESTRICTED:
				return "Unrestricted";
			default:
				throw new IllegalArgumentException("Bad type");
			}
		}
	}

	/**
	 * Only stores the injected services and builds the caches; the home directory resolver has to
	 * be supplied afterwards through setHomeDirectoryResolver.
	 */
	@Inject
	public KerbConfManager(@ComponentImport PluginSettingsFactory pluginSettingsFactory,
						   @ComponentImport ApplicationProperties applicationProperties,
						   @ComponentImport PluginLicenseManager licenseManager,
						   @ComponentImport PluginAccessor pluginAccessor,
						   @ComponentImport PluginMetadataManager pluginMetadataManager) {
		this.applicationProperties = applicationProperties;
		this.licenseManager = licenseManager;
		this.pluginSettingsFactory = pluginSettingsFactory;
		stats = new Stats();
		this.pluginAccessor = pluginAccessor;
		this.pluginMetadataManager = pluginMetadataManager;
		oneMinuteCache = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.MINUTES).build();
		subjectCache = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.MINUTES).build();
	}

	/**
	 * Turns a stored setting into text, keeping null as null so that getKeytabFile can tell an
	 * unset path from a set one.
	 */
	private static String nullsafe(Object param) {
		return param == null ? null : param.toString();
	}

	public String getHostProductBaseUrl() {
		return applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
	}

	/**
	 * Joins the absolute base URL with the servlet path, so a base B gives B/plugins/servlet/
	 * followed by the plugin key basepart.
	 */
	public String getPluginRootAbsoluteUrl() {
		return applicationProperties.getBaseUrl(UrlMode.ABSOLUTE) + "/plugins/servlet/" + PluginKey.getPluginKeyBasepart();
	}

	/**
	 * Same path as getPluginRootAbsoluteUrl but relative to the application root, with no base URL
	 * in front.
	 */
	public String getPluginRootUri() {
		return "/plugins/servlet/" + PluginKey.getPluginKeyBasepart();
	}

	/**
	 * Reads build-info.properties from the classpath on every call, with no caching; an
	 * IOException leaves an empty Properties object.
	 */
	public static Properties getBuildInfo() {
		Properties buildInfo = new Properties();
		try (InputStream is = KerbConfManager.class.getResourceAsStream("/build-info.properties")) {
			buildInfo.load(is);
		} catch (IOException e) {
			// Unreadable build info leaves the properties empty
		}
		return buildInfo;
	}

	/**
	 * getLicense yields an Option, so this is true only when a license is present, whatever its
	 * validity.
	 */
	public boolean isLicenseDefined() {
		return this.licenseManager.getLicense().isDefined();
	}

	public Stats getStats() {
		return stats;
	}

	/**
	 * Synchronized together with flushCaches, so the two flushes do not interleave.
	 */
	public synchronized void flushKeytabCaches() {
		oneMinuteCache.invalidate(KEYTAB_INFO_KEY);
		subjectCache.invalidateAll();
	}

	/**
	 * Legacy check, cached under its own key: the old file existing as a regular file means login
	 * is disabled. A loader failure returns false, which leaves login allowed.
	 */
	@Deprecated
	public boolean oldIsTraditionalLoginDisabled() {
		try {
			return (boolean) oneMinuteCache.get("isTraditionalLoginDisabled", () -> {
				File disableLoginFile = new File(homeDirectoryResolver.getHomeDirectory(), oldDisableLoginFileName);
				return disableLoginFile.exists() && disableLoginFile.isFile();
			});
		}
		catch (ExecutionException e) {
			log.error("Unexpected error checking username password disable status", e.getCause());
			return false;
		}
	}

	/**
	 * Legacy JSD check. The file must exist and must lack the enabled marker text to count as
	 * disabled, and a missing file means not disabled. A loader failure returns true, so an error
	 * keeps JSD login blocked.
	 */
	@Deprecated
	public boolean oldIsTraditionalLoginDisabledJSD() {
		try {
			return (boolean) oneMinuteCache.get("isTraditionalLoginDisabledJSD", () -> {
				File file = new File(homeDirectoryResolver.getHomeDirectory(), oldDisableLoginFileName);
				if (file.exists() && file.isFile()) {
					// This overload reads the file with the platform default charset, unlike the
					// UTF-8 read in oldIsBasicAuthDisabled.
					String fileContents = FileUtils.readFileToString(file);
					return !fileContents.contains(oldTraditionalLoginEnabledJsdContent);
				} else {
					return false;
				}
			});
		}
		catch (ExecutionException e) {
			log.error("Unexpected error checking isTraditionalLoginDisabled status", e.getCause());
			return true;
		}
	}

	/**
	 * True only when the legacy file exists and contains the basic-auth marker text; a missing
	 * file or a loader failure both give false.
	 */
	@Deprecated
	public boolean oldIsBasicAuthDisabled() {
		try {
			return (boolean) oneMinuteCache.get("isBasicAuthDisabled", () -> {
				File file = new File(homeDirectoryResolver.getHomeDirectory(), oldDisableLoginFileName);
				if (file.exists() && file.isFile()) {
					String fileContents = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
					return fileContents.contains(oldBasicAuthDisabledContent);
				} else {
					return false;
				}
			});
		}
		catch (ExecutionException e) {
			log.error("Unexpected error checking old isBasicAuthDisabled status", e.getCause());
			return false;
		}
	}

	/**
	 * The file's presence means traditional login is prevented. A cache-loader failure also gives
	 * true, so errors keep login blocked instead of opening it.
	 */
	public boolean isTraditionalLoginPrevented() {
		try {
			return (boolean) oneMinuteCache.get("isTraditionalLoginPrevented", () -> {
				File file = new File(homeDirectoryResolver.getHomeDirectory(), disableTraditionalLoginFileName);
				return file.exists() && file.isFile();
			});
		}
		catch (ExecutionException e) {
			log.error("Unexpected error checking isTraditionalLoginDisabled status", e.getCause());
			return true;
		}
	}

	/**
	 * Same rule for the JSM portal: file present, or a failure while checking, gives true.
	 */
	public boolean isTraditionalLoginJsmPrevented() {
		try {
			return (boolean) oneMinuteCache.get("isTraditionalLoginJsmPrevented", () -> {
				File file = new File(homeDirectoryResolver.getHomeDirectory(), disableJsmLoginFileName);
				return file.exists() && file.isFile();
			});
		}
		catch (ExecutionException e) {
			log.error("Unexpected error checking disable traditional login jsm status", e.getCause());
			return true;
		}
	}

	/**
	 * Unlike the login checks, a failure here gives false, so basic auth stays allowed when the
	 * check cannot run.
	 */
	public boolean isBasicAuthPrevented() {
		try {
			return (boolean) oneMinuteCache.get("isBasicAuthPrevented", () -> {
				File file = new File(homeDirectoryResolver.getHomeDirectory(), disableBasicAuthFileName);
				return file.exists() && file.isFile();
			});
		}
		catch (ExecutionException e) {
			log.error("Unexpected error checking isBasicAuthPrevented status", e.getCause());
			return false;
		}
	}

	/**
	 * Creates the file with the given content (null content is written as empty) or deletes it,
	 * then clears the whole one-minute cache so every file check sees the change at once. A blank
	 * name returns false before any disk access. Deleting a file that is absent still counts as
	 * success. The method argument only labels log lines.
	 */
	private boolean addOrDeleteFile(boolean shouldFileExist, String fileName, String fileContent, String method) {
		String action = shouldFileExist ? "create" : "delete";
		if (StringUtils.isBlank(fileName)) {
			log.error("No file to write to. Abort " + action + " file for " + method);
			return false;
		}
		try {
			File file = new File(homeDirectoryResolver.getHomeDirectory(), fileName);
			if (shouldFileExist) {
				// Makes sure the home directory exists before writing; the mkdirs result is
				// ignored, and a real failure shows up as an IOException from the write.
				file.getParentFile().mkdirs();
				// The write replaces any earlier file content.
				FileUtils.writeByteArrayToFile(file, Option.of(fileContent).getOrElse("").getBytes(StandardCharsets.UTF_8));
			} else {
				Files.deleteIfExists(Paths.get(file.getPath()));
			}
			// invalidateAll rather than one key, because a single marker file can feed several
			// cached answers.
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
	 * The cache key reads "Disabled" but stores the enabled answer; it only has to differ from the
	 * other keys. The answer is true when the marker file exists, and false on error.
	 */
	public boolean isCsrfOriginCheckEnabled() {
		try {
			return (boolean) oneMinuteCache.get("isCsrfOriginCheckDisabled", () -> {
				File enableCsrfOriginCheckFile = new File(homeDirectoryResolver.getHomeDirectory(), enableCsrfOriginCheckFileName);
				return enableCsrfOriginCheckFile.exists() && enableCsrfOriginCheckFile.isFile();
			});
		}
		catch (ExecutionException e) {
			log.error("Unexpected error checking CSRF origin check status", e.getCause());
			return false;
		}
	}

	/**
	 * Same create-or-delete flow as addOrDeleteFile, fixed to the CSRF marker file and its
	 * explanatory text; it returns true on success and false after logging any exception.
	 */
	public boolean setCsrfOriginCheckEnabled(boolean csrfOriginCheckEnabled) {
		try {
			File file = new File(homeDirectoryResolver.getHomeDirectory(), enableCsrfOriginCheckFileName);
			if (csrfOriginCheckEnabled) {
				file.getParentFile().mkdirs();
				FileUtils.writeByteArrayToFile(file, csrfOriginCheckFileContent.getBytes(StandardCharsets.UTF_8));
			} else {
				Files.deleteIfExists(Paths.get(file.getPath()));
			}
			// Without this, isCsrfOriginCheckEnabled could return the old answer for up to a
			// minute.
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
	 * Forces every cached file check to be redone on its next read; the subject cache is left
	 * untouched.
	 */
	public void flushOneMinuteCache() {
		oneMinuteCache.invalidateAll();
	}

	/**
	 * A stored value wins even if it is an empty string; only an absent key falls back to the
	 * default text.
	 */
	public String getErrorPageMessage() {
		if (settings().get(KEYS.ERROR_PAGE_MESSAGE.key) != null) {
			return (String)settings().get(KEYS.ERROR_PAGE_MESSAGE.key);
		}
		return getDefaultErrorPageMessage();
	}

	public void setErrorPageMessage(String message) {
		settings().put(KEYS.ERROR_PAGE_MESSAGE.key, message);
	}

	public void setNextButtonText(String nextButtonText) {
		settings().put(KEYS.NEXT_BUTTON_TEXT.key, nextButtonText);
	}
	public String getDefaultNextButtonText() {
		return "Next";
	}
	public String getDefaultErrorPageMessage() {
		return "This can occur for a variety of reasons, but most likely you just need to try logging in again. If this fails, please try closing your browser completely before trying again. If the issue persists, please contact your administrator.";
	}

	/**
	 * Comma-separated parsing is delegated to ListParseUtils; an unset key is passed to it as
	 * null.
	 */
	public Set<String> getRequireLoginExcludedPaths() {
		return ListParseUtils.parseSetFromCommaSeparated((String)settings().get(KEYS.PREEMPTIVE_AUTH_EXCLUDED_PATHS.key));
	}

	/**
	 * Splits on bare commas without trimming, so "a, b" gives "a" and " b". The LinkedHashSet
	 * keeps input order and drops exact duplicates. Null or blank input gives an empty set.
	 */
	public Set<String> getRestExcludedPaths() {
		String excludedPaths = (String)settings().get(KEYS.REST_EXCLUDED_PATHS.key);
		if (excludedPaths == null || excludedPaths.trim().isEmpty()) {
			return Collections.emptySet();
		} else {
			return new LinkedHashSet<>(Arrays.asList((excludedPaths).split(",")));
		}
	}

	/**
	 * Only the exact string "true" enables WebDAV; a missing key or any other value means
	 * disabled.
	 */
	public boolean isWebdavEnabled() {
		return "true".equals(settings().get(KEYS.WEBDAV_ENABLED.key));
	}

	/**
	 * USERS reads the user rule and every other mode reads the JSM rule; cleanupMode must not be
	 * null, since equals is called on it.
	 */
	public String getCleanupRuleJSONString(CleanupMode cleanupMode) {
		if (cleanupMode.equals(CleanupMode.USERS)) {
			return (String) settings().get(KEYS.USER_CLEANUP_RULE.key);
		} else {
			return (String) settings().get(KEYS.JSM_CLEANUP_RULE.key);
		}
	}

	/**
	 * Routes the JSON to the same key that getCleanupRuleJSONString reads for the same mode.
	 */
	public void setCleanupRuleJSONString(String cleanupRuleJson, CleanupMode cleanupMode) {
		if (cleanupMode.equals(CleanupMode.USERS)) {
			settings().put(KEYS.USER_CLEANUP_RULE.key, cleanupRuleJson);
		} else {
			settings().put(KEYS.JSM_CLEANUP_RULE.key, cleanupRuleJson);
		}

	}

	public void setHomeDirectoryResolver(HomeDirectoryResolver homeDirectoryResolver) {
		this.homeDirectoryResolver = homeDirectoryResolver;
	}

	/**
	 * Stored flags are compared as the string "true", so a Boolean object stored under this key
	 * would read as false.
	 */
	public boolean isKeytabUploaded() {
		return "true".equals(settings().get(KEYS.KEYTAB_UPLOADED.key));
	}

	/**
	 * An uploaded keytab always lives at the fixed path in the home directory. Otherwise the
	 * stored path is used, or null when none is set.
	 */
	public File getKeytabFile() {
		if (isKeytabUploaded()) {
			return getUploadedKeytabFile();
		} else {
			String keytabFile = nullsafe(settings().get(KEYS.KEYTAB_FILE.key));
			return keytabFile == null ? null : new File(keytabFile);
		}
	}

	public String getCrowdAutoAddGroups() {
		return (String) settings().get(KEYS.CROWD_AUTO_ADD_GROUPS.key);
	}

	/**
	 * Exports only String values; keys that are unset or hold other types are left out, so
	 * restoreSettings from this map cannot bring those back.
	 */
	public Map<String, String> getSettings() {
		PluginSettings settings = settings();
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
	 * Clears every known key first and then writes only those present in props, so this is a full
	 * replace: a key missing from props ends up unset. The store is taken once at the start, so
	 * the whole restore goes to one store.
	 */
	public void restoreSettings(Properties props) {
		PluginSettings settings = settings();
		for (KEYS keys : KEYS.values()) {
			settings.remove(keys.key);
		}
		for (KEYS keys : KEYS.values()) {
			String value = props.getProperty(keys.key);
			if (value != null) {
				settings.put(keys.key, value);
			}
		}
	}

	/**
	 * Clears the file-check cache, then the keytab info entry and all subjects, under the same
	 * lock as flushKeytabCaches.
	 */
	public synchronized void flushCaches() {
		oneMinuteCache.invalidateAll();
		flushKeytabCaches();
	}

	/**
	 * Chooses the settings store afresh on every call. On Jira or Confluence (matched
	 * case-insensitively in the display name) the keyed store is used only if it holds a keytab
	 * key; otherwise, and on every other product, the global store is used. Removing those keytab
	 * keys therefore switches later reads and writes to the global store.
	 */
	PluginSettings settings() {

		String dn = applicationProperties.getDisplayName().toLowerCase();
		if (dn.contains("jira") || dn.contains("confluence")) {
			PluginSettings settingsForKey = pluginSettingsFactory.createSettingsForKey(KerbConfManager.key);
			if (settingsForKeyHasProperties(settingsForKey)) {
				return settingsForKey;
			}
		}

		// Otherwise fall back to the global settings
		return pluginSettingsFactory.createGlobalSettings();
	}

	/**
	 * A store counts as in use when either keytab key is set, the uploaded flag or the keytab
	 * path.
	 */
	public static boolean settingsForKeyHasProperties(PluginSettings settingsForKey) {
		return settingsForKey.get(KEYS.KEYTAB_UPLOADED.key) != null || settingsForKey.get(KEYS.KEYTAB_FILE.key) != null;
	}

	public PluginLicenseManager getLicenseManager() {
		return licenseManager;
	}

	public String getRemoteIpAddress(HttpServletRequest req) {
		String remoteAddr = req.getRemoteAddr();
		String forwardedFor = req.getHeader("x-forwarded-for");
		if (forwardedFor != null && !forwardedFor.equals(remoteAddr) && getPreferredProxyHeader() != null) {
			log.trace("Using x-forwarded-for IP address");
			String[] forwardedIps = forwardedFor.split(",");
			for (int i = forwardedIps.length - 1; i >= 0; i--) {
				String forwardedIp = forwardedIps[i].trim();
				if (!forwardedIp.isEmpty()) {
					return forwardedIp;
				}
			}
			return remoteAddr;
		} else {
			return remoteAddr;
		}
	}

	/**
	 * Get the setting for the current application
	 * @param key the setting type
	 * @return the setting for this key.
	 */
	public Object get(KEYS key) {
		return settings().get(key.key);
	}

	/**
	 * Use this for settings that affect cached answers; plain put leaves cached entries alive for
	 * up to a minute.
	 */
	public void putAndInvalidateCache(KEYS key, Object value) {
		settings().put(key.key, value);
		oneMinuteCache.invalidateAll();
	}

	public void put(KEYS key, Object value) {
		settings().put(key.key, value);
	}

	public void removeUpdateFailures() {
		settings().remove(KEYS.CONFIG_UPDATE_FAILURES.key);
	}

	public PluginSettingsFactory getPluginSettingsFactory() {
		return pluginSettingsFactory;
	}

	/**
	 * Any non-null value switches getRemoteIpAddress over to X-Forwarded-For handling.
	 */
	public String getPreferredProxyHeader() {
		return (String)settings().get(KEYS.PREFERRED_PROXY_HEADER.key);
	}

	public boolean isSSOEnabledForUserAvatar() {
		return "true".equals(settings().get(KEYS.SSO_ENABLED_FOR_USER_AVATAR.key));
	}

	public ApplicationProperties getApplicationProperties() {
		return applicationProperties;
	}

	/**
	 * Removes every known key from the store chosen at the start. On Jira or Confluence this
	 * empties the keyed store, so later calls fall back to the global settings.
	 */
	public void resetConfiguration() {
		PluginSettings settings = settings();
		for (KEYS key : KEYS.values()) {
			settings.remove(key.key);
		}
	}

	/**
	 * Uploaded keytabs share one fixed name, so a new upload overwrites the old one.
	 */
	private File getUploadedKeytabFile() {
		return new File(homeDirectoryResolver.getHomeDirectory(),"kerberos.keytab");
	}

	/**
	 * The display name must be exactly "JIRA", case-sensitive unlike the check in settings(); any
	 * plugin key starting with the service desk prefix then counts as JSM installed.
	 */
	public boolean isJsmInstalled() {
		// Only Jira can host the JSM plugins
		if ("JIRA".equals(applicationProperties.getDisplayName())) {
			for (Plugin plugin : pluginAccessor.getPlugins()) {
				String key = plugin.getKey();
				if (key != null && key.startsWith("com.atlassian.servicedesk")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A missing key counts as enabled; only a stored value other than "true" turns it off.
	 */
	public boolean isKerberosJsmEnabled() {
		Object kerberosJsmEnabled = settings().get(KerbConfManager.KEYS.KERBEROS_JSM_ENABLED.key);
		//Enabled by default.
		return "true".equals(kerberosJsmEnabled) || kerberosJsmEnabled == null;
	}

	/**
	 * Returns true if license expiry notifications are snoozed.
	 */
	public boolean isLicenseExpiryNotificationsSnoozed() {
		// The stored string is parsed by Joda DateTime. Notifications are snoozed while now is
		// before that instant. A missing key gives false, and a value that cannot be parsed is
		// logged and also treated as not snoozed.
		try {
			String snoozeTimestamp = (String) settings().get(KEYS.LICENSE_EXPIRY_NOTIFICATIONS_SNOOZE.key);
			if (snoozeTimestamp == null) {
				return false;
			}
			return DateTime.now().isBefore(new DateTime(snoozeTimestamp));
		} catch (Exception e) {
			log.warn("Exception while checking if license expiry notifications are snoozed:", e);
			return false;
		}
	}

	/**
	 * Set a timestamp representing when to stop hiding notifications for license expiry.
	 */
	public void setLicenseExpiryNotificationsSnooze(DateTime timestamp) {
		// Only writes when no snooze is active, so a running snooze cannot be lengthened or
		// shortened until it ends; DateTime.toString stores it in ISO form, which the reader above
		// parses back.
		if (!isLicenseExpiryNotificationsSnoozed()) {
			settings().put(KEYS.LICENSE_EXPIRY_NOTIFICATIONS_SNOOZE.key, timestamp.toString());
		}
	}


	/**
	 * An empty Option means no version has been saved yet.
	 */
	public Option<Version> getSavedKssoConfigVersion() {
		return Option.of((String) settings().get(KEYS.KSSO_CONFIG_VERSION.key)).map(Version::new);
	}

	/**
	 * Takes the build.version entry from the bundled build info and wraps it as a Version.
	 */
	public static Option<Version> getRunningKssoVersion() {
		return Option.of(KerbConfManager.getBuildInfo())
			.map(buildInfo -> buildInfo.getProperty("build.version"))
			.map(Version::new);
	}

	public void setKssoConfigVersion(Version version) {
		// A null version or one with blank text is ignored, so the saved version is never replaced
		// with nothing.
		if (version != null && StringUtils.isNotBlank(version.stringValue)) {
			log.debug("Setting KSSO config version from {} to {}", getSavedKssoConfigVersion().map(Version::stringValue).getOrElse("<unknown>"), version.stringValue);
			settings().put(KEYS.KSSO_CONFIG_VERSION.key, version.stringValue);
		}
	}

	/**
	 * Removes the saved version, so getSavedKssoConfigVersion then returns an empty Option.
	 */
	public void darkFeatureRemoveKssoConfigVersion() {
		log.debug("Dark feature: remove the KSSO config version {} ", getSavedKssoConfigVersion().map(Version::stringValue).getOrElse("<unknown>"));
		settings().remove(KEYS.KSSO_CONFIG_VERSION.key);
	}

	/**
	 * Records the running plugin version as the config version when one can be read; when none is
	 * available, nothing changes.
	 */
	public void updateKssoVersionInConfig() {
		getRunningKssoVersion().peek(this::setKssoConfigVersion);
	}

	/**
	 * Stops at the first key with a non-null value; each key calls settings() again, so the store
	 * choice is made afresh per key.
	 */
	public boolean isAnySettingsConfigured() {
		return List.of(KEYS.values()).exists(key -> Option.of(settings().get(key.key)).isDefined());
	}

	/**
	 * Checks that the resolved home directory exists; this needs the resolver to be set.
	 */
	public boolean hasKerberosFolder() {
		return Files.exists(getHomeDirectoryResolver().getHomeDirectory().toPath());
	}

	public boolean isUserdetailsInCommentsEnabled() {
		Object kerberosKnowledgeBaseEnabled = settings().get(KerbConfManager.KEYS.USER_DETAILS_IN_COMMENTS_ENABLED.key);
		return "true".equals(kerberosKnowledgeBaseEnabled);
	}

	public HomeDirectoryResolver getHomeDirectoryResolver() {
		return homeDirectoryResolver;
	}

	/**
	 * Note that we filter out other common plugins according to the vendor name. This is not fool proof, but filters
	 * away most non-relevant plugins.
	 */
	@Override
	public JSONObject asJson() {
		// Builds the stats, license, installedPlugins and settings sections, then puts them into
		// one object at the end.
		JSONObject json = new JSONObject();

		// Keeps only user-installed plugins whose vendor name is not on the fixed list, and
		// records key, name, version, vendor and state for each.
		JSONArray installedPlugins = new JSONArray(pluginAccessor.getPlugins().stream()
				.filter(pluginMetadataManager::isUserInstalled)
				.filter(plugin -> !List.of(
						"Atlassian",
						"Atlassian Community",
						"Atlassian Software Systems",
						"Atlassian Software Systems Pty Ltd",
						"OSGi Alliance",
						"The Apache Software Foundation"
					).contains(plugin.getPluginInformation().getVendorName())
				)
				.map(plugin -> new JSONObject(io.vavr.collection.HashMap.of(
					"key", plugin.getKey(),
					"name", plugin.getName(),
					"version", plugin.getPluginInformation().getVersion(),
					"vendor", plugin.getPluginInformation().getVendorName(),
					"pluginState", plugin.getPluginState()
				).toJavaMap()))
				.collect(Collectors.toList()));
		
		JSONObject licenseJson = new JSONObject();
		// Each license field reads getLicense again; with no license every flag falls back to
		// false, texts to "" and the user limit to 0.
		licenseJson.put("isActive", licenseManager.getLicense().map(PluginLicense::isActive).getOrElse(false));
		licenseJson.put("isAutoRenewal", licenseManager.getLicense().map(PluginLicense::isAutoRenewal).getOrElse(false));
		licenseJson.put("isEmbeddedWithinHostLicense", licenseManager.getLicense().map(PluginLicense::isEmbeddedWithinHostLicense).getOrElse(false));
		licenseJson.put("isEnterprise", licenseManager.getLicense().map(PluginLicense::isEnterprise).getOrElse(false));
		licenseJson.put("isEvaluation", licenseManager.getLicense().map(PluginLicense::isEvaluation).getOrElse(false));
		licenseJson.put("isMaintenanceExpired", licenseManager.getLicense().map(PluginLicense::isMaintenanceExpired).getOrElse(false));
		licenseJson.put("isSubscription", licenseManager.getLicense().map(PluginLicense::isSubscription).getOrElse(false));
		licenseJson.put("isUnlimitedEdition", licenseManager.getLicense().map(PluginLicense::isUnlimitedEdition).getOrElse(false));
		licenseJson.put("isValid", licenseManager.getLicense().map(PluginLicense::isValid).getOrElse(false));
		licenseJson.put("isUnlimitedNumberOfUsers", licenseManager.getLicense().map(PluginLicense::isUnlimitedNumberOfUsers).getOrElse(false));
		// The error and partner fields are themselves optional inside a license, hence flatMap
		// rather than map.
		licenseJson.put("error", licenseManager.getLicense().flatMap(PluginLicense::getError).map(Enum::name).getOrElse(""));
		licenseJson.put("organization", licenseManager.getLicense().map(PluginLicense::getOrganization).map(Organization::getName).getOrElse(""));
		licenseJson.put("partner", licenseManager.getLicense().flatMap(PluginLicense::getPartner).map(Organization::getName).getOrElse(""));
		licenseJson.put("maxNumberOfUsers", licenseManager.getLicense().flatMap(PluginLicense::getMaximumNumberOfUsers).getOrElse(0));

		JSONObject statsJson = new JSONObject();
		// A new SimpleDateFormat per call, since that class keeps mutable state; the pattern
		// writes ISO-8601 with milliseconds and a zone offset.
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
		// org.json drops a key when put receives null, so unset settings are absent from the
		// output. An exception stops the loop, is logged at debug level, and leaves the keys
		// already added in place.
		Try.run(() -> List.of(KEYS.values()).forEach(key -> settingsJson.put(key.name(), settings().get(key.key))))
			.onFailure(throwable -> log.debug("Could not provide settings for json: ", throwable));
		// The file-based switches are added after the stored keys, so they are present even when
		// reading the stored settings failed; their values may come from the one-minute cache.
		settingsJson.put("isTraditionalLoginPrevented", isTraditionalLoginPrevented());
		settingsJson.put("isTraditionalLoginJsmPrevented", isTraditionalLoginJsmPrevented());
		settingsJson.put("isBasicAuthPrevented", isBasicAuthPrevented());
		settingsJson.put("isCsrfOriginCheckEnabled", isCsrfOriginCheckEnabled());

		json.put("stats", statsJson);
		json.put("license", licenseJson);
		json.put("installedPlugins", installedPlugins);
		json.put("settings", settingsJson);
		return json;
	}
}
