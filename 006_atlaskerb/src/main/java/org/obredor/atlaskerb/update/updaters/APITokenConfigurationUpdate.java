/*
 * Migrates API token group settings for installs whose saved configuration version predates the
 * refactored group configuration. run and updateAPITokenConfigurations check the saved version
 * first, and only then copy each deprecated allowed group into a per-group time restriction set to
 * the user maximum. Both paths report SUCCESS, and the message tells whether the migration ran.
 */
package org.obredor.atlaskerb.update.updaters;

import io.vavr.collection.List;

import org.jetbrains.annotations.NotNull;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.update.KssoUpdateManager;
import org.obredor.atlaskerb.update.data.UpdateMessage;
import org.obredor.atlaskerb.utils.Version;

public class APITokenConfigurationUpdate {
    private final KerbConfManager kerbConfManager;

    public APITokenConfigurationUpdate(KerbConfManager kerbConfManager) {
        this.kerbConfManager = kerbConfManager;
    }

    public List<UpdateMessage> run() {
        return List.of(updateAPITokenConfigurations());
    }

    public void updateApiTokenGroupRestrictions() {
        var deprecatedGroups = kerbConfManager.getApiTokenAllowedUserGroups();
        var newGroupRestriction = kerbConfManager.getApiTokensGroupsTimeRestriction();
        var maximumApiRestriction = kerbConfManager.getApiTokensUserMaxTimeRestriction();
        // Copies only when no new-style group restriction exists yet and deprecated groups are
        // present, so running again after a migration leaves the settings as they are.
        if (newGroupRestriction.isEmpty() && !deprecatedGroups.isEmpty()) {
            for (var group: deprecatedGroups) {
                // Every group gets the same value: the user maximum restriction converted to a
                // string.
                kerbConfManager.setApiTokensGroupTimeRestriction(group, String.valueOf(maximumApiRestriction), false);
            }
        }
    }

    @NotNull
    public UpdateMessage updateAPITokenConfigurations() {
        if (isBreakingChangesForApiTokenGroupConfiguration()) {
            updateApiTokenGroupRestrictions();
            return new UpdateMessage(KssoUpdateManager.ResultCode.SUCCESS, "Successfully upgraded Obredor SSO Enterprise API token configurations.");
        }
        return new UpdateMessage(KssoUpdateManager.ResultCode.SUCCESS, "Nothing to update");
    }

    public boolean isBreakingChanges() {
        return isBreakingChangesForApiTokenGroupConfiguration();
    }

    /**
     * A missing saved version counts as breaking. A saved 6.40.0 does not count, because the 6.x
     * line was refactored in 6.35.0.
     */
    private boolean isBreakingChangesForApiTokenGroupConfiguration() {
        var versionWithRefactoredApiTokenGroupConfiguration = new Version("6.35.0");
        var platform7VersionWithRefactoredApiTokenGroupConfiguration = new Version("7.35.0");
        var v = kerbConfManager.getSavedKssoConfigVersion().getOrNull();
        // With no saved version there is nothing to compare, so the old layout is assumed and the
        // migration runs.
        if (v ==  null) {
            return true;
        } else {
            // The 6.x and 7.x lines each have their own cut-off. Example: 6.34.0 is below 6.35.0,
            // so true; 7.10.0 lies in [7.0.0, 7.35.0), so true; 6.40.0 and 7.35.0 both give false.
            return v.compareTo(versionWithRefactoredApiTokenGroupConfiguration) < 0 ||
                    (v.compareTo(new Version("7.0.0")) >= 0 &&
                            v.compareTo(platform7VersionWithRefactoredApiTokenGroupConfiguration) < 0);
        }
    }

}
