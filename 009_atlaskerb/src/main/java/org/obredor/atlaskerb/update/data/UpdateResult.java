/*
 * Read-only view of one update step's outcome: prior version, result code, message, config page
 * link and name, and error data.
 */
package org.obredor.atlaskerb.update.data;

import org.obredor.atlaskerb.update.ResultCode;

public interface UpdateResult {

    String getpreviousVersion();

    boolean isSuccess();

    boolean isFailure();

    ResultCode getResultCode();

    String getMessage();

    String getConfigPageUrl();

    String getConfigPageName();

    String getDataWithErrorMessages();

}
