/*
 * Runs the settings migrations that bring stored plugin configuration from older saved config
 * versions to the current format, and reports each step as an UpgradeMessage. run() executes the
 * steps in a fixed order, and each step first asks an isBreaking check that compares the saved
 * config version with the version that introduced a format change; when that check is false the
 * step only returns a success message. The IP-restriction steps produce one
 * UpgradePluginSettingsEntryResult per key. Failed results are stored as a JSON array under
 * CONFIG_UPDATE_FAILURES, read back by getUpdateFailures, and removed one at a time by
 * removeUpdateFailureAfterFix, which calls kerbConfManager.upgradeKssoVersionInConfig once none
 * remain. Apart from its injected configuration managers, user lookup service and host
 * application, the class holds only fixed version thresholds.
 */
package org.obredor.atlaskerb.upgrade.configuration;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.obtetro.jsonmapping.JsonMapping.Write;

import io.vavr.Tuple2;
import io.vavr.Value;
import io.vavr.collection.List;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.IpRestrictionConfig;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.apiserver.ApiServerConfManager;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.upgrade.KssoUpgradeManager;
import org.obredor.atlaskerb.upgrade.data.UpgradeMessage;
import org.obredor.atlaskerb.upgrade.data.UpgradePluginSettingsEntryResult;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.atlaskerb.utils.InternetAddressUtils;
import org.obredor.atlaskerb.utils.KssoStringUtils.StringLiteral;
import org.obredor.atlaskerb.utils.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.obtetro.jsonmapping.JsonMapping.Read.valueFromJson;
import static io.vavr.Tuple.of;
import static org.obredor.atlaskerb.upgrade.KssoUpgradeManager.ResultCode.FAILURE;
import static org.obredor.atlaskerb.upgrade.KssoUpgradeManager.ResultCode.SUCCESS;
import static org.obredor.atlaskerb.utils.ListParseUtils.listToSeparatedString;
import static org.obredor.atlaskerb.utils.ListParseUtils.listToStringWithNewlines;
import static org.obredor.atlaskerb.utils.PageNameUtils.getConfigPageRelativeUrl;
import static org.obredor.atlaskerb.utils.PageNameUtils.getConfigPageTitle;

public class GlobalConfigUpgrade {
    private static final Logger log = LoggerFactory.getLogger(GlobalConfigUpgrade.class);
    private final KerbConfManager kerbConfManager;
    private final ScimConfManager scimConfManager;
    private final IdpConfManager idpConfManager;
    private final ApiServerConfManager apiServerConfManager;
    private final ConnectorConfManager connectorConfManager;
    private final UserLookupService userLookupService;
    private final HostApp hostApp;
    /**
     * Threshold versions: a saved config at or above a threshold no longer needs that migration.
     * All seven fields feed isBreakingChangesBetween. The CSRF, single-to-multi regex and config
     * prefix fields also drive their own isBreaking check, while the 6.15.0, 6.20.0 and API token
     * group checks build local copies with equal values.
     */
    private final Version versionWithNewCsrfCheck = new Version("5.5.2");
    private final Version versionWithBreakingChangesBasicAuth = new Version("6.15.0");
    final Version versionWithRefactoredApiTokenGroupConfiguration = new Version("6.40.0");
    /**
     * Threshold for the 7.x line: versions from 7.0.0 up to but not including 7.40.0 still need
     * the API token group migration, even though they are above 6.40.0.
     */
    final Version platform7VersionWithRefactoredApiTokenGroupConfiguration = new Version("7.40.0");
    private final Version versionWithBreakingChangesBasicAuthV6Dot20 = new Version("6.20.0");
    final Version versionWithBreakingChangesSingleToMultiRegex = new Version("6.28.0");
    final Version versionWithConfigPrefix = new Version("8.5.0");

    /**
     * Stores the collaborators as given; every step below reads and writes settings through them.
     */
    public GlobalConfigUpgrade(final KerbConfManager kerbConfManager,
                               final IdpConfManager idpConfManager,
                               final ScimConfManager scimConfManager,
                               final ApiServerConfManager apiServerConfManager,
                               final ConnectorConfManager connectorConfManager,
                               final UserLookupService userLookupService,
                               final HostApp hostApp) {
        this.kerbConfManager = kerbConfManager;
        this.idpConfManager = idpConfManager;
        this.scimConfManager = scimConfManager;
        this.apiServerConfManager = apiServerConfManager;
        this.connectorConfManager = connectorConfManager;
        this.userLookupService = userLookupService;
        this.hostApp = hostApp;
    }

    /**
     * Java evaluates the List.of arguments left to right and only then calls
     * updateDisableTraditionalLoginSettings for appendAll, so the traditional-login step runs
     * last. The result holds 7 or 9 messages in execution order. Apart from the config-prefix
     * step, which catches any Exception, and the directory update, which catches
     * UnsupportedOperationException, an exception thrown inside a step propagates out of run and
     * no list is returned.
     */
    public List<UpgradeMessage> run() {
        return List.of(
                updateCsrfCheck(),
                updateIpRestrictionsFormat(),
                updateBasicAuthIpRestrictionsAfterFlippedBool(),
                updateKerberosSingleToMultiRegex(),
                updateBasicAuthPermissionSomeUsersConfig(),
                upgradeConfigToUsePluginPrefix()
        ).appendAll(updateDisableTraditionalLoginSettings());
    }

    /**
     * A missing saved version counts as breaking, so an unversioned config is converted; e.g. a
     * saved 6.2.9 gives true and 6.3.0 gives false.
     */
    public boolean isBreakingDisableTraditionalLogin(){
        Version versionWithRefactoredTraditionalLogin = new Version("6.3.0");
        return kerbConfManager.getSavedKssoConfigVersion()
                .map(version -> version.compareTo(versionWithRefactoredTraditionalLogin) < 0)
                .getOrElse(true);
    }

    /**
     * True when any of the seven checks says the saved config still needs a migration. They differ
     * on a missing saved version: the CSRF, traditional login and API token group checks answer
     * true, and the 6.15.0, 6.20.0 and regex checks answer false. The config prefix check reads
     * the raw key and falls back to Version.empty().
     */
    public boolean isBreakingChanges(){
        return isBreakingCsrfCheck() || isBreakingDisableTraditionalLogin() || isBreakingBasicAuthIpRestrictions() ||
                isBreakingIpRestrictionsVersion6_20() || isBreakingKerberosSingleToMultiRegex() ||
                isBreakingBasicAuthPermissionSomeUsersConfig() || isBreakingVersionConfigPrefix();
    }

    public boolean isBreakingChangesBetween(Version from, Version to){
        // A null bound means no range to check, so the answer is false rather than an exception.
        if(from == null || to == null){
            return false;
        }

        List<Version> versionsWithBreakingChanges = List.of(versionWithNewCsrfCheck, versionWithBreakingChangesBasicAuth, versionWithBreakingChangesBasicAuthV6Dot20,
                versionWithRefactoredApiTokenGroupConfiguration, versionWithBreakingChangesSingleToMultiRegex,
                platform7VersionWithRefactoredApiTokenGroupConfiguration, versionWithConfigPrefix);

        for(Version versionWithBreakingChanges : versionsWithBreakingChanges){
            // A range crosses a threshold when from lies below it and to reaches it. E.g. from
            // 6.10.0 to 6.16.0 crosses 6.15.0 and returns true. From 6.41.0 to 7.0.0 crosses none,
            // because 7.0.0 is below both 7.40.0 and 8.5.0, and it returns false.
            if(from.isLowerThan(versionWithBreakingChanges) && (to.isHigherThanOrEqualTo(versionWithBreakingChanges))){
                return true;
            }
        }

        return false;
    }

    /**
     * A missing saved version is treated as needing the update; e.g. 5.5.1 gives true and 5.5.2
     * gives false.
     */
    public boolean isBreakingCsrfCheck(){
        return kerbConfManager.getSavedKssoConfigVersion()
                .map(version -> version.compareTo(versionWithNewCsrfCheck) < 0)
                .getOrElse(true);
    }

    public boolean isBreakingBasicAuthIpRestrictions(){
        // Only configs saved in the window from 6.3.0 up to but not including 6.15.0 qualify. A
        // missing version returns false, so the directory rewrite never runs without a known saved
        // version. E.g. 6.10.0 gives true, while 6.2.0 and 6.15.0 give false.
        final Version firstVersionWithBasicAuthIpRestriction = Version.of("6.3.0");
        final Version versionWithBreakingChangesBasicAuth = new Version("6.15.0");
        return kerbConfManager.getSavedKssoConfigVersion()
                .map(version -> version.isLowerThan(versionWithBreakingChangesBasicAuth) && version.isHigherThanOrEqualTo(firstVersionWithBasicAuthIpRestriction))
                .getOrElse(false);
    }

    public boolean isBreakingIpRestrictionsVersion6_20(){
        final Version versionWithBreakingChangesBasicAuthV6Dot20 = new Version("6.20.0");
        // A missing version returns false, so the v6.20 conversion needs a known saved version
        // below 6.20.0; e.g. 6.19.9 gives true.
        return kerbConfManager.getSavedKssoConfigVersion()
                .map(version -> version.isLowerThan(versionWithBreakingChangesBasicAuthV6Dot20))
                .getOrElse(false);
    }

    public boolean isBreakingKerberosSingleToMultiRegex(){
        // A missing version returns false; e.g. 6.27.0 gives true and 6.28.0 gives false.
        return kerbConfManager.getSavedKssoConfigVersion()
                .map(version -> version.isLowerThan(versionWithBreakingChangesSingleToMultiRegex))
                .getOrElse(false);
    }

    private boolean isBreakingBasicAuthPermissionSomeUsersConfig(){
        final Version versionWithRefactoredApiTokenGroupConfiguration = new Version("6.40.0");
        final Version platform7VersionWithRefactoredApiTokenGroupConfiguration = new Version("7.40.0");

        // A missing version returns true. Below 6.40.0 is breaking, and so is the 7.x range from
        // 7.0.0 up to 7.40.0. E.g. 6.39.0 gives true, 6.45.0 false, 7.10.0 true and 7.40.0 false.
        final Version v = kerbConfManager.getSavedKssoConfigVersion().getOrNull();
        if (v == null) {
            return true;
        }

        return v.isLowerThan(versionWithRefactoredApiTokenGroupConfiguration)
                || (v.isHigherThanOrEqualTo(Version.of("7.0.0")) && v.isLowerThan(platform7VersionWithRefactoredApiTokenGroupConfiguration));
    }

    private boolean isBreakingVersionConfigPrefix() {

        // Unlike the other checks, this reads KSSO_CONFIG_VERSION directly through get rather than
        // getSavedKssoConfigVersion. A stored value that is not a String makes the cast throw
        // ClassCastException. A missing value becomes Version.empty(), and the result then depends
        // on how that compares with 8.5.0.
        Version savedNewKssoConfigVersion = Option.of(kerbConfManager.get(KerbConfManager.KEYS.KSSO_CONFIG_VERSION))
                .map(String.class::cast)
                .map(Version::of)
                .getOrElse(Version::empty);

        // E.g. a stored "8.4.0" returns true, so the prefix migration runs; "8.5.0" or "9.0.0"
        // returns false.
        if (savedNewKssoConfigVersion.isHigherThanOrEqualTo(versionWithConfigPrefix)){
            return false;
        } else {
            return true;
        }
    }

    /**
     * Within run this step follows the CSRF, IP, basic auth and regex steps and comes before the
     * traditional-login step.
     */
    private UpgradeMessage upgradeConfigToUsePluginPrefix() {

        if(isBreakingVersionConfigPrefix()){
            // An exception from any manager stops the copying at that point. Keys already written
            // keep their new values, and the step reports FAILURE with the error logged.
            try {
                final KerbConfManager.KEYS[] kerbconfmanagerGlobalKeysToMigrate = KerbConfManager.KEYS.values();
                // For every key of each manager's key enum, the value stored under the key's
                // unprefixed name is copied to the key itself. The managers are handled in order:
                // Kerberos, SCIM, IdP, API server, connector. Nothing here removes the unprefixed
                // entries.
                for(KerbConfManager.KEYS key : kerbconfmanagerGlobalKeysToMigrate){
                    kerbConfManager.put(key, kerbConfManager.get(key.getKeyWithoutPrefix()));
                }

                final ScimConfManager.KEYS[] scimKeysToMigrate = ScimConfManager.KEYS.values();
                for(ScimConfManager.KEYS key : scimKeysToMigrate){
                    scimConfManager.put(key, scimConfManager.get(key.getKeyWithoutPrefix()));
                }

                final IdpConfManager.IDP_CONFIG_KEYS[] idpConfigKeysToMigrate = IdpConfManager.IDP_CONFIG_KEYS.values();
                for(IdpConfManager.IDP_CONFIG_KEYS idpConfigKeys : idpConfigKeysToMigrate){
                    idpConfManager.put(idpConfigKeys, idpConfManager.get(idpConfigKeys.getKeyWithoutPrefix()));
                }

                final ApiServerConfManager.KEYS[] apiServerConfManagerKeysToMigrate = ApiServerConfManager.KEYS.values();
                for(ApiServerConfManager.KEYS key : apiServerConfManagerKeysToMigrate){
                    apiServerConfManager.put(key, apiServerConfManager.get(key.getKeyWithoutPrefix()));
                }

                final ConnectorConfManager.KEYS[] connectorConfManagerKeysToMigrate = ConnectorConfManager.KEYS.values();
                for(ConnectorConfManager.KEYS key : connectorConfManagerKeysToMigrate){
                    connectorConfManager.put(key, connectorConfManager.get(key.getKeyWithoutPrefix()));
                }

                return new UpgradeMessage(KssoUpgradeManager.ResultCode.SUCCESS, "Upgrade configuration to use prefix no.obredor.kerberosauth:");

            } catch (Exception e) {
                log.error("Failed to migrate data for KSSO plugin settings: ", e);
                return new UpgradeMessage(KssoUpgradeManager.ResultCode.FAILURE, "Failed to migrate data for KSSO plugin settings to use prefix no.obredor.kerberosauth:");
            }

        } else {
            return new UpgradeMessage(KssoUpgradeManager.ResultCode.SUCCESS, "No need to update 'config prefix' settings.");
        }
    }

    private List<UpgradeMessage> updateDisableTraditionalLoginSettings(){
        // Runs when the saved version is below 6.3.0 or missing.
        if(isBreakingDisableTraditionalLogin()) {

            log.info("Converting old traditional login settings to new format introduced in K-SSO Enterprise version 6.3");

            // Each old flag is carried over unchanged into its new setting. The boolean returned
            // by each setter picks the SUCCESS or FAILURE message.
            final boolean traditionalLoginPrevented = kerbConfManager.oldIsTraditionalLoginDisabled();
            final boolean traditionalLoginJsmPrevented = kerbConfManager.oldIsTraditionalLoginDisabledJSD();
            final boolean basicAuthDisabled = kerbConfManager.oldIsBasicAuthDisabled();

            // Link to the plugin's disable-login page. It is attached to the failure messages of
            // both login settings and to the JSM success message; the basic auth messages carry no
            // link.
            final String disableLoginUri = kerbConfManager.getPluginRootAbsoluteUrl() + "/disableLogin";
            final String disableLoginTitle = "Disable traditional username/password login";

            final UpgradeMessage traditionalLogin = kerbConfManager.setTraditionalLoginPrevented(traditionalLoginPrevented) ?
                    new UpgradeMessage(SUCCESS, "Successfully updated 'disable traditional username password login' to new format.") :
                    new UpgradeMessage(FAILURE, "Failed to update 'disable traditional username password login' to new format.",
                            disableLoginUri, disableLoginTitle);

            final UpgradeMessage traditionalLoginJsm = kerbConfManager.setTraditionalLoginJsmPrevented(traditionalLoginJsmPrevented) ?
                    new UpgradeMessage(SUCCESS, "Successfully updated 'disable traditional username password login for JSM' to new format.", disableLoginUri, disableLoginTitle) :
                    new UpgradeMessage(FAILURE, "Failed to update 'disable traditional username password login' to new format.",
                            disableLoginUri, disableLoginTitle);

            final UpgradeMessage basicAuth = kerbConfManager.setBasicAuthPreventedByFile(basicAuthDisabled) ?
                    new UpgradeMessage(SUCCESS, "Successfully updated 'disable traditional username password login' to new format.") :
                    new UpgradeMessage(FAILURE, "Failed to update 'disable traditional username password login' to new format.");

            // Three messages are returned on this path and one on the other, so the length of
            // run's list depends on the saved version.
            return List.of(traditionalLogin, traditionalLoginJsm, basicAuth);
        }

        return List.of(new UpgradeMessage(SUCCESS, "No need to update 'disable traditional login and basic auth' settings."));
    }

    private UpgradeMessage updateCsrfCheck(){

        // For a saved version below 5.5.2, or none, the origin header check is switched on. The
        // setter's boolean picks SUCCESS or FAILURE.
        if(isBreakingCsrfCheck()) {
            return kerbConfManager.setCsrfOriginCheckEnabled(true) ?
                    new UpgradeMessage(SUCCESS, "Successfully upgraded CSRF origin header check to new format.") :
                    new UpgradeMessage(FAILURE, "Failed to upgrade CSRF origin header check to new format.");
        }

        return new UpgradeMessage(SUCCESS, "No need to update CSRF origin header check.");
    }

    @NotNull
    private UpgradeMessage updateIpRestrictionsFormat() {
        final List<UpgradePluginSettingsEntryResult> convertedIpRestrictionsResults = updateIpRestrictions();

        // forAll is true on an empty list, so when neither IP conversion ran this still reports
        // SUCCESS, with an empty result list attached.
        return convertedIpRestrictionsResults.forAll(UpgradePluginSettingsEntryResult::isSuccess) ?
                new UpgradeMessage(SUCCESS,
                        "Successfully upgraded Obredor SSO Enterprise IP restrictions to new format.",
                        convertedIpRestrictionsResults) :
                new UpgradeMessage(FAILURE,
                        "Failed to upgrade Obredor SSO Enterprise IP restrictions to new format.",
                        convertedIpRestrictionsResults);
    }

    private UpgradeMessage updateBasicAuthIpRestrictionsAfterFlippedBool(){
        // Runs only for configs saved from 6.3.0 up to but not including 6.15.0.
        if (isBreakingBasicAuthIpRestrictions()) {
            IpRestrictionConfig ipRestrictionConfig = kerbConfManager.getIpRestrictionConfig();

            // The old format counts basic auth as enabled when the prevented-by-file flag does not
            // exist.
            boolean oldBasicAuthEnabled = !kerbConfManager.isBasicAuthPreventedByFileExisting();
            boolean hasConfiguredBasicAuthIpRestrictions = ipRestrictionConfig.getBasicAuthIpBlockedList().length > 0
                    || ipRestrictionConfig.getBasicAuthIpUnblockedList().length > 0;

            // Nothing changes when basic auth was off, or when neither basic auth IP list has
            // entries. E.g. enabled with a blocked list holding one entry proceeds, while enabled
            // with both lists empty skips.
            if(!oldBasicAuthEnabled || !hasConfiguredBasicAuthIpRestrictions){
                log.debug("Skipping update of Basic Auth Ip restrictions");
                return UpgradeMessage.success("Skipping update of basic auth IP restrictions.");
            }

            log.info("Updating IP restrictions for basic auth to be compatible with new format");

            log.info("Setting basicAuthPrevented to true and let IP restrictions decide access to basic auth");
            // Written before the directory loop, so it stays set even if a directory update below
            // fails. As the log says, access is then left to the IP restrictions and the
            // per-directory flag.
            kerbConfManager.setBasicAuthPreventedByFile(true);

            //Setting all directories present to Basic Auth allowed directories.
            log.info("Setting all directories present to Basic Auth allowed directories.");
            for(Directory directory : userLookupService.getActiveUserDirectories()){
                try {
                    ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder(directory);
                    // The attributes are copied into a mutable HashMap so the flag can be added
                    // without writing to the map returned by getAttributes. The updated copy goes
                    // to the Crowd directory service as a fresh ImmutableDirectory.
                    HashMap<String, String> attrs = new HashMap<>(directory.getAttributes());
                    attrs.put("ksso.basic.auth.allowed", "true");
                    builder.setAttributes(attrs);
                    hostApp.getCrowdDirectoryService().updateDirectory(builder.toDirectory());
                } catch (UnsupportedOperationException u) {
                    final String errorMessage = ErrorUtils.createErrorMessage("KSSO-UIBQ35Z52X", "Unable to update directory "+ directory.getName() +" during update of config");
                    log.error(errorMessage, u);
                    // The first directory that cannot be updated ends the loop with FAILURE.
                    // Directories handled before it keep the flag, and later ones are not
                    // attempted.
                    return UpgradeMessage.failure(errorMessage);
                }
            }

            return UpgradeMessage.success("Successfully updated basic auth IP restrictions.");
        }

        log.debug("Skipping update of Basic Auth Ip restrictions");
        return UpgradeMessage.success("Skipping update of basic auth IP restrictions.");
    }

    public boolean hasUpgradeFailures() {
        // True when at least one stored failure record can be read back; records that fail to
        // parse do not count.
        return !getUpdateFailures().isEmpty();
    }

    /**
     * Only these seven legacy keys decide whether the v5 conversion runs.
     */
    public boolean hasSavedOldPreV5IpRestrictions() {
        // Each stored value is cast to String, so a non-String value throws ClassCastException.
        // Null and blank values count as not saved.
        return List.of(
                KerbConfManager.KEYS.LEGACY_GLOBAL_IP_BLOCKEDLIST,
                KerbConfManager.KEYS.LEGACY_GLOBAL_IP_UNBLOCKEDLIST,
                KerbConfManager.KEYS.LEGACY_REST_IP_BLOCKEDLIST,
                KerbConfManager.KEYS.LEGACY_REST_IP_UNBLOCKEDLIST,
                KerbConfManager.KEYS.LEGACY_API_TOKEN_IP_BLOCKEDLIST,
                KerbConfManager.KEYS.LEGACY_API_TOKEN_IP_UNBLOCKEDLIST,
                KerbConfManager.KEYS.LEGACY_HEADER_USERNAME_IP_UNBLOCKEDLIST
        )
                .map(key -> (String) kerbConfManager.get(key))
                .exists(StringUtils::isNotBlank);
    }

    public boolean hasSavedIpRestrictions(){
        // Covers the nine current-format keys from ipRestrictionKeys. Together with the version
        // check, this decides whether the v6.20 conversion runs.
        return ipRestrictionKeys()
                .map(key -> (String) kerbConfManager.get(key))
                .exists(StringUtils::isNotBlank);
    }

    private void saveUpdateFailures(List<UpgradePluginSettingsEntryResult> failedResults) {
        // The filter keeps only failed entries, whatever the caller passes. Each entry is
        // serialized on its own into a Try.
        final List<Try<JSONObject>> maybeJsonList =
                failedResults
                        .filter(UpgradePluginSettingsEntryResult::isFailure)
                        .map(Write::objectAsJson);
        // The key is written only when every entry serialized; one bad entry leaves the previously
        // stored failures untouched and only logs the first error. An empty list is saved as "[]",
        // which clears earlier failures, e.g. after a run in which every conversion succeeded.
        if (maybeJsonList.forAll(Try::isSuccess)) {
            JSONArray resultsToSave = new JSONArray(maybeJsonList.map(Try::get).toJavaList());
            kerbConfManager.put(KerbConfManager.KEYS.CONFIG_UPDATE_FAILURES, resultsToSave.toString());
        } else {
            maybeJsonList
                    .find(Try::isFailure)
                    .map(Try::getCause)
                    .peek(throwable -> log.error("Encountered an error while saving the upgrade results: ",
                            throwable));
        }
    }

    private List<UpgradePluginSettingsEntryResult> updateIpRestrictions() {
        // The v5 step runs first and writes the current-format keys, which the v6.20 step then
        // reads. A pre-v5 config with a known saved version can therefore pass through both
        // conversions in one call.
        final List<UpgradePluginSettingsEntryResult> results =
                updateToV5IpRestrictions().appendAll(updateToV6_20IpRestrictions());
        // The cache is flushed only when nothing failed, which includes the case where nothing
        // ran.
        if (results.forAll(UpgradePluginSettingsEntryResult::isSuccess)) {
            kerbConfManager.flushOneMinuteCache();
        }
        // Always called, so a run with only successes, or with no results, replaces the stored
        // failures with an empty array.
        saveUpdateFailures(results.filter(UpgradePluginSettingsEntryResult::isFailure));

        if (results.isEmpty()) {
            log.info("No conversion needed for Obredor SSO IP restrictions. Skipping conversion.");
        }
        return results;
    }

    private List<UpgradePluginSettingsEntryResult> updateToV6_20IpRestrictions() {
        // Once any of the nine keys holds a value, every one of them is converted, so keys without
        // a value still get their own entry in the result list.
        if (isBreakingIpRestrictionsVersion6_20() && hasSavedIpRestrictions()) {
            log.info("Converting old IP restrictions to new format introduced in K-SSO Enterprise version 6.20.0");
            return ipRestrictionKeys().map(this::convertAndSaveToV6_20IpRestriction);
        } else {
            return List.empty();
        }
    }

    private UpgradeMessage updateKerberosSingleToMultiRegex(){
        // Both legacy values must be non-null; if either the lookup or the replacement is missing,
        // the multi-regex setting is left as it was.
        if (isBreakingKerberosSingleToMultiRegex() &&
                kerbConfManager.get(KerbConfManager.KEYS.LEGACY_REGEX_LOOKUP) != null &&
                kerbConfManager.get(KerbConfManager.KEYS.LEGACY_REGEX_REPLACEMENT) != null) {

            log.info("Converting Kerberos single to multi regex");
            // The single pair becomes a JSON array with one object holding regexLookup and
            // regexReplacement. E.g. lookup "a" and replacement "b" give one element whose
            // regexLookup is "a" and whose regexReplacement is "b".
            kerbConfManager.setKerberosMultiRegex(new JSONArray().put(
                    new JSONObject()
                            .put("regexLookup", kerbConfManager.get(KerbConfManager.KEYS.LEGACY_REGEX_LOOKUP))
                            .put("regexReplacement", kerbConfManager.get(KerbConfManager.KEYS.LEGACY_REGEX_REPLACEMENT))
            ).toString());
        }

        // The same success message is returned whether or not the conversion ran.
        return UpgradeMessage.success("Skipping update of Kerberos single to multi regex.");
    }

    private List<UpgradePluginSettingsEntryResult> updateToV5IpRestrictions() {
        // Needs at least one non-blank legacy key and a saved version below 5.0.0, or no saved
        // version at all.
        if (hasSavedOldPreV5IpRestrictions() && isSavedConfigVersionPreV5()) {
            // Read once, so every pair below is judged against the same restriction types.
            final IpRestrictionConfig ipRestrictionConfig = kerbConfManager.getIpRestrictionConfig();

            log.info("Converting old IP restrictions to new format introduced in K-SSO Enterprise version 5");
            final List<UpgradePluginSettingsEntryResult> results =
                    legacyIpRestrictionKeysMapped()
                            .filter(oldKeyAndNewKey -> {
                                boolean isSettingConfigured = false;
                                // The two global keys are kept when Kerberos is enabled and the
                                // global type is not UNRESTRICTED. The REST keys also need REST
                                // auth enabled and a REST type other than UNRESTRICTED. The API
                                // token keys need API tokens enabled and an API token type other
                                // than UNRESTRICTED.
                                if (!oldKeyAndNewKey._1().equals(
                                        KerbConfManager.KEYS.LEGACY_GLOBAL_IP_BLOCKEDLIST) &&
                                        !oldKeyAndNewKey._1().equals(
                                                KerbConfManager.KEYS.LEGACY_GLOBAL_IP_UNBLOCKEDLIST)) {

                                    // A legacy key matching neither inner branch, which in the
                                    // mapped list is only the header-username key, keeps
                                    // isSettingConfigured false and is filtered out.
                                    if (oldKeyAndNewKey._1().equals(
                                            KerbConfManager.KEYS.LEGACY_REST_IP_BLOCKEDLIST) ||
                                            oldKeyAndNewKey._1().equals(
                                                    KerbConfManager.KEYS.LEGACY_REST_IP_UNBLOCKEDLIST)) {

                                        isSettingConfigured =
                                                kerbConfManager.isKerberosEnabled() &&
                                                        kerbConfManager.isKerberosRestAuthEnabled() &&
                                                        ipRestrictionConfig.getRestRestrictionType() != KerbConfManager.IpRestrictionType.UNRESTRICTED;
                                    } else if (oldKeyAndNewKey._1().equals(
                                            KerbConfManager.KEYS.LEGACY_API_TOKEN_IP_BLOCKEDLIST) ||
                                            oldKeyAndNewKey._1().equals(
                                                    KerbConfManager.KEYS.LEGACY_API_TOKEN_IP_UNBLOCKEDLIST)) {

                                        isSettingConfigured =
                                                kerbConfManager.isApiTokensEnabled() &&
                                                        ipRestrictionConfig.getApiTokenRestrictionType() != KerbConfManager.IpRestrictionType.UNRESTRICTED;
                                    }
                                } else {
                                    isSettingConfigured =
                                            kerbConfManager.isKerberosEnabled() &&
                                                    ipRestrictionConfig.getGlobalRestrictionType() !=
                                                            KerbConfManager.IpRestrictionType.UNRESTRICTED;
                                }

                                // Even a configured setting is skipped when its legacy value is
                                // blank. E.g. Kerberos on, global type STRICT but a blank legacy
                                // global blocked list produces no entry.
                                return isSettingConfigured &&
                                        StringUtils.isNotBlank((String) kerbConfManager.get(oldKeyAndNewKey._1()));
                            })
                            .map(this::convertAndSaveLegacyIpRestriction);

            // This flush happens before updateIpRestrictions starts the v6.20 step, and only if
            // every v5 conversion succeeded.
            if (results.forAll(UpgradePluginSettingsEntryResult::isSuccess)) {
                kerbConfManager.flushOneMinuteCache();
            }

            return results;
        } else {
            log.info("Skipping KSSO Version 5 format update. Already up to date.");
            return List.empty();
        }
    }

    private UpgradeMessage updateBasicAuthPermissionSomeUsersConfig() {
        if (isBreakingBasicAuthPermissionSomeUsersConfig()) {
            log.info("Saving basic auth permission for some users config");

            // All four new basic auth lists are emptied first, so afterwards only the lists of the
            // chosen restriction type can hold entries.
            kerbConfManager.setBasicAuthIpOpenUnblockedList(new ArrayList<>());
            kerbConfManager.setBasicAuthIpOpenBlockedList(new ArrayList<>());
            kerbConfManager.setBasicAuthIpStrictUnblockedList(new ArrayList<>());
            kerbConfManager.setBasicAuthIpStrictBlockedList(new ArrayList<>());

            // The group and directory sub-settings are chosen before the permission type,
            // whichever branch follows.
            handleUpgradeGroupDirectoryPermission();

            // A missing prevented-by-file flag maps to ENABLE_ALL_USERS and ends the step before
            // any IP list is copied.
            if(!kerbConfManager.isBasicAuthPreventedByFileExisting()) {
                    kerbConfManager.setBasicAuthPermissionType(KerbConfManager.BasicAuthUserPermissionType.ENABLE_ALL_USERS);
                    return UpgradeMessage.success("Skipping update of basic auth permission for some users config.");
            }

            final boolean hasIpUnblockedList = !(kerbConfManager.getIpRestrictionConfig().getBasicAuthIpUnblockedList().length == 0);
            final boolean hasIpBlockedList = !(kerbConfManager.getIpRestrictionConfig().getBasicAuthIpBlockedList().length == 0);
            // True when any allowed group, disallowed group, or directory allowing basic auth
            // exists.
            final boolean hasGroupAndDirectorySettings =!(kerbConfManager.getAllowBasicAuthGroups().isEmpty() &&
                    kerbConfManager.getDisallowBasicAuthGroups().isEmpty() &&
                    userLookupService.getCachedDirectoriesAllowingBasicAuth().isEmpty());

            // STRICT: nothing configured gives DISABLE_ALL_USERS, groups only give
            // GROUP_DIRECTORY, IPs and groups give IP_ADDRESS_GROUP_DIRECTORY, and IPs only give
            // IP_ADDRESS. E.g. a blocked list with one entry, no unblocked list and no groups
            // gives IP_ADDRESS and a strict blocked list holding that one entry.
            if (kerbConfManager.getIpRestrictionConfig().getBasicAuthIpRestrictionType() == KerbConfManager.IpRestrictionType.STRICT) {
                if (!hasIpUnblockedList && !hasIpBlockedList && !hasGroupAndDirectorySettings) {
                    kerbConfManager.setBasicAuthPermissionType(KerbConfManager.BasicAuthUserPermissionType.DISABLE_ALL_USERS);
                } else if (!hasIpUnblockedList && !hasIpBlockedList) {
                    kerbConfManager.setBasicAuthPermissionType(KerbConfManager.BasicAuthUserPermissionType.GROUP_DIRECTORY);
                } else if (hasGroupAndDirectorySettings) {
                    kerbConfManager.setBasicAuthPermissionType(KerbConfManager.BasicAuthUserPermissionType.IP_ADDRESS_GROUP_DIRECTORY);
                } else {
                    kerbConfManager.setBasicAuthPermissionType(KerbConfManager.BasicAuthUserPermissionType.IP_ADDRESS);
                }

                // The old basic auth lists are copied into the strict lists that were emptied
                // above.
                if (hasIpBlockedList) {
                    final String[] blockedList = kerbConfManager.getIpRestrictionConfig().getBasicAuthIpBlockedList();
                    kerbConfManager.setBasicAuthIpStrictBlockedList(Arrays.asList(blockedList));
                }
                if (hasIpUnblockedList) {
                    final String[] unblockedList = kerbConfManager.getIpRestrictionConfig().getBasicAuthIpUnblockedList();
                    kerbConfManager.setBasicAuthIpStrictUnblockedList(Arrays.asList(unblockedList));
                }
            } else if (kerbConfManager.getIpRestrictionConfig().getBasicAuthIpRestrictionType() == KerbConfManager.IpRestrictionType.OPEN) {
                // OPEN follows the same table as STRICT, except that nothing configured gives
                // ENABLE_ALL_USERS; the lists go to the open variants.
                if (!hasIpUnblockedList && !hasIpBlockedList && !hasGroupAndDirectorySettings) {
                    kerbConfManager.setBasicAuthPermissionType(KerbConfManager.BasicAuthUserPermissionType.ENABLE_ALL_USERS);
                } else if (!hasIpUnblockedList && !hasIpBlockedList) {
                    kerbConfManager.setBasicAuthPermissionType(KerbConfManager.BasicAuthUserPermissionType.GROUP_DIRECTORY);
                } else if (hasGroupAndDirectorySettings) {
                    kerbConfManager.setBasicAuthPermissionType(KerbConfManager.BasicAuthUserPermissionType.IP_ADDRESS_GROUP_DIRECTORY);
                } else {
                    kerbConfManager.setBasicAuthPermissionType(KerbConfManager.BasicAuthUserPermissionType.IP_ADDRESS);
                }

                if (hasIpBlockedList) {
                    final String[] blockedList = kerbConfManager.getIpRestrictionConfig().getBasicAuthIpBlockedList();
                    kerbConfManager.setBasicAuthIpOpenBlockedList(Arrays.asList(blockedList));
                }
                if (hasIpUnblockedList) {
                    final String[] unblockedList = kerbConfManager.getIpRestrictionConfig().getBasicAuthIpUnblockedList();
                    kerbConfManager.setBasicAuthIpOpenUnblockedList(Arrays.asList(unblockedList));
                }
            } else {
                // Any other type, including UNRESTRICTED or null, stores DISABLE_ALL_USERS.
                kerbConfManager.setBasicAuthPermissionType(KerbConfManager.BasicAuthUserPermissionType.DISABLE_ALL_USERS);
            }
        }
        // Returned on every path after the early exit, and also when the step did not run.
        return UpgradeMessage.success("Successfully updated basic auth permission for some users config.");
    }

    private void handleUpgradeGroupDirectoryPermission() {
        final boolean isUserInGroup = !kerbConfManager.getAllowBasicAuthGroups().isEmpty();
        final boolean isUserNotInGroup = !kerbConfManager.getDisallowBasicAuthGroups().isEmpty();
        final boolean isDirectory = !userLookupService.getCachedDirectoriesAllowingBasicAuth().isEmpty();

        // Allowed groups take precedence over disallowed groups, and a directory turns either into
        // DIRECTORY_OR_GROUP. E.g. disallowed groups plus a directory give DIRECTORY_OR_GROUP with
        // ENABLE_USERS_NOT_IN_GROUP. Both group lists set without a directory give GROUP with
        // ENABLE_USERS_IN_GROUP.
        if (isUserInGroup && isDirectory) {
            kerbConfManager.setBasicAuthPermissionSome(KerbConfManager.UserPermissionGroupDirectoryType.DIRECTORY_OR_GROUP);
            kerbConfManager.setBasicAuthPermissionGroup(KerbConfManager.UserPermissionGroupType.ENABLE_USERS_IN_GROUP);
        } else if (isUserNotInGroup && isDirectory) {
            kerbConfManager.setBasicAuthPermissionSome(KerbConfManager.UserPermissionGroupDirectoryType.DIRECTORY_OR_GROUP);
            kerbConfManager.setBasicAuthPermissionGroup(KerbConfManager.UserPermissionGroupType.ENABLE_USERS_NOT_IN_GROUP);
        } else if (isUserInGroup) {
            kerbConfManager.setBasicAuthPermissionSome(KerbConfManager.UserPermissionGroupDirectoryType.GROUP);
            kerbConfManager.setBasicAuthPermissionGroup(KerbConfManager.UserPermissionGroupType.ENABLE_USERS_IN_GROUP);
        } else if (isUserNotInGroup) {
            kerbConfManager.setBasicAuthPermissionSome(KerbConfManager.UserPermissionGroupDirectoryType.GROUP);
            kerbConfManager.setBasicAuthPermissionGroup(KerbConfManager.UserPermissionGroupType.ENABLE_USERS_NOT_IN_GROUP);
        } else if (isDirectory) {
            kerbConfManager.setBasicAuthPermissionSome(KerbConfManager.UserPermissionGroupDirectoryType.DIRECTORY);
            kerbConfManager.setBasicAuthPermissionGroup(KerbConfManager.UserPermissionGroupType.ENABLE_USERS_IN_GROUP);
        } else {
            // With nothing configured, GROUP and ENABLE_USERS_IN_GROUP are stored, the same as for
            // allowed groups alone.
            kerbConfManager.setBasicAuthPermissionSome(KerbConfManager.UserPermissionGroupDirectoryType.GROUP);
            kerbConfManager.setBasicAuthPermissionGroup(KerbConfManager.UserPermissionGroupType.ENABLE_USERS_IN_GROUP);
        }
    }

    private boolean isSavedConfigVersionPreV5() {
        // A missing version counts as pre-v5; e.g. 4.9.0 gives true and 5.0.0 gives false.
        return kerbConfManager.getSavedKssoConfigVersion()
                .map(v -> v.isLowerThan(Version.of("5.0.0")))
                .getOrElse(true);
    }

    private void blockEveryPatternInBlockedListDueToFailedUpdate(final KerbConfManager.KEYS oldConfigKey,
                                                                 final KerbConfManager.KEYS newConfigKey) {
        // A regex that matches any whole string, followed by the platform line separator, like the
        // newline-joined lists written elsewhere.
        final String blockEveryIpAddressPattern = "^.*$" + System.lineSeparator();
        final java.util.List<KerbConfManager.KEYS> blockedListConfigKeys = Arrays.asList(
                KerbConfManager.KEYS.LEGACY_REST_IP_BLOCKEDLIST,
                KerbConfManager.KEYS.LEGACY_GLOBAL_IP_BLOCKEDLIST,
                KerbConfManager.KEYS.LEGACY_API_TOKEN_IP_BLOCKEDLIST
        );
        // Only the three legacy blocked-list keys trigger the write. After a failed unblocked-list
        // conversion nothing is written here, so the new key keeps whatever it held.
        if (blockedListConfigKeys.contains(oldConfigKey)) {
            kerbConfManager.put(newConfigKey, blockEveryIpAddressPattern);
        }
    }

    public List<UpgradePluginSettingsEntryResult> getUpdateFailures() {
        // A missing or blank value leaves the Option empty, and toTry then fails, so getOrElse
        // returns an empty list.
        return Option.of((String) kerbConfManager.get(KerbConfManager.KEYS.CONFIG_UPDATE_FAILURES))
                .filter(StringUtils::isNotBlank)
                .toTry()
                .mapTry((String source) -> {
                    // A value that is not a JSON array throws inside mapTry and also yields an
                    // empty list, without a log entry.
                    final JSONArray jsonArray = new JSONArray(source);
                    final java.util.List<JSONObject> jsonObjects = new java.util.ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // optJSONObject gives null for elements that are not objects. Option.of
                        // turns those into failed Trys that the filter below drops, so e.g. an
                        // array of one object and the number 5 yields at most one result.
                        jsonObjects.add(jsonArray.optJSONObject(i));
                    }
                    // Objects that valueFromJson cannot map are logged and dropped, so one bad
                    // record does not hide the others.
                    return List.ofAll(jsonObjects)
                            .map(Option::of)
                            .map(Value::toTry)
                            .map(maybeJson ->
                                    maybeJson.flatMap(json ->
                                            valueFromJson(json, UpgradePluginSettingsEntryResult.class)
                                                    .onFailure(error ->
                                                            log.error("JSON error while reading config upgrade result: ", error))))
                            .filter(Try::isSuccess)
                            .map(Try::get);
                })
                .getOrElse(List.empty());
    }

    public void removeUpdateFailureAfterFix(final KerbConfManager.KEYS oldConfigurationKey) {
        // Only the first failure whose old key matches is removed. An unknown key leaves the list
        // as it was, and the list is saved again anyway.
        final List<UpgradePluginSettingsEntryResult> resultsReduced =
                getUpdateFailures()
                        .removeFirst(failure -> failure.getOldConfigurationKey() == oldConfigurationKey);
        saveUpdateFailures(resultsReduced);

        // Once the last failure is gone, which saveUpdateFailures stores as "[]",
        // upgradeKssoVersionInConfig is called. If saving failed, the old list is still stored, so
        // this check still sees failures.
        if (!hasUpgradeFailures()) {
            kerbConfManager.upgradeKssoVersionInConfig();
        }
    }

    @NotNull
    private UpgradePluginSettingsEntryResult convertAndSaveLegacyIpRestriction(
            final Tuple2<KerbConfManager.KEYS, KerbConfManager.KEYS> oldKeyAndNewKey) {

        // Reads the legacy key, the first tuple element. On success it writes to the current key,
        // the second element. The legacy value itself is never changed.
        final List<Either<String, String>> convertedRestrictions =
                InternetAddressUtils.Versioning.convertOldIpRestrictionFormatToVersion5Format((String) kerbConfManager.get(oldKeyAndNewKey._1()));

        // Empty conversion output is reported as SUCCESS, and nothing is written.
        if (convertedRestrictions.isEmpty()) {
            // The result links to the new key's config page: plugin root, "/", then the page's
            // relative URL, or "" when none exists. The title is null when unknown.
            return new UpgradePluginSettingsEntryResult(
                    kerbConfManager.getSavedKssoConfigVersion().getOrNull(),
                    SUCCESS, "No data for conversion found.",
                    oldKeyAndNewKey._1(),
                    kerbConfManager.getPluginRootAbsoluteUrl() + "/" +
                            getConfigPageRelativeUrl(oldKeyAndNewKey._2()).getOrElse(""),
                    getConfigPageTitle(oldKeyAndNewKey._2()).getOrNull());
        } else if (isIpRestrictionConversionSuccessful(convertedRestrictions)) {
            // Converted entries are joined one per line before being stored.
            final String convertedIpRestrictions =
                    listToStringWithNewlines(convertedRestrictions.map(Either::get));

            log.info("Converted " + oldKeyAndNewKey._1().name());
            kerbConfManager.put(oldKeyAndNewKey._2(), convertedIpRestrictions);

            return new UpgradePluginSettingsEntryResult(
                    kerbConfManager.getSavedKssoConfigVersion().getOrNull(),
                    SUCCESS,
                    "Conversion succeeded for " + oldKeyAndNewKey._1().key,
                    oldKeyAndNewKey._1(),
                    kerbConfManager.getPluginRootAbsoluteUrl() + "/" +
                            getConfigPageRelativeUrl(oldKeyAndNewKey._2()).getOrElse(""),
                    getConfigPageTitle(oldKeyAndNewKey._2()).getOrNull());
        } else {
            log.error("Conversion failed for " + oldKeyAndNewKey._1().name());
            // Each entry is turned back into text: its converted value if Right, otherwise its
            // Left value. The failure details therefore list every entry in order; e.g. Right "a"
            // followed by Left "b" gives "a" and "b".
            final List<String> failedConversions =
                    convertedRestrictions.map(either -> either.getOrElse(either::getLeft));
            log.error("Failed conversion: " +
                    listToSeparatedString(failedConversions, StringLiteral.COMMA));

            // A failed legacy blocked list leaves a match-everything pattern in the new key.
            blockEveryPatternInBlockedListDueToFailedUpdate(oldKeyAndNewKey._1(), oldKeyAndNewKey._2());

            return new UpgradePluginSettingsEntryResult(
                    kerbConfManager.getSavedKssoConfigVersion().map(Version::stringValue).getOrNull(),
                    FAILURE, "Conversion failed for " + oldKeyAndNewKey._1().key,
                    oldKeyAndNewKey._1(),
                    kerbConfManager.getPluginRootAbsoluteUrl() + "/" +
                            getConfigPageRelativeUrl(oldKeyAndNewKey._2()).getOrElse(""),
                    getConfigPageTitle(oldKeyAndNewKey._2()).getOrNull(),
                    listToStringWithNewlines(failedConversions));
        }
    }

    @NotNull
    private UpgradePluginSettingsEntryResult convertAndSaveToV6_20IpRestriction(
            final KerbConfManager.KEYS ipRestrictionKey) {
        // Unlike the v5 path, the value is read from and written back to the same current-format
        // key.
        final List<Either<String, String>> convertedRestrictions =
                InternetAddressUtils.Versioning
                        .convertV5IpRestrictionFormatToV6_20Format((String) kerbConfManager.get(ipRestrictionKey))
                        .map(InternetAddressUtils.IpRestrictionConversionResult::getMaybeConvertedRestriction);

        // Empty conversion output is reported as SUCCESS, and the stored value is left as it was.
        if (convertedRestrictions.isEmpty()) {
            return new UpgradePluginSettingsEntryResult(
                    kerbConfManager.getSavedKssoConfigVersion().getOrNull(),
                    SUCCESS, "No data for conversion found.",
                    ipRestrictionKey,
                    kerbConfManager.getPluginRootAbsoluteUrl() + "/" +
                            getConfigPageRelativeUrl(ipRestrictionKey).getOrElse(""),
                    getConfigPageTitle(ipRestrictionKey).getOrNull());
        } else if (isIpRestrictionConversionSuccessful(convertedRestrictions)) {
            final String convertedIpRestrictions =
                    listToStringWithNewlines(convertedRestrictions.map(Either::get));

            log.info("Converted " + ipRestrictionKey.name());
            kerbConfManager.put(ipRestrictionKey, convertedIpRestrictions);

            return new UpgradePluginSettingsEntryResult(
                    kerbConfManager.getSavedKssoConfigVersion().getOrNull(),
                    SUCCESS,
                    "Conversion succeeded for " + ipRestrictionKey.key,
                    ipRestrictionKey,
                    kerbConfManager.getPluginRootAbsoluteUrl() + "/" +
                            getConfigPageRelativeUrl(ipRestrictionKey).getOrElse(""),
                    getConfigPageTitle(ipRestrictionKey).getOrNull());
        } else {
            log.error("Conversion failed for " + ipRestrictionKey.name());
            final List<String> failedConversions =
                    convertedRestrictions.map(either -> either.getOrElse(either::getLeft));
            log.error("Failed conversion: " +
                    listToSeparatedString(failedConversions, StringLiteral.COMMA));

            blockEveryPatternInBlockedListDueToFailedUpdate(ipRestrictionKey, ipRestrictionKey);

            return new UpgradePluginSettingsEntryResult(
                    kerbConfManager.getSavedKssoConfigVersion().map(Version::stringValue).getOrNull(),
                    FAILURE, "Conversion failed for " + ipRestrictionKey.key,
                    ipRestrictionKey,
                    kerbConfManager.getPluginRootAbsoluteUrl() + "/" +
                            getConfigPageRelativeUrl(ipRestrictionKey).getOrElse(""),
                    getConfigPageTitle(ipRestrictionKey).getOrNull(),
                    listToStringWithNewlines(failedConversions));
        }
    }

    public boolean isIpRestrictionConversionSuccessful(
            final List<Either<String, String>> convertedIpRestrictions) {
        // The emptiness check is needed because forAll is true on an empty list. E.g. a single
        // Right "a" passes only if isValidExistingPermissionList accepts "a", while Right "a"
        // followed by Left "b" fails the second condition.
        return !convertedIpRestrictions.isEmpty() &&
                convertedIpRestrictions.forAll(Either::isRight) &&
                convertedIpRestrictions
                        .filter(Either::isRight)
                        .map(Either::get)
                        .forAll(InternetAddressUtils::isValidExistingPermissionList);
    }

    private static List<KerbConfManager.KEYS> ipRestrictionNewKeys() {
        return List.of(
                KerbConfManager.KEYS.GLOBAL_IP_BLOCKEDLIST,
                KerbConfManager.KEYS.GLOBAL_IP_UNBLOCKEDLIST,
                KerbConfManager.KEYS.REST_IP_BLOCKEDLIST,
                KerbConfManager.KEYS.REST_IP_UNBLOCKEDLIST,
                KerbConfManager.KEYS.API_TOKEN_IP_BLOCKEDLIST,
                KerbConfManager.KEYS.API_TOKEN_IP_UNBLOCKEDLIST,
                KerbConfManager.KEYS.HEADER_USERNAME_IP_UNBLOCKEDLIST,
                KerbConfManager.KEYS.BASIC_AUTH_IP_STRICT_BLOCKEDLIST,
                KerbConfManager.KEYS.BASIC_AUTH_IP_STRICT_UNBLOCKEDLIST,
                KerbConfManager.KEYS.BASIC_AUTH_IP_OPEN_BLOCKEDLIST,
                KerbConfManager.KEYS.BASIC_AUTH_IP_OPEN_UNBLOCKEDLIST
        );
    }

    /**
     * The nine current-format keys that the v6.20 step checks and converts. Unlike the legacy
     * mapping, this list includes the two basic auth lists.
     */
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

    /**
     * Pairs each of the seven legacy keys with the key that receives its converted value. The pair
     * order sets the order of the v5 results.
     */
    private static List<Tuple2<KerbConfManager.KEYS, KerbConfManager.KEYS>> legacyIpRestrictionKeysMapped() {
        return List.of(
                of(KerbConfManager.KEYS.LEGACY_GLOBAL_IP_BLOCKEDLIST, KerbConfManager.KEYS.GLOBAL_IP_BLOCKEDLIST),
                of(KerbConfManager.KEYS.LEGACY_GLOBAL_IP_UNBLOCKEDLIST, KerbConfManager.KEYS.GLOBAL_IP_UNBLOCKEDLIST),
                of(KerbConfManager.KEYS.LEGACY_REST_IP_BLOCKEDLIST, KerbConfManager.KEYS.REST_IP_BLOCKEDLIST),
                of(KerbConfManager.KEYS.LEGACY_REST_IP_UNBLOCKEDLIST, KerbConfManager.KEYS.REST_IP_UNBLOCKEDLIST),
                of(KerbConfManager.KEYS.LEGACY_API_TOKEN_IP_BLOCKEDLIST, KerbConfManager.KEYS.API_TOKEN_IP_BLOCKEDLIST),
                of(KerbConfManager.KEYS.LEGACY_API_TOKEN_IP_UNBLOCKEDLIST, KerbConfManager.KEYS.API_TOKEN_IP_UNBLOCKEDLIST),
                of(KerbConfManager.KEYS.LEGACY_HEADER_USERNAME_IP_UNBLOCKEDLIST, KerbConfManager.KEYS.HEADER_USERNAME_IP_UNBLOCKEDLIST)
        );
    }
}
