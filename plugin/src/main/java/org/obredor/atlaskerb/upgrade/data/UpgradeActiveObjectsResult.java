/*
 * Holds the immutable outcome of one upgrade step and serves it through the UpgradeResult
 * interface. Success and failure are read off the stored result code. The config page URL and the
 * error-data text are always null here; only a page name is carried.
 */
package org.obredor.atlaskerb.upgrade.data;

import org.obredor.atlaskerb.upgrade.KssoUpgradeManager;

public class UpgradeActiveObjectsResult implements UpgradeResult {

  private final String previousVersion;
  private final KssoUpgradeManager.ResultCode resultCode;
  private final String message;
  private final String configPageName;

  public UpgradeActiveObjectsResult(String previousVersion, KssoUpgradeManager.ResultCode resultCode, String message, String configPageName) {
    this.previousVersion = previousVersion;
    this.resultCode = resultCode;
    this.message = message;
    this.configPageName = configPageName;
  }

  @Override
  public boolean isSuccess() {
    // True only for SUCCESS; a null or other code gives false here and false in isFailure too.
    return resultCode == KssoUpgradeManager.ResultCode.SUCCESS;
  }

  @Override
  public String getpreviousVersion() {
    return previousVersion;
  }

  @Override
  public KssoUpgradeManager.ResultCode getResultCode() {
    return resultCode;
  }

  @Override
  public String getMessage() {
    return message;
  }

  @Override
  public String getConfigPageUrl() {
    // Always null, so callers that build links from results must handle a missing URL for this
    // type.
    return null;
  }

  @Override
  public boolean isFailure() {
    return resultCode == KssoUpgradeManager.ResultCode.FAILURE;
  }

  @Override
  public String getConfigPageName() {
    return configPageName;
  }

  @Override
  public String getDataWithErrorMessages() {
    // Always null; this result carries no per-entry error data.
    return null;
  }
}
