/*
 * SAL Message carrying an update outcome. Each constructor stores the result code and prefixes the
 * text with the code's name. It can also keep either a config page URI and name or a list of
 * per-entry UpdateResults. The prefixed text doubles as the message key and no arguments are
 * supplied, so consumers read the whole text from getKey.
 */
package org.obredor.atlaskerb.update.data;

import com.atlassian.sal.api.message.Message;

import io.vavr.collection.List;

import java.io.Serializable;

import org.obredor.atlaskerb.update.ResultCode;

public class UpdateMessage implements Message {

    private final ResultCode resultCode;
    private final String message;

    private final List<? extends UpdateResult> updateResults;

    private final String configPageUri;
    private final String configPageName;

    public UpdateMessage(ResultCode resultCode, String message) {
        this.resultCode = resultCode;
        // Example: FAILURE with "disk full" becomes "[FAILURE] disk full"; a null resultCode
        // throws NullPointerException here.
        this.message = String.format("[%s] %s",resultCode.name(),message);
        // An empty vavr list rather than null, so the first two constructors never leave
        // getUpdateResults returning null.
        updateResults = List.empty();
        configPageUri = null;
        configPageName = null;
    }

    /**
     * The title argument is stored as configPageName.
     */
    public UpdateMessage(ResultCode resultCode, String message, String configPageUri, String configPageTitle) {
        this.resultCode = resultCode;
        this.message = String.format("[%s] %s",resultCode.name(),message);
        updateResults = List.empty();
        this.configPageUri = configPageUri;
        this.configPageName = configPageTitle;
    }

    public UpdateMessage(ResultCode resultCode, String message, List<? extends UpdateResult> updateResults) {
        this.resultCode = resultCode;
        this.message = String.format("[%s] %s",resultCode.name(),message);
        this.updateResults = updateResults;
        configPageUri = null;
        configPageName = null;
    }

    public static UpdateMessage success(String message) {
        return new UpdateMessage(ResultCode.SUCCESS, message);
    }

    public static UpdateMessage failure(String message) {
        return new UpdateMessage(ResultCode.FAILURE, message);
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
        return message;
    }

    @Override
    public Serializable[] getArguments() {
        // Returns a fresh empty array on each call; the key already holds the full text.
        return new Serializable[0];
    }

    /**
     * Both checks are false when the code is neither SUCCESS nor FAILURE.
     */
    public boolean isSuccess() {
        return this.resultCode == ResultCode.SUCCESS;

    }

    public boolean isFailure() {
        return this.resultCode == ResultCode.FAILURE;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    public String getMessage() {
        return message;
    }

    public List<? extends UpdateResult> getUpdateResults() {
        return updateResults;
    }

    public String getConfigPageUri() {
        return configPageUri;
    }

    public String getConfigPageName() {
        return configPageName;
    }
}
