/*
 * Holds one update step's result code, message and config page name, and supplies no page URL and
 * no error data.
 */
package org.obredor.atlaskerb.update.data;

import org.obredor.atlaskerb.update.KssoUpdateManager;

public class UpdateActiveObjectsResult implements UpdateResult {
    private final KssoUpdateManager.ResultCode resultCode;
    private final String message;
    private final String configPageName;

    public UpdateActiveObjectsResult(KssoUpdateManager.ResultCode resultCode, String message, String configPageName) {
        this.resultCode = resultCode;
        this.message = message;
        this.configPageName = configPageName;
    }

    @Override
    public boolean isSuccess() {
        return resultCode == KssoUpdateManager.ResultCode.SUCCESS;
    }

    @Override
    public KssoUpdateManager.ResultCode getResultCode() {
        return resultCode;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getConfigPageUrl() {
        // Always null, so callers that group results by URL put every such result under one null
        // key.
        return null;
    }

    @Override
    public boolean isFailure() {
        // For any code other than SUCCESS or FAILURE, isSuccess and isFailure both return false.
        return resultCode == KssoUpdateManager.ResultCode.FAILURE;
    }

    @Override
    public String getConfigPageName() {
        return configPageName;
    }

    @Override
    public String getDataWithErrorMessages() {
        return null;
    }
}
