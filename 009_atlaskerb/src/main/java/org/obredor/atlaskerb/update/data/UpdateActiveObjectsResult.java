/*
 * Immutable UpdateResult for an Active Objects update step. It holds the previous version, result
 * code, message and page name set once by the constructor, and derives success or failure by
 * comparing the code.
 */
package org.obredor.atlaskerb.update.data;

import org.obredor.atlaskerb.update.ResultCode;

public class UpdateActiveObjectsResult implements UpdateResult {
    private final String previousVersion;
    private final ResultCode resultCode;
    private final String message;
    private final String configPageName;

    public UpdateActiveObjectsResult(String previousVersion, ResultCode resultCode, String message, String configPageName) {
        this.previousVersion = previousVersion;
        this.resultCode = resultCode;
        this.message = message;
        this.configPageName = configPageName;
    }

    @Override
    public boolean isSuccess() {
        // Enum constants compare safely by reference; a null code makes both isSuccess and
        // isFailure false.
        return this.resultCode == ResultCode.SUCCESS;

    }

    @Override
    public String getpreviousVersion() {
        return previousVersion;
    }

    @Override
    public ResultCode getResultCode() {
        return resultCode;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getConfigPageUrl() {
        return null; // Activeobjects-update does not forward the user to a specific config page
    }

    @Override
    public boolean isFailure() {
        return this.resultCode == ResultCode.FAILURE;
    }

    @Override
    public String getConfigPageName() {
        // A page name can come back even though getConfigPageUrl always yields null.
        return configPageName;

    }

    @Override
    public String getDataWithErrorMessages() {
        return null; // Activeobjects-update does not give any data (no entry specific info)

    }
}
