/*
 * Decorates a PluginSettings store so that each put with a value writes under two keys, the given
 * key and the one returned by PluginKey.stripPluginPrefixForKey, while each removal deletes both.
 * Reads use only one of the two keys, chosen by whether a marker file exists in the home
 * directory. The marker check goes through a one-minute cache, and
 * setReadLegacyDataFromConfigProperties creates or deletes the marker and then clears that cache
 * so the switch takes effect at once. The home directory resolver and debug info writer are
 * optional and can be set after construction. Without a resolver, reads fall back to the given
 * key.
 */
package org.obredor.atlaskerb.settings;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import io.vavr.control.Option;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.obredor.atlaskerb.HomeDirectoryResolver;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.debuginfo.DebugInfoWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a PluginSettings instance. Writes and removals go to both the prefixed key and the key with the plugin
 * prefix stripped. Reads use the prefixed key, unless the wrapper is configured to read the legacy
 * (prefix-stripped) keys instead.
 */
public class PluginSettingsWrapper implements PluginSettings {
    private final PluginSettings delegate;
    /**
     * Not final, so the setters below can supply a resolver after the wrapper is built; until then
     * this Option is empty.
     */
    private Option<HomeDirectoryResolver> maybeHomeDirectoryResolver;
    private Option<DebugInfoWriter> maybeDebugInfoWriter;
    /**
     * Holds a single entry under a constant key. If the marker file is changed by anything other
     * than setReadLegacyDataFromConfigProperties, the change can take up to one minute to be seen.
     */
    private final Cache<String, Object> oneMinuteCache;
    public static final String useLegacyPluginSettingsFileName = "ksso_use_legacy_plugin_settings_keys.txt";
    /**
     * Only the marker file's existence is checked on read; this content is written but never read
     * back here.
     */
    public static final String useLegacyPluginSettingsFileContent = "read_legacy_data";

    private static final Logger log = LoggerFactory.getLogger(PluginSettingsWrapper.class);

    /**
     * Private, so instances come only from the Builder. A null settings store throws at once,
     * while a null resolver or writer just becomes an empty Option.
     */
    private PluginSettingsWrapper(PluginSettings settings, HomeDirectoryResolver homeDirectoryResolver, DebugInfoWriter debugInfoWriter) {
        this.delegate = Objects.requireNonNull(settings);
        maybeHomeDirectoryResolver = Option.of(homeDirectoryResolver);
        maybeDebugInfoWriter = Option.of(debugInfoWriter);
        oneMinuteCache = CacheBuilder.newBuilder()
                .expireAfterWrite(1, TimeUnit.MINUTES)
                .build();
    }

    public static Builder of(PluginSettings settings) {
        return new Builder().setPluginSettings(settings);
    }

    public void setHomeDirectoryResolver(HomeDirectoryResolver homeDirectoryResolver) {
        this.maybeHomeDirectoryResolver = Option.of(homeDirectoryResolver);
    }

    public void setDebugInfoWriter(DebugInfoWriter debugInfoWriter) {
        this.maybeDebugInfoWriter = Option.of(debugInfoWriter);
    }

    /**
     * Only the delegate is carried over; the resolver and debug writer must be set again on the
     * new builder.
     */
    public static Builder fromWrapper(PluginSettingsWrapper wrapper) {
        return Builder.from(wrapper);
    }

    @Override
    public Object get(String key) {
        if (isReadLegacyDataFromConfigProperties()) {
            return delegate.get(PluginKey.stripPluginPrefixForKey(key));
        } else {
            return delegate.get(key);
        }
    }

    @Override
    public Object put(String key, Object value) {
        writeDebugInfoFile();
        // A null value counts as a removal, so both keys are deleted and the old value under the
        // given key is returned.
        if (value != null) {
            // The stripped key is written first. The returned previous value comes only from the
            // given key.
            delegate.put(PluginKey.stripPluginPrefixForKey(key), value);
            return delegate.put(key, value);
        } else {
            return remove(key);
        }
    }

    @Override
    public Object remove(String key) {
        // The value removed under the stripped key is dropped; callers see only the value from the
        // given key.
        delegate.remove(PluginKey.stripPluginPrefixForKey(key));
        Object removedValue = delegate.remove(key);
        writeDebugInfoFile();
        return removedValue;
    }

    private void writeDebugInfoFile() {
        // Failures of the debug writer are logged at trace level and never reach put or remove, so
        // settings changes still complete.
        try {
            if (maybeDebugInfoWriter.isDefined()) {
                maybeDebugInfoWriter.get().writeDebugInfoFile();
            }
        } catch (Exception e) {
            log.trace("Could not update debug info file", e);
        }
    }

    /**
     * Available to the builder so that several wrappers can wrap the same delegate.
     */
    private PluginSettings getDelegate() {
        return delegate;
    }

    /**
     * Legacy keys are read when the file {@value PluginSettingsWrapper#useLegacyPluginSettingsFileName} exists in
     * the home directory. The result is cached for one minute.
     */
    public boolean isReadLegacyDataFromConfigProperties() {
        // With no resolver this logs a warning on every call and returns false. If the cache
        // loader fails, false is returned, and Guava caches nothing for a failed load, so the next
        // call retries.
        return maybeHomeDirectoryResolver.map(homeDirectoryResolver -> {
            try {
                return (Boolean) oneMinuteCache.get("isReadLegacyDataFromConfigProperties", () -> {
                    File useLegacyPluginSettingsFile = new File(homeDirectoryResolver.getHomeDirectory(), useLegacyPluginSettingsFileName);
                    // A directory with the marker's name counts as absent.
                    return useLegacyPluginSettingsFile.exists() && useLegacyPluginSettingsFile.isFile();
                });
            } catch (ExecutionException e) {
                log.error("Unexpected error checking isReadLegacyDataFromConfigProperties status", e.getCause());
                return false;
            }
        }).onEmpty(() -> log.warn("Homedirectory resolver has not yet been set in PluginSettingsWrapper. " +
                "Unable to read isReadLegacyDataFromConfigProperties()"))
                .getOrElse(false);
    }

    public void setReadLegacyDataFromConfigProperties(boolean useLegacyConfigKeysOnRead) {
        maybeHomeDirectoryResolver.peek(homeDirectoryResolver -> {
            try {
                File file = new File(homeDirectoryResolver.getHomeDirectory(), useLegacyPluginSettingsFileName);
                if (useLegacyConfigKeysOnRead) {
                    // Creates the home directory if it is missing so the write below does not fail
                    // on a missing parent.
                    file.getParentFile().mkdirs();
                    FileUtils.writeByteArrayToFile(file, useLegacyPluginSettingsFileContent.getBytes(StandardCharsets.UTF_8));
                } else {
                    Files.deleteIfExists(Paths.get(file.getPath()));
                }
                // Reached only when the file change succeeded. After an exception the cached
                // answer stays for up to a minute.
                oneMinuteCache.invalidateAll();
            } catch (IOException e) {
                String action = useLegacyConfigKeysOnRead ? "create" : "delete";
                log.error("Unable to " + action + " file: " + useLegacyPluginSettingsFileName, e);
            } catch (Exception e) {
                String action = useLegacyConfigKeysOnRead ? "create" : "delete";
                log.error("Something failed when trying to " + action + " file: " + useLegacyPluginSettingsFileName, e);
            }
        }).onEmpty(() -> log.warn("Homedirectory resolver has not yet been set in PluginSettingsWrapper. " +
                "Unable to read setReadLegacyDataFromConfigProperties()"));
    }

    /**
     * Only pluginSettings is required; build() with it unset throws from the constructor's null
     * check.
     */
    public static class Builder {
        private PluginSettings pluginSettings;
        private HomeDirectoryResolver homeDirectoryResolver;
        private DebugInfoWriter debugInfoWriter;

        public static Builder from(PluginSettingsWrapper wrapper) {
            return new Builder().setPluginSettings(wrapper.getDelegate());
        }

        public Builder setPluginSettings(PluginSettings pluginSettings) {
            this.pluginSettings = pluginSettings;
            return this;
        }

        public Builder setHomedirectoryResolver(HomeDirectoryResolver homedirectoryResolver) {
            this.homeDirectoryResolver = homedirectoryResolver;
            return this;
        }

        public Builder setDebugInfoWriter(DebugInfoWriter debugInfoWriter) {
            this.debugInfoWriter = debugInfoWriter;
            return this;
        }

        public PluginSettingsWrapper build() {
            return new PluginSettingsWrapper(pluginSettings, homeDirectoryResolver, debugInfoWriter);
        }
    }
}
