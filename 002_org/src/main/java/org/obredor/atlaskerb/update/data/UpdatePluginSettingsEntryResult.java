/*
 * Records the result of updating one stored plugin setting: its code, message, the old setting
 * key, the config page's URL and name, and optional error text, mapped to and from JSON through
 * the annotated properties. The public five-argument constructor builds results in code and leaves
 * the error text null. The six-argument constructor binds each parameter to a JSON property and
 * fills in a page name when none is given. The private no-argument constructor sets every field to
 * null.
 */
package org.obredor.atlaskerb.update.data;

import com.obtetro.jsonmapping.JsonMapping;

import io.vavr.control.Option;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.update.KssoUpdateManager;

@JsonMapping.JsonMapper
public final class UpdatePluginSettingsEntryResult implements UpdateResult {
    @JsonMapping.JsonProperty("resultCode")
    private final KssoUpdateManager.ResultCode resultCode;
    @JsonMapping.JsonProperty("message")
    private final String message;
    @JsonMapping.JsonProperty("oldConfigurationKey")
    private final KerbConfManager.KEYS oldConfigurationKey;
    @JsonMapping.JsonProperty("configPageUrl")
    private final String configPageUrl;
    @JsonMapping.JsonProperty("configPageName")
    private final String configPageName;
    @JsonMapping.JsonProperty("dataWithErrorMessages")
    private final String dataWithErrorMessages;


    public UpdatePluginSettingsEntryResult(KssoUpdateManager.ResultCode resultCode,
                                           String message,
                                           KerbConfManager.KEYS configurationKey,
                                           String configPageUrl,
                                           String configPageName) {
        // Stores the page name as given, with no fallback text, unlike the six-argument
        // constructor.
        this.resultCode = resultCode;
        this.message = message;
        this.oldConfigurationKey = configurationKey;
        this.configPageUrl = configPageUrl;
        this.configPageName = configPageName;
        this.dataWithErrorMessages = null;
    }

    private UpdatePluginSettingsEntryResult() {
        this.resultCode = null;
        this.message = null;
        this.oldConfigurationKey = null;
        this.configPageUrl = null;
        this.configPageName = null;
        this.dataWithErrorMessages = null;
    }

    public UpdatePluginSettingsEntryResult(@JsonMapping.JsonProperty("resultCode") KssoUpdateManager.ResultCode resultCode,
                                           @JsonMapping.JsonProperty("message") String message,
                                           @JsonMapping.JsonProperty("oldConfigurationKey") KerbConfManager.KEYS oldConfigurationKey,
                                           @JsonMapping.JsonProperty("configPageUrl") String configPageUrl,
                                           @JsonMapping.JsonProperty("configPageName") String configPageName,
                                           @JsonMapping.JsonProperty("dataWithErrorMessages") String dataWithErrorMessages) {
        this.resultCode = resultCode;
        this.message = message;
        this.oldConfigurationKey = oldConfigurationKey;
        this.configPageUrl = configPageUrl;
        // getOrElse receives a string that is already built, so oldConfigurationKey.name() runs
        // even when a page name is present; this constructor therefore needs a non-null key. A
        // null page name is replaced by text that names the key.
        this.configPageName = Option.of(configPageName)
                .getOrElse("Could not find the relevant configuration page. Configuration key: " + oldConfigurationKey.name() + ". Contact support to get help with this.");
        this.dataWithErrorMessages = dataWithErrorMessages;
    }

    @Override
    public boolean isSuccess() {
        // For codes other than SUCCESS and FAILURE, isSuccess and isFailure both return false.
        return this.resultCode == KssoUpdateManager.ResultCode.SUCCESS;
    }

    @Override
    public boolean isFailure() {
        return this.resultCode == KssoUpdateManager.ResultCode.FAILURE;
    }

    @JsonMapping.JsonProperty("resultCode")
    public KssoUpdateManager.ResultCode getResultCode() {
        return resultCode;
    }

    @JsonMapping.JsonProperty("message")
    public String getMessage() {
        return message;
    }

    @JsonMapping.JsonProperty("configPageUrl")
    public String getConfigPageUrl() {
        return configPageUrl;
    }

    @JsonMapping.JsonProperty("configPageName")
    public String getConfigPageName() {
        return configPageName;
    }

    @JsonMapping.JsonProperty("oldConfigurationKey")
    public KerbConfManager.KEYS getOldConfigurationKey() {
        return oldConfigurationKey;
    }

    @JsonMapping.JsonProperty("dataWithErrorMessages")
    public String getDataWithErrorMessages() {
        // Trimmed on every read: leading and trailing whitespace is removed, and null stays null.
        return StringUtils.trim(dataWithErrorMessages);
    }
}
