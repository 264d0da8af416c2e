/*
 * Decides whether the stored SSO configuration must be migrated after the running version changes,
 * and carries out that migration. doUpdate checks isKssoConfigUpdateNeeded, takes a backup, then
 * runs the four updater objects built in the constructor. It records the running version in the
 * config only when every updater reported success. The version checks compare the saved config
 * version from KerbConfManager with the running version. The static helpers let callers look up
 * failed entries and invalid IP-restriction permissions by old configuration key.
 */
package org.obredor.atlaskerb.update;

import io.vavr.collection.List;
import io.vavr.control.Option;

import javax.inject.Inject;

import org.jetbrains.annotations.Nullable;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.backup.BackupService;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.restapi.access.TokenEndpointService;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.update.data.UpdateMessage;
import org.obredor.atlaskerb.update.data.UpdatePluginSettingsEntryResult;
import org.obredor.atlaskerb.update.updaters.APITokenConfigurationUpdate;
import org.obredor.atlaskerb.update.updaters.ActiveObjectsUpdate;
import org.obredor.atlaskerb.update.updaters.GlobalConfigUpdate;
import org.obredor.atlaskerb.update.updaters.IdpConfigurationUpdate;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.utils.InternetAddressUtils;
import org.obredor.atlaskerb.utils.ListParseUtils;
import org.obredor.atlaskerb.utils.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class KssoUpdateManager {

    private final static Logger log = LoggerFactory.getLogger(KssoUpdateManager.class);

    private final KerbConfManager kerbConfManager;
    private final ApiTokenService apiTokenService;
    private final TokenEndpointService tokenEndpointService;
    private final IdpConfManager idpConfManager;
    private final BackupService backupService;
    /**
     * Built here rather than injected, like the other updaters; getUpdateFailures,
     * hasUpdateFailures and removeUpdateFailureAfterFix all go to this one instance, the same one
     * doUpdate runs.
     */
    private final GlobalConfigUpdate globalConfigUpdate;
    private final IdpConfigurationUpdate idpConfigurationUpdate;
    private final ActiveObjectsUpdate activeObjectsSettingsUpdate;
    private final APITokenConfigurationUpdate apiTokenConfigurationUpdate;

    @Inject
    public KssoUpdateManager(KerbConfManager kerbConfManager, ApiTokenService apiTokenService, TokenEndpointService tokenEndpointService,
                             HostAppFactory hostAppFactory, IdpConfManager idpConfManager, BackupService backupService, UserLookupService userLookupService) {

        this.kerbConfManager = kerbConfManager;
        this.apiTokenService = apiTokenService;
        this.tokenEndpointService = tokenEndpointService;
        this.globalConfigUpdate = new GlobalConfigUpdate(kerbConfManager, userLookupService, hostAppFactory.getInstance());
        this.idpConfManager = idpConfManager;
        this.idpConfigurationUpdate = new IdpConfigurationUpdate(idpConfManager, kerbConfManager);
        this.activeObjectsSettingsUpdate = new ActiveObjectsUpdate(apiTokenService, tokenEndpointService, kerbConfManager);
        this.backupService = backupService;
        this.apiTokenConfigurationUpdate = new APITokenConfigurationUpdate(kerbConfManager);
    }

    /**
     * True when either given version reports, via isMinorVersionNumberHigherThan, a higher minor
     * number than the running version; both arguments are dereferenced, so neither may be null.
     */
    public static boolean isBreakingChangesBasedOnVersionNumbers(Version platform6Version, Version platform7Version) {
        final Version runningKssoVersion = KerbConfManager.getRunningKssoVersion();
        return platform6Version.isMinorVersionNumberHigherThan(runningKssoVersion) || platform7Version.isMinorVersionNumberHigherThan(runningKssoVersion);
    }

    public List<UpdateMessage> doUpdate() {
        log.info("Running update routine of Obredor SSO Enterprise.");
        try {
            // Returns before any backup is taken, so a run with nothing to migrate touches neither
            // config nor backups.
            if (!isKssoConfigUpdateNeeded()) {
                log.info("Config already up to date. Skipping update.");
                return List.of(new UpdateMessage(ResultCode.SUCCESS, "Configuration is already up to date."));
            }
            log.info("Version change indicates update of Obredor SSO Enterprise needed.");

            // A failed backup aborts before any updater runs, so no setting is changed without a
            // copy being saved first.
            final boolean isBackupSuccess = saveBackupOfConfig();
            if (!isBackupSuccess) {
                return List.of(new UpdateMessage(ResultCode.FAILURE, "Failed to take a backup of config. Update was aborted."));
            }

            // Every run() is called, in this order, even when an earlier one returned failure
            // messages; only a thrown exception stops the chain and lands in the outer catch.
            final List<UpdateMessage> updateMessages = globalConfigUpdate
                    .run()
                    .appendAll(activeObjectsSettingsUpdate.run())
                    .appendAll(idpConfigurationUpdate.run())
                    .appendAll(apiTokenConfigurationUpdate.run());

            // On any unsuccessful message the saved version is not updated, so the
            // saved-versus-running mismatch that triggered this run remains in place.
            if (!updateMessages.forAll(UpdateMessage::isSuccess)) {
                log.warn("Failed to update some settings during configuration update of Obredor SSO Enterprise:");
                log.info("Successful updates: " + updateMessages.filter(UpdateMessage::isSuccess).map(UpdateMessage::toString).intersperse(", ").foldLeft("", String::concat));
                log.warn("Failed updates: " + updateMessages.filter(UpdateMessage::isFailure).map(UpdateMessage::toString).intersperse(", ").foldLeft("", String::concat));
                return updateMessages;
            }
            log.info("Successful update of Obredor SSO Enterprise. Updating version in config.");
            try {
                kerbConfManager.updateKssoVersionInConfig();
                return updateMessages.append(new UpdateMessage(ResultCode.SUCCESS, "Updated version in config"));
            } catch (Exception e) {
                log.error("Encountered an error while updating the version of config.");
                return updateMessages.append(new UpdateMessage(ResultCode.VERSION_CHANGE_FAILURE, "Could not update the configuration version. Please re-try to confirm the update."));
            }
        } catch (Exception e) {
            final String msg = "Encountered an error during configuration update of Obredor SSO Enterprise. " +
                    "Please try again or refer to the logs for more information about what went wrong.";
            log.error(msg, e);
            return List.of(new UpdateMessage(ResultCode.FAILURE, msg));
        }
    }

    /**
     * Short-circuits at the first source that reports stored data.
     */
    public boolean isAnyDataConfigured() {
        return kerbConfManager.isAnySettingsConfigured() ||
                idpConfManager.isAnySettingsConfigured() ||
                idpConfManager.isAnyProvidersSaved() ||
                apiTokenService.isAnyApiTokensConfigured() ||
                tokenEndpointService.isAnyTokenEndpointsConfigured();
    }

    /**
     * Returns the data of the first failure entry whose old key is this key, or null when there is
     * none; the keys are enum constants, so == matches by identity.
     */
    public static String dataWithErrorMessages(final List<UpdatePluginSettingsEntryResult> upgradeFailures, final KerbConfManager.KEYS configurationKey) {
        return upgradeFailures.find(upgradeConfigEntryResult -> upgradeConfigEntryResult.getOldConfigurationKey() == configurationKey)
                .map(UpdatePluginSettingsEntryResult::getDataWithErrorMessages)
                .getOrNull();
    }

    /**
     * No saved version counts as an old install. Example: saved 4.9.1 gives major 4 and true,
     * saved 5.0.0 gives false, and no saved version gives true.
     */
    public boolean isUpdateFromMajorVersion4OrUnknown() {
        return kerbConfManager.getSavedKssoConfigVersion()
                .map(Version::getMajor)
                .map(major -> major < 5)
                .getOrElse(true);
    }

    public boolean isBreakingChangesInNewVersion() {
        final Version runningVersion = KerbConfManager.getRunningKssoVersion();
        final Option<Version> maybeSavedKssoVersion = kerbConfManager.getSavedKssoConfigVersion();
        // An equal saved version counts as no change, and so does having no saved version while
        // the running version is empty.
        final boolean runningVersionIsSavedConfigVersion = maybeSavedKssoVersion
                .exists(v -> v.equals(runningVersion))
                || (runningVersion.isEmpty() && maybeSavedKssoVersion.isEmpty());

        // When the versions match, the updaters are not asked at all; otherwise an old or unknown
        // saved major is enough, and failing that, any updater reporting breaking changes.
        return !runningVersionIsSavedConfigVersion && (isUpdateFromMajorVersion4OrUnknown() ||
                activeObjectsSettingsUpdate.isBreakingChanges() ||
                globalConfigUpdate.isBreakingChanges() ||
                idpConfigurationUpdate.isBreakingChanges() ||
                apiTokenConfigurationUpdate.isBreakingChanges());

    }

    /**
     * True only when the update crosses 4.3.0 upward. Example: saved 4.2.5 with running 5.0.0
     * gives true, while saved 4.3.1 gives false because it is already above 4.3.0.
     */
    public static boolean isUpdateApiTokenFromBeforeVersion43(Version savedVersion, Version runningVersion) {
        final Version lastVersionBeforeBreakingApiToken = new Version("4.3.0");
        return savedVersion.compareTo(lastVersionBeforeBreakingApiToken) <= 0 &&
                runningVersion.compareTo(lastVersionBeforeBreakingApiToken) > 0;
    }

    public static boolean isUpdateApiTokenFromBeforeVersion57(Version savedVersion, Version runningVersion) {
        final Version versionWithNewApiTokens = new Version("5.7.0");
        // Excludes the crossing-4.3.0 case, then requires a saved version below 5.7.0. Example:
        // saved 5.2.0 to running 6.0.0 gives true, while saved 4.1.0 to 6.0.0 gives false because
        // the 4.3 check already matches.
        return !isUpdateApiTokenFromBeforeVersion43(savedVersion, runningVersion) && savedVersion.compareTo(versionWithNewApiTokens) < 0;
    }

    public boolean isKssoConfigUpdateNeeded() {
        // A Kerberos folder alone is enough to require migration, even when no stored settings are
        // reported.
        return isBreakingChangesInNewVersion() && (isAnyDataConfigured() || kerbConfManager.hasKerberosFolder());
    }

    public List<UpdatePluginSettingsEntryResult> getUpdateFailures() {
        return globalConfigUpdate.getUpdateFailures();
    }

    public boolean hasBadVersionUpdate() {
        final Version runningKssoVersion = KerbConfManager.getRunningKssoVersion();
        // Requires a saved version of at least 6.27.0, a running version of at least 7.27.0, and a
        // saved minor number reported higher than the running one; no saved version gives false.
        // Example: saved 6.30.0 with running 7.28.0 passes both thresholds and compares minor 30
        // against 28.
        return kerbConfManager.getSavedKssoConfigVersion()
                .filter(v -> v.isHigherThanOrEqualTo(Version.of("6.27.0")))
                .filter(_v -> runningKssoVersion.isHigherThanOrEqualTo(Version.of("7.27.0")))
                .map(configVersion -> configVersion.isMinorVersionNumberHigherThan(runningKssoVersion))
                .getOrElse(false);
    }

    public Version recommendedVersionOnBadUpdate() {
        final Version runningKssoVersion = KerbConfManager.getRunningKssoVersion();
        final int runningKssoMajorVersion = runningKssoVersion.getMajor();
        final int runningKssoPatchVersion = runningKssoVersion.getPatch();
        // Combines the running major and patch with the saved minor. Example: running 7.28.3 and
        // saved 6.30.0 give 7.30.3; no saved version gives Version.empty().
        return kerbConfManager.getSavedKssoConfigVersion()
                .map(v -> v.getMinor())
                .map(fromVersionNumber -> Version.of(runningKssoMajorVersion, fromVersionNumber, runningKssoPatchVersion))
                .getOrElse(Version.empty());
    }

    public boolean hasUpdateFailures() {
        return globalConfigUpdate.hasUpdateFailures();
    }

    public void removeUpdateFailureAfterFix(final KerbConfManager.KEYS oldConfigurationKey) {
        globalConfigUpdate.removeUpdateFailureAfterFix(oldConfigurationKey);
    }

    @Nullable
    public static String onlyIpRestrictErrorMessagesCommaSeparated(
            final List<UpdatePluginSettingsEntryResult> upgradeFailures,
            final KerbConfManager.KEYS key
    ) {
        // Returns null when no failure entry has this key; otherwise the stored data is split on
        // newlines and passed to the list overload below.
        return upgradeFailures
                .find(upgradeConfigEntryResult -> upgradeConfigEntryResult.getOldConfigurationKey() == key)
                .map(UpdatePluginSettingsEntryResult::getDataWithErrorMessages)
                .map(ListParseUtils::parseListFromNewlines)
                .map(KssoUpdateManager::onlyIpRestrictErrorMessagesCommaSeparated)
                .getOrNull();
    }

    @Nullable
    public static String onlyIpRestrictErrorMessagesCommaSeparated(List<String> ipRestrictionPermissions) {
        // A null list yields null; otherwise only the entries that InternetAddressUtils reports as
        // not valid permissions are kept, then joined with commas and spaces.
        return Option.of(ipRestrictionPermissions)
                .map(p -> p.filter(InternetAddressUtils::isNotValidPermission))
                .map(ListParseUtils::iterableToCommaSeparatedAndSpacedString)
                .getOrNull();
    }

    private boolean saveBackupOfConfig() {
        final Version runningKssoVersion = KerbConfManager.getRunningKssoVersion();
        // Logs the from and to versions whether or not a saved version exists, then converts to a
        // java.util.Optional for the backup description built below.
        java.util.Optional<Version> savedKssoVersion = kerbConfManager.getSavedKssoConfigVersion()
                .peek(version -> log.info("Migrating the Obredor SSO Enterprise configuration from version " + version.stringValue + " to version " + runningKssoVersion.stringValue))
                .onEmpty(() -> log.info("Migrating the Obredor SSO Enterprise configuration from <unknown version>  to version " + runningKssoVersion.stringValue))
                .toJavaOptional();

        log.info("Preparing for configutation update: Create a backup of Obredor SSO Enterprise configuration...");
        try {
            backupService.createBackup("Backup before update of config from version " + savedKssoVersion.map(Version::stringValue).orElse("<unknown version>") + " to " + runningKssoVersion.stringValue);
            return true;
        } catch (Exception e) {
            log.error("We encountered an error while saving backup of Obredor SSO Enteprise configuration: ", e);
            return false;
        }
    }

    /**
     * Each value string equals its constant name.
     */
    public enum ResultCode {
        SUCCESS("SUCCESS"), FAILURE("FAILURE"), VERSION_CHANGE_FAILURE("VERSION_CHANGE_FAILURE"), NONE("NONE");

        private final String value;

        ResultCode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

}
