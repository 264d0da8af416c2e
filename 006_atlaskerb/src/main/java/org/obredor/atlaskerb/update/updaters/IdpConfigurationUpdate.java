/*
 * Upgrades stored identity-provider configurations whose saved version predates the refactored
 * assign-group and managed-group settings. It also offers static helpers that translate old
 * settings into new ones. updateIdpConfigurations checks the saved version and, if it is older,
 * passes every stored provider configuration back through IdpConfManager.updateIdpConfiguration.
 * The static converters map the old single user-update policy onto separate name and email
 * policies, default groups onto assign-group rules, and a creation flag onto a managed-group list.
 */
package org.obredor.atlaskerb.update.updaters;

import io.vavr.collection.List;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.ManagedGroup;
import org.obredor.atlaskerb.identityproviders.model.AssignGroupRule;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.update.KssoUpdateManager;
import org.obredor.atlaskerb.update.data.UpdateMessage;
import org.obredor.atlaskerb.utils.Version;

public class IdpConfigurationUpdate {
    private final IdpConfManager idpConfManager;
    private final KerbConfManager kerbConfManager;

    public IdpConfigurationUpdate(IdpConfManager idpConfManager, KerbConfManager kerbConfManager) {
        this.idpConfManager = idpConfManager;
        this.kerbConfManager = kerbConfManager;
    }

    public List<UpdateMessage> run() {
        return List.of(updateIdpConfigurations());
    }

    public static IdpConfiguration.UserUpdateNamePolicy convertNamePolicyFromOldConfig(String deprecatedUserUpdatePolicyName, String userUpdateNamePolicyName) {
        // A non-blank new-style value always wins over the deprecated one. valueOf throws
        // IllegalArgumentException for a name that matches no constant.
        if (StringUtils.isBlank(userUpdateNamePolicyName)) {
            if (StringUtils.isNotBlank(deprecatedUserUpdatePolicyName)) {
                IdpConfiguration.UserUpdatePolicy userUpdatePolicy = IdpConfiguration.UserUpdatePolicy.valueOf(deprecatedUserUpdatePolicyName);
                // Only UPDATE maps to UPDATE_NAME, and any other old policy gives NONE. Example:
                // ("UPDATE", "") gives UPDATE_NAME, while ("UPDATE", "NONE") gives NONE because
                // the new value is used.
                return userUpdatePolicy == IdpConfiguration.UserUpdatePolicy.UPDATE ? IdpConfiguration.UserUpdateNamePolicy.UPDATE_NAME : IdpConfiguration.UserUpdateNamePolicy.NONE;
            }
            return IdpConfiguration.UserUpdateNamePolicy.NONE;
        }

        return IdpConfiguration.UserUpdateNamePolicy.valueOf(userUpdateNamePolicyName);
    }


    public static IdpConfiguration.UserUpdateEmailPolicy convertEmailPolicyFromOldConfig(String deprecatedUserUpdatePolicyName, String userUpdateEmailPolicyName) {
        // Follows the same rules as the name conversion: an old UPDATE becomes UPDATE_EMAIL, and
        // two blank inputs give NONE.
        if (StringUtils.isBlank(userUpdateEmailPolicyName)) {
            if (StringUtils.isNotBlank(deprecatedUserUpdatePolicyName)) {
                IdpConfiguration.UserUpdatePolicy userUpdatePolicy = IdpConfiguration.UserUpdatePolicy.valueOf(deprecatedUserUpdatePolicyName);
                return userUpdatePolicy == IdpConfiguration.UserUpdatePolicy.UPDATE ? IdpConfiguration.UserUpdateEmailPolicy.UPDATE_EMAIL : IdpConfiguration.UserUpdateEmailPolicy.NONE;
            }
            return IdpConfiguration.UserUpdateEmailPolicy.NONE;
        }

        return IdpConfiguration.UserUpdateEmailPolicy.valueOf(userUpdateEmailPolicyName);
    }

    public static Set<AssignGroupRule> updateFromDefaultGroupsToAssignGroupRules(Set<AssignGroupRule> assignGroupRules, Set<String> defaultGroups, Map<String, String> defaultGroupsRules) {
        // Converts only when there are no rules yet, so existing rules are kept and the default
        // groups are ignored. The given set is changed in place and returned, so it has to be
        // mutable.
        if (assignGroupRules.isEmpty() && !defaultGroups.isEmpty()) {
            for (var group: defaultGroups) {
                // A group with no entry in the rules map gets a null username regex.
                String usernameRegex = defaultGroupsRules.get(group);
                assignGroupRules.add(new AssignGroupRule(null, usernameRegex, group));
            }
        }
        return assignGroupRules;
    }

    public static java.util.List<ManagedGroup> updateManagedGroupsRequiredForJITCreation(boolean createAllIncomingGroups, boolean atLeastOneManagedGroupRequiredForJITCreation, java.util.List<ManagedGroup> managedGroups) {
        // Returns a copy of the list only when not all incoming groups are created, at least one
        // managed group is required and a list exists. Otherwise it returns null; for example,
        // createAllIncomingGroups set to true always gives null.
        if (!createAllIncomingGroups && atLeastOneManagedGroupRequiredForJITCreation && managedGroups != null) {
            return new ArrayList<>(managedGroups);
        }
        return null;
    }

    private void updateProviderXml() {
        Collection<IdpConfiguration> configs = idpConfManager.getIdentityProviders();

        // This class passes each configuration on unchanged, so any rewrite into the new layout
        // happens inside updateIdpConfiguration.
        for (IdpConfiguration c: configs) {
            idpConfManager.updateIdpConfiguration(c);
        }
    }

    @NotNull
    public UpdateMessage updateIdpConfigurations() {
        if (isBreakingChangesForProviderXml()) {
            updateProviderXml();
            return new UpdateMessage(KssoUpdateManager.ResultCode.SUCCESS, "Successfully upgraded Obredor SSO Enterprise Idp config.");
        }
        return new UpdateMessage(KssoUpdateManager.ResultCode.SUCCESS, "Nothing to update");
    }

    public boolean isBreakingChanges() {
        return isBreakingChangesForProviderXml();
    }

    /**
     * A missing saved version counts as breaking. A saved 6.40.0 does not count, because only
     * platform-7 releases are compared against 7.33.0.
     */
    private boolean isBreakingChangesForProviderXml() {
        var versionWithRefactoredAssignGroupsAndManagedGroups = new Version("6.33.0");
        var platform7VersionWithRefactoredAssignGroupsAndManagedGroups = new Version("7.33.0");
        var v = kerbConfManager.getSavedKssoConfigVersion().getOrNull();
        // With no saved version the old layout is assumed, so the provider configurations are
        // rewritten.
        if (v ==  null) {
            return true;
        } else {
            // Example: 6.32.0 is below 6.33.0, so true; 7.20.0 lies in [7.0.0, 7.33.0), so true;
            // 6.40.0 and 7.33.0 both give false.
            return v.compareTo(versionWithRefactoredAssignGroupsAndManagedGroups) < 0 ||
                    (v.compareTo(new Version("7.0.0")) >= 0 &&
                    v.compareTo(platform7VersionWithRefactoredAssignGroupsAndManagedGroups) < 0);
        }
    }
}
