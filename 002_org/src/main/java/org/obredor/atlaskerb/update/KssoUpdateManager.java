/*
 * Migrates stored plugin configuration when the saved config version differs from the running one
 * and the change is breaking. doUpdate checks that need, backs up the config, and then runs three
 * nested updaters in order: plugin settings (CSRF check and IP restriction conversion), API token
 * migration, and identity provider configuration. It writes the running version into the config
 * only when every message reports success, so a failed run is retried later. IP restriction
 * conversions that fail are stored as JSON under the upgrade-failures key, and their new blocked
 * list is set to block everything. As each failure is fixed it is removed, and clearing the last
 * one writes the version. All of this state lives in the shared KerbConfManager key-value store.
 */
package org.obredor.atlaskerb.update;

import com.obtetro.jsonmapping.JsonMapping;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.Value;
import io.vavr.collection.List;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.util.Arrays;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.IpRestrictionConfig;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.backup.BackupService;
import org.obredor.atlaskerb.restapi.access.TokenEndpointService;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.update.data.UpdateMessage;
import org.obredor.atlaskerb.update.data.UpdatePluginSettingsEntryResult;
import org.obredor.atlaskerb.utils.InternetAddressUtils;
import org.obredor.atlaskerb.utils.KssoStringUtils;
import org.obredor.atlaskerb.utils.ListParseUtils;
import org.obredor.atlaskerb.utils.PageNameUtils;
import org.obredor.atlaskerb.utils.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring component whose constructor builds the three updater helpers from the injected services
 * rather than receiving them.
 */
@Component
public class KssoUpdateManager {

    private static final Logger log = LoggerFactory.getLogger(KssoUpdateManager.class);

    private final KerbConfManager kerbConfManager;
    private final ApiTokenService apiTokenService;
    private final TokenEndpointService tokenEndpointService;
    private final IdpConfManager idpConfManager;
    private final BackupService backupService;

    private final KerbConfManagerUpdate pluginSettingsUpdate;
    private final IdpConfigurationUpdate idpConfigurationUpdate;
    private final ActiveObjectsUpdate activeObjectsSettingsUpdate;

    @Inject
    public KssoUpdateManager(
            KerbConfManager kerbConfManager,
            ApiTokenService apiTokenService,
            TokenEndpointService tokenEndpointService,
            IdpConfManager idpConfManager,
            BackupService backupService
    ) {
        this.kerbConfManager = kerbConfManager;
        this.apiTokenService = apiTokenService;
        this.tokenEndpointService = tokenEndpointService;
        this.idpConfManager = idpConfManager;
        // The helpers wrap the same manager instances held here, so settings they write are what
        // the version and failure checks below read back.
        this.pluginSettingsUpdate = new KerbConfManagerUpdate(kerbConfManager);
        this.idpConfigurationUpdate = new IdpConfigurationUpdate(idpConfManager);
        this.activeObjectsSettingsUpdate = new ActiveObjectsUpdate(apiTokenService, tokenEndpointService);
        this.backupService = backupService;
    }

    /**
     * Updates the version of the saved config
     * and updates the config fields that need updating.
     */
    public List<UpdateMessage> doUpdate() {
        log.info("Running update routine of Obredor SSO Enterprise.");

        // The outer try turns any exception from the checks, the backup or the updaters into a
        // single FAILURE message, and any messages gathered so far are dropped.
        try {
            // Returns without a backup when the versions match, the change is not breaking, or no
            // data is stored, for example on a fresh install.
            if (!isKssoConfigUpdateNeeded()) {
                log.info("Config already up to date. Skipping update.");
                return List.of(
                        new UpdateMessage(ResultCode.SUCCESS, "Configuration is already up to date.")
                );
            }
            log.info("Version change indicates update of Obredor SSO Enterprise needed.");

            // The backup is taken before anything is written, so a failed backup aborts the update
            // with all settings unchanged.
            boolean isBackupSuccess = saveBackupOfConfig();
            if (!isBackupSuccess) {
                return List.of(
                        new UpdateMessage(ResultCode.FAILURE, "Failed to take a backup of config. Update was aborted.")
                );
            }

            // The argument to each appendAll is evaluated first, so all three updaters always run,
            // even when an earlier one reported a failure.
            List<UpdateMessage> updateMessages = pluginSettingsUpdate.run()
                    .appendAll(activeObjectsSettingsUpdate.run())
                    .appendAll(idpConfigurationUpdate.run());

            // On any failure the saved version is left as it was, so isKssoConfigUpdateNeeded
            // still sees differing versions and the update runs again next time.
            if (!updateMessages.forAll(UpdateMessage::isSuccess)) {
                log.warn("Failed to update some settings during configuration update of Obredor SSO Enterprise.");
                return updateMessages;
            }

            log.info("Successful update of Obredor SSO Enterprise. Updating version in config.");
            // The inner try keeps a failed version write from reaching the outer catch, so the
            // successful messages survive and VERSION_CHANGE_FAILURE is appended to them.
            try {
                kerbConfManager.updateKssoVersionInConfig();
                return updateMessages.append(
                        new UpdateMessage(ResultCode.SUCCESS, "Updated version in config")
                );
            } catch (Exception e) {
                log.error("Encountered an error while updating the version of config.");
                return updateMessages.append(
                        new UpdateMessage(
                                ResultCode.VERSION_CHANGE_FAILURE,
                                "Could not update the configuration version. Please re-try to confirm the update."
                        )
                );
            }
        } catch (Exception e) {
            String msg = "Encountered an error during configuration update of Obredor SSO Enterprise";
            log.error(msg, e);
            return List.of(
                    new UpdateMessage(ResultCode.FAILURE, msg)
            );
        }
    }

    /**
     * True as soon as any one of the five stores reports data, checked left to right with
     * short-circuiting.
     */
    public boolean isAnyDataConfigured() {
        return kerbConfManager.isAnySettingsConfigured()
                || idpConfManager.isAnySettingsConfigured()
                || idpConfManager.isAnyProvidersSaved()
                || apiTokenService.isAnyApiTokensConfigured()
                || tokenEndpointService.isAnyTokenEndpointsConfigured()
        ;
    }

    /**
     * Returns the raw error data of the first stored failure whose old key is the given enum
     * constant, or null when no failure matches. Despite its name, the parameter accepts any key.
     */
    public static String dataWithErrorMessages(List<UpdatePluginSettingsEntryResult> upgradeFailures, KerbConfManager.KEYS restIpBlockedlist) {
        return upgradeFailures.find(upgradeConfigEntryResult ->
                        upgradeConfigEntryResult.getOldConfigurationKey() == restIpBlockedlist
                )
                .map(UpdatePluginSettingsEntryResult::getDataWithErrorMessages)
                .getOrNull();
    }

    /**
     * Versions count as equal when both are present and equal, or both are absent; if only one is
     * known they differ. Example: saved 5.6.0 and running 5.7.1 differ, and 5.6.0 < 5.7.0 makes
     * the API token check true, so the change is breaking. Saved 5.7.0 and running 5.8.0 pass none
     * of the three checks, so the result is false.
     */
    public boolean isBreakingChangesInNewVersion() {
        Option<Version> maybeRunningVersion = KerbConfManager.getRunningKssoVersion();
        Option<Version> maybeSavedKssoVersion = kerbConfManager.getSavedKssoVersion();
        boolean versionsAreEqual = maybeRunningVersion
                .exists(version -> maybeSavedKssoVersion.exists(version::equals))
                || maybeRunningVersion.isEmpty() && maybeSavedKssoVersion.isEmpty();


        // A missing saved version, or one with no major part, is treated as coming from before
        // version 5.
        boolean isUpdateFromMajorVersion4xOrUnknown = maybeSavedKssoVersion
                .flatMap(Version::getMajor)
                .map(major -> major < 5)
                .getOrElse(true);

        return !versionsAreEqual && (
                isUpdateFromMajorVersion4xOrUnknown
                        || activeObjectsSettingsUpdate.isBreakingApiTokens(kerbConfManager)
                        || pluginSettingsUpdate.isBreakingCsrfCheck()
        );
    }

    /**
     * Tells whether we are migrating from before the api token migration in version 4.3.0<br>
     * @param savedVersion is the version of the installed obredor sso
     * @param runningVersion is the autodetected version of the running plugin version
     * @return true if the saved version is at most 4.3.0 and the running version is above it
     */
    public static boolean isUpdateApiTokenFromBeforeVersion43(Version savedVersion, Version runningVersion) {
        // Example: saved 4.3.0 and running 4.3.1 gives true. Saved 4.2.9 and running 4.3.0 gives
        // false, because the running version must be strictly above 4.3.0.
        Version lastVersionBeforeBreakingApiToken = new Version("4.3.0");
        return (
                savedVersion.compareTo(lastVersionBeforeBreakingApiToken) <= 0
                && runningVersion.compareTo(lastVersionBeforeBreakingApiToken) > 0
        );
    }

    /**
     * Tells whether we are migrating from before the api token migration in version 5.7.0<br>
     * @param savedVersion is the version of the installed K-SSO
     * @param runningVersion is the autodetected version of the running plugin version
     * @return true if the saved version is below 5.7.0 and the 4.3.0 migration does not apply
     */
    public static boolean isUpdateApiTokenFromBeforeVersion57(Version savedVersion, Version runningVersion) {
        // Example: saved 4.2.0 and running 5.0.0 gives false, because the 4.3.0 case applies.
        // Saved 5.0.0 and running 5.8.0 gives true. Saved 4.2.0 and running 4.3.0 gives true,
        // because the 4.3.0 case needs a running version above 4.3.0.
        Version versionWithNewApiTokens = new Version("5.7.0");
        return (
                !isUpdateApiTokenFromBeforeVersion43(savedVersion, runningVersion)
                && savedVersion.compareTo(versionWithNewApiTokens) < 0
        );
    }

    /**
     * @return Returns true if there is plugin data that needs to be updated.
     */
    public boolean isKssoConfigUpdateNeeded() {
        // The data stores are only queried when the version check already reports a breaking
        // change.
        return isBreakingChangesInNewVersion() && isAnyDataConfigured();
    }

    /**
     * Parsed from the stored JSON on every call; nothing is cached.
     */
    public List<UpdatePluginSettingsEntryResult> getUpdateFailures() {
        return pluginSettingsUpdate.getUpdateFailures();
    }

    public boolean hasUpdateFailures() {
        return pluginSettingsUpdate.hasUpdateFailures();
    }

    /**
     * Removes the failure from the store and, once none are left, writes the running version.
     */
    public void removeUpdateFailureAfterFix(KerbConfManager.KEYS oldConfigurationKey) {
        pluginSettingsUpdate.removeUpdateFailureAfterFix(oldConfigurationKey);
    }

    /**
     * Finds the stored failure for the key, splits its error data on newlines, and keeps only
     * entries that InternetAddressUtils reports as invalid permissions. Those entries are joined
     * with comma and space. Returns null when no failure exists for the key.
     */
    public static @Nullable String onlyIpRestrictErrorMessagesCommaSeparated(
            List<UpdatePluginSettingsEntryResult> upgradeFailures,
            KerbConfManager.KEYS key
    ) {
        return upgradeFailures.find(upgradeConfigEntryResult ->
                        upgradeConfigEntryResult.getOldConfigurationKey() == key
                )
                .map(UpdatePluginSettingsEntryResult::getDataWithErrorMessages)
                .map(ListParseUtils::parseListFromNewlines)
                .map(KssoUpdateManager::onlyIpRestrictErrorMessagesCommaSeparated)
                .getOrNull();
    }

    /**
     * A null list gives null. Otherwise only the invalid permissions remain before the entries are
     * joined.
     */
    public static @Nullable String onlyIpRestrictErrorMessagesCommaSeparated(List<String> ipRestrictionPermissions) {
        return Option.of(ipRestrictionPermissions)
                .map(permissions -> permissions.filter(InternetAddressUtils::isNotValidPermission))
                .map(ListParseUtils::iterableToCommaSeparatedAndSpacedString)
                .getOrNull();
    }

    /**
     * Each code's string value equals its constant name.
     */
    public enum ResultCode {
        SUCCESS("SUCCESS"),
        FAILURE("FAILURE"),
        VERSION_CHANGE_FAILURE("VERSION_CHANGE_FAILURE"),
        NONE("NONE");

        private final String value;

        ResultCode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Logs the from and to versions, using "<unknown version>" for any that are absent, and labels
     * the backup the same way. It returns false instead of throwing, so doUpdate can abort with
     * its own message.
     */
    private boolean saveBackupOfConfig() {
        Option<Version> runningKssoVersion = KerbConfManager.getRunningKssoVersion();
        // peek logs when a saved version exists and onEmpty logs when it does not. Both return the
        // same Option, so savedKssoVersion still holds the saved version.
        Option<Version> savedKssoVersion = kerbConfManager.getSavedKssoVersion()
                .peek(version -> log.info(
                        "Migrating the Obredor SSO Enterprise configuration from version " + version.stringValue + " to version "
                                + runningKssoVersion.map(Version::stringValue).getOrElse("<unknown version>")
                ))
                .onEmpty(() -> log.info("Migrating the Obredor SSO Enterprise configuration from <unknown version>  to version "
                        + runningKssoVersion.map(Version::stringValue).getOrElse("<unknown version>")));

        log.info("Preparing for configutation update: Create a backup of Obredor SSO Enterprise configuration...");
        try {
            backupService.createBackup("Backup before update of config from version " + savedKssoVersion.map(Version::stringValue).getOrElse("<unknown version>")
                    + " to " + runningKssoVersion.map(Version::stringValue).getOrElse("<unknown version>"));
            return true;
        } catch (Exception e) {
            log.error("We encountered an error while saving backup of Obredor SSO Enteprise configuration: ", e);
            return false;
        }
    }

    /**
     * Wraps the API token migration as a single message; it takes the config manager as an
     * argument only for the version check.
     */
    static class ActiveObjectsUpdate {
        private final ApiTokenService apiTokenService;
        private final TokenEndpointService tokenEndpointService;

        public ActiveObjectsUpdate(
                ApiTokenService apiTokenService,
                TokenEndpointService tokenEndpointService
        ) {
            this.apiTokenService = apiTokenService;
            this.tokenEndpointService = tokenEndpointService;
        }

        @NotNull List<UpdateMessage> run() {
            return List.of(updateApiTokens());
        }

        @NotNull
        private UpdateMessage updateApiTokens() {
            // The boolean from the token service maps directly to SUCCESS or FAILURE.
            return apiTokenService.migrateOldSettings()
                    ? new UpdateMessage(ResultCode.SUCCESS, "Successfully updated Obredor SSO Enterprise API Tokens to new format.")
                    : new UpdateMessage(ResultCode.FAILURE, "Failed to updated Obredor SSO Enterprise API Tokens to new format.");
        }

        /**
         * Example: saved 5.6.3 gives true and saved 5.7.0 gives false. A missing saved version
         * counts as breaking.
         */
        boolean isBreakingApiTokens(KerbConfManager kerbConfManager) {
            Version versionWithNewFieldsInApiToken = new Version("5.7.0");
            return kerbConfManager.getSavedKssoVersion()
                    .map(version -> version.compareTo(versionWithNewFieldsInApiToken) < 0)
                    .getOrElse(true);
        }
    }

    /**
     * run returns an empty list, so this step adds no messages and cannot make doUpdate fail.
     */
    static class IdpConfigurationUpdate {
        private final IdpConfManager idpConfManager;

        public IdpConfigurationUpdate(
                IdpConfManager idpConfManager
        ) {
            this.idpConfManager = idpConfManager;
        }

        List<UpdateMessage> run() {
            return List.empty();
        }
    }

    static class KerbConfManagerUpdate {
        private final KerbConfManager kerbConfManager;

        public KerbConfManagerUpdate(
                KerbConfManager kerbConfManager
        ) {
            this.kerbConfManager = kerbConfManager;
        }

        List<UpdateMessage> run() {
            // Both steps always run, the CSRF check first.
            return List.of(
                    updateCsrfCheck(),
                    updateIpRestrictions()
            );
        }

        /**
         * Same rule as the API token check, but with 5.5.2 as the cutoff: saved 5.5.1 or an
         * unknown saved version gives true.
         */
        boolean isBreakingCsrfCheck() {
            Version versionWithNewCsrfCheck = new Version("5.5.2");
            return kerbConfManager.getSavedKssoVersion()
                    .map(version -> version.compareTo(versionWithNewCsrfCheck) < 0)
                    .getOrElse(true);
        }

        /**
         * Forces the origin check on only when the saved version predates 5.5.2. Otherwise it
         * reports success without writing anything.
         */
        private UpdateMessage updateCsrfCheck() {
            if (isBreakingCsrfCheck()) {
                return kerbConfManager.setCsrfOriginCheckEnabled(true)
                        ? new UpdateMessage(ResultCode.SUCCESS, "Successfully upgraded CSRF origin header check to new format.")
                        : new UpdateMessage(ResultCode.FAILURE, "Failed to upgrade CSRF origin header check to new format.");
            }
            return new UpdateMessage(ResultCode.SUCCESS, "No need to update CSRF origin header check.");
        }

        /**
         * Converts the old lists of ip restrictions
         * to the new format that was introduced in version 5
         */
        private @NotNull UpdateMessage updateIpRestrictions() {
            // When nothing needs converting the list is empty, so forAll is true and the message
            // is SUCCESS. Every per-key result is attached to the message.
            List<UpdatePluginSettingsEntryResult> convertedIpRestrictionsResults = convertOldIpRestrictionsToVersion5();

            return convertedIpRestrictionsResults.forAll(UpdatePluginSettingsEntryResult::isSuccess)
                    ? new UpdateMessage(
                    ResultCode.SUCCESS,
                    "Successfully upgraded Obredor SSO Enterprise IP restrictions to new format.",
                    convertedIpRestrictionsResults
            )
                    : new UpdateMessage(
                    ResultCode.FAILURE,
                    "Failed to upgrade Obredor SSO Enterprise IP restrictions to new format.",
                    convertedIpRestrictionsResults
            );
        }

        /**
         * An absent, blank or unparsable failure store gives an empty list, so this returns false.
         */
        boolean hasUpdateFailures() {
            return getUpdateFailures().size() > 0;
        }

        /**
         * isNotBlank treats null as blank, so keys with no stored value simply count as empty.
         */
        boolean hasSavedOldV4IpRestrictions() {
            // Only these seven old keys are consulted to decide whether any old IP restriction data
            // exists.
            return List.of(
                            KerbConfManager.KEYS.GLOBAL_IP_BLOCKEDLIST,
                            KerbConfManager.KEYS.GLOBAL_IP_UNBLOCKEDLIST,
                            KerbConfManager.KEYS.REST_IP_BLOCKEDLIST,
                            KerbConfManager.KEYS.REST_IP_UNBLOCKEDLIST,
                            KerbConfManager.KEYS.API_TOKEN_IP_BLOCKEDLIST,
                            KerbConfManager.KEYS.API_TOKEN_IP_UNBLOCKEDLIST,
                            KerbConfManager.KEYS.HEADER_USERNAME_IP_UNBLOCKEDLIST
                    )
                    .map(key -> (String) kerbConfManager.get(key))
                    .exists(StringUtils::isNotBlank);
        }

        /**
         * Converts the failures to JSON and writes them only if every one serialises. Otherwise it
         * logs the first error and leaves the stored value unchanged. An empty input writes an
         * empty array, which clears earlier failures.
         */
        private void saveUpdateFailures(List<UpdatePluginSettingsEntryResult> failedResults) {
            List<Try<JSONObject>> maybeJsonList = failedResults
                    .filter(UpdatePluginSettingsEntryResult::isFailure)
                    .map(JsonMapping.Write::objectAsJson);

            if (maybeJsonList.forAll(Try::isSuccess)) {
                JSONArray resultsToSave = new JSONArray(maybeJsonList.map(Try::get).toJavaList());
                kerbConfManager.put(KerbConfManager.KEYS.UPGRADE_FAILURES, resultsToSave.toString());
            } else {
                maybeJsonList.find(Try::isFailure)
                        .map(Try::getCause)
                        .peek(throwable -> log.error("Encountered an error while saving the upgrade results: ", throwable));
            }
        }

        private List<UpdatePluginSettingsEntryResult> convertOldIpRestrictionsToVersion5() {
            // Read before the guard. Only the per-key filter below uses it.
            IpRestrictionConfig ipRestrictionConfig = kerbConfManager.getIpRestrictionConfig();
            // Skips conversion when no old data is stored or the saved major version is 5 or
            // higher.
            if (!hasSavedOldV4IpRestrictions() || !isVersionWithOldIpRestrictions()) {
                log.info("No conversion needed for Obredor SSO IP restrictions. Skipping conversion.");
                return List.empty();
            }

            log.info("Converting old IP restrictions to new format introduced in K-SSO Enterprise version 5");
            // A key is converted only when its feature is enabled, its restriction type is not
            // UNRESTRICTED, and its old value is not blank. REST keys also need REST
            // authentication enabled. Keys matching no branch keep false and are filtered out.
            List<UpdatePluginSettingsEntryResult> results = ipRestrictionKeysToUpdate()
                    .filter(oldKeyAndNewKey -> {
                        boolean isSettingConfigured = false;
                        if (oldKeyAndNewKey._1().equals(KerbConfManager.KEYS.GLOBAL_IP_BLOCKEDLIST)
                                || oldKeyAndNewKey._1().equals(KerbConfManager.KEYS.GLOBAL_IP_UNBLOCKEDLIST)) {
                            isSettingConfigured = kerbConfManager.isKerberosEnabled()
                                    && (ipRestrictionConfig.getGlobalRestrictionType() != KerbConfManager.IpRestrictionType.UNRESTRICTED);
                        } else if (oldKeyAndNewKey._1().equals(KerbConfManager.KEYS.REST_IP_BLOCKEDLIST)
                                || oldKeyAndNewKey._1().equals(KerbConfManager.KEYS.REST_IP_UNBLOCKEDLIST)) {
                            isSettingConfigured = kerbConfManager.isKerberosEnabled()
                                    && kerbConfManager.isRestAuthEnabled()
                                    && (ipRestrictionConfig.getRestRestrictionType() != KerbConfManager.IpRestrictionType.UNRESTRICTED);
                        } else if (oldKeyAndNewKey._1().equals(KerbConfManager.KEYS.API_TOKEN_IP_BLOCKEDLIST)
                                || oldKeyAndNewKey._1().equals(KerbConfManager.KEYS.API_TOKEN_IP_UNBLOCKEDLIST)) {
                            isSettingConfigured = kerbConfManager.isApiTokensEnabled()
                                    && (ipRestrictionConfig.getApiTokenRestrictionType() != KerbConfManager.IpRestrictionType.UNRESTRICTED);
                        }
                        return isSettingConfigured && StringUtils.isNotBlank((String) kerbConfManager.get(oldKeyAndNewKey._1()));
                    })
                    .map(this::convertAndSaveRestrictions);

            // A fully successful run passes an empty list here, which overwrites any failures
            // stored earlier with an empty array.
            saveUpdateFailures(results.filter(UpdatePluginSettingsEntryResult::isFailure)); // only save failures
            // The cache is flushed only when every conversion succeeded, which includes the case
            // of no conversions at all.
            if (results.forAll(UpdatePluginSettingsEntryResult::isSuccess)) {
                kerbConfManager.flushOneMinuteCache();
            }
            return results;
        }

        /**
         * Same rule as the major-version check in isBreakingChangesInNewVersion: a missing version
         * counts as older than 5.
         */
        private boolean isVersionWithOldIpRestrictions() {
            return kerbConfManager.getSavedKssoVersion()
                    .flatMap(Version::getMajor)
                    .map(major -> major < 5)
                    .getOrElse(true);
        }

        /**
         * Writes a match-everything pattern into the new key, but only for the three blocked-list
         * keys. For unblocked lists a failed conversion leaves the new key unwritten.
         */
        private void blockEveryPatternInBlockedListDueToFailedUpdate(KerbConfManager.KEYS oldConfigKey, KerbConfManager.KEYS newConfigKey) {
            // The trailing line separator matches the newline-separated list format used for the
            // converted lists.
            String blockEveryIpAddressPattern = "^.*$" + System.lineSeparator();

            java.util.List<KerbConfManager.KEYS> blockedListConfigKeys = Arrays.asList(
                    KerbConfManager.KEYS.REST_IP_BLOCKEDLIST,
                    KerbConfManager.KEYS.GLOBAL_IP_BLOCKEDLIST,
                    KerbConfManager.KEYS.API_TOKEN_IP_BLOCKEDLIST
            );
            if (blockedListConfigKeys.contains(oldConfigKey)) {
                kerbConfManager.put(newConfigKey, blockEveryIpAddressPattern);
            }
        }

        /**
         * A missing or blank value makes toTry fail, and malformed JSON makes mapTry fail; both
         * give an empty list. optJSONObject returns null for non-object entries, which become
         * failed Trys and are dropped. Entries that fail mapping are logged and dropped. Example:
         * an array of two valid result objects and one string gives two results.
         */
        List<UpdatePluginSettingsEntryResult> getUpdateFailures() {
            return Option.of((String) kerbConfManager.get(KerbConfManager.KEYS.UPGRADE_FAILURES))
                    .filter(StringUtils::isNotBlank)
                    .toTry()
                    .mapTry(source -> {
                        JSONArray jsonArray = new JSONArray(source);
                        java.util.List<JSONObject> jsonObjects = new java.util.ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObjects.add(jsonArray.optJSONObject(i));
                        }

                        return List.ofAll(jsonObjects)
                                .map(Option::of)
                                .map(Value::toTry)
                                .map(maybeJson -> maybeJson.flatMap(json -> JsonMapping.Read.<UpdatePluginSettingsEntryResult>valueFromJson(
                                                json,
                                                UpdatePluginSettingsEntryResult.class
                                        )
                                                .onFailure(error -> log.error("JSON error while reading config upgrade result: ", error))
                                        )
                                )
                                .filter(Try::isSuccess)
                                .map(Try::get);
                    })
                    .getOrElse(List.empty());
        }

        /**
         * Only the first failure with the key is removed, and the store is rewritten even when no
         * failure matched.
         */
        public void removeUpdateFailureAfterFix(KerbConfManager.KEYS oldConfigurationKey) {
            List<UpdatePluginSettingsEntryResult> resultsReduced = getUpdateFailures()
                    .removeFirst(failure -> failure.getOldConfigurationKey() == oldConfigurationKey);

            saveUpdateFailures(resultsReduced);

            // Writing the version here makes the versions equal, so doUpdate will not run the
            // migration again.
            if (!hasUpdateFailures()) {
                kerbConfManager.updateKssoVersionInConfig();
            }
        }

        /**
         * Every result carries the old key plus a link and title for the new key's config page;
         * the link is the plugin root URL joined to the page's relative URL.
         */
        @NotNull
        private UpdatePluginSettingsEntryResult convertAndSaveRestrictions(Tuple2<KerbConfManager.KEYS, KerbConfManager.KEYS> oldKeyAndNewKey) {

            List<Either<String, String>> convertedRestrictions = InternetAddressUtils
                    .Versioning
                    .convertOldIpRestrictionFormatToVersion5Format((String) kerbConfManager.get(oldKeyAndNewKey._1()));

            // Nothing came back from the conversion, so it reports success without writing the new
            // key.
            if (convertedRestrictions.isEmpty()) {
                return new UpdatePluginSettingsEntryResult(
                        ResultCode.SUCCESS,
                        "No data for conversion found.",
                        oldKeyAndNewKey._1(),
                        kerbConfManager.getPluginRootUrl() + "/" + PageNameUtils.getConfigPageRelativeUrl(oldKeyAndNewKey._2()).getOrNull(),
                        PageNameUtils.getConfigPageTitle(oldKeyAndNewKey._2()).getOrNull()
                );
            }

            // Succeeds only when every entry converted and every converted value is a valid
            // permission list.
            if (isIpRestrictionConversionSuccessful(convertedRestrictions)) {

                // The converted values are joined with newlines and written to the new key; the
                // old key's value is left in place.
                String convertedIpRestrictions = ListParseUtils.listToStringWithNewlines(
                        convertedRestrictions.map(Either::get)
                );
                log.info("Converted " + oldKeyAndNewKey._1().name());

                kerbConfManager.put(oldKeyAndNewKey._2(), convertedIpRestrictions);
                return new UpdatePluginSettingsEntryResult(
                        ResultCode.SUCCESS,
                        "Conversion succeeded for " + oldKeyAndNewKey._1().key,
                        oldKeyAndNewKey._1(),
                        kerbConfManager.getPluginRootUrl() + "/" + PageNameUtils.getConfigPageRelativeUrl(oldKeyAndNewKey._2()).getOrNull(),
                        PageNameUtils.getConfigPageTitle(oldKeyAndNewKey._2()).getOrNull()
                );
            } else {
                log.error("Conversion failed for " + oldKeyAndNewKey._1().name());

                // getOrElse returns the right value for a Right and the left value for a Left, so
                // the list keeps every entry, converted and failed, in the original order.
                List<String> failedConversions = convertedRestrictions.map(either -> either.getOrElse(either::getLeft));
                log.error("Failed conversion: " + ListParseUtils.listToSeparatedString(failedConversions, KssoStringUtils.StringLiteral.COMMA));

                // Block every address in the new blocked list until the failed conversion has been fixed
                blockEveryPatternInBlockedListDueToFailedUpdate(oldKeyAndNewKey._1(), oldKeyAndNewKey._2());
                // The newline-joined entries become the stored error data, which
                // onlyIpRestrictErrorMessagesCommaSeparated later filters down to the invalid
                // ones.
                return new UpdatePluginSettingsEntryResult(
                        ResultCode.FAILURE,
                        "Conversion failed for " + oldKeyAndNewKey._1().key,
                        oldKeyAndNewKey._1(),
                        kerbConfManager.getPluginRootUrl() + "/" + PageNameUtils.getConfigPageRelativeUrl(oldKeyAndNewKey._2()).getOrNull(),
                        PageNameUtils.getConfigPageTitle(oldKeyAndNewKey._2()).getOrNull(),
                        ListParseUtils.listToStringWithNewlines(failedConversions)
                );
            }
        }

        /**
         * An empty list gives false, though convertAndSaveRestrictions handles the empty case
         * before calling this. Every element must be a Right whose value passes
         * isValidPermissionList.
         */
        boolean isIpRestrictionConversionSuccessful(List<Either<String, String>> convertedGlobalIpBlockedListEither) {
            return !convertedGlobalIpBlockedListEither.isEmpty()
                    && convertedGlobalIpBlockedListEither.forAll(Either::isRight)
                    && convertedGlobalIpBlockedListEither.filter(Either::isRight)
                    .map(Either::get)
                    .forAll(InternetAddressUtils::isValidPermissionList);
        }

        /**
         * The seven pairs are converted in this order, which is also the order of the returned
         * results.
         */
        private static List<Tuple2<KerbConfManager.KEYS, KerbConfManager.KEYS>> ipRestrictionKeysToUpdate() {
            // The first value in the tuple is the old config key name
            // The second value in the tuple is the new config key name
            return List.of(
                    Tuple.of(KerbConfManager.KEYS.GLOBAL_IP_BLOCKEDLIST, KerbConfManager.KEYS.GLOBAL_v5_IP_BLOCKEDLIST),
                    Tuple.of(KerbConfManager.KEYS.GLOBAL_IP_UNBLOCKEDLIST, KerbConfManager.KEYS.GLOBAL_v5_IP_UNBLOCKEDLIST),
                    Tuple.of(KerbConfManager.KEYS.REST_IP_BLOCKEDLIST, KerbConfManager.KEYS.REST_v5_IP_BLOCKEDLIST),
                    Tuple.of(KerbConfManager.KEYS.REST_IP_UNBLOCKEDLIST, KerbConfManager.KEYS.REST_v5_IP_UNBLOCKEDLIST),
                    Tuple.of(KerbConfManager.KEYS.API_TOKEN_IP_BLOCKEDLIST, KerbConfManager.KEYS.API_TOKEN_v5_IP_BLOCKEDLIST),
                    Tuple.of(KerbConfManager.KEYS.API_TOKEN_IP_UNBLOCKEDLIST, KerbConfManager.KEYS.API_TOKEN_v5_IP_UNBLOCKEDLIST),
                    Tuple.of(KerbConfManager.KEYS.HEADER_USERNAME_IP_UNBLOCKEDLIST, KerbConfManager.KEYS.HEADER_USERNAME_v5_IP_UNBLOCKEDLIST)
            );
        }
    }
}
