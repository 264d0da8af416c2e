/*
 * Migrates stored plugin configuration when the running version brings breaking changes, and
 * answers version questions for the upgrade screens. The constructor builds four upgrade steps
 * that share the same configuration managers. doUpgrade checks whether an upgrade is needed and,
 * if so, records the version for upgrade notes and takes a backup. It then runs the four steps in
 * a fixed order and bumps the saved config version only when every step succeeded. The remaining
 * methods compare the saved config version with the running version, and static helpers pull
 * per-key failure data out of failure lists.
 */
package org.obredor.atlaskerb.upgrade;

import io.vavr.collection.List;
import io.vavr.control.Option;

import jakarta.inject.Inject;

import org.jetbrains.annotations.Nullable;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.apiserver.ApiServerConfManager;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.backup.BackupService;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.restapi.access.TokenEndpointService;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.upgrade.configuration.ActiveObjectsUpgrade;
import org.obredor.atlaskerb.upgrade.configuration.GlobalConfigUpgrade;
import org.obredor.atlaskerb.upgrade.configuration.IdpConfigurationUpgrade;
import org.obredor.atlaskerb.upgrade.configuration.KerberosSettingsUpgrade;
import org.obredor.atlaskerb.upgrade.data.UpgradeMessage;
import org.obredor.atlaskerb.upgrade.data.UpgradePluginSettingsEntryResult;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.utils.InternetAddressUtils;
import org.obredor.atlaskerb.utils.ListParseUtils;
import org.obredor.atlaskerb.utils.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import static org.obredor.atlaskerb.upgrade.KssoUpgradeManager.ResultCode.FAILURE;
import static org.obredor.atlaskerb.upgrade.KssoUpgradeManager.ResultCode.SUCCESS;
import static org.obredor.atlaskerb.upgrade.KssoUpgradeManager.ResultCode.VERSION_CHANGE_FAILURE;

@Component
public class KssoUpgradeManager {

    private static final Logger log = LoggerFactory.getLogger(KssoUpgradeManager.class);
    /**
     * The four upgrade steps are built in the constructor from the injected managers rather than
     * injected themselves, so they share those manager instances with this class.
     */
    private final GlobalConfigUpgrade globalConfigUpgrade;
    private final IdpConfigurationUpgrade idpConfigurationUpgrade;
    private final ActiveObjectsUpgrade activeObjectsSettingsUpgrade;
    private final KerberosSettingsUpgrade kerberosSettingsUpgrade;
    private final KerbConfManager kerbConfManager;
    private final ApiTokenService apiTokenService;
    private final TokenEndpointService tokenEndpointService;
    private final IdpConfManager idpConfManager;
    private final ScimConfManager scimConfManager;
    private final BackupService backupService;

    @Inject
    public KssoUpgradeManager(KerbConfManager kerbConfManager, ApiTokenService apiTokenService, TokenEndpointService tokenEndpointService,
                              HostAppFactory hostAppFactory, IdpConfManager idpConfManager, ScimConfManager scimConfManager,
                              ApiServerConfManager apiServerConfManager, ConnectorConfManager connectorConfManager,
                              BackupService backupService, UserLookupService userLookupService)
    {
        this.kerbConfManager = kerbConfManager;
        this.apiTokenService = apiTokenService;
        this.tokenEndpointService = tokenEndpointService;
        // hostAppFactory is used only here; the host app instance is fetched once, at
        // construction, and kept by the global step.
        globalConfigUpgrade = new GlobalConfigUpgrade(kerbConfManager, idpConfManager, scimConfManager,
                apiServerConfManager, connectorConfManager, userLookupService, hostAppFactory.getInstance());
        this.idpConfManager = idpConfManager;
        this.scimConfManager = scimConfManager;
        this.idpConfigurationUpgrade = new IdpConfigurationUpgrade(idpConfManager, kerbConfManager);
        this.activeObjectsSettingsUpgrade = new ActiveObjectsUpgrade(apiTokenService, tokenEndpointService, kerbConfManager);
        this.backupService = backupService;
        this.kerberosSettingsUpgrade = new KerberosSettingsUpgrade(kerbConfManager, userLookupService);
    }

    /**
     * Never throws: every exception is turned into a FAILURE message, so callers only need to
     * inspect the returned list.
     */
    public List<UpgradeMessage> doUpgrade(){
        log.info("Running upgrade routine of Obredor SSO Enterprise.");
        try {
            if (!isKssoConfigUpgradeNeeded()) {
                log.info("Config already up to date. Skipping upgrade.");
                return List.of(new UpgradeMessage(SUCCESS, "Configuration is already up to date."));
            }

            log.info("Version change indicates upgrade of Obredor SSO Enterprise needed.");
            // Set only when no upgrade-notes version exists yet, to the saved config version or
            // 0.0.0 when none is saved; this runs before the saved version is bumped, so it keeps
            // the pre-upgrade version.
            if (kerbConfManager.getUpgradeNotesSeenVersion().isEmpty())
                kerbConfManager.setUpgradeNotesSeenVersion(kerbConfManager.getSavedKssoConfigVersion()
                        .getOrElse(() -> Version.of("0.0.0")));

            // The backup must come before any step changes settings; if it fails, nothing has been
            // migrated and a single FAILURE message is returned.
            boolean isBackupSuccess = saveBackupOfConfig();
            if (!isBackupSuccess){
                return List.of(new UpgradeMessage(FAILURE, "Failed to take a backup of config. Upgrade was aborted."));

            }

            // Each run() is called while the list is built, so all four steps run even when an
            // earlier one reports failures; the messages keep the order global, active objects,
            // IdP, Kerberos.
            List<UpgradeMessage> upgradeMessages =
                    globalConfigUpgrade
                    .run()
                    .appendAll(activeObjectsSettingsUpgrade.run())
                    .appendAll(idpConfigurationUpgrade.run())
                    .appendAll(kerberosSettingsUpgrade.run());
            // On any failed step the saved config version is not updated and the step messages are
            // returned as they are.
            if (!upgradeMessages.forAll(UpgradeMessage::isSuccess)) {
                log.warn("Failed to update some settings during configuration upgrade of Obredor SSO Enterprise:");
                // intersperse plus foldLeft joins the messages with ", "; an empty selection logs
                // an empty string.
                log.info("Successful updates: " + upgradeMessages.filter(UpgradeMessage::isSuccess).map(UpgradeMessage::toString).intersperse(", ").foldLeft("", String::concat));
                log.warn("Failed updates: " + upgradeMessages.filter(UpgradeMessage::isFailure).map(UpgradeMessage::toString).intersperse(", ").foldLeft("", String::concat));
                return upgradeMessages;
            }

            // Success! - update version in config
            log.info("Successful upgrade of Obredor SSO Enterprise. Updating version in config.");
            // Settings changed by the steps stay changed even if this update throws; the caller
            // then gets VERSION_CHANGE_FAILURE appended to the step messages.
            try {
                kerbConfManager.upgradeKssoVersionInConfig();
                return upgradeMessages.append(new UpgradeMessage(SUCCESS, "Updated version in config"));
            } catch (Exception e) {
                log.error("Encountered an error while updating the version of config.");
                return upgradeMessages.append(new UpgradeMessage(VERSION_CHANGE_FAILURE, "Could not update the configuration version. Please re-try to confirm the update."));
            }

        } catch (Exception e){
            String msg = "Encountered an error during configuration upgrade of Obredor SSO Enterprise. Please try again or refer to the logs for more information about what went wrong.";
            log.error(msg, e);
            return List.of(new UpgradeMessage(FAILURE, msg));
        }
    }

    public boolean isAnyDataConfigured(){
        // The OR short-circuits, so later services are not queried once one reports configured
        // data.
        return kerbConfManager.isAnySettingsConfigured() ||
                idpConfManager.isAnySettingsConfigured() ||
                idpConfManager.isAnyProvidersSaved() ||
                apiTokenService.isAnyApiTokensConfigured() ||
                tokenEndpointService.isAnyTokenEndpointsConfigured();
    }

    /**
     * Returns the data of the first failure whose old key is the given key (compared by
     * reference), or null when no entry matches.
     */
    public static String dataWithErrorMessages(List<UpgradePluginSettingsEntryResult> upgradeFailures, KerbConfManager.KEYS configurationKey){
        return upgradeFailures
                .find(upgradeConfigEntryResult -> upgradeConfigEntryResult.getOldConfigurationKey() == configurationKey)
                .map(UpgradePluginSettingsEntryResult::getDataWithErrorMessages)
                .getOrNull();
    }

    /**
     * Can be used to filter out breaking changes warnings for 5.0.
     * @return true if upgrading from KSSO 4.x or from unknown version
     */
    public boolean isUpgradeFromMajorVersion4OrUnknown (){
        // With no saved version this answers true; for example, saved 4.9.0 gives true and saved
        // 5.0.0 gives false.
        return kerbConfManager.getSavedKssoConfigVersion()
                .map(Version::getMajor).map(major -> major < 5)
                .getOrElse(true);
    }

    public boolean isBreakingChangesInNewVersion (){
        Version runningVersion = KerbConfManager.getRunningKssoVersion();
        Option<Version> maybeSavedKssoVersion = kerbConfManager.getSavedKssoConfigVersion();
        // The versions count as the same when the saved one equals the running one, or when the
        // running version is empty and nothing is saved.
        boolean runningVersionIsSavedConfigVersion = maybeSavedKssoVersion.exists(v -> v.equals(runningVersion)) || (runningVersion.isEmpty() && maybeSavedKssoVersion.isEmpty());
        // Same versions never report breaking changes; otherwise a 4.x or unknown starting version
        // is enough, and the steps are asked only after that.
        return !runningVersionIsSavedConfigVersion && (
                isUpgradeFromMajorVersion4OrUnknown() ||
                        activeObjectsSettingsUpgrade.isBreakingChanges() ||
                        globalConfigUpgrade.isBreakingChanges() ||
                        idpConfigurationUpgrade.isBreakingChanges() ||
                        kerberosSettingsUpgrade.isBreakingChanges()
        );
    }

    public boolean isBreakingChangesBetween(Version from, Version to) {
        // A missing version on either side means no breaking changes are reported.
        if (from == null || to == null)
            return false;
        return activeObjectsSettingsUpgrade.isBreakingChangesBetween(from, to) ||
                globalConfigUpgrade.isBreakingChangesBetween(from, to) ||
                idpConfigurationUpgrade.isBreakingChangesBetween(from, to) ||
                kerberosSettingsUpgrade.isBreakingChangesBetween(from, to);
    }

    public static boolean isUpdateApiTokenFromBeforeVersion43(Version savedVersion, Version runningVersion) {
        Version lastVersionBeforeBreakingApiToken = new Version("4.3.0");
        // Example: saved 4.3.0 with running 4.3.1 gives true; saved 4.4.0 gives false, because the
        // saved version must be at or below 4.3.0.
        return savedVersion.compareTo(lastVersionBeforeBreakingApiToken) <= 0
                && runningVersion.compareTo(lastVersionBeforeBreakingApiToken) > 0;
    }

    public static boolean isUpdateApiTokenFromBeforeVersion57(Version savedVersion, Version runningVersion) {
        Version versionWithNewApiTokens = new Version("5.7.0");
        // Example: saved 5.0.0 with running 5.7.0 gives true; saved 4.2.0 with running 5.7.0 gives
        // false, because that pair already falls under the 4.3 check.
        return !isUpdateApiTokenFromBeforeVersion43(savedVersion, runningVersion)
                && savedVersion.compareTo(versionWithNewApiTokens) < 0;
    }

    public boolean isKssoConfigUpgradeNeeded(){
        // Both conditions are needed: a breaking version change, and something to migrate (stored
        // data or a Kerberos folder), so an installation without data skips the upgrade.
        return isBreakingChangesInNewVersion() && (isAnyDataConfigured() || kerbConfManager.hasKerberosFolder());
    }

    public List<UpgradePluginSettingsEntryResult> getUpgradeFailures() {
        // Only the global config step's failures are exposed here.
        return globalConfigUpgrade.getUpdateFailures();
    }

    public boolean hasBadVersionUpgrade(){
        Version runningKssoVersion = KerbConfManager.getRunningKssoVersion();
        // This is false unless a saved version exists and both the saved and running versions are
        // at least 8.0.0; only then is the running version passed to
        // isMinorVersionNumberHigherThan on the saved one.
        return kerbConfManager.getSavedKssoConfigVersion()
                .filter(v -> v.isHigherThanOrEqualTo(Version.of("8.0.0")))
                .filter(_v -> runningKssoVersion.isHigherThanOrEqualTo(Version.of("8.0.0")))
                .map(configVersion -> configVersion.isMinorVersionNumberHigherThan(runningKssoVersion))
                .getOrElse(false);
    }

    public boolean isBreakingVersionDowngrade() {
        Version runningKssoVersion = KerbConfManager.getRunningKssoVersion();
        // Checks breaking changes from the running version up to the saved one; with no saved
        // version the answer is false.
        return kerbConfManager.getSavedKssoConfigVersion()
                .map(configVersion -> isBreakingChangesBetween(runningKssoVersion, configVersion))
                .getOrElse(false);
    }

    public Version recommendedVersionOnBadUpgrade(){
        Version runningKssoVersion = KerbConfManager.getRunningKssoVersion();
        int runningKssoMajorVersion = runningKssoVersion.getMajor();
        int runningKssoPatchVersion = runningKssoVersion.getPatch();
        // The result takes major and patch from the running version and minor from the saved one;
        // running 8.2.1 with saved 8.5.0 gives 8.5.1, and no saved version gives Version.empty().
        return kerbConfManager.getSavedKssoConfigVersion()
                .map(Version::getMinor)
                .map(fromVersionNumber ->Version.of(runningKssoMajorVersion, fromVersionNumber, runningKssoPatchVersion))
                .getOrElse(Version.empty());
    }

    public boolean hasUpgradeFailures() {
        return globalConfigUpgrade.hasUpgradeFailures();
    }

    public void removeUpgradeFailureAfterFix(KerbConfManager.KEYS oldConfigurationKey) {
        // This delegates to the global step, the only one whose failures this class tracks.
        globalConfigUpgrade.removeUpdateFailureAfterFix(oldConfigurationKey);
    }

    @Nullable
    public static String onlyIpRestrictErrorMessagesCommaSeparated(List<UpgradePluginSettingsEntryResult> upgradeFailures, KerbConfManager.KEYS key){
        // The failure data is parsed as newline-separated permissions, and only those failing the
        // existing-permission check are joined with commas; null when the key has no failure
        // entry.
        return upgradeFailures
                .find(upgradeConfigEntryResult -> upgradeConfigEntryResult.getOldConfigurationKey()==key)
                .map(UpgradePluginSettingsEntryResult::getDataWithErrorMessages)
                .map(ListParseUtils::parseListFromNewlines)
                .map(KssoUpgradeManager::onlyIpRestrictErrorMessagesCommaSeparated)
                .getOrNull();
    }

    @Nullable
    public static String onlyIpRestrictErrorMessagesCommaSeparated(List<String> ipRestrictionPermissions){
        // A null list yields null; an empty list or no invalid entries passes an empty list to the
        // join.
        return Option.of(ipRestrictionPermissions)
                .map(p -> p.filter(InternetAddressUtils::isNotValidExistingPermission))
                .map(ListParseUtils::iterableToCommaSeparatedAndSpacedString)
                .getOrNull();
    }

    /**
     * Each code's string value equals its constant name; NONE is not produced by this class.
     */
    public enum ResultCode {
        SUCCESS("SUCCESS"),
        FAILURE("FAILURE"),
        VERSION_CHANGE_FAILURE("VERSION_CHANGE_FAILURE"),
        NONE("NONE");

        private final String value;

        ResultCode(final String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private boolean saveBackupOfConfig() {
        Version runningKssoVersion = KerbConfManager.getRunningKssoVersion();
        // peek and onEmpty only log the migration direction and leave the Option unchanged for the
        // backup description.
        Option<Version> savedKssoVersion = kerbConfManager.getSavedKssoConfigVersion()
                .peek(version -> log.info("Migrating the Obredor SSO Enterprise configuration from version " + version.stringValue + " to version " + runningKssoVersion.stringValue))
                .onEmpty(() -> log.info("Migrating the Obredor SSO Enterprise configuration from <unknown version>  to version " + runningKssoVersion.stringValue))
                ;

        log.info("Preparing for configuration upgrade: Create a backup of Obredor SSO Enterprise configuration...");
        // Any exception from the backup is logged and reported as false, so doUpgrade aborts
        // instead of failing with an exception.
        try {
            backupService.createBackup("Backup before upgrade of config from version " + savedKssoVersion.map(Version::stringValue).getOrElse("<unknown version>") + " to " + runningKssoVersion.stringValue);
            return true;
        } catch (Exception e) {
            log.error("We encountered an error while saving backup of Obredor SSO Enterprise configuration: ", e);
            return false;
        }
    }
}
