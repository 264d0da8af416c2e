/*
 * Migrates the stored API token configuration from an old list of allowed groups to per-group time
 * restrictions. The migration runs only when the saved configuration version is unknown, below
 * 6.35.0, or a 7.x version below 7.35.0. run wraps the single result message in a list. Both
 * outcomes report SUCCESS and differ only in message text.
 */
package org.obredor.atlaskerb.upgrade.configuration;

import io.vavr.collection.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.upgrade.KssoUpgradeManager;
import org.obredor.atlaskerb.upgrade.data.UpgradeMessage;
import org.obredor.atlaskerb.utils.Version;

public class ApiTokenConfigurationUpgrade {
    private final KerbConfManager kerbConfManager;

    public ApiTokenConfigurationUpgrade(KerbConfManager kerbConfManager) {
        this.kerbConfManager = kerbConfManager;
    }

    public List<UpgradeMessage> run() {
        return List.of(updateAPITokenConfigurations());
    }

    /**
     * Each deprecated group gets the user-wide maximum as its time restriction. This happens only
     * while no group restriction exists yet, so any already-configured restriction is left
     * untouched.
     */
    public void updateApiTokenGroupRestrictions() {

        final java.util.List<String> deprecatedGroups = kerbConfManager.getApiTokenAllowedUserGroups();
        JSONArray newGroupRestriction = kerbConfManager.getApiTokensGroupsTimeRestriction();
        long maximumApiRestriction = kerbConfManager.getApiTokensUserMaxTimeRestriction();

        //if old groups configuration is in used and no group restrictions are set, then convert old config
        if (newGroupRestriction.isEmpty() && !deprecatedGroups.isEmpty()) {
            for(String group : deprecatedGroups) {
                kerbConfManager.setApiTokensGroupTimeRestriction(group,String.valueOf(maximumApiRestriction),false);
            }
        }
    }

    @NotNull
    public UpgradeMessage updateAPITokenConfigurations() {
        // The version check gates the conversion. When it fails, nothing is written and "Nothing
        // to update" is returned.
        if (isBreakingChangesForApiTokenGroupConfiguration()) {
            updateApiTokenGroupRestrictions();
            return new UpgradeMessage(KssoUpgradeManager.ResultCode.SUCCESS, "Successfully upgraded Obredor SSO Enterprise API token configurations.");
        }

        return new UpgradeMessage(KssoUpgradeManager.ResultCode.SUCCESS, "Nothing to update");
    }

    public boolean isBreakingChanges() {
        return isBreakingChangesForApiTokenGroupConfiguration();
    }

    private boolean isBreakingChangesForApiTokenGroupConfiguration() {
        final Version versionWithRefactoredApiTokenGroupConfiguration = new Version("6.35.0");
        final Version platform7VersionWithRefactoredApiTokenGroupConfiguration = new Version("7.35.0");
        // A missing saved version becomes null, which is treated as needing the upgrade.
        final Version v = kerbConfManager.getSavedKssoConfigVersion().getOrNull();

        if (v == null) {
            return true;
        } else {
            // && binds tighter than ||, so 6.40.0 gives false, 7.20.0 gives true and 7.35.0 gives
            // false.
            return v.isLowerThan(versionWithRefactoredApiTokenGroupConfiguration)
                    || v.isHigherThanOrEqualTo(Version.of("7.0.0")) && v.isLowerThan(platform7VersionWithRefactoredApiTokenGroupConfiguration);
        }
    }
}
