/*
 * Upgrades stored identity provider configuration and offers static helpers that turn deprecated
 * provider settings into their newer forms. run passes every provider back through IdpConfManager
 * when the saved config version sits below the assign-groups threshold for its major line. The
 * static converters only compute results, apart from updateFromDefaultGroupsToAssignGroupRules,
 * which fills the set it is given.
 */
package org.obredor.atlaskerb.upgrade.configuration;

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
import org.obredor.atlaskerb.upgrade.KssoUpgradeManager;
import org.obredor.atlaskerb.upgrade.data.UpgradeMessage;
import org.obredor.atlaskerb.utils.Version;

public class IdpConfigurationUpgrade {

  private final IdpConfManager idpConfManager;
  private final KerbConfManager kerbConfManager;

  /**
   * Thresholds for the assign-group and managed-group change: 6.33.0 on the 6.x line and 7.33.0 on
   * the 7.x line.
   */
  private final Version versionWithRefactoredAssignGroupsAndManagedGroups = new Version("6.33.0");
  private final Version platform7VersionWithRefactoredAssignGroupsAndManagedGroups =
      new Version("7.33.0");

  public IdpConfigurationUpgrade(IdpConfManager idpConfManager, KerbConfManager kerbConfManager) {
    this.idpConfManager = idpConfManager;
    this.kerbConfManager = kerbConfManager;
  }

  public List<UpgradeMessage> run() {
    return List.of(updateIdpConfigurations());
  }

  public static IdpConfiguration.UserUpdateNamePolicy convertNamePolicyFromOldConfig(
      String deprecatedUserUpdatePolicyName, String userUpdateNamePolicyName) {
    // A non-blank new policy name wins and is parsed directly. Otherwise a deprecated UPDATE maps
    // to UPDATE_NAME, and any other deprecated value, or none at all, maps to NONE. Enum valueOf
    // throws IllegalArgumentException for an unknown name.
    if (StringUtils.isBlank(userUpdateNamePolicyName)) {
      if (StringUtils.isNotBlank(deprecatedUserUpdatePolicyName)) {
        IdpConfiguration.UserUpdatePolicy userUpdatePolicy =
            IdpConfiguration.UserUpdatePolicy.valueOf(deprecatedUserUpdatePolicyName);
        return userUpdatePolicy == IdpConfiguration.UserUpdatePolicy.UPDATE
            ? IdpConfiguration.UserUpdateNamePolicy.UPDATE_NAME
            : IdpConfiguration.UserUpdateNamePolicy.NONE;
      } else {
        return IdpConfiguration.UserUpdateNamePolicy.NONE;
      }
    } else {
      return IdpConfiguration.UserUpdateNamePolicy.valueOf(userUpdateNamePolicyName);
    }
  }

  public static IdpConfiguration.UserUpdateEmailPolicy convertEmailPolicyFromOldConfig(
      String deprecatedUserUpdatePolicyName, String userUpdateEmailPolicyName) {
    // Same precedence as the name policy, mapping deprecated UPDATE to UPDATE_EMAIL.
    if (StringUtils.isBlank(userUpdateEmailPolicyName)) {
      if (StringUtils.isNotBlank(deprecatedUserUpdatePolicyName)) {
        IdpConfiguration.UserUpdatePolicy userUpdatePolicy =
            IdpConfiguration.UserUpdatePolicy.valueOf(deprecatedUserUpdatePolicyName);
        return userUpdatePolicy == IdpConfiguration.UserUpdatePolicy.UPDATE
            ? IdpConfiguration.UserUpdateEmailPolicy.UPDATE_EMAIL
            : IdpConfiguration.UserUpdateEmailPolicy.NONE;
      } else {
        return IdpConfiguration.UserUpdateEmailPolicy.NONE;
      }
    } else {
      return IdpConfiguration.UserUpdateEmailPolicy.valueOf(userUpdateEmailPolicyName);
    }
  }

  public static Set<AssignGroupRule> updateFromDefaultGroupsToAssignGroupRules(
      Set<AssignGroupRule> assignGroupRules,
      Set<String> defaultGroups,
      Map<String, String> defaultGroupsRules) {
    // Only an empty rule set is filled, with one rule per default group carrying that group's
    // regex, or null when the map has no entry. The passed set is mutated and returned, so it must
    // be modifiable.
    if (assignGroupRules.isEmpty() && !defaultGroups.isEmpty()) {
      for (String group : defaultGroups) {
        String usernameRegex = defaultGroupsRules.get(group);
        assignGroupRules.add(new AssignGroupRule(null, null, usernameRegex, group));
      }
    }
    return assignGroupRules;
  }

  public static java.util.List<ManagedGroup> updateManagedGroupsRequiredForJITCreation(
      boolean createAllIncomingGroups,
      boolean atLeastOneManagedGroupRequiredForJITCreation,
      java.util.List<ManagedGroup> managedGroups) {
    // Returns a copy of the managed groups only when incoming groups are not all created and at
    // least one managed group is required; every other case gives null.
    if (!createAllIncomingGroups && atLeastOneManagedGroupRequiredForJITCreation && managedGroups != null) {
      return new ArrayList<>(managedGroups);
    }
    return null;
  }

  private void updateProviderXml() {
    Collection<IdpConfiguration> configs = this.idpConfManager.getIdentityProviders();
    // Each provider is handed back unchanged to updateIdpConfiguration.
    for (IdpConfiguration c : configs) {
      this.idpConfManager.updateIdpConfiguration(c);
    }
  }

  @NotNull
  public UpgradeMessage updateIdpConfigurations() {
    // Both outcomes report SUCCESS; only the message text shows whether work was done.
    if (isBreakingChangesForProviderXml()) {
      updateProviderXml();
      return new UpgradeMessage(
          KssoUpgradeManager.ResultCode.SUCCESS,
          "Successfully upgraded Obredor SSO Enterprise Idp config.");
    }
    return new UpgradeMessage(KssoUpgradeManager.ResultCode.SUCCESS, "Nothing to upgrade");
  }

  public boolean isBreakingChanges() {
    return isBreakingChangesForProviderXml();
  }

  public boolean isBreakingChangesBetween(Version from, Version to) {
    if (from == null || to == null) {
      return false;
    }
    List<Version> versionsWithBreakingChanges =
        List.of(
            platform7VersionWithRefactoredAssignGroupsAndManagedGroups,
            versionWithRefactoredAssignGroupsAndManagedGroups);
    // List order does not matter, since any crossed threshold returns true.
    for (Version versionWithBreakingChanges : versionsWithBreakingChanges) {
      if (from.isLowerThan(versionWithBreakingChanges)
          && to.isHigherThanOrEqualTo(versionWithBreakingChanges)) {
        return true;
      }
    }
    return false;
  }

  /**
   * A null saved version counts as breaking. Majors 6 and 7 compare strictly against their own
   * threshold, and any other major gives false. Example: 6.32.9 gives true, 7.33.0 false, 5.0.0
   * false.
   */
  private boolean isBreakingChangesForProviderXml() {
    Version currentConfigVersion = kerbConfManager.getSavedKssoConfigVersion().getOrNull();
    if (currentConfigVersion == null) {
      return true;
    }
    if (currentConfigVersion.getMajor() == 6) {
      return versionWithRefactoredAssignGroupsAndManagedGroups.isHigherThan(currentConfigVersion);
    } else if (currentConfigVersion.getMajor() == 7) {
      return platform7VersionWithRefactoredAssignGroupsAndManagedGroups.isHigherThan(
          currentConfigVersion);
    } else {
      return false;
    }
  }
}
