/*
 * Common read view of one update entry's outcome; the status page groups entries by page URL or
 * name.
 */
package org.obredor.atlaskerb.update.data;

import org.obredor.atlaskerb.update.KssoUpdateManager;

public interface UpdateResult {
    boolean isSuccess();

    boolean isFailure();

    KssoUpdateManager.ResultCode getResultCode();

    String getMessage();

    String getConfigPageUrl();

    String getConfigPageName();

    String getDataWithErrorMessages();
}
