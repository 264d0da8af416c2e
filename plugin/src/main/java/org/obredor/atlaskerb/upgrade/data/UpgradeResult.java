/*
 * Common read-only view of one upgrade step's outcome: previous version, code, message, config
 * page link and error data.
 */
package org.obredor.atlaskerb.upgrade.data;

import org.obredor.atlaskerb.upgrade.KssoUpgradeManager;

public interface UpgradeResult {

  String getpreviousVersion();

  boolean isSuccess();

  boolean isFailure();

  KssoUpgradeManager.ResultCode getResultCode();

  String getMessage();

  String getConfigPageUrl();

  String getConfigPageName();

  String getDataWithErrorMessages();
}
