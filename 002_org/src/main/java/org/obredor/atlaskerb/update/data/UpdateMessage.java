/*
 * Wraps one update step's result code, a formatted message and its per-entry results, and
 * implements the platform's Message interface so upgrade tasks can return it directly.
 */
package org.obredor.atlaskerb.update.data;

import com.atlassian.sal.api.message.Message;

import io.vavr.collection.List;

import java.io.Serializable;

import org.obredor.atlaskerb.update.KssoUpdateManager;

public class UpdateMessage implements Message {
    private final KssoUpdateManager.ResultCode resultCode;
    private final String message;
    private final List<? extends UpdateResult> updateResults;

    public UpdateMessage(KssoUpdateManager.ResultCode resultCode, String message) {
        this.resultCode = resultCode;
        // Prefixes the code name, e.g. SUCCESS with "done" gives "[SUCCESS] done"; a null result
        // code throws here.
        this.message = String.format("[%s] %s", resultCode.name(), message);
        this.updateResults = List.empty();
    }

    public UpdateMessage(KssoUpdateManager.ResultCode resultCode, String message, List<? extends UpdateResult> upgradeResults) {
        this.resultCode = resultCode;
        this.message = String.format("[%s] %s", resultCode.name(), message);
        // The list is stored as given, so a null list stays null.
        this.updateResults = upgradeResults;
    }

    @Override
    public String toString() {
        return "UpdateMessage{" +
                "resultCode=" + resultCode +
                ", message='" + message + '\'' +
                '}';
    }

    @Override
    public String getKey() {
        // The formatted text itself serves as the message key, and getArguments returns an empty
        // array.
        return message;
    }

    @Override
    public Serializable[] getArguments() {
        return new Serializable[0];
    }

    public boolean isSuccess() {
        return this.resultCode == KssoUpdateManager.ResultCode.SUCCESS;
    }

    public boolean isFailure() {
        // Codes other than SUCCESS and FAILURE make both isSuccess and isFailure return false.
        return this.resultCode == KssoUpdateManager.ResultCode.FAILURE;
    }

    public KssoUpdateManager.ResultCode getResultCode() {
        return resultCode;
    }

    public String getMessage() {
        return message;
    }

    public List<? extends UpdateResult> getUpdateResults() { return updateResults; }
}
