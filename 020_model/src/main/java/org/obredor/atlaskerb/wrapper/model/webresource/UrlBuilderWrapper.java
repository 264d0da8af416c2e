/*
 * Lets conditions add hash inputs and query parameters to a web resource URL that is being built.
 */
package org.obredor.atlaskerb.wrapper.model.webresource;

import com.atlassian.util.concurrent.Nullable;

public interface UrlBuilderWrapper {
    void addToHash(String key, @Nullable Object value);

    void addToQueryString(String key, String value);
}
