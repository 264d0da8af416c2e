/*
 * Converts older Kerberos login settings into the permission type, group mode and
 * directory-or-group scope model when the saved config version predates 6.37.4 on the 6.x line or
 * 7.37.4 on the 7.x line. run calls upgradeKerberosSettingsConfigurations, which checks the
 * version and then rewrites all three settings in one pass. The mapping reads the enabled flag and
 * the allow and disallow login groups from KerbConfManager, and the directories from
 * UserLookupService.
 */
package org.obredor.atlaskerb.upgrade.configuration;

import io.vavr.collection.List;

import org.jetbrains.annotations.NotNull;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.upgrade.KssoUpgradeManager;
import org.obredor.atlaskerb.upgrade.data.UpgradeMessage;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.utils.Version;

public class KerberosSettingsUpgrade {
  private final KerbConfManager kerbConfManager;
  private final UserLookupService userLookupService;
  private final Version versionWithRefactoredKerberosUserPermissions = new Version("6.37.4");
  private final Version platform7versionWithRefactoredKerberosUserPermissions =
      new Version("7.37.4");

  public KerberosSettingsUpgrade(
      KerbConfManager kerbConfManager, UserLookupService userLookupService) {
    this.kerbConfManager = kerbConfManager;
    this.userLookupService = userLookupService;
  }

  public List<UpgradeMessage> run() {
    return List.of(upgradeKerberosSettingsConfigurations());
  }

  /**
   * Branches are tried in order and the first match wins, so their order sets precedence: an
   * already enabled flag, then allow groups with directories, disallow groups with directories,
   * allow groups alone, disallow groups alone, directories alone, and otherwise disable.
   */
  public void updateKerberosUserPermission() {
    // An enabled flag maps to all users even if groups or directories are also configured, and the
    // enabled flag itself is left as it is.
    if (kerbConfManager.isKerberosEnabled()) {
      kerbConfManager.setKerberosUserPermission(
          KerbConfManager.KerberosUserPermissionType.ENABLE_ALL_USERS);
      kerbConfManager.setKerberosUserPermissionGroup(
          KerbConfManager.UserPermissionGroupType.ENABLE_USERS_IN_GROUP);

      kerbConfManager.setKerberosUserPermissionSome(
          KerbConfManager.UserPermissionGroupDirectoryType.DIRECTORY_OR_GROUP);
    } else if (!kerbConfManager.getAllowKerberosLoginGroups().isEmpty()
        && !userLookupService.getDirectoriesAllowingKerberosLogin().isEmpty()) {

      // Allow groups are checked before disallow groups, so when both lists are non-empty the
      // allow list decides.
      kerbConfManager.setKerberosUserPermission(
          KerbConfManager.KerberosUserPermissionType.ENABLE_SOME_USERS);
      kerbConfManager.setKerberosUserPermissionGroup(
          KerbConfManager.UserPermissionGroupType.ENABLE_USERS_IN_GROUP);
      kerbConfManager.setKerberosUserPermissionSome(
          KerbConfManager.UserPermissionGroupDirectoryType.DIRECTORY_OR_GROUP);
      kerbConfManager.setKerberosEnabled(true);
    } else if (!kerbConfManager.getDisallowKerberosLoginGroups().isEmpty()
        && !userLookupService.getDirectoriesAllowingKerberosLogin().isEmpty()) {
      kerbConfManager.setKerberosUserPermission(
          KerbConfManager.KerberosUserPermissionType.ENABLE_SOME_USERS);
      kerbConfManager.setKerberosUserPermissionGroup(
          KerbConfManager.UserPermissionGroupType.ENABLE_USERS_NOT_IN_GROUP);
      kerbConfManager.setKerberosUserPermissionSome(
          KerbConfManager.UserPermissionGroupDirectoryType.DIRECTORY_OR_GROUP);
      kerbConfManager.setKerberosEnabled(true);
    } else if (!kerbConfManager.getAllowKerberosLoginGroups().isEmpty()) {
      // Without any directory, group-only scope is used, and the allow list still takes precedence
      // over the disallow list.
      kerbConfManager.setKerberosUserPermission(
          KerbConfManager.KerberosUserPermissionType.ENABLE_SOME_USERS);
      kerbConfManager.setKerberosUserPermissionSome(
          KerbConfManager.UserPermissionGroupDirectoryType.GROUP);
      kerbConfManager.setKerberosUserPermissionGroup(
          KerbConfManager.UserPermissionGroupType.ENABLE_USERS_IN_GROUP);
      kerbConfManager.setKerberosEnabled(true);
    } else if (!kerbConfManager.getDisallowKerberosLoginGroups().isEmpty()) {
      kerbConfManager.setKerberosUserPermission(
          KerbConfManager.KerberosUserPermissionType.ENABLE_SOME_USERS);
      kerbConfManager.setKerberosUserPermissionSome(
          KerbConfManager.UserPermissionGroupDirectoryType.GROUP);
      kerbConfManager.setKerberosUserPermissionGroup(
          KerbConfManager.UserPermissionGroupType.ENABLE_USERS_NOT_IN_GROUP);
      kerbConfManager.setKerberosEnabled(true);
    } else if (!userLookupService.getDirectoriesAllowingKerberosLogin().isEmpty()) {
      // Directories without any groups give directory-only scope.
      kerbConfManager.setKerberosUserPermission(
          KerbConfManager.KerberosUserPermissionType.ENABLE_SOME_USERS);
      kerbConfManager.setKerberosUserPermissionSome(
          KerbConfManager.UserPermissionGroupDirectoryType.DIRECTORY);
      kerbConfManager.setKerberosUserPermissionGroup(
          KerbConfManager.UserPermissionGroupType.ENABLE_USERS_IN_GROUP);
      kerbConfManager.setKerberosEnabled(true);
    } else {
      // With nothing configured, all users are disabled, defaults are stored for group mode and
      // scope, and Kerberos is turned off.
      kerbConfManager.setKerberosUserPermission(
          KerbConfManager.KerberosUserPermissionType.DISABLE_ALL_USERS);

      kerbConfManager.setKerberosUserPermissionSome(
          KerbConfManager.UserPermissionGroupDirectoryType.DIRECTORY_OR_GROUP);
      kerbConfManager.setKerberosUserPermissionGroup(
          KerbConfManager.UserPermissionGroupType.ENABLE_USERS_IN_GROUP);
      kerbConfManager.setKerberosEnabled(false);
    }
  }

  @NotNull
  public UpgradeMessage upgradeKerberosSettingsConfigurations() {
    // Both outcomes report SUCCESS; the text says whether permissions were rewritten.
    if (isBreakingChangesForKerberosUserPermissions()) {
      updateKerberosUserPermission();
      return new UpgradeMessage(
          KssoUpgradeManager.ResultCode.SUCCESS,
          "Successfully upgraded Obredor SSO Enterprise Kerberos user permission configurations.");
    }
    return new UpgradeMessage(KssoUpgradeManager.ResultCode.SUCCESS, "Nothing to update");
  }

  /**
   * True when from is below a threshold and to is at or above it. Example: 6.30.0 to 6.40.0
   * crosses 6.37.4, while 6.37.4 to 7.0.0 crosses none.
   */
  public boolean isBreakingChangesBetween(Version from, Version to) {
    if (from == null || to == null) {
      return false;
    }
    List<Version> versionsWithBreakingChanges =
        List.of(
            versionWithRefactoredKerberosUserPermissions,
            platform7versionWithRefactoredKerberosUserPermissions);
    for (Version versionWithBreakingChanges : versionsWithBreakingChanges) {
      if (from.isLowerThan(versionWithBreakingChanges)
          && to.isHigherThanOrEqualTo(versionWithBreakingChanges)) {
        return true;
      }
    }
    return false;
  }

  public boolean isBreakingChanges() {
    return isBreakingChangesForKerberosUserPermissions();
  }

  /**
   * A null saved version counts as breaking. Majors 6 and 7 compare strictly against their own
   * threshold, and other majors need nothing. Example: 6.37.3 gives true, 6.37.4 false, 7.0.0
   * true, 8.1.0 false.
   */
  private boolean isBreakingChangesForKerberosUserPermissions() {
    Version currentConfigVersion = kerbConfManager.getSavedKssoConfigVersion().getOrNull();
    if (currentConfigVersion == null) {
      return true;
    }
    if (currentConfigVersion.getMajor() == 6) {
      return versionWithRefactoredKerberosUserPermissions.isHigherThan(currentConfigVersion);
    } else if (currentConfigVersion.getMajor() == 7) {
      return platform7versionWithRefactoredKerberosUserPermissions.isHigherThan(
          currentConfigVersion);
    } else {
      return false;
    }
  }
}
