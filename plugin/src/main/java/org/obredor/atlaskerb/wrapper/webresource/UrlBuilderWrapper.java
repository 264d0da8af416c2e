/*
 * Forwards hash and query-string additions to the wrapped platform UrlBuilder, so plugin
 * conditions can add URL values without depending on the platform type.
 */
package org.obredor.atlaskerb.wrapper.webresource;

import com.atlassian.webresource.api.url.UrlBuilder;

import org.obredor.atlaskerb.wrapper.model.webresource.UrlBuilderWrapperAPI;

public class UrlBuilderWrapper implements UrlBuilderWrapperAPI {
    private UrlBuilder urlBuilder;

    public UrlBuilderWrapper(UrlBuilder urlBuilder) {
        this.urlBuilder = urlBuilder;
    }

    public void addToHash(String name, Object value) {
        this.urlBuilder.addToHash(name, value);
    }

    public void addToQueryString(String key, String value) {
        this.urlBuilder.addToQueryString(key, value);
    }
}
