/*
 * Sorts the plugin's stored configuration keys into named subsets, so that each key can be tagged
 * with the part of the settings it belongs to. ConfigSubset holds the seven subset identifiers,
 * each with a string key and a display name, and parses those string keys back into constants,
 * either one at a time or in bulk, with failures collected as values. Each settings enum below
 * copies, for each of its constants, the key string of the same-named constant in
 * KerbConfManager.KEYS and tags it with one fixed ConfigSubset. hasAlias on any settings enum lets
 * a caller test a raw key against a constant. KSSO_CONFIG_VERSION is listed in every settings
 * enum, so that key belongs to each of those subsets.
 */
package org.obredor.atlaskerb.config;

import io.vavr.control.Either;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.obredor.atlaskerb.KerbConfManager;

/**
 * Holder for the subset enum and the per-subset key enums; it has no fields or methods of its own.
 */
public class ConfigNameSpaces {
  /**
   * Each constant pairs a prefixed string key, which is what fromKey and fromStringList parse,
   * with a label in displayName.
   */
  public enum ConfigSubset {
    COMMON("config_subset:common", "Common settings"),
    KERBEROS("config_subset:kerberos", "Kerberos settings"),
    IDP("config_subset:idp", "Identity Providers settings"),
    OAUTH_RESOURCE_SERVER("config_subset:resource_server", "OAuth Resource Server settings"),
    USER_CLEANUP("config_subset:userCleanup", "User Cleanup settings"),
    CLOUD_USER_PROVISIONING("config_subset:cloudUserProvisioning", "Cloud User Provisioning settings"),
    API_TOKENS("config_subset:apiTokens", "API Tokens settings");

    /**
     * Matched exactly and case-sensitively by fromKey, so changing a key string also changes which
     * input strings parse.
     */
    public final String key;
    public final String displayName;

    ConfigSubset(String key, String displayName) {
      this.key = key;
      this.displayName = displayName;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose key equals the
     * argument exactly. For example, "config_subset:idp" gives IDP, while "config_subset:IDP" or
     * "idp" reaches the throw. A null argument never matches, because key.equals(null) is false,
     * so it also throws IllegalArgumentException rather than a NullPointerException.
     */
    public static ConfigSubset fromKey(String configSubsetStringKey) {
      for (ConfigSubset configSubset : ConfigSubset.values()) {
        if (configSubset.key.equals(configSubsetStringKey)) {
          return configSubset;
        }
      }
      throw new IllegalArgumentException("Illegal argument: " + configSubsetStringKey);
    }

    /**
     * Parses every string with fromKey and stores each outcome in one set: Right for a parsed
     * subset and Left for an error message. A null list is rejected up front, while an empty list
     * gives an empty set. Because it is a HashSet of vavr Either values, which compare by their
     * contents, repeated strings collapse to one entry, and the input order is lost. Given
     * ["config_subset:kerberos", "config_subset:kerberos", "x"], the result holds two entries:
     * Right(KERBEROS) and one Left for "x".
     */
    public static Set<Either<String, ConfigSubset>> fromStringList(List<String> subsetStrings) {
      if (subsetStrings == null) {
        throw new IllegalArgumentException("Subset strings cannot be null");
      }
      Set<Either<String, ConfigSubset>> configSubsets = new HashSet<>();

      for (String subsetString : subsetStrings) {
        // Only IllegalArgumentException is caught, which is what fromKey throws when nothing
        // matches, null elements included, so one bad string never stops the rest from being
        // parsed.
        try {
          configSubsets.add(Either.right(ConfigSubset.fromKey(subsetString)));
        } catch (IllegalArgumentException e) {
          // The message ends with the text of fromKey's exception, so the unparsed value appears
          // in it twice.
          configSubsets.add(Either.left("Unable to parse subset string" + subsetString + ": " + e.getMessage()));
        }
      }
      return configSubsets;
    }

    public String getKey() {
      return key;
    }

    public String getDisplayName() {
      return displayName;
    }

    /**
     * regenerate every time otherwise any methods that allow for mutation to the returned list would affect the future
     * calls
     *
     * @return list of ConfigSubset
     */
    public static List<ConfigSubset> getValues() {
      // values() hands back a new array on each call, and Arrays.asList wraps that array as a
      // fixed-size list. set() on the result is allowed, but add() or remove() throws
      // UnsupportedOperationException.
      return Arrays.asList(ConfigSubset.values());
    }
  }

  /**
   * Keys stored under the common subset. Each constant takes its key from the KerbConfManager.KEYS
   * constant of the same name, so the enum and KEYS must keep their names in step, and looking up
   * a key here requires KEYS to be loaded.
   */
  public enum COMMON_SETTINGS {
    KSSO_CONFIG_VERSION(KerbConfManager.KEYS.KSSO_CONFIG_VERSION.key),
    KSSO_SCHEMA_VERSION(KerbConfManager.KEYS.KSSO_SCHEMA_VERSION.key),
    UPGRADE_NOTES_SEEN_VERSION(KerbConfManager.KEYS.UPGRADE_NOTES_SEEN_VERSION.key),
    UPGRADE_NOTES_STATE(KerbConfManager.KEYS.UPGRADE_NOTES_STATE.key),
    PREEMPTIVE_AUTH_EXCLUDED_PATHS(KerbConfManager.KEYS.PREEMPTIVE_AUTH_EXCLUDED_PATHS.key),
    REST_EXCLUDED_PATHS(KerbConfManager.KEYS.REST_EXCLUDED_PATHS.key),
    PREFERRED_PROXY_HEADER(KerbConfManager.KEYS.PREFERRED_PROXY_HEADER.key),
    PROXY_COUNT(KerbConfManager.KEYS.PROXY_COUNT.key),
    REQUIRE_LOGIN_ENABLED(KerbConfManager.KEYS.REQUIRE_LOGIN_ENABLED.key),
    SEND_TO_LOGIN_ENABLED(KerbConfManager.KEYS.SEND_TO_LOGIN_ENABLED.key),
    ERROR_PAGE_MESSAGE(KerbConfManager.KEYS.ERROR_PAGE_MESSAGE.key),
    TRADITIONAL_LOGIN_DISABLED_MESSAGE(KerbConfManager.KEYS.TRADITIONAL_LOGIN_DISABLED_MESSAGE.key),
    ALL_TRADITIONAL_LOGIN_DISABLED_MESSAGE(KerbConfManager.KEYS.ALL_TRADITIONAL_LOGIN_DISABLED_MESSAGE.key),
    BASIC_AUTH_IP_RESTRICTION_TYPE(KerbConfManager.KEYS.BASIC_AUTH_IP_RESTRICTION_TYPE.key),
    BASIC_AUTH_IP_BLOCKEDLIST(KerbConfManager.KEYS.BASIC_AUTH_IP_BLOCKEDLIST.key),
    BASIC_AUTH_IP_STRICT_BLOCKEDLIST(KerbConfManager.KEYS.BASIC_AUTH_IP_STRICT_BLOCKEDLIST.key),
    BASIC_AUTH_IP_STRICT_UNBLOCKEDLIST(KerbConfManager.KEYS.BASIC_AUTH_IP_STRICT_UNBLOCKEDLIST.key),
    BASIC_AUTH_IP_OPEN_BLOCKEDLIST(KerbConfManager.KEYS.BASIC_AUTH_IP_OPEN_BLOCKEDLIST.key),
    BASIC_AUTH_IP_OPEN_UNBLOCKEDLIST(KerbConfManager.KEYS.BASIC_AUTH_IP_OPEN_UNBLOCKEDLIST.key),
    BASIC_AUTH_IP_UNBLOCKEDLIST(KerbConfManager.KEYS.BASIC_AUTH_IP_UNBLOCKEDLIST.key),
    BASIC_AUTH_PERMISSION_TYPE(KerbConfManager.KEYS.BASIC_AUTH_PERMISSION_TYPE.key),
    BASIC_AUTH_PERMISSION_SOME_USERS_CONFIG(KerbConfManager.KEYS.BASIC_AUTH_PERMISSION_SOME_USERS_CONFIG.key),
    BASIC_AUTH_PERMISSION_GROUP(KerbConfManager.KEYS.BASIC_AUTH_PERMISSION_GROUP.key),
    ALLOW_TRADITIONAL_LOGIN_GROUPS(KerbConfManager.KEYS.ALLOW_TRADITIONAL_LOGIN_GROUPS.key),
    DISALLOW_TRADITIONAL_LOGIN_GROUPS(KerbConfManager.KEYS.DISALLOW_TRADITIONAL_LOGIN_GROUPS.key),
    ALLOW_BASIC_AUTH_GROUPS(KerbConfManager.KEYS.ALLOW_BASIC_AUTH_GROUPS.key),
    DISALLOW_BASIC_AUTH_GROUPS(KerbConfManager.KEYS.DISALLOW_BASIC_AUTH_GROUPS.key),
    LEGACY_HEADER_USERNAME_IP_UNBLOCKEDLIST(KerbConfManager.KEYS.LEGACY_HEADER_USERNAME_IP_UNBLOCKEDLIST.key),
    MANUAL_LOGIN_LOG_ENABLED(KerbConfManager.KEYS.MANUAL_LOGIN_LOG_ENABLED.key),
    HEADER_USERNAME_IP_UNBLOCKEDLIST(KerbConfManager.KEYS.HEADER_USERNAME_IP_UNBLOCKEDLIST.key),
    HEADER_USERNAME_ATTRIBUTE(KerbConfManager.KEYS.HEADER_USERNAME_ATTRIBUTE.key),
    HEADERAUTH_USE_X_FORWARDED_FOR(KerbConfManager.KEYS.HEADERAUTH_USE_X_FORWARDED_FOR.key),
    HEADER_EMAIL_ATTRIBUTE(KerbConfManager.KEYS.HEADER_EMAIL_ATTRIBUTE.key),
    JSM_SIGNUP_EMAIL_UNBLOCKEDLIST(KerbConfManager.KEYS.JSM_SIGNUP_EMAIL_UNBLOCKEDLIST.key),
    JSM_SIGNUP_FORM_URLPARTS(KerbConfManager.KEYS.JSM_SIGNUP_FORM_URLPARTS.key),
    REMEMBERME_COOKIE_ENABLED(KerbConfManager.KEYS.REMEMBERME_COOKIE_ENABLED.key),
    SAVED_HOSTAPP_SERVER_BASE_URL(KerbConfManager.KEYS.SAVED_HOSTAPP_SERVER_BASE_URL.key),
    FORCED_SSO_URLS(KerbConfManager.KEYS.FORCED_SSO_URLS.key),
    CONFIG_UPDATE_FAILURES(KerbConfManager.KEYS.CONFIG_UPDATE_FAILURES.key),
    SECURITY_HEADER_ALLOWED_HOST_NAMES(KerbConfManager.KEYS.SECURITY_HEADER_ALLOWED_HOST_NAMES.key),
    LDAP_FILTER_ENCODING(KerbConfManager.KEYS.LDAP_FILTER_ENCODING.key),
    LICENSE_EXPIRY_NOTIFICATIONS_SNOOZE(KerbConfManager.KEYS.LICENSE_EXPIRY_NOTIFICATIONS_SNOOZE.key),
    SEND_TO_DASHBOARD_AFTER_LOGIN(KerbConfManager.KEYS.SEND_TO_DASHBOARD_AFTER_LOGIN.key),
    COLLECT_LAST_USER_AGENTS_LIST_ENABLED(KerbConfManager.KEYS.COLLECT_LAST_USER_AGENTS_LIST_ENABLED.key),
    JSM_CUSTOM_INFO_BOX_CONTENT(KerbConfManager.KEYS.JSM_CUSTOM_INFO_BOX_CONTENT.key),
    /**
     * The same key is also listed in IDP_SETTINGS, so a lookup by key can match in both enums.
     */
    SHOULD_HIDE_USERNAME_FIELD(KerbConfManager.KEYS.SHOULD_HIDE_USERNAME_FIELD.key),
    SHOW_INFO_BOX_ON_JSM_LOGIN(KerbConfManager.KEYS.SHOW_INFO_BOX_ON_JSM_LOGIN.key),
    SHOW_CUSTOM_TEXT_BOX_ON_LOGIN_PAGE(KerbConfManager.KEYS.SHOW_CUSTOM_TEXT_BOX_ON_LOGIN_PAGE.key),
    CUSTOM_TEXT_ON_LOGIN_PAGE(KerbConfManager.KEYS.CUSTOM_TEXT_ON_LOGIN_PAGE.key),
    LDAP_PASSWORD_ENCRYPTION_KEY(KerbConfManager.KEYS.LDAP_PASSWORD_ENCRYPTION_KEY.key),
    PASSWORD_LOGIN_GROUP_ADD_MAPPING(KerbConfManager.KEYS.PASSWORD_LOGIN_GROUP_ADD_MAPPING.key),
    CONTENT_SECURITY_POLICY_HOST_NAMES(KerbConfManager.KEYS.CONTENT_SECURITY_POLICY_HOST_NAMES.key),
    SAMESITE_COOKIE_POLICY(KerbConfManager.KEYS.SAMESITE_COOKIE_POLICY.key),
    SHOULD_LOG_ERRORS_PASSING_FILTER(KerbConfManager.KEYS.SHOULD_LOG_ERRORS_PASSING_FILTER.key);

    /**
     * The literal stored key string from KerbConfManager.KEYS, which is what hasAlias compares
     * against.
     */
    public final String key;
    /**
     * Set by the field initializer rather than the constructor, so every constant in this enum
     * carries COMMON and it cannot differ per constant.
     */
    public final ConfigSubset configSubset = ConfigSubset.COMMON;

    COMMON_SETTINGS(String key) {
      this.key = key;
    }

    /**
     * Exact, case-sensitive comparison with key. A null alias returns false, since
     * String.equals(null) is false. Looping over values() with this gives the constant for a raw
     * stored key, or none.
     */
    public boolean hasAlias(String alias) {
      return this.key.equals(alias);
    }
  }

  /**
   * Keys stored under the Kerberos subset, built the same way as COMMON_SETTINGS from same-named
   * KerbConfManager.KEYS constants.
   */
  public enum KERBEROS_SETTINGS {
    KSSO_CONFIG_VERSION(KerbConfManager.KEYS.KSSO_CONFIG_VERSION.key),
    ADDITIONAL_USER_SUFFIX(KerbConfManager.KEYS.ADDITIONAL_USER_SUFFIX.key),
    LEGACY_REGEX_LOOKUP(KerbConfManager.KEYS.LEGACY_REGEX_LOOKUP.key),
    LEGACY_REGEX_REPLACEMENT(KerbConfManager.KEYS.LEGACY_REGEX_REPLACEMENT.key),
    REGEX_LOOKUP_ENABLED(KerbConfManager.KEYS.REGEX_LOOKUP_ENABLED.key),
    KERBEROS_MULTI_REGEX(KerbConfManager.KEYS.KERBEROS_MULTI_REGEX.key),
    ONLY_REGEX_TRANSFORMATION_LOOKUP(KerbConfManager.KEYS.ONLY_REGEX_TRANSFORMATION_LOOKUP.key),
    CROWD_AUTO_ADD_GROUPS(KerbConfManager.KEYS.CROWD_AUTO_ADD_GROUPS.key),
    LEGACY_GLOBAL_IP_BLOCKEDLIST(KerbConfManager.KEYS.LEGACY_GLOBAL_IP_BLOCKEDLIST.key),
    LEGACY_GLOBAL_IP_UNBLOCKEDLIST(KerbConfManager.KEYS.LEGACY_GLOBAL_IP_UNBLOCKEDLIST.key),
    GLOBAL_IP_BLOCKEDLIST(KerbConfManager.KEYS.GLOBAL_IP_BLOCKEDLIST.key),
    GLOBAL_IP_UNBLOCKEDLIST(KerbConfManager.KEYS.GLOBAL_IP_UNBLOCKEDLIST.key),
    GLOBAL_IP_RESTRICTION_TYPE(KerbConfManager.KEYS.GLOBAL_IP_RESTRICTION_TYPE.key),
    LEGACY_REST_IP_BLOCKEDLIST(KerbConfManager.KEYS.LEGACY_REST_IP_BLOCKEDLIST.key),
    LEGACY_REST_IP_UNBLOCKEDLIST(KerbConfManager.KEYS.LEGACY_REST_IP_UNBLOCKEDLIST.key),
    REST_IP_BLOCKEDLIST(KerbConfManager.KEYS.REST_IP_BLOCKEDLIST.key),
    REST_IP_UNBLOCKEDLIST(KerbConfManager.KEYS.REST_IP_UNBLOCKEDLIST.key),
    REST_IP_RESTRICTION_TYPE(KerbConfManager.KEYS.REST_IP_RESTRICTION_TYPE.key),
    CUSTOM_DISABLED_USER_AGENTS(KerbConfManager.KEYS.CUSTOM_DISABLED_USER_AGENTS.key),
    KEYTAB_FILE(KerbConfManager.KEYS.KEYTAB_FILE.key),
    VALID_USER_GROUPS(KerbConfManager.KEYS.VALID_USER_GROUPS.key),
    PRINCIPAL(KerbConfManager.KEYS.PRINCIPAL.key),
    REQUIRED_GROUP(KerbConfManager.KEYS.REQUIRED_GROUP.key),
    BITBUCKET_SCM_URLS_DEFAULT(KerbConfManager.KEYS.BITBUCKET_SCM_URLS_DEFAULT.key),
    BITBUCKET_SCM_URLS_ENABLED(KerbConfManager.KEYS.BITBUCKET_SCM_URLS_ENABLED.key),
    BITBUCKET_KERBEROS_SCM_URLS_ENABLED(KerbConfManager.KEYS.BITBUCKET_KERBEROS_SCM_URLS_ENABLED.key),
    BITBUCKET_SCM_URL_TYPES(KerbConfManager.KEYS.BITBUCKET_SCM_URL_TYPES.key),
    FAILURE_COLLECTION(KerbConfManager.KEYS.FAILURE_COLLECTION.key),
    KERBEROS_ENABLED(KerbConfManager.KEYS.KERBEROS_ENABLED.key),
    REACTIVATE_USER_ON_LOGIN(KerbConfManager.KEYS.REACTIVATE_USER_ON_LOGIN.key),
    KERBEROS_USER_PERMISSION(KerbConfManager.KEYS.KERBEROS_USER_PERMISSION.key),
    KERBEROS_USER_PERMISSION_SOME(KerbConfManager.KEYS.KERBEROS_USER_PERMISSION_SOME.key),
    KERBEROS_USER_PERMISSION_GROUP(KerbConfManager.KEYS.KERBEROS_USER_PERMISSION_GROUP.key),
    KEYTAB_UPLOADED(KerbConfManager.KEYS.KEYTAB_UPLOADED.key),
    JIRA_REST_AUTH_ENABLED(KerbConfManager.KEYS.JIRA_REST_AUTH_ENABLED.key),
    KERBEROS_JSM_ENABLED(KerbConfManager.KEYS.KERBEROS_JSM_ENABLED.key),
    KERBEROS_KNOWLEDGEBASE_ENABLED(KerbConfManager.KEYS.KERBEROS_KNOWLEDGEBASE_ENABLED.key),
    REST_AUTH_ENABLED(KerbConfManager.KEYS.REST_AUTH_ENABLED.key),
    KERBEROS_REST_FROM_BROWSER_ENABLED(KerbConfManager.KEYS.KERBEROS_REST_FROM_BROWSER_ENABLED.key),
    USERNAME_ATTR_LOOKUP_ENABLED(KerbConfManager.KEYS.USERNAME_ATTR_LOOKUP_ENABLED.key),
    USER_PRINCIPAL_ATTR_LOOKUP_ENABLED(KerbConfManager.KEYS.USER_PRINCIPAL_ATTR_LOOKUP_ENABLED.key),
    WEBDAV_ENABLED(KerbConfManager.KEYS.WEBDAV_ENABLED.key),
    USER_DETAILS_IN_COMMENTS_ENABLED(KerbConfManager.KEYS.USER_DETAILS_IN_COMMENTS_ENABLED.key),
    ALLOW_KERBEROS_LOGIN_GROUPS(KerbConfManager.KEYS.ALLOW_KERBEROS_LOGIN_GROUPS.key),
    DISALLOW_KERBEROS_LOGIN_GROUPS(KerbConfManager.KEYS.DISALLOW_KERBEROS_LOGIN_GROUPS.key),
    GROUP_ADD_MAPPING(KerbConfManager.KEYS.GROUP_ADD_MAPPING.key),
    LOOKUP_USERNAME_FROM_MAPPING_FILE(KerbConfManager.KEYS.LOOKUP_USERNAME_FROM_MAPPING_FILE.key);

    /**
     * Initialized to KERBEROS for every constant, independent of the key passed to the
     * constructor.
     */
    public final ConfigSubset configSubset = ConfigSubset.KERBEROS;
    public final String key;

    KERBEROS_SETTINGS(String key) {
      this.key = key;
    }

    /**
     * Same exact-match test as in COMMON_SETTINGS: true only when alias equals this constant's key
     * character for character.
     */
    public boolean hasAlias(String alias) {
      return this.key.equals(alias);
    }
  }

  /**
   * Keys stored under the identity-provider subset, mostly login page texts and SAML or OIDC
   * switches, each taken from the same-named KerbConfManager.KEYS constant.
   */
  public enum IDP_SETTINGS {
    KSSO_CONFIG_VERSION(KerbConfManager.KEYS.KSSO_CONFIG_VERSION.key),
    IDP_DISABLED_USER_AGENTS(KerbConfManager.KEYS.IDP_DISABLED_USER_AGENTS.key),
    SSO_ENABLED_FOR_USER_AVATAR(KerbConfManager.KEYS.SSO_ENABLED_FOR_USER_AVATAR.key),
    SAML_LOGIN_USERNAME_PLACEHOLDER(KerbConfManager.KEYS.SAML_LOGIN_USERNAME_PLACEHOLDER.key),
    USERNAME_FIELD_TEXT(KerbConfManager.KEYS.USERNAME_FIELD_TEXT.key),
    NEXT_BUTTON_TEXT(KerbConfManager.KEYS.NEXT_BUTTON_TEXT.key),
    IDP_LIST_TITLE_TEXT(KerbConfManager.KEYS.IDP_LIST_TITLE_TEXT.key),
    /**
     * Shares its key with COMMON_SETTINGS.SHOULD_HIDE_USERNAME_FIELD, so the one stored value is
     * reachable through both subsets.
     */
    SHOULD_HIDE_USERNAME_FIELD(KerbConfManager.KEYS.SHOULD_HIDE_USERNAME_FIELD.key),
    SHARED_LOGIN_TITLE(KerbConfManager.KEYS.SHARED_LOGIN_TITLE.key),
    SHARED_LOGIN_SUBTITLE(KerbConfManager.KEYS.SHARED_LOGIN_SUBTITLE.key),
    SHARED_LOGIN_ALTERNATIVE_DIVIDER(KerbConfManager.KEYS.SHARED_LOGIN_ALTERNATIVE_DIVIDER.key),
    SHARED_CANNOT_LOGIN_TEXT(KerbConfManager.KEYS.SHARED_CANNOT_LOGIN_TEXT.key),
    SHARED_CREATE_ACCOUNT_TEXT(KerbConfManager.KEYS.SHARED_CREATE_ACCOUNT_TEXT.key),
    AUTOMATIC_TRADITIONAL_LOGIN_BUTTON_TEXT(KerbConfManager.KEYS.AUTOMATIC_TRADITIONAL_LOGIN_BUTTON_TEXT.key),
    MANUAL_USERNAME_LOGIN_SUBTITLE(KerbConfManager.KEYS.MANUAL_USERNAME_LOGIN_SUBTITLE.key),
    MANUAL_USERNAME_PLACEHOLDER_TEXT(KerbConfManager.KEYS.MANUAL_USERNAME_PLACEHOLDER_TEXT.key),
    MANUAL_CONTINUE_BUTTON_TEXT(KerbConfManager.KEYS.MANUAL_CONTINUE_BUTTON_TEXT.key),

    REDIRECT_REDIRECTION_TEXT(KerbConfManager.KEYS.REDIRECT_REDIRECTION_TEXT.key),
    REDIRECT_CANCEL_REDIRECT_BUTTON_TEXT(KerbConfManager.KEYS.REDIRECT_CANCEL_REDIRECT_BUTTON_TEXT.key),
    REDIRECT_REDIRECTION_HINT(KerbConfManager.KEYS.REDIRECT_REDIRECTION_HINT.key),

    ATLASSIAN_USE_SSO_BUTTON_TEXT(KerbConfManager.KEYS.ATLASSIAN_USE_SSO_BUTTON_TEXT.key),
    ALLOW_LEGACY_SAFE_REDIRECT(KerbConfManager.KEYS.ALLOW_LEGACY_SAFE_REDIRECT.key),
    ALLOW_OIDC_LOGIN_WITHOUT_BROWSER_BINDING(KerbConfManager.KEYS.ALLOW_OIDC_LOGIN_WITHOUT_BROWSER_BINDING.key),
    ALLOW_SAML_LOGIN_WITHOUT_BROWSER_BINDING(KerbConfManager.KEYS.ALLOW_SAML_LOGIN_WITHOUT_BROWSER_BINDING.key),
    ALLOW_MULTIPLE_SAML_ASSERTIONS(KerbConfManager.KEYS.ALLOW_MULTIPLE_SAML_ASSERTIONS.key),
    ALLOW_WEAK_SAML_ENCRYPTION_ALGORITHMS(KerbConfManager.KEYS.ALLOW_WEAK_SAML_ENCRYPTION_ALGORITHMS.key),
    ADDITIONAL_SAML_BASE_URLS(KerbConfManager.KEYS.ADDITIONAL_SAML_BASE_URLS.key),
    ALLOW_ANY_SAML_ISSUER(KerbConfManager.KEYS.ALLOW_ANY_SAML_ISSUER.key),
    ALLOW_HTTP_SAML_METADATA(KerbConfManager.KEYS.ALLOW_HTTP_SAML_METADATA.key),
    WEBSUDO_SSO_ENABLED(KerbConfManager.KEYS.WEBSUDO_SSO_ENABLED.key),
    WEBSUDO_SEND_USERNAME_TO_SSO_ENABLED(KerbConfManager.KEYS.WEBSUDO_SEND_USERNAME_TO_SSO_ENABLED.key),
    CONFIGURED_TARGET_URL_PARAMETERS(KerbConfManager.KEYS.CONFIGURED_TARGET_URL_PARAMETERS.key);

    /**
     * Key string copied from KerbConfManager.KEYS, compared exactly by hasAlias.
     */
    public final String key;
    /**
     * The subset tag in this enum is named configOption rather than configSubset, so code that
     * reads the tag has to use this name here; it is IDP for every constant.
     */
    public final ConfigSubset configOption = ConfigSubset.IDP;

    IDP_SETTINGS(String key) {
      this.key = key;
    }

    /**
     * True only for an exact, case-sensitive match with key, and false for null.
     */
    public boolean hasAlias(String alias) {
      return this.key.equals(alias);
    }
  }

  /**
   * Keys stored under the API token subset, each copied from the same-named KerbConfManager.KEYS
   * constant.
   */
  public enum API_TOKEN_SETTINGS {
    KSSO_CONFIG_VERSION(KerbConfManager.KEYS.KSSO_CONFIG_VERSION.key),
    API_TOKENS_ENABLED(KerbConfManager.KEYS.API_TOKENS_ENABLED.key),
    API_TOKENS_ADDITIONAL_BEARER_KEY(KerbConfManager.KEYS.API_TOKENS_ADDITIONAL_BEARER_KEY.key),
    USER_API_TOKEN_ENABLED(KerbConfManager.KEYS.USER_API_TOKEN_ENABLED.key),
    API_TOKEN_USER_PERMISSION(KerbConfManager.KEYS.API_TOKEN_USER_PERMISSION.key),
    API_TOKEN_ALLOWED_USER_GROUPS(KerbConfManager.KEYS.API_TOKEN_ALLOWED_USER_GROUPS.key),
    LEGACY_API_TOKEN_IP_BLOCKEDLIST(KerbConfManager.KEYS.LEGACY_API_TOKEN_IP_BLOCKEDLIST.key),
    LEGACY_API_TOKEN_IP_UNBLOCKEDLIST(KerbConfManager.KEYS.LEGACY_API_TOKEN_IP_UNBLOCKEDLIST.key),
    API_TOKEN_IP_BLOCKEDLIST(KerbConfManager.KEYS.API_TOKEN_IP_BLOCKEDLIST.key),
    API_TOKEN_IP_UNBLOCKEDLIST(KerbConfManager.KEYS.API_TOKEN_IP_UNBLOCKEDLIST.key),
    API_TOKEN_IP_RESTRICTION_TYPE(KerbConfManager.KEYS.API_TOKEN_IP_RESTRICTION_TYPE.key),
    API_TOKEN_USER_MAX_TIME_RESTRICTION(KerbConfManager.KEYS.API_TOKEN_USER_MAX_TIME_RESTRICTION.key),
    LOCKED_REST_API_ERROR_PAGE_MESSAGE(KerbConfManager.KEYS.LOCKED_REST_API_ERROR_PAGE_MESSAGE.key),
    API_TOKEN_ACCESS_URLS(KerbConfManager.KEYS.API_TOKEN_ACCESS_URLS.key),
    API_TOKEN_GROUP_TIME_RESTRICTIONS(KerbConfManager.KEYS.API_TOKEN_GROUP_TIME_RESTRICTIONS.key);

    /**
     * Key string taken from KerbConfManager.KEYS, used as-is by hasAlias.
     */
    public final String key;
    /**
     * Named configOption as in IDP_SETTINGS, and set to API_TOKENS for every constant by the field
     * initializer.
     */
    public final ConfigSubset configOption = ConfigSubset.API_TOKENS;

    API_TOKEN_SETTINGS(String key) {
      this.key = key;
    }

    /**
     * Exact string match against key; a null alias yields false.
     */
    public boolean hasAlias(String alias) {
      return this.key.equals(alias);
    }
  }

  /**
   * Keys stored under the user cleanup subset: the shared version key plus the two cleanup rule
   * keys.
   */
  public enum USER_CLEANUP_SETTINGS {
    KSSO_CONFIG_VERSION(KerbConfManager.KEYS.KSSO_CONFIG_VERSION.key),
    USER_CLEANUP_RULE(KerbConfManager.KEYS.USER_CLEANUP_RULE.key),
    JSM_CLEANUP_RULE(KerbConfManager.KEYS.JSM_CLEANUP_RULE.key);
    public final String key;
    /**
     * Field initializer, so all three constants carry USER_CLEANUP.
     */
    public final ConfigSubset configSubset = ConfigSubset.USER_CLEANUP;

    USER_CLEANUP_SETTINGS(String key) {
      this.key = key;
    }

    /**
     * Compares alias with key exactly, the same way as the other settings enums.
     */
    public boolean hasAlias(String alias) {
      return this.key.equals(alias);
    }
  }


}
