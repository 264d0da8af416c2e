package org.obredor.atlaskerb.wrapper.model.webresource;

import com.atlassian.util.concurrent.Nullable;

/**
 * Abstraction layer that is supposed to hide certain details in web resources/WRM that can change between versions.
 */
public interface UrlBuilderWrapperAPI {
    /**
     * The hash value may be null; query string values are plain strings.
     */
    void addToHash(String key, @Nullable Object object);

    void addToQueryString(String key, String value);
}
