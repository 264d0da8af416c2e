/*
 * Holds the outcome of one plugin-settings update step as an immutable value that is mapped to
 * JSON through the KssoJsonMapper annotations: a result code, a message, the old configuration
 * key, the page where it can be fixed, and optional error data. The first public constructor
 * builds it from a Version object and never sets error data. The second, annotated per parameter,
 * rebuilds it from JSON and supplies a fallback page name when none is stored. The previous
 * version is kept as a string, and maybeVersion parses it back into a Version.
 */
package org.obredor.atlaskerb.update.data;

import com.obtetro.jsonmapping.JsonMapping;

import io.vavr.control.Option;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.update.KssoUpdateManager;
import org.obredor.atlaskerb.utils.Version;

/**
 * Successful or failed update
 */
@JsonMapping.KssoJsonMapper
public final class UpdatePluginSettingsEntryResult implements UpdateResult {
    /**
     * Stored as text rather than as a Version, so the JSON carries the plain version string and
     * both constructors can fill it.
     */
    @JsonMapping.KssoJsonProperty
    private final String previousVersion;
    @JsonMapping.KssoJsonProperty("resultCode")
    private final KssoUpdateManager.ResultCode resultCode;
    @JsonMapping.KssoJsonProperty("message")
    private final String message;

    @JsonMapping.KssoJsonProperty("oldConfigurationKey")
    private final KerbConfManager.KEYS oldConfigurationKey;

    @JsonMapping.KssoJsonProperty("configPageUrl")
    private final String configPageUrl;

    @JsonMapping.KssoJsonProperty("configPageName")
    private final String configPageName;

    @JsonMapping.KssoJsonProperty("dataWithErrorMessages")
    private final String dataWithErrorMessages;

    /**
     * Base when there was no errors and the deprecated config keys are empty
     */
    public UpdatePluginSettingsEntryResult(Version previousVersion,
                                           KssoUpdateManager.ResultCode resultCode, String message,
                                           KerbConfManager.KEYS configurationKey, String configPageUrl,
                                           String configPageName) {
        // A null version stays null instead of reaching stringValue, and any other version is
        // stored in its string form.
        this.previousVersion = Option.of(previousVersion).map(Version::stringValue).getOrNull();
        this.resultCode = resultCode;
        this.message = message;
        this.oldConfigurationKey = configurationKey;
        this.configPageUrl = configPageUrl;
        this.configPageName = configPageName;
        // Error data is never set on this path, so getDataWithErrorMessages returns null for these
        // results.
        this.dataWithErrorMessages = null;
    }

    /**
     * Don't call this because all default null values for writing Json won't be set
     */
    @SuppressWarnings("unused")
    private UpdatePluginSettingsEntryResult() {
        // Leaves every field null, including the page name, which would otherwise get the fallback
        // text from the deserializing constructor.
        previousVersion = null;
        resultCode = null;
        message = null;
        oldConfigurationKey = null;
        configPageUrl = null;
        configPageName = null;
        dataWithErrorMessages = null;
    }

    /**
     * Here for automatic deserialization
     */
    public UpdatePluginSettingsEntryResult(@JsonMapping.KssoJsonProperty("previousVersion") String previousVersion,
                                           @JsonMapping.KssoJsonProperty("resultCode") KssoUpdateManager.ResultCode resultCode,
                                           @JsonMapping.KssoJsonProperty("message") String message,
                                           @JsonMapping.KssoJsonProperty("oldConfigurationKey") KerbConfManager.KEYS oldConfigurationKey,
                                           @JsonMapping.KssoJsonProperty("configPageUrl") String configPageUrl,
                                           @JsonMapping.KssoJsonProperty("configPageName") String configPageName,
                                           @JsonMapping.KssoJsonProperty("dataWithErrorMessages") String dataWithErrorMessages) {
        // Option.of followed by getOrNull hands back the same string, so the stored version text,
        // null included, is kept unchanged.
        this.previousVersion = Option.of(previousVersion).getOrNull();
        this.resultCode = resultCode;
        this.message = message;
        this.oldConfigurationKey = oldConfigurationKey;
        this.configPageUrl = configPageUrl;
        // When no page name is stored, a support message naming the key takes its place. name() is
        // only called in that case, so a null key together with a null page name throws a
        // NullPointerException.
        this.configPageName = Option.of(configPageName)
                .getOrElse(() -> "Could not find the relevant configuration page. " +
                        "Configuration key: " + oldConfigurationKey.name() + ". Contact support to get help with this.");
        this.dataWithErrorMessages = dataWithErrorMessages;
    }

    @Override
    public boolean isSuccess() {
        // Compares enum constants by identity, so a null result code gives false here and in
        // isFailure.
        return resultCode == KssoUpdateManager.ResultCode.SUCCESS;
    }

    @Override
    public boolean isFailure() {
        return resultCode == KssoUpdateManager.ResultCode.FAILURE;
    }

    @Override
    @JsonMapping.KssoJsonProperty("previousVersion")
    public String getpreviousVersion() {
        return previousVersion;
    }

    public Option<Version> maybeVersion() {
        // Parses the stored string again on every call and gives an empty Option when no version
        // was recorded.
        return Option.of(previousVersion).map(Version::new);
    }

    @Override
    @JsonMapping.KssoJsonProperty("resultCode")
    public KssoUpdateManager.ResultCode getResultCode() {
        return resultCode;
    }


    @Override
    @JsonMapping.KssoJsonProperty("message")
    public String getMessage() {
        return message;
    }

    @Override
    @JsonMapping.KssoJsonProperty("configPageUrl")
    public String getConfigPageUrl() {
        return configPageUrl;
    }

    @Override
    @JsonMapping.KssoJsonProperty("configPageName")
    public String getConfigPageName() {
        return configPageName;
    }

    @JsonMapping.KssoJsonProperty("oldConfigurationKey")
    public KerbConfManager.KEYS getOldConfigurationKey() {
        return oldConfigurationKey;
    }

    @Override
    @JsonMapping.KssoJsonProperty("dataWithErrorMessages")
    public String getDataWithErrorMessages() {
        // Surrounding whitespace is trimmed on read while the stored value keeps it;
        // StringUtils.trim returns null for a null value.
        return StringUtils.trim(dataWithErrorMessages);
    }

}
