/*
 * Migrates the saved SSO configuration to the running version when the saved version crosses a
 * known breaking change. doUpdate first asks isKssoConfigUpdateNeeded, then takes a backup, then
 * runs the steps in the nested GlobalConfigUpdate. It writes the running version into the config
 * only when every step succeeds, so a partly failed run is detected as needed again later.
 * GlobalConfigUpdate also keeps a JSON list of failed entries under CONFIG_UPDATE_FAILURES;
 * clearing the last of them through removeUpdateFailureAfterFix stamps the version too. All
 * persistent state lives in KerbConfManager; this class holds only its collaborators.
 */
package org.obredor.atlaskerb.update;

import com.obtetro.jsonmapping.JsonMapping;

import io.vavr.Value;
import io.vavr.collection.List;
import io.vavr.control.Option;
import io.vavr.control.Try;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.backup.BackupService;
import org.obredor.atlaskerb.hostapp.CleanupHostApp;
import org.obredor.atlaskerb.hostapp.CleanupHostAppFactoryV1;
import org.obredor.atlaskerb.update.data.UpdateMessage;
import org.obredor.atlaskerb.update.data.UpdatePluginSettingsEntryResult;
import org.obredor.atlaskerb.utils.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class KssoUpdateManagerCleanup {

    private final KerbConfManager kerbConfManager;

    private final GlobalConfigUpdate globalConfigUpdate;
    private final BackupService backupService;

    private static final Logger log = LoggerFactory.getLogger(KssoUpdateManagerCleanup.class);

    @Inject
    public KssoUpdateManagerCleanup(KerbConfManager kerbConfManager, BackupService backupService, CleanupHostAppFactoryV1 hostAppFactory) {
        this.kerbConfManager = kerbConfManager;
        // Built here rather than injected, so it shares the same KerbConfManager; the host app is
        // taken from the factory once, at construction.
        this.globalConfigUpdate = new GlobalConfigUpdate(kerbConfManager, hostAppFactory);
        this.backupService = backupService;
    }

    /**
     * Order is fixed: need check, backup, migration, version stamp. Any exception thrown by the
     * check, the backup helper or the migration ends in the outer catch and yields a single
     * FAILURE message.
     */
    public List<UpdateMessage> doUpdate() {
        log.info("Running update routine of Obredor SSO Enterprise.");
        try {
            if (!isKssoConfigUpdateNeeded()) {
                log.info("Config already up to date. Skipping update.");
                return List.of(new UpdateMessage(ResultCode.SUCCESS, "Configuration is already up to date."));
            }
            else {
                log.info("Version change indicates update of Obredor SSO Enterprise needed.");
            }
            // Save backup of config
            var isBackupSuccess = saveBackupOfConfig();
            // Aborting here means no setting is touched when there is no copy to restore from.
            if (!isBackupSuccess) {
                return List.of(new UpdateMessage(ResultCode.FAILURE, "Failed to take a backup of config. Update was aborted."));
            }
            // Run upgrade
            List<UpdateMessage> updateMessages = globalConfigUpdate.run();
            // Check result of update
            if (!updateMessages.forAll(UpdateMessage::isSuccess)) {
                log.warn("Failed to update some settings during configuration update of Obredor SSO Enterprise:");
                // Joins the message strings with commas, e.g. [A, B] becomes "A, B"; an empty list
                // gives "".
                log.info("Successful updates: " + updateMessages.filter(UpdateMessage::isSuccess).map(UpdateMessage::toString).intersperse(", ").foldLeft("", String::concat));
                log.warn("Failed updates: " + updateMessages.filter(UpdateMessage::isFailure).map(UpdateMessage::toString).intersperse(", ").foldLeft("", String::concat));
                return updateMessages;
            } else {
                log.info("Successful update of Obredor SSO Enterprise. Updating version in config.");
                try {
                    // Once the saved version equals the running version,
                    // isBreakingChangesInNewVersion returns false and later runs skip migration.
                    kerbConfManager.updateKssoVersionInConfig();
                    return updateMessages.append(new UpdateMessage(ResultCode.SUCCESS, "Updated version in config"));
                }
                catch (Exception e) {
                    log.error("Encountered an error while updating the version of config.");
                    // Settings were migrated but the version was not stamped, so the whole routine
                    // will run again; a distinct code lets callers tell this apart from a plain
                    // failure.
                    return updateMessages.append(new UpdateMessage(ResultCode.VERSION_CHANGE_FAILURE, "Could not update the configuration version. Please re-try to confirm the update."));
                }
            }
        }
        catch (Exception e) {
            var msg = "Encountered an error during configuration update of Obredor SSO Enterprise. Please try again or refer to the logs for more information about what went wrong.";
            log.error(msg, e);
            return List.of(new UpdateMessage(ResultCode.FAILURE, msg));
        }
    }

    public boolean isAnyDataConfigured() {
        return kerbConfManager.isAnySettingsConfigured();
    }

    /**
     * Matches by enum identity and takes the first hit only; returns null when no failure exists
     * for that key.
     */
    public static String dataWithErrorMessages(List<UpdatePluginSettingsEntryResult> upgradeFailures, KerbConfManager.KEYS configurationKey) {
        return upgradeFailures.
                find(upgradeConfigEntryResult -> upgradeConfigEntryResult.getOldConfigurationKey() == configurationKey).
                map(UpdatePluginSettingsEntryResult::getDataWithErrorMessages).
                getOrNull();
    }

    /**
     * An unknown saved version or an unreadable major counts as pre-5 and yields true. Example:
     * "4.9.1" has major 4, giving true; "5.0.0" gives false.
     */
    public boolean isUpdateFromMajorVersion4OrUnknown() {
        return kerbConfManager.getSavedKssoConfigVersion()
                .flatMap(Version::getMajor)
                .map(major -> major < 5)
                .getOrElse(true);
    }

    public boolean isBreakingChangesInNewVersion() {
        var maybeRunningVersion = KerbConfManager.getRunningKssoVersion();
        var maybeSavedKssoVersion = kerbConfManager.getSavedKssoConfigVersion();
        // Equal versions, or both unknown, mean nothing changed. If only one side is known they
        // count as different and the threshold checks decide.
        var runningVersionIsSavedConfigVersion = (maybeRunningVersion.exists(version -> maybeSavedKssoVersion.exists(version::equals))) ||
                (maybeRunningVersion.isEmpty() && maybeSavedKssoVersion.isEmpty());

        // Example: saved 6.10.0, running 6.21.0. Major 6 is not below 5, CSRF (6.10.0 ≥ 5.5.2) and
        // traditional login (≥ 6.3.0) are not breaking, but 6.10.0 lies in the basic-auth range
        // [6.3.0, 6.15.0), so the result is true.
        return runningVersionIsSavedConfigVersion
                ? false
                : isUpdateFromMajorVersion4OrUnknown() ||
                globalConfigUpdate.isBreakingCsrfCheck() ||
                globalConfigUpdate.isBreakingDisableTraditionalLogin() ||
                globalConfigUpdate.isBreakingBasicAuthIpRestrictions() ||
                globalConfigUpdate.isBreakingIpRestrictionsVersion6_20();
    }

    public static boolean isUpdateApiTokenFromBeforeVersion43(Version savedVersion, Version runningVersion) {
        // 4.3.0 itself counts as "before" because of <=. Example: saved 4.3.0 and running 4.4.0
        // give true; saved 4.4.0 gives false.
        Version lastVersionBeforeBreakingApiToken = new Version("4.3.0");
        return savedVersion.compareTo(lastVersionBeforeBreakingApiToken) <= 0 && runningVersion.compareTo(lastVersionBeforeBreakingApiToken) > 0;
    }

    public static boolean isUpdateApiTokenFromBeforeVersion57(Version savedVersion, Version runningVersion) {
        Version versionWithNewApiTokens = new Version("5.7.0");
        // Never true together with the 4.3 check. Example: saved 4.2.0, running 5.0.0 gives false,
        // because the 4.3 case applies; saved 5.0.0, running 5.8.0 gives true.
        return !isUpdateApiTokenFromBeforeVersion43(savedVersion, runningVersion) && savedVersion.compareTo(versionWithNewApiTokens) < 0;
    }

    public boolean isKssoConfigUpdateNeeded() {
        // All three must hold, so an install with no configured settings or without the Kerberos
        // folder is never migrated, whatever the versions.
        return isBreakingChangesInNewVersion() && isAnyDataConfigured() && kerbConfManager.hasKerberosFolder();
    }

    public List<UpdatePluginSettingsEntryResult> getUpdateFailures() {
        return globalConfigUpdate.getUpdateFailures();
    }

    /**
     * Reads the stored failure list each time; nothing is cached.
     */
    public boolean hasUpdateFailures() {
        return globalConfigUpdate.hasUpdateFailures();
    }

    public void removeUpdateFailureAfterFix(KerbConfManager.KEYS oldConfigurationKey) {
        globalConfigUpdate.removeUpdateFailureAfterFix(oldConfigurationKey);
    }

    /**
     * Returns false instead of throwing, so doUpdate can report an aborted update. The
     * peek/onEmpty calls only log the migration path; the Option they return is the saved version,
     * reused for the backup label.
     */
    private boolean saveBackupOfConfig() {
        var runningKssoVersion = KerbConfManager.getRunningKssoVersion();
        var savedKssoVersion = kerbConfManager.getSavedKssoConfigVersion()
                .peek(version -> log.info("Migrating the Obredor SSO Enterprise configuration from version " + version.stringValue + " to version " + runningKssoVersion.map(Version::stringValue).getOrElse("<unknown version>")))
                .onEmpty(() -> log.info("Migrating the Obredor SSO Enterprise configuration from <unknown version>  to version " + runningKssoVersion.map(Version::stringValue).getOrElse("<unknown version>")));

        log.info("Preparing for configutation update: Create a backup of Obredor SSO Enterprise configuration...");
        try {
            backupService.createBackup(
                    "Backup before update of config from version " + savedKssoVersion.map(Version::stringValue).getOrElse("<unknown version>") +
                            " to " + runningKssoVersion.map(Version::stringValue).getOrElse("<unknown version>"));
        } catch (Exception e) {
            log.error("We encountered an error while saving backup of Obredor SSO Enteprise configuration: ", e);
            return false;
        }
        return true;
    }

    /**
     * Holds the version thresholds and the migration steps; it keeps no state of its own beyond
     * its collaborators.
     */
    static class GlobalConfigUpdate {

        private final KerbConfManager kerbConfManager;
        private final CleanupHostApp hostApp;
        public GlobalConfigUpdate(KerbConfManager kerbConfManager, CleanupHostAppFactoryV1 hostAppFactory) {
            this.kerbConfManager = kerbConfManager;
            hostApp = hostAppFactory.getInstance();
        }

        /**
         * One message per step; with the CSRF step as the only one, the result always has one
         * entry.
         */
        List<UpdateMessage> run() {
            return List.of(
                    updateCsrfCheck()
            );
        }
        // ############### Versions ##############

        boolean isBreakingDisableTraditionalLogin() {
            // An unknown saved version counts as breaking. Example: 6.2.9 gives true; 6.3.0 gives
            // false.
            Version versionWithRefactoredTraditionalLogin = new Version("6.3.0");
            return kerbConfManager.getSavedKssoConfigVersion()
                    .map(version -> version.compareTo(versionWithRefactoredTraditionalLogin) < 0).getOrElse(true);
        }

        /**
         * An unknown saved version counts as breaking. Example: 5.5.1 gives true; 5.5.2 gives
         * false.
         */
        boolean isBreakingCsrfCheck() {
            Version versionWithNewCsrfCheck = new Version("5.5.2");
            return kerbConfManager.getSavedKssoConfigVersion()
                    .map(version -> version.compareTo(versionWithNewCsrfCheck) < 0).getOrElse(true);
        }


        boolean isBreakingBasicAuthIpRestrictions(){
            Version firstVersionWithBasicAuthIpRestriction = Version.of("6.3.0");
            Version versionWithBreakingChangesBasicAuth = new Version("6.15.0");

            // The range is [6.3.0, 6.15.0): 6.14.9 gives true, while 6.2.0 and 6.15.0 give false.
            // Unlike the CSRF check, an unknown version gives false here.
            return kerbConfManager.getSavedKssoConfigVersion()
                    .map(version -> version.isLowerThan(versionWithBreakingChangesBasicAuth) && (version.isHigherThanOrEqualTo(firstVersionWithBasicAuthIpRestriction)))
                    .getOrElse(false);
        }

        boolean isBreakingIpRestrictionsVersion6_20(){
            Version versionWithBreakingChangesBasicAuth = new Version("6.20.0");
            // Any known version below 6.20.0 gives true; an unknown version gives false.
            return kerbConfManager.getSavedKssoConfigVersion()
                    .map(version -> version.isLowerThan(versionWithBreakingChangesBasicAuth))
                    .getOrElse(false);
        }

        // ############### Updates #############

        private UpdateMessage updateCsrfCheck() {
            // The outcome follows the setter's boolean. When the saved version is already new
            // enough, the step still reports success without touching config, so run's all-success
            // check passes.
            if (isBreakingCsrfCheck()) {
                return kerbConfManager.setCsrfOriginCheckEnabled(true)
                        ? new UpdateMessage(ResultCode.SUCCESS, "Successfully upgraded CSRF origin header check to new format.")
                        : new UpdateMessage(ResultCode.FAILURE, "Failed to upgrade CSRF origin header check to new format.");
            }
            return new UpdateMessage(ResultCode.SUCCESS, "No need to update CSRF origin header check.");
        }


        boolean hasUpdateFailures() {
            return !getUpdateFailures().isEmpty();
        }

        /**
         * True when at least one of the nine keys holds non-blank text; missing keys count as
         * blank.
         */
        boolean hasSavedIpRestrictions() {
            return ipRestrictionKeys()
                    .map(key -> (String) kerbConfManager.get(key))
                    .exists(StringUtils::isNotBlank);
        }

        /**
         * Only failure entries are serialized. Writing is all-or-nothing: if any entry cannot be
         * turned into JSON, nothing is stored, the previous list stays, and only the first error
         * is logged.
         */
        private void saveUpdateFailures(List<UpdatePluginSettingsEntryResult> failedResults) {
            var maybeJsonList = failedResults
                    .filter(UpdatePluginSettingsEntryResult::isFailure)
                    .map(JsonMapping.Write::objectAsJson);

            if (maybeJsonList.forAll(Try::isSuccess)) {
                var resultsToSave = new JSONArray(maybeJsonList.map(Try::get).toJavaList());
                // Replaces the whole stored list; an empty input stores "[]".
                kerbConfManager.put(KerbConfManager.KEYS.CONFIG_UPDATE_FAILURES, resultsToSave.toString());
            } else {
                maybeJsonList
                        .find(Try::isFailure)
                        .map(Try::getCause)
                        .peek(throwable -> log.error("Encountered an error while saving the upgrade results: ", throwable));
            }
        }

        /**
         * An unknown saved version counts as below 5.0.0.
         */
        private boolean isSavedConfigVersionPreV5() {
            return kerbConfManager.getSavedKssoConfigVersion()
                    .map(v -> v.isLowerThan(Version.of("5.0.0")))
                    .getOrElse(true);
        }

        /**
         * IP blocklist and unblocklist for authentication and rest-auth paths MUST block ALL ip addresses.
         * @param oldConfigKey key of configuration has failed the update
         * @param newConfigKey key of new configuration
         */
        private void blockEveryPatternInBlockedListDueToFailedUpdate(KerbConfManager.KEYS oldConfigKey, KerbConfManager.KEYS newConfigKey) {
            // "^.*$" matches any line, and the line separator ends the entry.
            String blockEveryIpAddressPattern = "^.*$" + System.lineSeparator();
            java.util.List<KerbConfManager.KEYS> blockedListConfigKeys = Arrays.asList(
                    KerbConfManager.KEYS.LEGACY_REST_IP_BLOCKEDLIST,
                    KerbConfManager.KEYS.LEGACY_GLOBAL_IP_BLOCKEDLIST,
                    KerbConfManager.KEYS.LEGACY_API_TOKEN_IP_BLOCKEDLIST
            );
            // Only the three legacy blocklist keys write to newConfigKey; any other old key leaves
            // it untouched.
            if (blockedListConfigKeys.contains(oldConfigKey)) {
                kerbConfManager.put(newConfigKey, blockEveryIpAddressPattern);
            }
        }

        @SuppressWarnings("unchecked")
        List<UpdatePluginSettingsEntryResult> getUpdateFailures() {
            // A missing or blank value gives an empty list. Malformed JSON throws inside mapTry
            // and also ends in the empty list.
            return Option.
                    of((String) kerbConfManager.get(KerbConfManager.KEYS.CONFIG_UPDATE_FAILURES)).
                    filter(StringUtils::isNotBlank).
                    toTry().
                    mapTry(source -> {
                        // Entries that cannot be read are logged and skipped.
                        var jsonArray = new JSONArray(source);
                        java.util.List<JSONObject> jsonObjects = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++)
                            jsonObjects.add(jsonArray.optJSONObject(i));
                        return List.ofAll(jsonObjects)
                                .map(Option::of)
                                .map(Value::toTry)
                                .map(maybeJson -> maybeJson
                                        .flatMap(json ->
                                                JsonMapping.Read.<UpdatePluginSettingsEntryResult>valueFromJson(json, UpdatePluginSettingsEntryResult.class)
                                                .onFailure(error -> log.error("JSON error while reading config upgrade result: ", error)))
                                )
                                .filter(Try::isSuccess)
                                .map(Try::get);
                    }).
                    getOrElse(List::empty);
        }

        public void removeUpdateFailureAfterFix(KerbConfManager.KEYS oldConfigurationKey) {
            // removeFirst drops only the first match, so duplicates for the same key remain
            // stored.
            List<UpdatePluginSettingsEntryResult> resultsReduced = getUpdateFailures().removeFirst(failure -> failure.getOldConfigurationKey() == oldConfigurationKey);
            saveUpdateFailures(resultsReduced);
            // Re-reads from config rather than trusting resultsReduced, so if saving failed the
            // old list is still seen and the version is not stamped.
            if (!hasUpdateFailures()) {
                kerbConfManager.updateKssoVersionInConfig();
            }
        }

        private static List<KerbConfManager.KEYS> ipRestrictionKeys() {
            return List.of(
                    KerbConfManager.KEYS.GLOBAL_IP_BLOCKEDLIST,
                    KerbConfManager.KEYS.GLOBAL_IP_UNBLOCKEDLIST,
                    KerbConfManager.KEYS.REST_IP_BLOCKEDLIST,
                    KerbConfManager.KEYS.REST_IP_UNBLOCKEDLIST,
                    KerbConfManager.KEYS.API_TOKEN_IP_BLOCKEDLIST,
                    KerbConfManager.KEYS.API_TOKEN_IP_UNBLOCKEDLIST,
                    KerbConfManager.KEYS.HEADER_USERNAME_IP_UNBLOCKEDLIST,
                    KerbConfManager.KEYS.BASIC_AUTH_IP_BLOCKEDLIST,
                    KerbConfManager.KEYS.BASIC_AUTH_IP_UNBLOCKEDLIST
                    );
        }

    }

}
