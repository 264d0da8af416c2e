/*
 * Records the outcome of migrating one plugin-settings entry, keyed by a KerbConfManager key, and
 * is written to and read from JSON by the annotated KssoJsonMapper. The public Version-based
 * constructor serves code building a fresh result. The String-based constructor takes each JSON
 * property by name, so a stored result can be rebuilt. That path fills in a page-name fallback
 * when none was stored. The version is kept as a string and re-parsed on demand through
 * maybeVersion.
 */
package org.obredor.atlaskerb.upgrade.data;

import com.obtetro.jsonmapping.JsonMapping.KssoJsonMapper;
import com.obtetro.jsonmapping.JsonMapping.KssoJsonProperty;

import io.vavr.control.Option;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.upgrade.KssoUpgradeManager;
import org.obredor.atlaskerb.utils.Version;

@KssoJsonMapper
public final class UpgradePluginSettingsEntryResult implements UpgradeResult {

  @KssoJsonProperty
  private final String previousVersion;

  @KssoJsonProperty("resultCode")
  private final KssoUpgradeManager.ResultCode resultCode;

  @KssoJsonProperty("message")
  private final String message;

  /**
   * KerbConfManager configuration keys.
   */

  @KssoJsonProperty("oldConfigurationKey")
  private final KerbConfManager.KEYS oldConfigurationKey;

  @KssoJsonProperty("configPageUrl")
  private final String configPageUrl;

  @KssoJsonProperty("configPageName")
  private final String configPageName;

  @KssoJsonProperty("dataWithErrorMessages")
  private final String dataWithErrorMessages;

  public UpgradePluginSettingsEntryResult(Version previousVersion, KssoUpgradeManager.ResultCode resultCode, String message, KerbConfManager.KEYS configurationKey, String configPageUrl, String configPageName) {
    // A null Version stays null; otherwise only its string form is stored, so the JSON holds plain
    // text.
    this.previousVersion = Option.of(previousVersion).map(Version::stringValue).getOrNull();
    this.resultCode = resultCode;
    this.message = message;
    this.oldConfigurationKey = configurationKey;
    this.configPageUrl = configPageUrl;
    this.configPageName = configPageName;
    // Fresh results never carry error data; only the JSON constructor sets it.
    this.dataWithErrorMessages = null;
  }

  /**
   * Leaves every field null, so an instance built this way reports neither success nor failure.
   */
  private UpgradePluginSettingsEntryResult() {
    this.previousVersion = null;
    this.resultCode = null;
    this.message = null;
    this.oldConfigurationKey = null;
    this.configPageUrl = null;
    this.configPageName = null;
    this.dataWithErrorMessages = null;
  }

  /**
   * Each parameter is bound to the JSON property of the same name, so renaming a property on one
   * side breaks reading of stored results.
   */
  public UpgradePluginSettingsEntryResult(
      @KssoJsonProperty("previousVersion") String previousVersion,
      @KssoJsonProperty("resultCode") KssoUpgradeManager.ResultCode resultCode,
      @KssoJsonProperty("message") String message,
      @KssoJsonProperty("oldConfigurationKey") KerbConfManager.KEYS oldConfigurationKey,
      @KssoJsonProperty("configPageUrl") String configPageUrl,
      @KssoJsonProperty("configPageName") String configPageName,
      @KssoJsonProperty("dataWithErrorMessages") String dataWithErrorMessages) {
    // Returns the argument unchanged, null included.
    this.previousVersion = Option.of(previousVersion).getOrNull();
    this.resultCode = resultCode;
    this.message = message;
    this.oldConfigurationKey = oldConfigurationKey;
    this.configPageUrl = configPageUrl;
    // The fallback text calls oldConfigurationKey.name() before getOrElse runs, so this
    // constructor needs a non-null key even when a page name is supplied.
    this.configPageName = Option.of(configPageName)
        .getOrElse("Could not find the relevant configuration page. Configuration key: " + oldConfigurationKey.name() + ". Contact support to get help with this.");
    this.dataWithErrorMessages = dataWithErrorMessages;
  }

  @Override
  public boolean isSuccess() {
    return resultCode == KssoUpgradeManager.ResultCode.SUCCESS;
  }

  @Override
  public boolean isFailure() {
    return resultCode == KssoUpgradeManager.ResultCode.FAILURE;
  }

  @KssoJsonProperty("previousVersion")
  @Override
  public String getpreviousVersion() {
    return previousVersion;
  }

  /**
   * Parses the stored string again on each call; empty when no version was recorded.
   */
  public Option<Version> maybeVersion() {
    return Option.of(previousVersion).map(Version::new);
  }

  @KssoJsonProperty("resultCode")
  @Override
  public KssoUpgradeManager.ResultCode getResultCode() {
    return resultCode;
  }

  @KssoJsonProperty("message")
  @Override
  public String getMessage() {
    return message;
  }

  @KssoJsonProperty("configPageUrl")
  @Override
  public String getConfigPageUrl() {
    return configPageUrl;
  }

  @KssoJsonProperty("configPageName")
  @Override
  public String getConfigPageName() {
    return configPageName;
  }

  @KssoJsonProperty("oldConfigurationKey")
  public KerbConfManager.KEYS getOldConfigurationKey() {
    return oldConfigurationKey;
  }

  @KssoJsonProperty("dataWithErrorMessages")
  @Override
  public String getDataWithErrorMessages() {
    return StringUtils.trim(dataWithErrorMessages);
  }

}
