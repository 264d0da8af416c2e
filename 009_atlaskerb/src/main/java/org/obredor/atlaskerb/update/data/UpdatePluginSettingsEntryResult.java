/*
 * Per-entry UpdateResult for a plugin settings update, mapped to and from JSON through the Ksso
 * annotations. The code-side constructor turns a Version into its string form and leaves the error
 * data empty. The seven-argument constructor, whose parameters carry the JSON property names,
 * substitutes a fallback page name that names the old configuration key when none is given.
 * maybeVersion turns the stored string back into a Version, and getDataWithErrorMessages trims the
 * stored text.
 */
package org.obredor.atlaskerb.update.data;

import com.obtetro.jsonmapping.JsonMapping.KssoJsonMapper;
import com.obtetro.jsonmapping.JsonMapping.KssoJsonProperty;

import io.vavr.control.Option;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager.KEYS;
import org.obredor.atlaskerb.update.ResultCode;
import org.obredor.atlaskerb.utils.Version;

@KssoJsonMapper
public final class UpdatePluginSettingsEntryResult implements UpdateResult {
    /**
     * Unlike the other fields, this carries no explicit property name; the annotation on its
     * getter supplies previousVersion.
     */
    @KssoJsonProperty
    private final String previousVersion;
    @KssoJsonProperty("resultCode")
    private final ResultCode resultCode;
    @KssoJsonProperty("message")
    private final String message;
    @KssoJsonProperty("oldConfigurationKey")
    private final KEYS oldConfigurationKey;
    @KssoJsonProperty("configPageUrl")
    private final String configPageUrl;

    @KssoJsonProperty("configPageName")
    private final String configPageName;

    @KssoJsonProperty("dataWithErrorMessages")
    private final String dataWithErrorMessages;


    public UpdatePluginSettingsEntryResult(Version previousVersion, ResultCode resultCode, String message, KEYS configurationKey, String configPageUrl, String configPageName) {
        // Stores null when no Version is given, so the JSON field and maybeVersion both stay
        // empty.
        this.previousVersion = Option.of(previousVersion).map(Version::stringValue).getOrNull();
        this.resultCode = resultCode;
        this.message = message;
        this.oldConfigurationKey = configurationKey;
        this.configPageUrl = configPageUrl;
        this.configPageName = configPageName;
        // Entries created in code never carry error data.
        this.dataWithErrorMessages = null;

    }

    /**
     * Empty constructor for JSON mapping
     */
    @SuppressWarnings("unused")
    private UpdatePluginSettingsEntryResult() {
        // All fields start null here, so on such an instance both status checks return false and
        // maybeVersion is empty.
        previousVersion = null;
        resultCode = null;
        message = null;
        oldConfigurationKey = null;
        configPageUrl = null;
        configPageName = null;
        dataWithErrorMessages = null;

    }

    public UpdatePluginSettingsEntryResult(@KssoJsonProperty("previousVersion") String previousVersion,
                                           @KssoJsonProperty("resultCode") ResultCode resultCode,
                                           @KssoJsonProperty("message") String message,
                                           @KssoJsonProperty("oldConfigurationKey") KEYS oldConfigurationKey,
                                           @KssoJsonProperty("configPageUrl") String configPageUrl,
                                           @KssoJsonProperty("configPageName") String configPageName,
                                           @KssoJsonProperty("dataWithErrorMessages") String dataWithErrorMessages) {
        // Option.of(...).getOrNull() returns the same value, null included.
        this.previousVersion = Option.of(previousVersion).getOrNull();
        this.resultCode = resultCode;
        this.message = message;
        this.oldConfigurationKey = oldConfigurationKey;
        this.configPageUrl = configPageUrl;
        // oldConfigurationKey must not be null. Calling name() on it throws NullPointerException
        // even when a page name is supplied, because this fallback text is built first.
        String defaultMessage = "Could not find the relevant configuration page. Configuration key: " + oldConfigurationKey.name() + ". Contact support to get help with this.";
        // Example: with a null configPageName and key X, the name becomes the sentence ending
        // "Configuration key: X. Contact support to get help with this."
        this.configPageName = Option.of(configPageName).getOrElse(defaultMessage);
        this.dataWithErrorMessages = dataWithErrorMessages;

    }

    @Override
    public boolean isSuccess() {
        return this.resultCode == ResultCode.SUCCESS;

    }

    @Override
    public boolean isFailure() {
        return this.resultCode == ResultCode.FAILURE;
    }

    @KssoJsonProperty("previousVersion")
    @Override
    public String getpreviousVersion() {
        return previousVersion;
    }

    public Option<Version> maybeVersion() {
        // Parses the stored string again on each call and gives None when no version was stored.
        return Option.of(previousVersion).map(Version::new);
    }

    @KssoJsonProperty("resultCode")
    @Override
    public ResultCode getResultCode() {
        return resultCode;
    }

    @KssoJsonProperty("message")
    @Override
    public String getMessage() {
        return message;
    }

    @KssoJsonProperty("configPageUrl")
    @Override
    public String getConfigPageUrl() {
        return configPageUrl;
    }

    @KssoJsonProperty("configPageName")
    @Override
    public String getConfigPageName() {
        return configPageName;
    }

    @KssoJsonProperty("oldConfigurationKey")
    public KEYS getOldConfigurationKey() {
        return oldConfigurationKey;
    }

    @KssoJsonProperty("dataWithErrorMessages")
    @Override
    public String getDataWithErrorMessages() {
        // StringUtils.trim strips leading and trailing characters up to and including space, and
        // returns null for null.
        return StringUtils.trim(dataWithErrorMessages);
    }
}
