/*
 * Migrates stored API token data and API token group restrictions after a plugin upgrade,
 * returning one UpgradeMessage per step. Version checks compare either the saved config version
 * from KerbConfManager or a caller-supplied from/to pair against fixed threshold versions. A step
 * is due when the version lies below a threshold, and a missing saved version counts as due. All
 * reads and writes go through the injected services; the class itself holds only the thresholds.
 */
package org.obredor.atlaskerb.upgrade.configuration;

import io.vavr.collection.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.restapi.access.TokenEndpointService;
import org.obredor.atlaskerb.upgrade.KssoUpgradeManager;
import org.obredor.atlaskerb.upgrade.data.UpgradeMessage;
import org.obredor.atlaskerb.utils.Version;

public class ActiveObjectsUpgrade {

  private final ApiTokenService apiTokenService;
  private final TokenEndpointService tokenEndpointService;
  private final KerbConfManager kerbConfManager;

  /**
   * 5.7.0 gates the token field migration; 6.35.0 and 7.35.0 gate the group configuration change
   * on the 6.x and 7.x lines.
   */
  private final Version versionWithNewFieldsInApiToken = new Version("5.7.0");
  private final Version versionWithRefactoredApiTokenGroupConfiguration = new Version("6.35.0");
  private final Version platform7VersionWithRefactoredApiTokenGroupConfiguration =
      new Version("7.35.0");

  public ActiveObjectsUpgrade(
      ApiTokenService apiTokenService,
      TokenEndpointService tokenEndpointService,
      KerbConfManager kerbConfManager) {
    this.apiTokenService = apiTokenService;
    this.tokenEndpointService = tokenEndpointService;
    this.kerbConfManager = kerbConfManager;
  }

  @NotNull
  public List<UpgradeMessage> run() {
    // Token migration runs on every call with no version check, while the group step decides for
    // itself; the messages come back in that order.
    return List.of(updateApiTokens(), updateApiTokenGroupConfigurations());
  }

  @NotNull
  private UpgradeMessage updateApiTokens() {
    UpgradeMessage response;
    // The boolean from migrateOldSettings alone picks SUCCESS or FAILURE; an exception is not
    // caught here and leaves run.
    if (this.apiTokenService.migrateOldSettings()) {
      response =
          new UpgradeMessage(
              KssoUpgradeManager.ResultCode.SUCCESS,
              "Successfully updated Obredor SSO Enterprise API Tokens to new format.");
    } else {
      response =
          new UpgradeMessage(
              KssoUpgradeManager.ResultCode.FAILURE,
              "Failed to update Obredor SSO Enterprise API Tokens to new format.");
    }
    return response;
  }

  public boolean isBreakingChangesInUpgrade(Version from, Version limit) {
    return from.isLowerThan(limit);
  }

  /**
   * True when an upgrade crosses a threshold, meaning from is strictly below it and to is at or
   * above it. Example: 6.36.0 to 7.36.0 crosses 7.35.0, while 6.36.0 to 6.40.0 crosses none.
   */
  public boolean isBreakingChangesBetween(Version from, Version to) {
    if (from == null || to == null) {
      return false;
    }
    boolean isBreakingWithNewFields =
        from.isLowerThan(versionWithNewFieldsInApiToken)
            && to.isHigherThanOrEqualTo(versionWithNewFieldsInApiToken);
    boolean isBreakingWithChangesForGroupConfiguration = false;
    isBreakingWithChangesForGroupConfiguration =
        isBreakingWithChangesForGroupConfigurationBetween(
            from, to, isBreakingWithChangesForGroupConfiguration);
    return isBreakingWithNewFields || isBreakingWithChangesForGroupConfiguration;
  }

  private boolean isBreakingWithChangesForGroupConfigurationBetween(
      Version from, Version to, boolean isBreakingWithChangesForGroupConfiguration) {
    if (from == null || to == null) {
      return false;
    }
    List<Version> versionsWithBreakingChangesForGroupSettings =
        List.of(
            versionWithRefactoredApiTokenGroupConfiguration,
            platform7VersionWithRefactoredApiTokenGroupConfiguration);
    for (Version versionWithBreakingChanges : versionsWithBreakingChangesForGroupSettings) {
      if (from.isLowerThan(versionWithBreakingChanges)
          && to.isHigherThanOrEqualTo(versionWithBreakingChanges)) {
        return true;
      }
    }
    return false;
  }

  public boolean isBreakingChangesWithNewFieldsInApiTokens() {
    // No saved version yields true; otherwise the result is true only strictly below 5.7.0.
    return kerbConfManager
        .getSavedKssoConfigVersion()
        .map(version -> version.compareTo(versionWithNewFieldsInApiToken) < 0)
        .getOrElse(true);
  }

  public boolean isBreakingChanges() {
    return isBreakingChangesForApiTokenGroupConfiguration()
        || isBreakingChangesWithNewFieldsInApiTokens();
  }

  public void updateApiTokenGroupRestrictions() {
    java.util.List<String> deprecatedGroups = kerbConfManager.getApiTokenAllowedUserGroups();
    JSONArray newGroupRestriction = kerbConfManager.getApiTokensGroupsTimeRestriction();
    long maximumApiRestriction = kerbConfManager.getApiTokensUserMaxTimeRestriction();
    // Runs only while no per-group restriction exists yet, so a second run after conversion
    // changes nothing; each deprecated allowed group gets the user maximum time as its limit.
    if (newGroupRestriction.isEmpty() && !deprecatedGroups.isEmpty()) {
      for (String group : deprecatedGroups) {
        kerbConfManager.setApiTokensGroupTimeRestriction(
            group, String.valueOf(maximumApiRestriction), false);
      }
    }
  }

  @NotNull
  public UpgradeMessage updateApiTokenGroupConfigurations() {
    if (isBreakingChangesForApiTokenGroupConfiguration()) {
      updateApiTokenGroupRestrictions();
      return new UpgradeMessage(
          KssoUpgradeManager.ResultCode.SUCCESS,
          "Successfully upgraded Obredor SSO Enterprise API token configurations.");
    }
    return new UpgradeMessage(KssoUpgradeManager.ResultCode.SUCCESS, "Nothing to update");
  }

  private boolean isBreakingChangesForApiTokenGroupConfiguration() {
    // A null saved version counts as breaking. Otherwise the result is true below 6.35.0, or from
    // 7.0.0 up to but not including 7.35.0: 6.40.0 gives false, 7.10.0 true, 8.0.0 false.
    Version v = kerbConfManager.getSavedKssoConfigVersion().getOrNull();
    if (v == null) {
      return true;
    }
    return v.isLowerThan(versionWithRefactoredApiTokenGroupConfiguration)
        || (v.isHigherThanOrEqualTo(Version.of("7.0.0"))
            && v.isLowerThan(platform7VersionWithRefactoredApiTokenGroupConfiguration));
  }
}
